/*
 * Turns one spoken phrase into a device command without any network help. parse trims and
 * normalizes the phrase with norm, then tests keyword groups in a fixed priority order: launcher
 * settings, flashlight, timer, alarm, volume, media, camera, short settings phrase, note, SMS,
 * call, then any settings page. The first group that matches builds a Cmd: either a tool name with
 * an ordered argument map, or a ready reply. The keyword tables are Kw arrays built by keywords()
 * when the class loads; find, findLast and fits match them against normalized text, and apply
 * word-boundary rules only for scripts that separate words with spaces. Durations and clock times
 * come from the DUR, HM, CJK and HOUR patterns, and contact commands go through withContact, which
 * needs exactly one best-scoring name. All shared state is static and final after class
 * initialization.
 */
package app.solvonex;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Локальный разбор речи на системные команды: фонарь, таймер, будильник,
 * громкость, музыка, камера, страницы настроек, заметки, СМС и звонки.
 * Если фраза не распознана - возвращается null.
 */
final class Local {

    /** Фраза просит открыть настройки самого лаунчера. */
    static boolean vaktSettings(String utterance) {
        // The utterance must be non-null, because trim is called on it directly. This is the same
        // test as the first branch of parse, so a phrase accepted here is always routed to
        // open_vakt_settings by parse.
        String n = norm(utterance.trim());
        // Both groups are required: a settings word together with a launcher word gives true,
        // while a settings word alone gives false and is left to settings().
        return has(n, VAKT_SETTINGS) && has(n, LAUNCHER);
    }

    /** Фраза похожа на вопрос: знак вопроса в конце или вопросительное слово. */
    static boolean question(String utterance) {
        String t = utterance.trim();
        // The trailing question mark is checked on the raw trimmed text before norm runs, so each
        // listed mark is seen exactly as it was typed.
        if (t.endsWith("?") || t.endsWith("\uff1f") || t.endsWith("\u061f")) return true;
        // When there is no trailing mark, the normalized phrase is searched for QUESTION words;
        // entries marked "=" there must stand as whole words, so "how" matches but "however" does
        // not.
        return has(norm(t), QUESTION);
    }

    /** Результат: инструмент + аргументы ИЛИ мгновенный ответ (say). */
    static final class Cmd {
        final String tool;                     // null если это мгновенный ответ
        final String reply;                    // если tool == null
        /**
         * LinkedHashMap keeps arguments in the order put was called, so toString prints, for
         * example, "set_volume {stream=media, percent=40}".
         */
        final Map<String, Object> args = new LinkedHashMap<>();

        /**
         * A Cmd holds either a tool or a reply: say() leaves tool null, and every tool command
         * passes a null reply.
         */
        Cmd(String tool, String reply) { this.tool = tool; this.reply = reply; }
        Cmd(String tool) { this(tool, null); }
        static Cmd say(String text) { return new Cmd(null, text); }
        /**
         * put stores the argument on this same Cmd and returns it, so calls can chain; days()
         * depends on this when it adds "days" to an alarm that has already been built.
         */
        Cmd put(String k, Object v) { args.put(k, v); return this; }

        @Override public String toString() {
            // Reply commands print their text, and tool commands print the tool followed by the
            // argument map.
            return tool == null ? "say: " + reply : tool + " " + args;
        }
    }

    /** Источник контактов для матчинга имён. */
    interface Names { List<String> get(); }

    // ---- точка входа ---------------------------------------------------

    /** Разобрать команду; null - фраза не распознана. */
    static Cmd parse(String utterance, Names contacts, long nowMillis) {
        // raw keeps the original case and punctuation for note and SMS bodies; n is the normalized
        // form, used for every keyword test.
        String raw = utterance.trim();
        String n = norm(raw);
        // An empty or all-whitespace phrase gives null before any keyword is tested; a null
        // utterance throws on trim.
        if (n.isEmpty()) return null;

        // экран настроек самого лаунчера
        if (has(n, VAKT_SETTINGS) && has(n, LAUNCHER)) {
            // This check comes first, so a phrase that holds both a settings word and a launcher
            // word never reaches the flashlight, media or page branches.
            return new Cmd("open_vakt_settings");
        }

        // фонарь: включить или выключить
        if (has(n, FLASH)) {
            // The flashlight is switched on unless an OFF word is present: "turn off flashlight"
            // gives on=false, and "flashlight" alone gives on=true.
            return new Cmd("set_flashlight").put("on", !has(n, OFF));
        }
        // таймер и будильник
        if (has(n, TIMER)) return timer(n);
        // Timer is tested before alarm, so a phrase holding both words goes to timer(). Both
        // results are returned directly: if timer() yields null, parse returns null and tries no
        // later branch. alarm() never returns null.
        if (has(n, ALARM)) return alarm(n, nowMillis);
        // громкость медиа-потока в процентах
        if (has(n, VOLUME)) {
            // The first run of one to four digits is taken as the percent and capped at 100, so
            // "volume 150" gives 100. A volume word with no digits does not return here; the
            // phrase falls through to the later branches.
            Matcher vol = NUMBER.matcher(n);
            if (vol.find()) {
                return new Cmd("set_volume").put("stream", "media")
                        .put("percent", Math.min(Integer.parseInt(vol.group(1)), 100));
            }
        }
        // музыка/пауза/следующий, затем камера
        Cmd control = media(n);
        // Media control is tried first, and camera only when media() gives null; both return null
        // when they do not apply.
        if (control == null) control = camera(n);
        if (control != null) return control;
        // страница настроек в короткой фразе со словом «настройки»
        Cmd settings = settings(n);
        // settings() fires only for phrases of four words or fewer that hold a settings word, so
        // it takes precedence over note, SMS and call for such short phrases.
        if (settings != null) return settings;
        // заметка: "заметка молоко", "запиши: 3 красных яйца"
        if (has(n, NOTE)) return note(raw, n);
        // СМС: "напиши маме: жду дома"
        if (has(n, SMS)) return sms(raw, n, contacts);
        // звонок: "позвони маме"
        if (has(n, CALL)) return withContact("call_contact", n, contacts, null);

        // прочее: страница системных настроек по ключевому слову
        String page = page(n);
        // The last resort looks for a settings page keyword anywhere, which catches phrases longer
        // than four words and phrases with no settings word at all.
        if (page == null) return null;
        return new Cmd("open_settings").put("page", page);
    }

    // ---- настройки -----------------------------------------------------

    /**
     * Короткая фраза со словом «настройки»: страница системных настроек,
     * настройки лаунчера или главный экран настроек.
     */
    static Cmd settings(String n) {
        // Example: "wifi settings" gives page wifi. If no page keyword is present, "app settings"
        // matches VAKT_TOPIC and gives open_vakt_settings, and "settings" alone gives page main.
        if (has(n, VAKT_SETTINGS) && words(n) <= 4) {
            String page = page(n);
            if (page != null) return new Cmd("open_settings").put("page", page);
            // про настройки самого Вакта - к нему же, а не на главную ОС
            if (has(n, VAKT_TOPIC)) return new Cmd("open_vakt_settings");
            return new Cmd("open_settings").put("page", "main");
        }
        // Phrases of five or more words, or those with no settings word, give null, and parse goes
        // on to its later branches.
        return null;
    }

    // ---- таймер --------------------------------------------------------

    static Cmd timer(String n) {
        // The timer length is the sum of all durations plus HALF. For example, "timer 1 hour 30
        // min" gives 3600 + 1800 = 5400 seconds. "timer 2 hours 30" also counts the bare 30 as
        // minutes, through durations(), which gives 9000.
        int sec = seconds(n, durations(n));
        // "поставь таймер на 5" - голые минуты
        if (sec == 0) {
            // A number with no unit is read as minutes: "timer for 5" gives 300 seconds.
            Matcher plain = NUMBER.matcher(n);
            if (plain.find()) sec = Integer.parseInt(plain.group(1)) * 60;
        }
        // A timer phrase with no number, or one that adds up to zero such as "timer 0", gives
        // null, and parse then returns null.
        if (sec <= 0) return null;
        // The length is capped at one day, 86400 seconds, so "timer 30 hours" (108000) is set to
        // 86400.
        return new Cmd("set_timer").put("seconds", Math.min(sec, 24 * 3600));
    }

    // ---- будильник -----------------------------------------------------

