/*
 * Keeps a sorted, cached list of launchable apps and resolves typed names to them. load() queries
 * launcher activities, marks each app as a distraction from the built-in rules or the user's
 * custom set, and swaps the list in one assignment. refresh() reloads in the background when the
 * cache is stale, while all() loads on the calling thread only when nothing is cached. strip(),
 * exact() and loose() match user text against labels, and prompt() renders the list as text lines.
 */
package app.solvonex;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class Apps {
    static final class App {
        final String label;
        final String pkg;
        /** Distracting by default or marked by the user. */
        final boolean distraction;

        App(String label, String pkg, boolean distraction) {
            this.label = label;
            this.pkg = pkg;
            this.distraction = distraction;
        }
    }

    /** Package names treated as distracting by default. */
    static final Set<String> DISTRACTING = new HashSet<>(Arrays.asList(
            "com.instagram.android", "com.instagram.barcelona",
            "com.zhiliaoapp.musically", "com.ss.android.ugc.trill",
            "com.google.android.youtube",
            "com.facebook.katana", "com.facebook.lite",
            "com.twitter.android", "com.reddit.frontpage",
            "com.snapchat.android", "com.pinterest",
            "tv.twitch.android.app", "com.netflix.mediaclient",
            "com.vkontakte.android", "com.vk.vkvideo", "ru.ok.android",
            "com.tumblr", "com.linkedin.android", "com.bereal.ft"));

    /** Launch verbs stripped before matching, so "открой Spotify" resolves locally too. */
    static final String[] PREFIXES = {
            "open ", "launch ", "start ",
            "открой ", "открыть ", "запусти ",        // ru
            "відкрий ",                               // uk
            "abre ", "abrir ", "abra ",              // es / pt
            "öffne ", "starte ",                      // de
            "ouvre ", "ouvrir ", "lance ",            // fr
            "apri ", "avvia ",                        // it
            "otwórz ", "uruchom ",                    // pl
            "buka ", "jalankan ", "mở ",              // id / vi
            "افتح ", "otvori ", "pokreni ",           // ar / hr / sr
            "отвори ", "покрени ",                    // sr / mk
            "打开", "打開", "开启", "開啟", "启动", "啟動" // zh
    };

    /**
     * Tried only when no prefix matched; a leading space keeps a suffix from cutting into a word,
     * while the variants without a space cover text written with no word gaps.
     */
    static final String[] SUFFIXES = {
            " aç", " ac", " çalıştır",               // tr
            "を開いて", "を開く", "開いて", "を起動", // ja
            " 열어줘", "열어줘", " 열어", "열어", " 실행해줘", " 실행", // ko
            " खोलो", " खोलें",                        // hi
    };

    /** Time of the last change to the custom set. */
    private static volatile long changedAt;

    static Set<String> custom(Context c) {
        // Returns a copy, because the set that getStringSet returns must not be modified.
        return new HashSet<>(c.getSharedPreferences("limits", Context.MODE_PRIVATE)
                .getStringSet("custom", Collections.emptySet()));
    }

    static void setCustom(Context c, Set<String> pkgs) {
        c.getSharedPreferences("limits", Context.MODE_PRIVATE)
                .edit().putStringSet("custom", new HashSet<>(pkgs)).apply();
        changedAt = System.currentTimeMillis();   // cached launcher list is now stale
    }

    /** Curated list, the legacy game flag, or the game category on API 26+. */
    static boolean builtIn(ApplicationInfo ai, String pkg) {
        // A package counts if any one of the three rules holds; the user's custom set is added
        // separately in load().
        return DISTRACTING.contains(pkg)
                || (ai.flags & ApplicationInfo.FLAG_IS_GAME) != 0
                || (Build.VERSION.SDK_INT >= 26 && Api23.isGame(ai));
    }

    final Context ctx;
    /**
     * Holds when the last reload started, not when it finished, because refresh() sets it before
     * the thread runs.
     */
    private long loadedAt;
    /** Volatile: replaced by load(), which can run on a background thread. */
    private volatile List<App> list = Collections.emptyList();

    Apps(Context c) {
        ctx = c;
    }

    /**
     * Start a background load when the list is empty, older than 30 s, or older
     * than the last change to the custom set.
     */
    void refresh() {
        long now = System.currentTimeMillis();
        // Skips only when all three hold: loaded within 30 s, after the last custom change, and
        // non-empty. With loadedAt 100000 and changedAt 105000, loadedAt > changedAt fails and a
        // reload starts.
        if (now - loadedAt < 30_000 && loadedAt > changedAt && !list.isEmpty()) return;
        loadedAt = System.currentTimeMillis();
        new Thread(this::load).start();
    }

    List<App> all() {
        // Loads on the calling thread; because load() is synchronized, this waits for any
        // background load already running.
        if (list.isEmpty()) load();
        return list;
    }

    private synchronized void load() {
        PackageManager pm = ctx.getPackageManager();
        Intent q = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<App> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // Read the custom set once for all apps.
        Set<String> marked = custom(ctx);
        for (ResolveInfo r : pm.queryIntentActivities(q, 0)) {
            String pkg = r.activityInfo.packageName;
            // Skips this app itself and further launcher activities of a package already listed,
            // so each package appears once.
            if (pkg.equals(ctx.getPackageName()) || !seen.add(pkg)) continue;
            ApplicationInfo ai = r.activityInfo.applicationInfo;
            out.add(new App(r.loadLabel(pm).toString().trim(), pkg,
                    builtIn(ai, pkg) || marked.contains(pkg)));
        }
        // Labels are compared without case, which gives the alphabetical order that the prefix and
        // substring matches in loose() follow.
        Collections.sort(out, new Comparator<App>() {
            public int compare(App x, App y) {
                return x.label.compareToIgnoreCase(y.label);
            }
        });
        // A single volatile write, so readers see either the old list or the new one whole.
        list = out;
    }

    /** Strips a launch verb so "открой Spotify" / "Spotify を開いて" resolve on-device. */
    static String strip(String s) {
        String n = s.trim().toLowerCase(Locale.ROOT);
        for (String p : PREFIXES) {
            // For example, "Open Maps" becomes "maps".
            if (n.startsWith(p)) return n.substring(p.length()).trim();
        }
        for (String sx : SUFFIXES) {
            // The length check keeps text that is only the suffix from being stripped to nothing.
            if (n.endsWith(sx) && n.length() > sx.length()) {
                return n.substring(0, n.length() - sx.length()).trim()
                        .replaceAll("(['’]\\p{L}+|을|를|を)$", "");
            }
        }
        return n;
    }

    App exact(String name) {
        String n = strip(name);
        // Labels keep their case, so equalsIgnoreCase compares them with the lowercased text.
        for (App a : all()) if (a.label.equalsIgnoreCase(n)) return a;
        return null;
    }

    /** Exact, then prefix, then substring match; null for queries under two characters. */
    App loose(String name) {
        String n = strip(name);
        // The length is checked after stripping, so "open a" yields null.
        if (n.length() < 2) return null;
        // The raw name is passed on and exact() strips it again.
        App hit = exact(name);
        if (hit != null) return hit;
        // The first label in sorted order wins: "ma" picks "Maps" through the prefix loop before
        // the substring loop could reach "Gmail".
        for (App a : all()) if (a.label.toLowerCase(Locale.ROOT).startsWith(n)) return a;
        for (App a : all()) if (a.label.toLowerCase(Locale.ROOT).contains(n)) return a;
        return null;
    }

    App byPackage(String pkg) {
        for (App a : all()) if (a.pkg.equals(pkg)) return a;
        return null;
    }

    /** An app label is attacker-controlled; cap and sanitize it. */
    static String safeLabel(String s) {
        // Newlines, tabs, brackets, braces, angle brackets and quotes become spaces, so a label
        // cannot break the one-app-per-line format of prompt() or imitate its " [distraction]"
        // tag; runs of whitespace then collapse to one space.
        String x = s.replaceAll("[\\r\\n\\t\\[\\]{}<>\"]", " ").replaceAll("\\s+", " ").trim();
        // Labels over 40 characters are cut to 40 and an ellipsis is added.
        return x.length() > 40 ? x.substring(0, 40) + "…" : x;
    }

    String prompt() {
        StringBuilder sb = new StringBuilder();
        for (App a : all()) {
            // Each line reads label, a dash, then the package name, with the distraction tag
            // appended when it applies.
            sb.append(safeLabel(a.label)).append(" — ").append(a.pkg);
            if (a.distraction) sb.append(" [distraction]");
            sb.append('\n');
        }
        return sb.toString();
    }
}
