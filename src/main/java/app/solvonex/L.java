/*
 * Picks the English or Russian text by the device language, and the Russian plural form.
 */
package app.solvonex;

import java.util.Locale;

final class L {
    /** Whether the device language is Russian, read once at start. */
    static final boolean RU = "ru".equals(Locale.getDefault().getLanguage());

    static String t(String en, String ru) { return RU ? ru : en; }

    /** Russian rule: 1, 21 → one; 2-4, 22-24 → few; 0, 5-20, 25-30 → many. */
    static String plural(long n, String one, String few, String many) {
        long d = Math.abs(n) % 10, h = Math.abs(n) % 100;
        if (d == 1 && h != 11) return one;
        if (d >= 2 && d <= 4 && (h < 12 || h > 14)) return few;
        return many;
    }
}