    static Cmd alarm(String n, long now) {
        // rel is the relative offset in seconds, worked out exactly as for timers; it decides,
        // together with the flags below, whether the phrase means "from now" or a time of day.
        List<Dur> durs = durations(n);
        int rel = seconds(n, durs);
        boolean hasHours = false;
        // An hour-unit duration with no relative word is later read as a clock hour, so "alarm 7
        // h" means 07:00 rather than seven hours from now.
        for (Dur d : durs) if (d.kind == 'h') hasHours = true;
        Matcher hm = HM.matcher(n);
        Matcher cj = CJK.matcher(n);
        // find must run before group() is called in the branches below. The CJK pattern is only
        // tried when HM failed, so a colon or dot time takes priority.
        boolean hasHM = hm.find();
        boolean hasCjk = !hasHM && cj.find();
        // относительное время: "через полчаса", "in 2 hours", "después de una hora"
        boolean relWord = has(n, REL) || relAfter(n, durs);
        // длительность без явного времени суток - тоже относительно
        if (rel > 0 && (relWord || (!hasHM && !hasCjk && !hasHours))) {
            // Calendar.getInstance uses the default time zone. The offset is multiplied by 1000L
            // so the product is computed as a long. Example: now 10:15 with "in 2 hours" gives
            // 12:15; "alarm 20 minutes" has no clock time and no hour unit, so it is also relative
            // and gives 10:35.
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(now + rel * 1000L);
            return days(new Cmd("set_alarm")
                    .put("hour", c.get(Calendar.HOUR_OF_DAY))
                    .put("minute", c.get(Calendar.MINUTE)), n);
        }

        int hour, minute;
        // HM accepts a colon, a dot or an h between hour and minutes, so "7:30", "7.30" and "7h30"
        // all give hour 7, minute 30.
        if (hasHM) { hour = Integer.parseInt(hm.group(1)); minute = Integer.parseInt(hm.group(2)); }
        else if (hasCjk) {
            // The minute comes from the second group. When only the third group matched, the
            // minute is 30, and with neither group it is 0.
            hour = Integer.parseInt(cj.group(1));
            minute = cj.group(2) != null ? Integer.parseInt(cj.group(2))
                    : (cj.group(3) != null ? 30 : 0);
        } else if (hasHours) {
            // hasHours guarantees at least one h-kind entry, so hour is always set here. The first
            // hour and first minute entries are used, with any fraction dropped: "alarm 7 h 15
            // min" gives 07:15, and "7.5 h" gives hour 7.
            hour = -1;
            for (Dur d : durs) if (d.kind == 'h') { hour = (int) d.n; break; }
            minute = 0;
            for (Dur d : durs) if (d.kind == 'm') { minute = (int) d.n; break; }
        } else {
            // The fallback takes a lone one- or two-digit number. "alarm at 7 pm" gives 7, while
            // "alarm 123" finds nothing, so hour stays -1.
            Matcher plain = HOUR.matcher(n);
            hour = plain.find() ? Integer.parseInt(plain.group(1)) : -1;
            minute = 0;
        }
        // With no time at all, the user is shown the alarm list instead of getting an alarm at an
        // arbitrary hour.
        if (hour < 0) return new Cmd("show_alarms");          // "поставь будильник" - в список
        // am/pm: перевод в 24-часовой формат
        if (has(n, PM) && hour < 12) hour += 12;
        else if (has(n, AM) && hour == 12) hour = 0;
        // PM is tested before AM, so "7 pm" gives 19, "12 am" gives 0 and "12 pm" stays 12. An
        // hour of 24, as in "24:00", wraps to 0.
        if (hour == 24) hour = 0;
        // Out-of-range values such as "25:10" or "7:75" give a spoken reply, not a command;
        // relative alarms never reach this check because Calendar already normalized them.
        if (hour > 23 || minute > 59) return Cmd.say(L.t(
                "Couldn't read the time.", "Не удалось понять время."));
        // An absolute time is returned with the same optional repeat argument as a relative one.
        return days(new Cmd("set_alarm").put("hour", hour).put("minute", minute), n);
    }

    /** Повтор будильника: ежедневно, по будням или по выходным. */
    static Cmd days(Cmd alarm, String n) {
        // Only one repeat value is kept, with daily taking priority over weekdays and weekdays
        // over weekend.
        String repeat = null;
        if (has(n, DAILY)) repeat = "daily";
        else if (has(n, WEEKDAYS)) repeat = "weekdays";
        else if (has(n, WEEKEND)) repeat = "weekend";
        // With no repeat word the Cmd goes back unchanged, with no "days" key at all; otherwise
        // put adds the key to the same Cmd.
        return repeat == null ? alarm : alarm.put("days", repeat);
    }

    // ---- музыка и камера ---------------------------------------------

    /**
     * Управление плеером. Без слова о музыке "следующий", "предыдущий" и
     * "стоп" понимаются только во фразе до двух слов, пауза - до трёх.
     */
    static Cmd media(String n) {
        // A music word lifts the word-count limits, so "next song please" still skips, whereas
        // "what is next on my list" has no music word and five words and is ignored.
        boolean music = has(n, MUSIC);
        boolean brief = words(n) <= 2;
        // The tests run in a fixed order, next, previous, pause, stop, then play, and the first
        // match wins. So "stop the music" gives stop, and a phrase holding both a NEXT and a PAUSE
        // word gives next.
        if (has(n, NEXT) && (music || brief)) return new Cmd("media_control").put("action", "next");
        if (has(n, PREV) && (music || brief)) return new Cmd("media_control").put("action", "previous");
        if (has(n, PAUSE) && (music || words(n) <= 3)) return new Cmd("media_control").put("action", "play_pause");
        if (has(n, STOP) && (music || brief)) return new Cmd("media_control").put("action", "stop");
        // "включи музыку" - запуск, одно слово "включи" - пуск/пауза
        if (has(n, PLAY) && music) return new Cmd("play_music").put("query", "");
        if (has(n, PLAY) && words(n) == 1) return new Cmd("media_control").put("action", "play_pause");
        return null;
    }

    /** Камера: "сделай фото", "запиши видео", "селфи". */
    static Cmd camera(String n) {
        boolean selfie = has(n, SELFIE);
        boolean video = has(n, VIDEO);
        // A VIDEO word alone is not enough: it needs a RECORD word, a CAMERA word or SELFIE as
        // well. "video" alone gives null, while "record video" gives video mode.
        if (!has(n, CAMERA) && !selfie && !(video && has(n, RECORD))) return null;
        // The mode is chosen by priority, selfie over video over photo, so "camera video" gives
        // video and "selfie video" gives selfie.
        return new Cmd("camera").put("mode", selfie ? "selfie" : (video ? "video" : "photo"));
    }

    // ---- заметка --------------------------------------------------------

    static Cmd note(String raw, String n) {
        // A separator colon makes everything after it the note text, taken from raw: "note: Buy 3
        // eggs" gives "Buy 3 eggs".
        int idx = colon(raw);
        String text;
        if (idx >= 0) text = raw.substring(idx + 1).trim();
        else {
            // берём ПОСЛЕДНЕЕ слово из списка: в "запиши напомнить купить"
            // первое - это запиши, а не напомнить
            int[] kw = findLast(n, NOTE);
            // note() is reached from parse only after has(n, NOTE) succeeded, so findLast finds a
            // range here; called on a phrase without a NOTE word, kw would be null.
            int cut = kw[1];
            // ключ - начало слова: дотягиваем до конца слова
            if (bound(n.charAt(kw[0])))
                while (cut < n.length() && Character.isLetter(n.charAt(cut))) cut++;
            // остаток из исходной фразы, если длина при нормализации не изменилась
            text = rest(raw, n, cut);
            // короткий хвост: берём текст до ключевого слова без частицы
            String pre = (raw.length() == n.length() ? raw : n).substring(0, kw[0]).trim();
            // When little follows the keyword, the text before it is used for languages that put
            // the content first: "milk note" leaves an empty tail, so pre "milk" becomes the text
            // once a trailing listed particle is stripped from it.
            if (text.length() <= 3 && pre.length() > text.length())
                text = pre.replaceAll("(\u3068|\u3063\u3066|\u3092|\ub77c\uace0|\uc774\ub77c\uace0|\uace0|diye|ki|\u0915\u094b)\\s*$", "").trim();
        }
        // The text may be empty: "note" alone gives an empty tail and an empty pre, so create_note
        // gets "".
        return new Cmd("create_note").put("text", text);
    }

    // ---- СМС ------------------------------------------------------------

    static Cmd sms(String raw, String n, Names contacts) {
        // A colon splits the phrase into recipient and body: "Text Mom: home soon" gives name
        // "text mom" and body "home soon".
        int idx = colon(raw);
        String name, body;
        if (idx >= 0) {
            // "Напиши маме: жду дома" - имя до двоеточия, текст после
            name = norm(raw.substring(0, idx));
            body = raw.substring(idx + 1).trim();
        } else {
            // текст после союза («что», «that»)
            int[] say = find(n, SAY);
            if (say != null) {
                name = n.substring(0, say[0]);
                body = rest(raw, n, say[1]);
            } else { name = n; body = ""; }
        }
        // The body is never null on this path, so send_sms always carries a "text" argument, which
        // may be empty.
        return withContact("send_sms", name, contacts, body);
    }

    // ---- имена --------------------------------------------------------

    /**
     * Контакты с наибольшим счётом совпадения токенов имени с фразой:
     * совпавшие токены, токены целым словом и доля совпавших.
     * Пусто, если не совпал никто.
     */
    static List<String> contacts(String n, List<String> all) {
        // bestScore starts at 0, and every scored contact has at least one hit and so a score of
        // 100 or more; this means the list holds only contacts that matched something.
        List<String> best = new ArrayList<>();
        double bestScore = 0;
        for (String c : all) {
            // Each contact name is normalized and split on whitespace, commas, dots, parentheses
            // and hyphens, so "Smith-Jones (work)" yields the tokens smith, jones and work.
            String[] w = norm(c).split("[\\s,.()\\-]+");
            int hits = 0, whole = 0, total = 0;
            for (String t : w) {
                // Single-character tokens such as initials are ignored and do not count towards
                // total. A name made only of such tokens has no hits and is skipped, so there is
                // never a division by zero.
                if (t.length() < 2) continue;
                total++;
                if (tokenIn(n, t)) hits++;
                if (wordIn(n, t)) whole++;
            }
            if (hits == 0) continue;
            // whole is at most hits, and hits/total is at most 1, so the score orders by hits,
            // then whole words, then coverage, for names under ten tokens. For "call anna smith":
            // "Anna Smith" scores 100*2 + 10*2 + 2/2 = 221, while "Anna Lee" scores 100 + 10 + 0.5
            // = 110.5.
            double score = 100 * hits + 10 * whole + (double) hits / total;
            // A new best empties the list first; the equality test then adds that contact, and any
            // later contact with the same score. So ties are all returned, in input order.
            if (score > bestScore) { bestScore = score; best.clear(); }
            if (score == bestScore) best.add(c);
        }
        return best;
    }

    /**
     * Токен имени в фразе. Для письменностей со словами через пробел - с
     * начала слова, у длинного имени отбрасывается окончание (падежи);
     * двухбуквенный токен - только целым словом.
     */
    static boolean tokenIn(String n, String t) {
        // In scripts without spaces, such as CJK, there are no word boundaries, so a plain
        // substring test is used.
        if (!bound(t.charAt(0))) return n.contains(t);
        int len = t.length();
        // The stem drops nothing from tokens of up to three characters, one character from tokens
        // of four or five, and two from six or more. For example, "maria" (5) becomes "mari",
        // which also matches "marie".
        String stem = len <= 3 ? t : t.substring(0, len - (len >= 6 ? 2 : 1));
        for (int i = n.indexOf(stem); i >= 0; i = n.indexOf(stem, i + 1)) {
            // Each occurrence must start a word; an occurrence inside a longer word is skipped,
            // and the search goes on from the next index.
            if (i > 0 && Character.isLetter(n.charAt(i - 1))) continue;
            // A two-character token must also end the word, so "al" does not match inside "alex";
            // longer stems may be followed by letters because of the dropped ending.
            if (len == 2 && i + 2 < n.length() && Character.isLetter(n.charAt(i + 2))) continue;
            return true;
        }
        return false;
    }

    /** Слово целиком, с обеих сторон. */
    static boolean wordIn(String n, String t) {
        // Every occurrence is tried, so an embedded first hit such as "ann" in "joanna" does not
        // stop a later whole-word "ann" from being found.
        for (int i = n.indexOf(t); i >= 0; i = n.indexOf(t, i + 1)) {
            int end = i + t.length();
            if ((i == 0 || !Character.isLetter(n.charAt(i - 1)))
                    && (end >= n.length() || !Character.isLetter(n.charAt(end)))) return true;
        }
        return false;
    }

    static Cmd withContact(String tool, String name, Names contacts, String body) {
        // The Names source must return a non-null list; an empty list gives a spoken reply before
        // any scoring is done.
        List<String> all = contacts.get();
        if (all.isEmpty()) return Cmd.say(L.t("Contacts aren't available.",
                "Контакты недоступны."));
        List<String> m = contacts(name, all);
        if (m.isEmpty()) return Cmd.say(L.t("No matching contact.",
                "Подходящий контакт не найден."));
        // With several equally good matches, the command is not guessed: the first three names are
        // read out, followed by an ellipsis when more than three matched and by a period
        // otherwise.
        if (m.size() > 1) {
            StringBuilder s = new StringBuilder(L.t("Several contacts match: ",
                    "Подходят несколько контактов: "));
            for (int i = 0; i < m.size() && i < 3; i++) s.append(i == 0 ? "" : ", ").append(m.get(i));
            return Cmd.say(s.append(m.size() > 3 ? "\u2026" : ".").toString());
        }
        // The name argument is the contact string as the source supplied it, not its normalized
        // form.
        Cmd c = new Cmd(tool).put("name", m.get(0));
        // Calls pass a null body and get no "text" key; SMS always passes a body.
        if (body != null) c.put("text", body);
        return c;
    }

    // ---- страницы системных настроек -----------------------------------

    static String page(String n) {
        // The first matching group wins in this fixed order, so "bluetooth and wifi" gives wifi.
        // Null means no page keyword, and callers then fall back or give up.
        if (has(n, WIFI)) return "wifi";
        if (has(n, BLUETOOTH)) return "bluetooth";
        if (has(n, NFC)) return "nfc";
        if (has(n, BATTERY)) return "battery";
        if (has(n, LOCATION)) return "location";
        if (has(n, NOTIFICATIONS)) return "notifications";
        if (has(n, LANGUAGE)) return "language";
        if (has(n, STORAGE)) return "storage";
        if (has(n, DISPLAY)) return "display";
        if (has(n, SOUND)) return "sound";
        return null;
    }

    // ---- длительности и числа ------------------------------------------

    static final class Dur {
        /**
         * The amount is a double because DUR accepts decimals such as "1,5".
         */
        final double n; final char kind;        // 'h' 'm' 's'
        /**
         * start and end are character offsets in the normalized phrase; durations() compares start
         * values to avoid duplicates, and relAfter reads the text after end.
         */
        final int start, end;                   // позиция совпадения в n
        Dur(double n, char kind, int start, int end) {
            this.n = n; this.kind = kind; this.start = start; this.end = end;
        }
    }

    static List<Dur> durations(String n) {
        List<Dur> out = new ArrayList<>();
        // DUR's first group is the number; exactly one of groups two, three or four is set, for
        // hour, minute and second units.
        Matcher m = DUR.matcher(n);
        while (m.find()) {
            // A decimal comma is turned into a dot before parsing, so "1,5 hours" gives 1.5.
            double v = Double.parseDouble(m.group(1).replace(',', '.'));
            char k = m.group(2) != null ? 'h' : (m.group(3) != null ? 'm' : 's');
            out.add(new Dur(v, k, m.start(), m.end()));
        }
        // «2 часа 30» - число сразу после часов считается минутами
        for (int i = 0, count = out.size(); i < count; i++) {
            Dur d = out.get(i);
            if (d.kind != 'h') continue;
            // lookingAt anchors the pattern at the end of the hour match, so only a number that
            // follows the hour directly is taken; "2 h 30" gets a 30-minute entry.
            Matcher min = MIN_AFTER_HOUR.matcher(n).region(d.end, n.length());
            if (min.lookingAt()) {
                boolean seen = false;
                // If DUR already read that number with its own unit, as in "2 h 30 min", the two
                // start offsets are equal and no second 30-minute entry is added.
                for (Dur o : out) if (o.start == min.start(1)) seen = true;
                if (!seen) out.add(new Dur(Integer.parseInt(min.group(1)), 'm',
                        min.start(1), min.end()));
            }
        }
        return out;
    }

    /** Полная длительность в секундах из найденных единиц (+ «полчаса»). */
    static int seconds(String n, List<Dur> durs) {
        // HALF adds 1800 seconds independently of the units found, and the total is rounded to the
        // nearest second, so "1.5 min" gives 90.
        double total = has(n, HALF) ? 1800 : 0;
        for (Dur d : durs) total += d.n * (d.kind == 'h' ? 3600 : d.kind == 'm' ? 60 : 1);
        return (int) Math.round(total);
    }

    /** «2 hours later»: слово «позже» сразу после длительности. */
    static boolean relAfter(String n, List<Dur> durs) {
        for (Dur d : durs) {
            // The text after each duration is trimmed. Only the keyword text is compared with
            // startsWith, so "2 hours later" gives a tail of "later" and returns true.
            String tail = n.substring(d.end).trim();
            for (Kw w : REL_AFTER) if (tail.startsWith(w.w)) return true;
        }
        return false;
    }

    // ---- языки: форма слова и вхождение -----------------------------------

    static final String LETTER = "[a-z\\u00df-\\u024f\\u0400-\\u04ff]";
    /**
     * TAIL lets a unit word run on into its plural or inflected forms ("hours", "minutes"). LETTER
     * and TAIL are constant strings, so they are ready when the static DUR pattern is built.
     */
    static final String TAIL = "[a-z\\u00df-\\u024f\\u0400-\\u04ff']*";

    /**
     * Регулярка «слово ИЛИ любое его продолжение» (+ односимвольные
     * единицы вроде h/m/s/ч/с - только без буквы следом).
     */
    static String unit(String spec) {
        // Single-letter units of spaced scripts go into abbr. As plain words they would match as
        // prefixes, so "h" would match the start of "hello"; they are required not to be followed
        // by a letter instead.
        List<String> words = new ArrayList<>();
        List<String> abbr = new ArrayList<>();
        for (String w : spec.split("\\|")) {
            String nw = norm(w);
            if (nw.length() == 1 && bound(nw.charAt(0))) abbr.add(Pattern.quote(nw));
            else words.add(nw);
        }
        // Longer units come first in the alternation. TAIL extends only over Latin and Cyrillic
        // letters, so for other scripts the alternative chosen decides how much text is consumed.
        Collections.sort(words, (a, b) -> b.length() - a.length());
        StringBuilder sb = new StringBuilder("(?:");
        for (int i = 0; i < words.size(); i++)
            sb.append(i == 0 ? "" : "|").append(Pattern.quote(words.get(i)));
        // The result has the form "(?:word|word)TAIL|(?:a|b)(?!LETTER)". Callers wrap it in a
        // capturing group, and the abbreviation part of the alternation stays inside that group.
        sb.append(")").append(TAIL);
        if (!abbr.isEmpty()) {
            sb.append("|(?:");
            for (int i = 0; i < abbr.size(); i++) sb.append(i == 0 ? "" : "|").append(abbr.get(i));
            // The negative lookahead permits a digit, a space or the end of the text after an
            // abbreviation, so "5h" and "5 h" both match, but "5 hello" does not.
            sb.append(")(?!").append(LETTER).append(")");
        }
        return sb.toString();
    }

    /** Список ключей через «|»; «=» в конце - только целым словом. */
    static Kw[] keywords(String spec) {
        // Entries are normalized with norm so they compare directly with normalized phrases; a
        // trailing "=" marks a whole word, and empty entries are dropped.
        List<Kw> out = new ArrayList<>();
        for (String raw : spec.split("\\|")) {
            boolean whole = raw.endsWith("=");
            String word = norm(whole ? raw.substring(0, raw.length() - 1) : raw);
            if (!word.isEmpty()) out.add(new Kw(word, whole));
        }
        return out.toArray(new Kw[0]);
    }

    /**
     * Ключевое слово. bound - слово должно начинаться с начала слова фразы,
     * whole - и заканчиваться на его конце.
     */
    static final class Kw {
        /**
         * w is stored normalized. bound is derived from its first character, so a keyword in a
         * non-spaced script is never limited by word boundaries.
         */
        final String w;
        final boolean whole, bound;
        Kw(String w, boolean whole) { this.w = w; this.whole = whole; this.bound = Local.bound(w.charAt(0)); }
    }

    /** Письменность, где слова разделены пробелами и границы слов проверяются. */
    static boolean bound(char c) {
        // Characters outside these ranges, such as CJK ideographs or Hangul, give false, and the
        // matching code then falls back to plain substring tests.
        return c < 0x0590
                || (c >= 0x0900 && c <= 0x097F)
                || (c >= 0x1E00 && c <= 0x1EFF);
    }

    /**
     * True if any keyword occurs anywhere in a position that fits its boundary rules.
     */
    static boolean has(String n, Kw[] kws) {
        return find(n, kws) != null;
    }

    /** Диапазон первого вхождения любого слова. */
    static int[] find(String n, Kw[] kws) {
        // For each keyword, occurrences are scanned left to right until one fits; the earliest
        // start across all keywords wins. The range is [start, end) in n, and keywords earlier in
        // the list win ties because the comparison is strict.
        int[] best = null;
        for (Kw k : kws) {
            int i = n.indexOf(k.w);
            while (i >= 0) {
                if (fits(n, i, k)) {
                    if (best == null || i < best[0]) best = new int[] { i, i + k.w.length() };
                    break;
                }
                i = n.indexOf(k.w, i + 1);
            }
        }
        return best;
    }

    /** То же с конца: диапазон последнего вхождения. */
    static int[] findLast(String n, Kw[] kws) {
        // This mirrors find from the right, keeping the fitting occurrence with the greatest
        // start; note() uses it so that the last command word splits the phrase.
        int[] best = null;
        for (Kw k : kws) {
            int i = n.lastIndexOf(k.w);
            while (i >= 0) {
                if (fits(n, i, k)) {
                    if (best == null || i > best[0]) best = new int[] { i, i + k.w.length() };
                    break;
                }
                // The backward search restarts one character before the rejected occurrence, and
                // stops at index 0.
                i = i == 0 ? -1 : n.lastIndexOf(k.w, i - 1);
            }
        }
        return best;
    }

    static boolean fits(String n, int i, Kw k) {
        // A non-bound keyword fits anywhere. A bound keyword must not follow a letter, and a whole
        // keyword must also not be followed by one: "note" matches "notes", but "call=" does not
        // match "caller".
        if (!k.bound) return true;
        if (i > 0 && Character.isLetter(n.charAt(i - 1))) return false;
        int end = i + k.w.length();
        return !k.whole || end >= n.length() || !Character.isLetter(n.charAt(end));
    }

    static int words(String n) {
        // Counts whitespace-separated tokens, giving 0 for a blank phrase; norm has already turned
        // every kind of whitespace into plain spaces.
        return n.trim().isEmpty() ? 0 : n.trim().split("\\s+").length;
    }

    // ---- разбор ввода ----------------------------------------------------

    /**
     * Позиция двоеточия, которым говорящий отделил текст ("Напиши маме: жду").
     * Двоеточие между цифрами (16:00) - это время, оно пропускается.
     */
    static int colon(String raw) {
        for (int k = 0; k < raw.length(); k++) {
            char c = raw.charAt(k);
            // A fullwidth colon is always a separator; this runs on raw text, so norm's mapping of
            // it to ':' does not apply here.
            if (c == '\uff1a') return k;
            if (c == ':') {
                // A colon at either end of the phrase, or one not flanked by digits on both sides,
                // separates text. In "at 16:00: buy bread", the second colon is returned.
                if (k <= 0) return k;
                if (k + 1 >= raw.length()) return k;
                if (!Character.isDigit(raw.charAt(k - 1))
                        || !Character.isDigit(raw.charAt(k + 1))) return k;
            }
        }
        return -1;
    }

    /**
     * Остаток фразы с позиции from без ведущих знаков препинания. Берётся
     * из исходной фразы, если при нормализации её длина не изменилась.
     */
    static String rest(String raw, String n, int from) {
        // Positions come from n, and raw is used only when the two lengths agree, so that casing
        // and marks are kept. Math.min keeps an offset past the end from throwing.
        String s = (raw.length() == n.length() ? raw : n).substring(Math.min(from, n.length()));
        // Only one leading run of spaces, colons, commas, periods or dashes is removed, so "note:
        // - milk" gives "milk".
        return s.replaceFirst("^[\\s:,.\\-\u2014\u2013]+", "").trim();
    }

    /**
     * Нормализация: нижний регистр, без диакритики и ташкиля, цифры любых
     * письменностей - в ASCII, единые апострофы, двоеточие и пробелы.
     */
    static String norm(String s) {
        // Locale.ROOT gives lowercasing that does not depend on the device locale.
        String lower = s.toLowerCase(Locale.ROOT);
        // NFD splits accented letters into a base letter plus combining marks, so the skip below
        // can drop the marks; "café" becomes "cafe".
        String nfd = Normalizer.normalize(lower, Normalizer.Form.NFD);
        StringBuilder sb = new StringBuilder(nfd.length());
        for (int i = 0; i < nfd.length(); i++) {
            char c = nfd.charAt(i);
            if (c >= 0x0300 && c <= 0x036F) continue;           // диакритика
            if (c >= 0x064B && c <= 0x0655) continue;           // ташкиль
            if (c == 0x0640) continue;                          // татвиль
            // Character.digit maps any Unicode decimal digit to its value, so digits from every
            // script reach the ASCII-only patterns.
            if (Character.isDigit(c)) c = (char) ('0' + Character.digit(c, 10)); // все цифры в ASCII
            else if (c == '\u2019' || c == '\u2018' || c == '`') c = '\'';   // все апострофы в один
            else if (c == '\uff1a') c = ':';                    // полноширинное двоеточие
            else if (c == '\u0111') c = 'd';                    // đ без разложения
            else if (c == '\u0142') c = 'l';                    // польское ł без разложения
            else if (c == '\u0131') c = 'i';                    // турецкое ı без разложения
            else if (c == '\u0629') c = '\u0647';               // арабская таа-марбута
            else if (c == '\u0649') c = '\u064a';               // алиф-максура
            else if (Character.isWhitespace(c) || c == '\u00a0') c = ' ';   // все пробелы в один
            // Dropping marks can shorten the string. rest() and note() compare lengths for this
            // reason: a precomposed "café" gives the same length, so raw is used, while a
            // decomposed one does not.
            sb.append(c);
        }
        // NFC recomposes whatever marks remain, such as those outside the removed ranges, so
        // keyword entries that went through the same function compare equal to the phrase.
        return Normalizer.normalize(sb, Normalizer.Form.NFC);
    }

    // ---- длительности и время: шаблоны ------------------------------------

    static final Pattern DUR = Pattern.compile("(\\d+(?:[.,]\\d+)?)\\s*(?:("
            + unit("hour|hr|hs|h|\u0447\u0430\u0441|\u0447|\u0433\u043e\u0434\u0438\u043d|\u0433\u043e\u0434|hora|stund|std|heure|ore|ora|saat|godz|jam|gi\u1edd|ti\u1ebfng|\u0633\u0627\u0639\u0647|\u0633\u0627\u0639\u0627\u062a|\u0633\u0627\u0639\u062a\u064a\u0646|\u0918\u0902\u091f|\u6642\u9593|\uc2dc\uac04|\u5c0f\u65f6|\u5c0f\u6642|\u4e2a\u5c0f\u65f6|\u500b\u5c0f\u6642|\u949f\u5934|\u9418\u982d|sat|\u0441\u0430\u0442")
            + ")|("
            + unit("min|m|\u043c\u0438\u043d|\u0445\u0432|dakika|dk|menit|ph\u00fat|\u062f\u0642\u064a\u0642\u0647|\u062f\u0642\u0627\u0626\u0642|\u062f\u0642\u064a\u0642\u062a\u064a\u0646|\u092e\u093f\u0928\u091f|\u5206\u949f|\u5206\u9418|\u5206\u9593|\u5206|\ubd84")
            + ")|("
            + unit("sec|s|\u0441\u0435\u043a|\u0441|seg|sek|saniye|sn|detik|gi\u00e2y|\u062b\u0627\u0646\u064a\u0647|\u062b\u0648\u0627\u0646|\u0938\u0947\u0915\u0902\u0921|\u79d2|\ucd08")
            + "))");
    /**
     * Matches optional spaces and then one or two digits that are not followed by another digit or
     * a decimal separator, so "2 h 30" yields 30 but "2 h 30.5" yields nothing.
     */
    static final Pattern MIN_AFTER_HOUR = Pattern.compile("\\s*(\\d{1,2})(?![\\d.,])");
    /**
     * The lookarounds keep the match from starting or ending inside a longer digit run. The
     * minutes must be exactly two digits, so "1.5" is not a time, while "1.50" is read as 1:50.
     */
    static final Pattern HM = Pattern.compile("(?<!\\d)(\\d{1,2})\\s*[:.h]\\s*(\\d{2})(?!\\d)");
    /**
     * Group one is the hour before a marker character. Group two holds optional minutes with their
     * own marker, and group three, the alternative to it, is the half form.
     */
    static final Pattern CJK = Pattern.compile("(\\d{1,2})\\s*(?:\u6642|\u65f6|\u9ede|\u70b9|\uc2dc)\\s*(?:(\\d{1,2})\\s*(?:\u5206|\ubd84)|(\u534a|\ubc18))?");
    /**
     * A lone hour: not preceded by a digit or separator, and not followed by a digit or by a
     * separator plus a digit, so the "7" in "7:30" or "7.5" is never taken.
     */
    static final Pattern HOUR = Pattern.compile("(?<![\\d:.,])(\\d{1,2})(?!\\d|[:.,]\\d)");
    /**
     * At most four digits are taken, so the first run of a longer number is cut: "12345" yields
     * 1234.
     */
    static final Pattern NUMBER = Pattern.compile("(\\d{1,4})");

    // ---- намерения (словарные формы языков) -----------------------------

    static final Kw[] VAKT_SETTINGS = keywords("settings|setting|preferences|\u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a|\u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440|\u043d\u0430\u043b\u0430\u0448\u0442\u0443\u0432\u0430\u043d|configuraci\u00f3n|ajustes|configura\u00e7|defini\u00e7\u00f5es|einstellung|param\u00e8tre|r\u00e9glage|impostazion|ayar|ustawien|pengaturan|setelan|c\u00e0i \u0111\u1eb7t|\u0625\u0639\u062f\u0627\u062f\u0627\u062a|\u0627\u0644\u0625\u0639\u062f\u0627\u062f\u0627\u062a|\u0938\u0947\u091f\u093f\u0902\u0917|\u8a2d\u5b9a|\uc124\uc815|\u8bbe\u7f6e|\u8a2d\u7f6e|pode\u0161avanj|postavk|\u043f\u043e\u0434\u0435\u0448\u0430\u0432\u0430\u045a|\u043f\u043e\u0441\u0442\u0430\u0432\u043a");
    /**
     * A launcher word only matters next to a settings word; on its own it triggers nothing.
     */
    static final Kw[] LAUNCHER = keywords("launcher|vakt|\u0432\u0430\u043a\u0442|\u043b\u0430\u0443\u043d\u0447\u0435\u0440|\u043b\u043e\u043d\u0447\u0435\u0440|\u043b\u0430\u043d\u0447\u0435\u0440|home screen|ba\u015flat\u0131c\u0131|\u30e9\u30f3\u30c1\u30e3\u30fc|\ub7f0\ucc98|\u542f\u52a8\u5668|\u555f\u52d5\u5668|\u684c\u9762|\u0932\u0949\u0928\u094d\u091a\u0930|\u0627\u0644\u0645\u0634\u063a\u0644|\u0644\u0627\u0646\u0634\u0631");
    /**
     * Consulted only after page() found no page keyword in a short settings phrase; a match keeps
     * the user in the launcher's own settings.
     */
    static final Kw[] VAKT_TOPIC = keywords("app=|application=|\u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f=|\u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435=|\u0437\u0430\u0441\u0442\u043e\u0441\u0443\u043d\u043a\u0443=|\u0434\u043e\u0434\u0430\u0442\u043a\u0430=|\u043f\u0440\u043e\u0433\u0440\u0430\u043c\u0438=|aplicaci\u00f3n=|aplicativo=|aplica\u00e7\u00e3o=|appli=|applicazione=|uygulama|aplikac|aplikasi=|\u1ee9ng d\u1ee5ng|\u0627\u0644\u062a\u0637\u0628\u064a\u0642|\u0910\u092a|\u30a2\u30d7\u30ea|\uc571|\u5e94\u7528|\u61c9\u7528|\u0430\u043f\u043b\u0438\u043a\u0430\u0446\u0438\u0458|ai=|\u0438\u0438=|\u0448\u0456=|ia=|ki=|yz=|yapay zeka|sztucznej|tr\u00ed tu\u1ec7|\u0627\u0644\u0630\u0643\u0627\u0621|\u090f\u0906\u0908|\u4eba\u5de5\u77e5\u80fd|\uc778\uacf5\uc9c0\ub2a5|\u4eba\u5de5\u667a\u80fd|limit|\u043b\u0438\u043c\u0438\u0442|\u043b\u0456\u043c\u0456\u0442|grenze|s\u0131n\u0131r|gi\u1edbi h\u1ea1n|\u0627\u0644\u062d\u062f|\u062d\u062f\u0648\u062f|\u0938\u0940\u092e\u093e|\u5236\u9650|\uc81c\ud55c|\u9650\u5236|ograni\u010denj|\u043e\u0433\u0440\u0430\u043d\u0438\u0447\u0435\u045a");
    /**
     * Tested right after the launcher check, so a flashlight word wins over every other intent.
     */
    static final Kw[] FLASH = keywords("flashlight|flash light|torch|\u0444\u043e\u043d\u0430\u0440|\u043b\u0456\u0445\u0442\u0430\u0440|linterna|lanterna|taschenlampe|lampe torche|torche|lampe de poche|torcia|el feneri|feneri|fener=|latark|senter|\u0111\u00e8n pin|\u0645\u0635\u0628\u0627\u062d|\u0643\u0634\u0627\u0641|\u0641\u0644\u0627\u0634|\u091f\u0949\u0930\u094d\u091a|\u092b\u094d\u0932\u0948\u0936\u0932\u093e\u0907\u091f|\u61d0\u4e2d\u96fb\u706f|\u30d5\u30e9\u30c3\u30b7\u30e5\u30e9\u30a4\u30c8|\u30e9\u30a4\u30c8\u3092|\u30e9\u30a4\u30c8\u3064\u3051|\u30e9\u30a4\u30c8\u6d88|\uc190\uc804\ub4f1|\ud50c\ub798\uc2dc|\ud6c4\ub808\uc2dc|\u624b\u7535\u7b52|\u624b\u96fb\u7b52|\u7535\u7b52|\u9583\u5149\u71c8|\u95ea\u5149\u706f|baterijsk|svjetiljk|lamp|\u043b\u0430\u043c\u043f\u0443|\u043b\u0430\u043c\u043f\u0430|\u0431\u0430\u0442\u0435\u0440\u0438\u0458\u0441\u043a");
    /**
     * Read only in the flashlight branch; if no entry matches, the flashlight is switched on.
     */
    static final Kw[] OFF = keywords("off=|turn off|switch off|\u0432\u044b\u043a\u043b\u044e\u0447|\u0432\u044b\u0440\u0443\u0431\u0438|\u043f\u043e\u0433\u0430\u0441\u0438|\u043e\u0442\u043a\u043b\u044e\u0447|\u0432\u0438\u043c\u043a\u043d|\u0432\u0438\u043c\u0438\u043a|apaga|desliga|aus=|ausschalten|ausmachen|\u00e9teins|\u00e9teindre|d\u00e9sactive|spegni|kapat|s\u00f6nd\u00fcr|wy\u0142\u0105cz|matikan|mati=|t\u1eaft=|\u0623\u0637\u0641\u0626|\u0627\u0637\u0641\u064a|\u0625\u064a\u0642\u0627\u0641|\u0623\u063a\u0644\u0642|\u092c\u0902\u0926|band=|\u6d88\u3057\u3066|\u6d88\u3059|\u30aa\u30d5|\u5207\u3063\u3066|\uaebc|\ub044|\u5173|\u95dc|isklju\u010di|ugasi|\u0438\u0441\u043a\u0459\u0443\u0447\u0438|\u0443\u0433\u0430\u0441\u0438");
    /**
     * Any match sends the phrase to alarm(), which always returns a command or a reply.
     */
    static final Kw[] ALARM = keywords("alarm|wake me|wake up|\u0431\u0443\u0434\u0438\u043b\u044c\u043d\u0438\u043a|\u0440\u0430\u0437\u0431\u0443\u0434|\u043f\u043e\u0431\u0443\u0434|\u0440\u043e\u0437\u0431\u0443\u0434|alarma|alarme|despertador|despi\u00e9rtame|me acorda|wecker|weck mich|wecke mich|r\u00e9veil|sveglia|uyand\u0131r|budzik|obud\u017a|bangunkan|bangunin|b\u00e1o th\u1ee9c|\u0111\u00e1nh th\u1ee9c|\u0645\u0646\u0628\u0647|\u0623\u064a\u0642\u0638\u0646\u064a|\u0635\u062d\u064a\u0646\u064a|\u0905\u0932\u093e\u0930\u094d\u092e|\u091c\u0917\u093e|\u30a2\u30e9\u30fc\u30e0|\u76ee\u899a\u307e\u3057|\u8d77\u3053\u3057\u3066|\uc54c\ub78c|\uae68\uc6cc|\u95f9\u949f|\u9b27\u9418|\u53eb\u9192|budilnik|budilic|probudi|\u0431\u0443\u0434\u0438\u043b\u043d\u0438\u043a|\u0430\u043b\u0430\u0440\u043c|\u043f\u0440\u043e\u0431\u0443\u0434\u0438");
    /**
     * Tested before ALARM, so a phrase holding both words is treated as a timer.
     */
    static final Kw[] TIMER = keywords("timer|countdown|\u0442\u0430\u0439\u043c\u0435\u0440|\u0442\u0430\u0458\u043c\u0435\u0440|tajmer|temporizador|minuteur|minuterie|zamanlay\u0131c\u0131|saya\u00e7|minutnik|pengatur waktu|h\u1eb9n gi\u1edd|\u0111\u1ebfm ng\u01b0\u1ee3c|\u0645\u0624\u0642\u062a|\u0639\u062f\u0627\u062f \u062a\u0646\u0627\u0632\u0644\u064a|\u0627\u0644\u0639\u062f \u0627\u0644\u062a\u0646\u0627\u0632\u0644\u064a|\u091f\u093e\u0907\u092e\u0930|\u30bf\u30a4\u30de\u30fc|\ud0c0\uc774\uba38|\u8ba1\u65f6\u5668|\u8a08\u6642\u5668|\u5b9a\u65f6\u5668|\u5b9a\u6642\u5668|\u5012\u8ba1\u65f6|\u5012\u8a08\u6642");
    /**
     * A match adds a fixed 1800 seconds in seconds(), on top of any DUR matches.
     */
    static final Kw[] HALF = keywords("half an hour|half hour|\u043f\u043e\u043b\u0447\u0430\u0441\u0430|\u043f\u0456\u0432 \u0433\u043e\u0434\u0438\u043d\u0438|\u043f\u0456\u0432\u0433\u043e\u0434\u0438\u043d\u0438|media hora|meia hora|halbe stunde|demi-heure|demi heure|mezz'ora|mezzora|yar\u0131m saat|p\u00f3\u0142 godziny|setengah jam|n\u1eeda ti\u1ebfng|n\u1eeda gi\u1edd|\u0646\u0635\u0641 \u0633\u0627\u0639\u0629|\u0906\u0927\u093e \u0918\u0902\u091f\u093e|\u534a\u6642\u9593|\ubc18 \uc2dc\uac04|\u534a\u5c0f\u65f6|\u534a\u5c0f\u6642|pola sata|\u043f\u043e\u043b\u0430 \u0441\u0430\u0442\u0430");
    /**
     * Tested after SMS and NOTE, so a phrase that also holds a message or note word becomes that
     * command instead.
     */
    static final Kw[] CALL = keywords("call=|phone=|dial=|\u043f\u043e\u0437\u0432\u043e\u043d\u0438|\u0437\u0432\u043e\u043d\u0438|\u043d\u0430\u0431\u0435\u0440\u0438|\u0437\u0432\u043e\u043d\u043e\u043a|\u0432\u044b\u0437\u043e\u0432|\u043f\u043e\u0434\u0437\u0432\u043e\u043d|\u0437\u0430\u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0443\u0439|llama|marca=|liga para|ligar para|ligue para|telefona|ruf=|rufe|anrufen|appelle|appeler|chiama|ara=|aray\u0131n|telefon et|zadzwo\u0144|dzwo\u0144 do|telepon|telpon|hubungi|panggil|g\u1ecdi=|\u0627\u062a\u0635\u0644|\u0627\u062a\u0635\u0627\u0644|\u0915\u0949\u0932|\u092b\u094b\u0928 \u0915\u0930|\u092b\u093c\u094b\u0928 \u0915\u0930|\u96fb\u8a71|\uc804\ud654|\u6253\u7535\u8bdd|\u6253\u96fb\u8a71|\u547c\u53eb|\u62e8\u6253|\u64a5\u6253|pozovi|nazovi|\u043f\u043e\u0437\u043e\u0432\u0438|\u043d\u0430\u0437\u043e\u0432\u0438");
    /**
     * Tested before CALL; entries marked "=" must be whole words, so "text=" does not match
     * "texts".
     */
    static final Kw[] SMS = keywords("sms|text=|message|msg=|\u0441\u043c\u0441|\u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438|\u043d\u0430\u043f\u0438\u0448\u0438|\u043d\u0430\u043f\u0438\u0441\u0430\u0442\u044c|\u043e\u0442\u043f\u0440\u0430\u0432\u044c|\u043f\u043e\u0432\u0456\u0434\u043e\u043c\u043b\u0435\u043d|mensaje|mensagem|escribe|escreve|manda=|env\u00eda|envia|nachricht|schreib|schick|texto=|\u00e9cris|envoie|messaggio|scrivi|mesaj|yaz=|wiadomo\u015b\u0107|napisz|pesan|kirim|nh\u1eafn|tin nh\u1eafn|\u0631\u0633\u0627\u0644\u0629|\u0627\u0631\u0633\u0644|\u0627\u0628\u0639\u062b|\u092e\u0948\u0938\u0947\u091c|\u092e\u0947\u0938\u0947\u091c|\u0938\u0902\u0926\u0947\u0936|\u30e1\u30c3\u30bb\u30fc\u30b8|\u30b7\u30e7\u30fc\u30c8\u30e1\u30fc\u30eb|\ubb38\uc790|\uba54\uc2dc\uc9c0|\u77ed\u4fe1|\u7c21\u8a0a|\u53d1\u6d88\u606f|\u767c\u8a0a\u606f|poruk|po\u0161alji|\u043f\u043e\u0440\u0443\u043a|\u043f\u043e\u0448\u0430\u0459\u0438");
    /** Союз, после которого идёт текст СМС. */
    static final Kw[] SAY = keywords("that=|\u0447\u0442\u043e=|\u0449\u043e=|que=|dass=|che=|ki=|\u017ce=|bahwa=|kalau=|r\u1eb1ng=|l\u00e0=|\u0623\u0646=|\u0915\u093f=|da=|\u0434\u0430=");
    /**
     * Tested before SMS and CALL. RECORD shares one entry with this list, and camera() runs
     * earlier, so that entry next to a VIDEO word opens the camera.
     */
    static final Kw[] NOTE = keywords("note|jot down|write down|\u0437\u0430\u043c\u0435\u0442\u043a|\u0437\u0430\u043f\u0438\u0448\u0438|\u0437\u0430\u043f\u0438\u0441\u0430\u0442\u044c|\u043d\u043e\u0442\u0430\u0442\u043a|\u0437\u0430\u043d\u043e\u0442\u0443\u0439|nota=|notas|anota|apunta|anota\u00e7\u00e3o|notiz|notier|prends note|appunt|annota|not al|not et|not tut|notatk|zanotuj|zapisz|catat|ghi ch\u00fa|ghi l\u1ea1i|\u0645\u0644\u0627\u062d\u0638|\u0928\u094b\u091f|\u30e1\u30e2|\uba54\ubaa8|\u7b14\u8bb0|\u7b46\u8a18|\u8bb0\u4e0b|\u8a18\u4e0b|\u5907\u5fd8|\u5099\u5fd8|bele\u0161ka|bilje\u0161k|zabele\u017ei|zabilje\u017ei|\u0431\u0435\u043b\u0435\u0448\u043a|\u0437\u0430\u0431\u0435\u043b\u0435\u0436\u0438");
    /**
     * Any match is enough for camera(); without one, only SELFIE or VIDEO together with RECORD
     * reach it.
     */
    static final Kw[] CAMERA = keywords("camera|photo|picture|pic=|\u043a\u0430\u043c\u0435\u0440|\u0444\u043e\u0442\u043e|\u0444\u043e\u0442\u043a|\u0441\u0444\u043e\u0442\u043e\u0433\u0440\u0430\u0444|\u0441\u0444\u043e\u0442\u043a\u0430\u0439|\u0441\u043d\u0438\u043c\u043e\u043a|c\u00e1mara|c\u00e2mera|kamera|appareil photo|fotocamera|scatta|foto\u011fraf|aparat|zdj\u0119ci|potret|m\u00e1y \u1ea3nh|ch\u1ee5p|\u0643\u0627\u0645\u064a\u0631\u0627|\u0635\u0648\u0631\u0629|\u0915\u0948\u092e\u0930\u093e|\u092b\u094b\u091f\u094b|\u092b\u093c\u094b\u091f\u094b|\u0924\u0938\u094d\u0935\u0940\u0930|\u30ab\u30e1\u30e9|\u5199\u771f|\u64ae\u3063\u3066|\uce74\uba54\ub77c|\uc0ac\uc9c4|\u76f8\u673a|\u76f8\u6a5f|\u62cd\u7167|\u7167\u76f8|slikaj|uslikaj|fotografij|\u0441\u043b\u0438\u043a\u0430\u0458");
    /**
     * Takes priority over video and photo when the mode is chosen.
     */
    static final Kw[] SELFIE = keywords("selfie|front camera|\u0441\u0435\u043b\u0444\u0438|\u0441\u0435\u043b\u0444\u0456|\u0444\u0440\u043e\u043d\u0442\u0430\u043b\u043a|\u0444\u0440\u043e\u043d\u0442\u0430\u043b\u044c\u043d|swafoto|\u00f6z\u00e7ekim|t\u1ef1 s\u01b0\u1edbng|\u0633\u064a\u0644\u0641\u064a|\u0938\u0947\u0932\u094d\u092b\u0940|\u81ea\u64ae\u308a|\u30bb\u30eb\u30d5\u30a3\u30fc|\uc140\uce74|\u81ea\u62cd|selfi");
    /**
     * Needs a RECORD or CAMERA word to trigger, but then selects video mode.
     */
    static final Kw[] VIDEO = keywords("video|\u0432\u0438\u0434\u0435\u043e|\u0432\u0456\u0434\u0435\u043e|v\u00eddeo|vid\u00e9o|wideo|\u0641\u064a\u062f\u064a\u0648|\u0935\u0940\u0921\u093f\u092f\u094b|\u52d5\u753b|\u30d3\u30c7\u30aa|\ub3d9\uc601\uc0c1|\uc601\uc0c1|\ube44\ub514\uc624|\u89c6\u9891|\u8996\u983b|\u5f71\u7247|\u5f55\u50cf|\u9304\u5f71|\u9332\u753b|snimak|\u0441\u043d\u0438\u043c\u0430\u043a");
    /**
     * Only matters together with VIDEO in camera().
     */
    static final Kw[] RECORD = keywords("record|film=|shoot|\u0441\u043d\u0438\u043c\u0438|\u0441\u043d\u044f\u0442\u044c|\u0437\u0430\u043f\u0438\u0448\u0438|\u0437\u0430\u043f\u0438\u0441|\u0437\u043d\u0456\u043c\u0438|graba|grava|nimm|aufnehm|filme|enregistre|registra|gira=|kaydet|\u00e7ek=|nagraj|rekam|quay|\u0633\u062c\u0644|\u0930\u093f\u0915\u0949\u0930\u094d\u0921|\u64ae|\u9332|\ucc0d|\ub179\ud654|\u5f55|\u9304|\u62cd|snimi");
    /**
     * Requires a digit in the phrase; otherwise parse moves on to the other intents.
     */
    static final Kw[] VOLUME = keywords("volume|\u0433\u0440\u043e\u043c\u043a\u043e\u0441\u0442|\u0433\u0443\u0447\u043d|volumen|lautst\u00e4rke|ses=|sesi|ses seviyesi|g\u0142o\u015bno\u015b\u0107|\u00e2m l\u01b0\u1ee3ng|\u0635\u0648\u062a|\u0935\u0949\u0932\u094d\u092f\u0942\u092e|\u0906\u0935\u093e\u091c|\u97f3\u91cf|\u30dc\u30ea\u30e5\u30fc\u30e0|\ubcfc\ub968|\uc74c\ub7c9|ja\u010dina|glasno\u0107|\u0458\u0430\u0447\u0438\u043d\u0430");
    /**
     * Relaxes the word-count limits in media() and turns a play verb into play_music.
     */
    static final Kw[] MUSIC = keywords("music|song|track|tune|\u043c\u0443\u0437\u044b\u043a|\u043f\u0435\u0441\u043d|\u0442\u0440\u0435\u043a|\u043c\u0443\u0437\u0438\u043a|\u043f\u0456\u0441\u043d|m\u00fasica|canci\u00f3n|pista|tema=|faixa|can\u00e7\u00e3o|lied|titel|musik|musique|chanson|morceau|brano|canzone|\u015fark\u0131|par\u00e7a|m\u00fczik|utw\u00f3r|piosenk|muzyk|lagu|b\u00e0i h\u00e1t|nh\u1ea1c|\u0623\u063a\u0646\u064a|\u0645\u0648\u0633\u064a\u0642\u0649|\u0627\u063a\u0627\u0646\u064a|\u0917\u093e\u0928\u093e|\u0917\u093e\u0928\u0947|\u0938\u0902\u0917\u0940\u0924|\u092e\u094d\u092f\u0942\u091c\u093f\u0915|\u97f3\u697d|\u66f2|\ub178\ub798|\uc74c\uc545|\uace1|\u6b4c|\u97f3\u4e50|\u97f3\u6a02|pjesm|pesm|muzik|\u043f\u0435\u0441\u043c");
    /**
     * Tested first among the player actions in media().
     */
    static final Kw[] NEXT = keywords("next|skip|\u0441\u043b\u0435\u0434\u0443\u044e\u0449|\u0434\u0430\u043b\u044c\u0448\u0435=|\u043f\u0435\u0440\u0435\u043a\u043b\u044e\u0447\u0438|\u043d\u0430\u0441\u0442\u0443\u043f\u043d|siguiente|pr\u00f3xim|n\u00e4chst|suivant|successiv|prossim|sonraki|ge\u00e7=|nast\u0119pn|berikut|selanjutnya|b\u00e0i ti\u1ebfp|ti\u1ebfp theo|k\u1ebf ti\u1ebfp|b\u00e0i sau|\u0627\u0644\u062a\u0627\u0644\u064a|\u0905\u0917\u0932\u093e|\u0905\u0917\u0932\u0947|\u6b21\u306e|\u6b21\u3078|\ub2e4\uc74c|\u4e0b\u4e00|sljede\u0107|slede\u0107|\u0441\u043b\u0435\u0434\u0435\u045b");
    /**
     * Tested after NEXT, so a phrase with both goes to next.
     */
    static final Kw[] PREV = keywords("previous|prev=|\u043f\u0440\u0435\u0434\u044b\u0434\u0443\u0449|\u043f\u0440\u043e\u0448\u043b|\u043f\u043e\u043f\u0435\u0440\u0435\u0434\u043d|anterior|vorherig|pr\u00e9c\u00e9dent|precedent|\u00f6nceki|poprzedn|sebelumnya|b\u00e0i tr\u01b0\u1edbc|\u0627\u0644\u0633\u0627\u0628\u0642|\u092a\u093f\u091b\u0932\u093e|\u092a\u093f\u091b\u0932\u0947|\u524d\u306e|\uc774\uc804|\u4e0a\u4e00|prethodn|\u043f\u0440\u0435\u0442\u0445\u043e\u0434\u043d");
    /**
     * Allowed in phrases of up to three words without a music word, one more than the other
     * actions.
     */
    static final Kw[] PAUSE = keywords("pause|resume|unpause|\u043f\u0430\u0443\u0437|\u043f\u0440\u043e\u0434\u043e\u043b\u0436|\u043f\u0440\u043e\u0434\u043e\u0432\u0436|pausa|reanuda|contin\u00faa|retoma|weiter=|fortsetzen|reprend|riprendi|duraklat|devam|wstrzymaj|wzn\u00f3w|jeda|lanjutkan|t\u1ea1m d\u1eebng|ti\u1ebfp t\u1ee5c|\u0625\u064a\u0642\u0627\u0641 \u0645\u0624\u0642\u062a|\u0627\u0633\u062a\u0626\u0646\u0627\u0641|\u0643\u0645\u0644|\u092a\u0949\u091c|\u0930\u094b\u0915\u094b|\u4e00\u6642\u505c\u6b62|\u518d\u958b|\uc77c\uc2dc\uc815\uc9c0|\uc77c\uc2dc \uc815\uc9c0|\uacc4\uc18d|\u6682\u505c|\u66ab\u505c|\u7ee7\u7eed|\u7e7c\u7e8c|nastavi|\u043d\u0430\u0441\u0442\u0430\u0432\u0438");
    /**
     * Tested after pause, so a phrase holding both a pause and a stop word toggles playback.
     */
    static final Kw[] STOP = keywords("stop=|\u0441\u0442\u043e\u043f|\u043e\u0441\u0442\u0430\u043d\u043e\u0432\u0438|\u0437\u0443\u043f\u0438\u043d\u0438|det\u00e9n|detener|parar|stopp|anhalten|arr\u00eate|ferma|durdur|zatrzymaj|hentikan|berhenti|d\u1eebng=|\u0623\u0648\u0642\u0641|\u0648\u0642\u0641|\u505c\u6b62|\uc815\uc9c0|\uba48\ucdb0|\uadf8\ub9cc|zaustavi|stani=|\u0437\u0430\u0443\u0441\u0442\u0430\u0432\u0438|\u0441\u0442\u0430\u043d\u0438=");
    /**
     * Because the flashlight branch runs first, a play verb next to a flashlight word never
     * reaches media().
     */
    static final Kw[] PLAY = keywords("play|put on|\u0432\u043a\u043b\u044e\u0447\u0438|\u0432\u0440\u0443\u0431\u0438|\u043f\u043e\u0441\u0442\u0430\u0432\u044c|\u0438\u0433\u0440\u0430\u0439|\u0432\u043e\u0441\u043f\u0440\u043e\u0438\u0437\u0432\u0435\u0434|\u0443\u0432\u0456\u043c\u043a\u043d\u0438|\u0432\u0432\u0456\u043c\u043a\u043d\u0438|\u043f\u043e\u0441\u0442\u0430\u0432=|\u0433\u0440\u0430\u0439|pon=|toca|reproduce|tocar|coloca|spiel|abspielen|joue|mets|suona|riproduci|metti|\u00e7al=|oynat|pu\u015b\u0107|w\u0142\u0105cz|odtw\u00f3rz|putar|mainkan|nyalakan|ph\u00e1t|b\u1eadt=|\u0634\u063a\u0644|\u062a\u0634\u063a\u064a\u0644|\u091a\u0932\u093e\u0913|\u092c\u091c\u093e\u0913|\u091a\u093e\u0932\u0942|\u304b\u3051\u3066|\u518d\u751f|\u6d41\u3057\u3066|\ud2c0\uc5b4|\uc7ac\uc0dd|\u64ad\u653e|pusti|uklju\u010di|\u043f\u0443\u0441\u0442\u0438|\u0443\u043a\u0459\u0443\u0447\u0438");
    /**
     * page() checks these groups in declaration order, starting with this one.
     */
    static final Kw[] WIFI = keywords("wi-fi|wifi|wi fi|wlan|wireless|\u0432\u0430\u0439\u0444\u0430\u0439|\u0432\u0430\u0439-\u0444\u0430\u0439|\u0432\u0430\u0439 \u0444\u0430\u0439|\u0432\u0430\u0458\u0444\u0430\u0458|kablosuz|\u30ef\u30a4\u30d5\u30a1\u30a4|\uc640\uc774\ud30c\uc774|\u65e0\u7ebf\u7f51|\u7121\u7dda\u7db2|\u0648\u0627\u064a \u0641\u0627\u064a|\u0935\u093e\u0908\u092b\u093e\u0908");
    static final Kw[] BLUETOOTH = keywords("bluetooth|\u0431\u043b\u044e\u0442\u0443\u0437|\u0431\u043b\u044e\u0442\u0443\u0441|\u0431\u043b\u0443\u0442\u0443\u0442|\u30d6\u30eb\u30fc\u30c8\u30a5\u30fc\u30b9|\ube14\ub8e8\ud22c\uc2a4|\u84dd\u7259|\u85cd\u7259|\u0628\u0644\u0648\u062a\u0648\u062b|\u092c\u094d\u0932\u0942\u091f\u0942\u0925");
    /**
     * A single whole-word entry, so the letters inside longer words do not match.
     */
    static final Kw[] NFC = keywords("nfc=");
    /**
     * The "=" entries here are short words that must stand alone to count.
     */
    static final Kw[] BATTERY = keywords("battery|\u0431\u0430\u0442\u0430\u0440\u0435|\u0430\u043a\u043a\u0443\u043c\u0443\u043b\u044f\u0442\u043e\u0440|\u0430\u043a\u0443\u043c\u0443\u043b\u044f\u0442\u043e\u0440|bater\u00eda|bateria|akku|batterie|batteria|pil=|baterai|pin=|\u0628\u0637\u0627\u0631\u064a|\u092c\u0948\u091f\u0930\u0940|\u30d0\u30c3\u30c6\u30ea\u30fc|\u96fb\u6c60|\ubc30\ud130\ub9ac|\u7535\u6c60|baterij|\u0431\u0430\u0442\u0435\u0440\u0438\u0458");
    /**
     * Checked after battery in page().
     */
    static final Kw[] LOCATION = keywords("location|gps|\u0433\u0435\u043e\u043b\u043e\u043a\u0430\u0446|\u043c\u0435\u0441\u0442\u043e\u043f\u043e\u043b\u043e\u0436\u0435\u043d|\u043c\u0456\u0441\u0446\u0435\u0437\u043d\u0430\u0445\u043e\u0434\u0436|ubicaci\u00f3n|localiza\u00e7|localizaci\u00f3n|standort|localisation|posizione|konum|lokalizac|lokasi|v\u1ecb tr\u00ed|\u0627\u0644\u0645\u0648\u0642\u0639|\u0932\u094b\u0915\u0947\u0936\u0928|\u4f4d\u7f6e\u60c5\u5831|\uc704\uce58|\u5b9a\u4f4d|lokacij|\u043b\u043e\u043a\u0430\u0446\u0438\u0458");
    /**
     * Checked after location in page().
     */
    static final Kw[] NOTIFICATIONS = keywords("notification|\u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d|\u0441\u043f\u043e\u0432\u0456\u0449\u0435\u043d|notificac|notifica\u00e7|benachrichtigung|notifiche|bildirim|powiadomien|notifikasi|th\u00f4ng b\u00e1o|\u0625\u0634\u0639\u0627\u0631\u0627\u062a|\u0938\u0942\u091a\u0928\u093e|\u0928\u094b\u091f\u093f\u092b\u093f\u0915\u0947\u0936\u0928|\u901a\u77e5|\uc54c\ub9bc|obave\u0161tenj|obavijest|\u043e\u0431\u0430\u0432\u0435\u0448\u0442\u0435\u045a");
    /**
     * Checked after notifications in page().
     */
    static final Kw[] LANGUAGE = keywords("language|\u044f\u0437\u044b\u043a|\u043c\u043e\u0432\u0430=|\u043c\u043e\u0432\u0443=|idioma|sprache|langue|lingua=|dil=|j\u0119zyk|bahasa=|ng\u00f4n ng\u1eef|\u0627\u0644\u0644\u063a\u0629|\u092d\u093e\u0937\u093e|\u8a00\u8a9e|\uc5b8\uc5b4|\u8bed\u8a00|\u8a9e\u8a00|jezik|\u0458\u0435\u0437\u0438\u043a");
    /**
     * Checked after language in page().
     */
    static final Kw[] STORAGE = keywords("storage|\u0445\u0440\u0430\u043d\u0438\u043b\u0438\u0449|\u043f\u0430\u043c\u044f\u0442|\u0441\u0445\u043e\u0432\u0438\u0449|\u043f\u0430\u043c'\u044f\u0442|almacenamiento|armazenamento|speicher|stockage|archiviazione|depolama|pami\u0119\u0107|penyimpanan|b\u1ed9 nh\u1edb|l\u01b0u tr\u1eef|\u0627\u0644\u062a\u062e\u0632\u064a\u0646|\u0938\u094d\u091f\u094b\u0930\u0947\u091c|\u30b9\u30c8\u30ec\u30fc\u30b8|\uc800\uc7a5\uacf5\uac04|\u5b58\u50a8|\u5132\u5b58|memorij|\u043c\u0435\u043c\u043e\u0440\u0438\u0458a");
    /**
     * Checked after storage; brightness words also lead to the display page.
     */
    static final Kw[] DISPLAY = keywords("brightness|display|screen=|\u044f\u0440\u043a\u043e\u0441\u0442|\u044d\u043a\u0440\u0430\u043d|\u044f\u0441\u043a\u0440\u0430\u0432|\u0435\u043a\u0440\u0430\u043d|brillo|pantalla|brilho|tela=|helligkeit|bildschirm|luminosit\u00e9|\u00e9cran|luminosit\u00e0|schermo|parlakl\u0131k|ekran|jasno\u015b\u0107|kecerahan|layar|\u0111\u1ed9 s\u00e1ng|m\u00e0n h\u00ecnh|\u0633\u0637\u0648\u0639|\u0627\u0644\u0634\u0627\u0634\u0629|\u092c\u094d\u0930\u093e\u0907\u091f\u0928\u0947\u0938|\u091a\u092e\u0915|\u0938\u094d\u0915\u094d\u0930\u0940\u0928|\u660e\u308b\u3055|\u753b\u9762|\ubc1d\uae30|\ud654\uba74|\u4eae\u5ea6|\u5c4f\u5e55|\u87a2\u5e55|osvetljen|svjetlin");
    /**
     * Checked last in page(), so any earlier page keyword in the phrase takes precedence.
     */
    static final Kw[] SOUND = keywords("sound|ringtone|\u0437\u0432\u0443\u043a|\u0440\u0438\u043d\u0433\u0442\u043e\u043d|\u043c\u0435\u043b\u043e\u0434\u0438|sonido|tono=|som=|toque=|klingelton|ton=|sonnerie|son=|suono|suoneria|zil sesi|d\u017awi\u0119k|dzwonek|suara|nada dering|\u00e2m thanh|nh\u1ea1c chu\u00f4ng|\u0646\u063a\u0645\u0629|\u0627\u0644\u0631\u0646\u064a\u0646|\u0927\u094d\u0935\u0928\u093f|\u0930\u093f\u0902\u0917\u091f\u094b\u0928|\u30b5\u30a6\u30f3\u30c9|\u7740\u4fe1\u97f3|\uc18c\ub9ac|\ubca8\uc18c\ub9ac|\u58f0\u97f3|\u8072\u97f3|\u94c3\u58f0|\u9234\u8072|zvuk|melodij");

    // ---- вопрос и время ----------------------------------------------------

    /** Вопросительные слова. */
    static final Kw[] QUESTION = keywords("how=|why=|what is|what's|\u043a\u0430\u043a=|\u043f\u043e\u0447\u0435\u043c\u0443|\u0447\u0442\u043e \u0442\u0430\u043a\u043e\u0435|\u0441\u043a\u043e\u043b\u044c\u043a\u043e|\u044f\u043a=|\u0447\u043e\u043c\u0443|c\u00f3mo|por qu\u00e9|qu\u00e9 es|como=|por que|o que \u00e9|wie=|warum|was ist|comment=|pourquoi|qu'est-ce|come=|perch\u00e9|cos'\u00e8|che cos|nas\u0131l|neden|nedir|jak=|dlaczego|co to|bagaimana|kenapa|mengapa|apa itu|l\u00e0m sao|t\u1ea1i sao|l\u00e0 g\u00ec|\u0643\u064a\u0641|\u0644\u0645\u0627\u0630\u0627|\u0645\u0627 \u0647\u0648|\u0645\u0627 \u0647\u064a|\u0915\u0948\u0938\u0947|\u0915\u094d\u092f\u094b\u0902|\u0915\u094d\u092f\u093e \u0939\u0948|\u3069\u3046\u3084\u3063\u3066|\u3069\u3046\u3057\u3066|\u306a\u305c|\uc5b4\ub5bb\uac8c|\uc65c|\ubb50\uc57c|\ubb34\uc5c7|\u600e\u4e48|\u600e\u6a23|\u4e3a\u4ec0\u4e48|\u70ba\u4ec0\u9ebc|\u4ec0\u4e48\u662f|\u4ec0\u9ebc\u662f|kako=|za\u0161to|\u0161ta je|\u0161to je|\u043a\u0430\u043a\u043e|\u0437\u0430\u0448\u0442\u043e");
    /** Предлог относительного времени перед длительностью («через», «in»). */
    static final Kw[] REL = keywords("in=|after=|\u0447\u0435\u0440\u0435\u0437|en=|em=|daqui a|dans=|tra=|fra=|nach=|za=|\u0437\u0430=|dalam=|sau=|kroz=|\u043a\u0440\u043e\u0437=|\u0628\u0639\u062f");
    /** Слово «позже» после длительности. */
    static final Kw[] REL_AFTER = keywords("later=|sonra|\u092c\u093e\u0926|\u5f8c|\ud6c4|\ub4a4|\u540e|\u4ee5\u540e|\u4ee5\u5f8c|\u4e4b\u540e|\u4e4b\u5f8c");
    /**
     * Used only to turn hour 12 into 0, and only when no PM word is present.
     */
    static final Kw[] AM = keywords("am=|a.m|morning|\u0443\u0442\u0440\u0430|\u0443\u0442\u0440\u043e\u043c|\u0440\u0430\u043d\u043a\u0443|\u0432\u0440\u0430\u043d\u0446\u0456|de la ma\u00f1ana|da manh\u00e3|de manh\u00e3|morgens|fr\u00fch|du matin|matin=|di mattina|del mattino|sabah|rano=|pagi|s\u00e1ng=|\u0635\u0628\u0627\u062d|\u0938\u0941\u092c\u0939|\u5348\u524d|\u671d|\uc624\uc804|\uc544\uce68|\u4e0a\u5348|\u65e9\u4e0a|\u51cc\u6668|ujutr|\u0443\u0458\u0443\u0442\u0440");
    /**
     * Adds 12 to hours below 12, and is checked before AM, so PM wins if both occur.
     */
    static final Kw[] PM = keywords("pm=|p.m|evening|afternoon|tonight|\u0432\u0435\u0447\u0435\u0440\u0430|\u0432\u0435\u0447\u0435\u0440\u043e\u043c|\u0434\u043d\u044f=|\u0432\u0435\u0447\u043e\u0440\u0430|\u0432\u0432\u0435\u0447\u0435\u0440\u0456|de la tarde|de la noche|da tarde|da noite|\u00e0 noite|abends|nachmittags|abend=|du soir|soir=|apr\u00e8s-midi|di sera|sera=|del pomeriggio|pomeriggio|ak\u015fam|\u00f6\u011fleden sonra|wieczor|po po\u0142udniu|sore=|malam=|siang=|chi\u1ec1u|t\u1ed1i=|\u0645\u0633\u0627\u0621|\u0628\u0639\u062f \u0627\u0644\u0638\u0647\u0631|\u0627\u0644\u0644\u064a\u0644|\u0936\u093e\u092e|\u0930\u093e\u0924|\u0926\u094b\u092a\u0939\u0930|\u5348\u5f8c|\u591c|\u5915\u65b9|\uc624\ud6c4|\uc800\ub141|\u4e0b\u5348|\u665a\u4e0a|popodne|uve\u010de|uve\u010der|\u0443\u0432\u0435\u0447\u0435|\u043f\u043e\u043f\u043e\u0434\u043d\u0435");
    /**
     * The highest-priority repeat in days().
     */
    static final Kw[] DAILY = keywords("daily|every day|each day|\u043a\u0430\u0436\u0434\u044b\u0439 \u0434\u0435\u043d\u044c|\u0435\u0436\u0435\u0434\u043d\u0435\u0432\u043d\u043e|\u0449\u043e\u0434\u043d\u044f|\u043a\u043e\u0436\u0435\u043d \u0434\u0435\u043d\u044c|\u043a\u043e\u0436\u043d\u043e\u0433\u043e \u0434\u043d\u044f|todos los d\u00edas|cada d\u00eda|todos os dias|t\u00e4glich|jeden tag|tous les jours|chaque jour|ogni giorno|tutti i giorni|her g\u00fcn|codziennie|ka\u017cdego dnia|setiap hari|tiap hari|m\u1ed7i ng\u00e0y|h\u00e0ng ng\u00e0y|\u0643\u0644 \u064a\u0648\u0645|\u064a\u0648\u0645\u064a\u0627|\u0930\u094b\u091c|\u0939\u0930 \u0926\u093f\u0928|\u6bce\u65e5|\ub9e4\uc77c|\u6bcf\u5929|svaki dan|svakog dana|\u0441\u0432\u0430\u043a\u0438 \u0434\u0430\u043d");
    /**
     * Used only when no DAILY word is present.
     */
    static final Kw[] WEEKDAYS = keywords("weekday|\u0431\u0443\u0434\u043d|entre semana|d\u00edas laborables|de lunes a viernes|dias \u00fateis|durante a semana|werktags|wochentags|en semaine|jours ouvrables|giorni feriali|feriali|hafta i\u00e7i|dni robocze|w tygodniu|hari kerja|ng\u00e0y th\u01b0\u1eddng|ng\u00e0y l\u00e0m vi\u1ec7c|\u0623\u064a\u0627\u0645 \u0627\u0644\u0639\u0645\u0644|\u0623\u064a\u0627\u0645 \u0627\u0644\u0623\u0633\u0628\u0648\u0639|\u0915\u093e\u0930\u094d\u092f\u0926\u093f\u0935\u0938|\u5e73\u65e5|\ud3c9\uc77c|\u5de5\u4f5c\u65e5|radnim danima|\u0440\u0430\u0434\u043d\u0438\u043c \u0434\u0430\u043d\u0438\u043c\u0430");
    /**
     * Used only when neither DAILY nor WEEKDAYS matched.
     */
    static final Kw[] WEEKEND = keywords("weekend|\u0432\u044b\u0445\u043e\u0434\u043d|\u0432\u0438\u0445\u0456\u0434\u043d|fin de semana|fines de semana|fim de semana|wochenende|week-end|fine settimana|hafta sonu|akhir pekan|cu\u1ed1i tu\u1ea7n|\u0646\u0647\u0627\u064a\u0629 \u0627\u0644\u0623\u0633\u0628\u0648\u0639|\u0639\u0637\u0644\u0629|\u0938\u092a\u094d\u0924\u093e\u0939\u093e\u0902\u0924|\u9031\u672b|\uc8fc\ub9d0|\u5468\u672b|vikend|\u0432\u0438\u043a\u0435\u043d\u0434");
}
