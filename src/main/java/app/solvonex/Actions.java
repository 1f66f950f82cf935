/*
 * Turns a named action and its JSON arguments into an Android intent or system-service call, and
 * returns a message string in which "" means success. Apps flagged as distractions are only opened
 * through the session timer, and sharing or web links to them are refused. Contact names are
 * resolved to phone numbers through a name-to-number map that is read once and then cached. Every
 * intent is launched through start, which first checks that something can handle it.
 */
package app.solvonex;

import android.Manifest;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.AlarmClock;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.KeyEvent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds the activity used to resolve and start every intent, plus the app list used to look up
 * packages and their distraction flag.
 */
final class Actions {
    // Web versions of limited apps; opening them by link would bypass the session timer.
    static final String[] LIMITED_SITES = {
            "instagram.com", "tiktok.com", "youtube.com", "youtu.be", "facebook.com",
            "fb.com", "twitter.com", "x.com", "reddit.com", "snapchat.com", "pinterest.com",
            "twitch.tv", "netflix.com", "vk.com", "vk.ru", "ok.ru", "tumblr.com",
            "linkedin.com", "bereal.com", "threads.net"
    };

    final Activity activity;
    final Apps apps;

    /**
     * The name-to-number map filled by contacts(). It is only reused while non-empty, so an empty
     * read is retried on the next lookup.
     */
    private Map<String, String> cache;

    Actions(Activity activity, Apps apps) {
        this.activity = activity;
        this.apps = apps;
    }

    /**
     * Dispatches on the action name and returns "" on success or a message on failure. Missing
     * arguments come back from opt* as "", 0 or false unless a default is given. Any exception
     * thrown inside becomes one generic failure message, so callers never see an exception.
     */
    String run(String action, JSONObject args) {
        try {
            switch (action) {
                case "open_app": {
                    Apps.App app = apps.byPackage(args.optString("package"));
                    if (app == null) return L.t("That app isn't installed.", "Это приложение не установлено.");
                    // Apps not marked as distractions open directly, with no session bookkeeping.
                    if (!app.distraction) return launch(app.pkg) ? "" : L.t("Couldn't open it.", "Не удалось открыть.");
                    // With the timer off, the app still opens. The explanatory note is returned
                    // only the first time, because the "timerNote" flag is saved after it, and
                    // later launches return "".
                    if (!Session.enabled(activity)) {
                        if (!launch(app.pkg)) return L.t("Couldn't open it.", "Не удалось открыть.");
                        SharedPreferences prefs = activity.getSharedPreferences("flags", Activity.MODE_PRIVATE);
                        if (prefs.getBoolean("timerNote", false)) return "";
                        prefs.edit().putBoolean("timerNote", true).apply();
                        return L.t("Opened without the session timer. To count minutes and keep daily limits, turn on the timer in Vakt settings.", "Открыто без таймера сессии. Чтобы считать минуты и соблюдать дневные лимиты, включите таймер в настройках Vakt.");
                    }
                    // A missing "minutes" defaults to 1. The value returned by grant, not the
                    // requested one, is what the session is begun with.
                    int granted = Session.grant(activity, app.pkg, args.optInt("minutes", 1));
                    // The session is begun before launching. If the launch fails, finish is
                    // called, so no session stays open without an app in front.
                    Session.begin(activity, app.pkg, app.label, granted);
                    if (launch(app.pkg)) return "";
                    Session.finish(activity);
                    return L.t("Couldn't open it.", "Не удалось открыть.");
                }
                case "send_message":
                    return sendMessage(args.optString("package"), args.optString("name"), args.optString("text"));
                case "call_contact":
                    return call(args.optString("name"));
                case "send_sms":
                    return sms(args.optString("name"), args.optString("text"));
                case "compose_email":
                    return composeEmail(args.optString("to"), args.optString("subject"), args.optString("body"));
                case "create_note":
                    return createNote(args.optString("text"));
                case "add_event":
                    return addEvent(args.optString("title"), args.optString("start"), args.optString("end"));
                case "find_place": {
                    // The query is trimmed and cut to 200 characters. The geo:0,0?q= form asks a
                    // maps app to search the text rather than to show a fixed point.
                    String query = clip(args.optString("query"), 200);
                    if (query.isEmpty()) return L.t("Nothing to look for.", "Пустой запрос.");
                    return start(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(query)))) ? "" :
                            L.t("No maps app found.", "Приложение карт не найдено.");
                }
                case "open_url":
                    return openUrl(args.optString("url"));
                case "play_music":
                    // Unlike the other queries, this one is neither clipped nor checked for
                    // emptiness.
                    return start(new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH)
                            .putExtra(SearchManager.QUERY, args.optString("query")))
                            ? "" : L.t("No music app found.", "Музыкальное приложение не найдено.");
                case "web_search": {
                    String query = clip(args.optString("query"), 300);
                    if (query.isEmpty()) return L.t("Nothing to search for.", "Пустой запрос.");
                    // The system web-search intent is tried first. A browser opening a search URL
                    // is the fallback, and the message is returned only when both fail.
                    if (!start(new Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, query))) {
                        if (!start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/search?q=" + Uri.encode(query)))))
                            return L.t("No browser found.", "Браузер не найден.");
                    }
                    return "";
                }
                case "navigate": {
                    // The destination is encoded once and reused for both the navigation URI and
                    // the geo-query fallback.
                    String destination = Uri.encode(args.optString("destination"));
                    if (!start(new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + destination)))
                            && !start(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + destination))))
                        return L.t("No maps app found.", "Приложение карт не найдено.");
                    return "";
                }
                case "show_alarms":
                    // ACTION_SHOW_ALARMS exists only from API 19, so older devices get a message
                    // instead.
                    if (Build.VERSION.SDK_INT < 19) return L.t("Alarm list needs Android 4.4+.", "Список будильников требует Android 4.4 или новее.");
                    return start(new Intent(AlarmClock.ACTION_SHOW_ALARMS)) ? "" : L.t("No alarm app found.", "Приложение будильника не найдено.");
                case "set_alarm": {
                    // Absent values give 0, so an empty request sets a 0:00 alarm. No range check
                    // is made here.
                    int hour = args.optInt("hour");
                    int minute = args.optInt("minute");
                    Intent alarm = new Intent(AlarmClock.ACTION_SET_ALARM)
                            .putExtra(AlarmClock.EXTRA_HOUR, hour)
                            .putExtra(AlarmClock.EXTRA_MINUTES, minute)
                            .putExtra(AlarmClock.EXTRA_SKIP_UI, true);
                    String label = clip(args.optString("label"), 80);
                    if (!label.isEmpty()) alarm.putExtra(AlarmClock.EXTRA_MESSAGE, label);
                    // Repeat days are attached only on API 19+. A null from days() leaves the
                    // extra out, giving a one-time alarm.
                    if (Build.VERSION.SDK_INT >= 19) {
                        ArrayList<Integer> days = days(args.optString("days"));
                        if (days != null) alarm.putExtra(AlarmClock.EXTRA_DAYS, days);
                    }
                    return start(alarm)
                            ? String.format(Locale.US, L.t("Alarm set for %d:%02d", "Будильник установлен на %d:%02d"), hour, minute)
                            : L.t("No alarm app found.", "Приложение будильника не найдено.");
                }
                case "set_timer": {
                    if (Build.VERSION.SDK_INT < 19) return L.t("Timers need Android 4.4+.", "Для таймера нужен Android 4.4 или новее.");
                    int seconds = args.optInt("seconds");
                    Intent timer = new Intent(AlarmClock.ACTION_SET_TIMER)
                            .putExtra(AlarmClock.EXTRA_LENGTH, seconds)
                            .putExtra(AlarmClock.EXTRA_SKIP_UI, true);
                    String label = clip(args.optString("label"), 80);
                    if (!label.isEmpty()) timer.putExtra(AlarmClock.EXTRA_MESSAGE, label);
                    // Lengths of 60 seconds or more are shown in whole minutes, truncated: 90
                    // shows as "1 min" and 45 as "45 s".
                    return start(timer)
                            ? L.t("Timer: ", "Таймер: ") + (seconds >= 60
                            ? (seconds / 60) + L.t(" min", " мин") : seconds + L.t(" s", " с"))
                            : L.t("No timer app found.", "Приложение таймера не найдено.");
                }
                case "set_flashlight": {
                    // Torch control needs API 23. A false result from the helper means no usable
                    // flashlight.
                    if (Build.VERSION.SDK_INT < 23) return L.t("Flashlight needs Android 6+.", "Для фонарика нужен Android 6 или новее.");
                    boolean on = args.optBoolean("on");
                    if (Api23.torch(activity, on))
                        return L.t(on ? "Flashlight on" : "Flashlight off", on ? "Фонарик включён" : "Фонарик выключен");
                    return L.t("No flashlight.", "Фонарик недоступен.");
                }
                case "set_volume":
                    // The default of -1 lets setVolume reject a missing level instead of silencing
                    // the stream.
                    return setVolume(args.optString("stream"), args.optInt("percent", -1));
                case "media_control":
                    return mediaControl(args.optString("action"));
                case "camera":
                    return camera(args.optString("mode"));
                case "open_settings":
                    return openSettings(args.optString("page"));
                case "switch_launcher":
                    // The home-app picker is tried first. If it does not resolve, the main
                    // settings screen is the fallback.
                    if (start(new Intent(android.provider.Settings.ACTION_HOME_SETTINGS))) return "";
                    return start(new Intent(android.provider.Settings.ACTION_SETTINGS)) ? "" :
                            L.t("Open system settings to change the home app.", "Чтобы сменить главный экран, откройте настройки системы.");
                case "open_vakt_settings":
                    // This in-app screen is started directly, without start's resolve check. A
                    // failure here lands in the outer catch.
                    activity.startActivity(new Intent(activity, Onboarding.class).putExtra("step", 10));
                    return "";
                default:
                    return L.t("This action is not supported.", "Это действие не поддерживается.");
            }
        } catch (Exception e) {
            return L.t("Couldn't do that.", "Не удалось выполнить действие.");
        }
    }

    /**
     * Unknown commands return before the audio service is touched. Each known command is sent as a
     * down event followed by an up event, making one complete key press for the active media
     * session.
     */
    String mediaControl(String command) {
        int code;
        switch (command) {
            case "play_pause":
                code = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
                break;
            case "next":
                code = KeyEvent.KEYCODE_MEDIA_NEXT;
                break;
            case "previous":
                code = KeyEvent.KEYCODE_MEDIA_PREVIOUS;
                break;
            case "stop":
                code = KeyEvent.KEYCODE_MEDIA_STOP;
                break;
            default:
                return L.t("That player command isn't supported.", "Такая команда плееру не поддерживается.");
        }
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audio.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        audio.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        return L.t("Sent to the player.", "Команда отправлена плееру.");
    }

    /**
     * Reads repeat days from free text by substring matching: "mon wed" gives [2, 4], "weekdays"
     * gives 2 through 6, and "daily" gives all seven. The result is always in Monday-to-Sunday
     * order with no duplicates, whatever the input order. It is null when nothing matched.
     */
    static ArrayList<Integer> days(String value) {
        String lower = clip(value, 60).toLowerCase(Locale.ROOT);
        if (lower.isEmpty()) return null;
        String[] names = {"mon", "tue", "wed", "thu", "fri", "sat", "sun"};
        // java.util.Calendar day numbers, Sunday = 1
        int[] calendar = {2, 3, 4, 5, 6, 7, 1};
        ArrayList<Integer> result = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            // "weekends" also contains "weekend", so it matches Saturday and Sunday too.
            if (lower.contains("daily") || lower.contains(names[i])
                    || (lower.contains("weekdays") && i < 5)
                    || (lower.contains("weekend") && i >= 5)) result.add(calendar[i]);
        }
        return result.isEmpty() ? null : result;
    }

    /**
     * getLaunchIntentForPackage gives null for packages with no launcher activity, which is
     * reported as failure.
     */
    boolean launch(String packageName) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        return intent != null && start(intent);
    }

    /**
     * Returns false instead of starting when no activity resolves, so ActivityNotFoundException is
     * avoided. NEW_TASK is added to the caller's intent object itself.
     */
    boolean start(Intent intent) {
        if (intent.resolveActivity(activity.getPackageManager()) == null) return false;
        activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return true;
    }

    boolean granted(String permission) {
        return activity.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * With CALL_PHONE granted the number is called straight away. Otherwise ACTION_DIAL only fills
     * the dialer, which needs no permission.
     */
    String call(String name) {
        String number = number(name);
        if (number == null) return L.t("No contact \"" + name + "\".", "Контакт «" + name + "» не найден.");
        Uri uri = Uri.fromParts("tel", number, null);
        Intent intent = granted(Manifest.permission.CALL_PHONE)
                ? new Intent(Intent.ACTION_CALL, uri)
                : new Intent(Intent.ACTION_DIAL, uri);
        return start(intent) ? "" : L.t("Can't make calls here.", "На этом устройстве нельзя позвонить.");
    }

    String sms(String name, String text) {
        String number = number(name);
        if (number == null) return L.t("No contact \"" + name + "\".", "Контакт «" + name + "» не найден.");
        // The smsto URI plus the sms_body extra prefill the messaging app. The user still sends
        // the message.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", number, null))
                .putExtra("sms_body", text);
        return start(intent) ? "" : L.t("No SMS app found.", "Приложение для SMS не найдено.");
    }

    /**
     * Unknown or empty stream names fall back to the music stream. The level is clamped to 100 and
     * scaled to the stream's steps: with 15 steps, 50% gives round(7.5) = 8. The message reports
     * the clamped value, so 150 shows as "Volume 100%". Flags 0 sets the volume without showing
     * the system volume panel.
     */
    String setVolume(String stream, int percent) {
        if (percent < 0) return L.t("No volume level given.", "Громкость не указана.");
        int type;
        switch (stream) {
            case "ring":
                type = AudioManager.STREAM_RING;
                break;
            case "alarm":
                type = AudioManager.STREAM_ALARM;
                break;
            default:
                type = AudioManager.STREAM_MUSIC;
                break;
        }
        percent = Math.min(percent, 100);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(type, Math.round(audio.getStreamMaxVolume(type) * percent / 100f), 0);
        return L.t("Volume " + percent + "%", "Громкость " + percent + "%");
    }

    String camera(String mode) {
        Intent intent;
        switch (mode) {
            case "video":
                intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                break;
            // Two different extras are both set for the front camera, one named by a facing number
            // and one by a boolean.
            case "selfie":
                intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA)
                        .putExtra("android.intent.extras.CAMERA_FACING", 1)
                        .putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
                break;
            // Any other mode, including an empty one, opens the still-photo camera.
            default:
                intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
                break;
        }
        return start(intent) ? "" : L.t("No camera app found.", "Приложение камеры не найдено.");
    }

    /**
     * Unknown page names are rejected before any intent is built. A known page whose screen does
     * not resolve falls back to the main settings screen.
     */
    String openSettings(String page) {
        String action;
        switch (page) {
            case "wifi":          action = android.provider.Settings.ACTION_WIFI_SETTINGS; break;
            case "bluetooth":     action = android.provider.Settings.ACTION_BLUETOOTH_SETTINGS; break;
            case "apps":          action = android.provider.Settings.ACTION_APPLICATION_SETTINGS; break;
            case "battery":       action = android.provider.Settings.ACTION_BATTERY_SAVER_SETTINGS; break;
            case "storage":       action = android.provider.Settings.ACTION_INTERNAL_STORAGE_SETTINGS; break;
            case "location":      action = android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS; break;
            case "accessibility": action = android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS; break;
            case "sound":         action = android.provider.Settings.ACTION_SOUND_SETTINGS; break;
            case "display":       action = android.provider.Settings.ACTION_DISPLAY_SETTINGS; break;
            // Passed as a raw action string instead of a platform constant.
            case "notifications": action = "android.settings.NOTIFICATION_SETTINGS"; break;
            case "date":          action = android.provider.Settings.ACTION_DATE_SETTINGS; break;
            case "language":      action = android.provider.Settings.ACTION_LOCALE_SETTINGS; break;
            case "nfc":           action = android.provider.Settings.ACTION_NFC_SETTINGS; break;
            case "main":          action = android.provider.Settings.ACTION_SETTINGS; break;
            default:
                return L.t("That settings page isn't available.", "Такой раздел настроек недоступен.");
        }
        if (start(new Intent(action)) || start(new Intent(android.provider.Settings.ACTION_SETTINGS))) return "";
        return L.t("Couldn't open settings.", "Не удалось открыть настройки.");
    }

    /**
     * The note is trimmed and capped at 2000 characters. On API 34+ the note-taking intent is
     * tried first. Otherwise, or if it does not resolve, the text is offered through a share
     * chooser.
     */
    String createNote(String text) {
        String note = clip(text, 2000);
        if (note.isEmpty()) return L.t("The note is empty.", "Заметка пустая.");
        if (Build.VERSION.SDK_INT >= 34
                && start(new Intent(Intent.ACTION_CREATE_NOTE).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, note))) return "";
        return start(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, note), null)) ? "" :
                L.t("No notes app found.", "Приложение для заметок не найдено.");
    }

    String composeEmail(String to, String subject, String body) {
        String address = clip(to, 200);
        if (!address.matches("[^@\\s]+@[^@\\s]+")) address = "";
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:" + Uri.encode(address, "@")))
                .putExtra(Intent.EXTRA_SUBJECT, clip(subject, 200))
                .putExtra(Intent.EXTRA_TEXT, clip(body, 2000));
        return start(intent) ? "" : L.t("No email app found.", "Почтовое приложение не найдено.");
    }

    /**
     * A readable start time is required. The end is optional, and the event opens in the
     * calendar's insert screen for the user to confirm.
     */
    String addEvent(String title, String startTime, String endTime) {
        long begin = parseTime(startTime);
        if (begin < 0) return L.t("Couldn't read the event time.", "Не удалось понять время события.");
        long finish = parseTime(endTime);
        // Missing or invalid end: one hour after the start
        if (finish <= begin) finish = begin + 60 * 60 * 1000L;
        Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, clip(title, 200))
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, finish);
        return start(intent) ? "" : L.t("No calendar app found.", "Приложение календаря не найдено.");
    }

    /**
     * Accepts "yyyy-MM-dd HH:mm" or the same with a "T" separator. Anything past 16 characters,
     * such as seconds or a zone, is cut off. Strict parsing rejects values like month 13. The
     * result is epoch milliseconds in the device's default time zone, or -1 when the text is empty
     * or unreadable.
     */
    static long parseTime(String value) {
        String text = clip(value, 40).replace(' ', 'T');
        if (text.isEmpty()) return -1;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US);
            format.setLenient(false);
            return format.parse(text.length() > 16 ? text.substring(0, 16) : text).getTime();
        } catch (ParseException e) {
            return -1;
        }
    }

    /**
     * Null becomes "". The value is trimmed and then cut to at most max characters, so the result
     * is never longer than max.
     */
    static String clip(String value, int max) {
        String text = value == null ? "" : value.trim();
        return text.length() > max ? text.substring(0, max) : text;
    }

    String openUrl(String raw) {
        String address = clip(raw, 500);
        if (address.isEmpty()) return L.t("No address given.", "Адрес не указан.");
        // (?is) makes the scheme test case-insensitive and lets "." match across line breaks.
        if (!address.matches("(?is)^[a-z][a-z0-9+.-]*:.*")) address = "https://" + address;
        Uri uri = Uri.parse(address);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (!("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) || host == null)
            return L.t("Only web links can be opened.", "Можно открыть только веб-ссылки.");
        String h = host.toLowerCase(Locale.ROOT);
        for (String site : LIMITED_SITES)
            if (h.equals(site) || h.endsWith("." + site))
                return L.t("That site is a limited app. Ask for the app instead.", "Этот сайт относится к приложениям с лимитом. Попросите открыть приложение.");
        return start(new Intent(Intent.ACTION_VIEW, uri)) ? "" :
                L.t("No browser found.", "Браузер не найден.");
    }

    /**
     * Messages to distraction apps are refused. An empty name sends a plain share to the app. A
     * non-empty name must resolve to a contact, or the contact-not-found message is returned.
     */
    String sendMessage(String packageName, String name, String text) {
        Apps.App app = apps.byPackage(packageName);
        if (app == null) return L.t("That app isn't installed.", "Это приложение не установлено.");
        if (app.distraction)
            return L.t("Messages to limited apps aren't sent this way. Open the app instead.", "В приложения с лимитом сообщения так не отправляются. Откройте приложение.");
        text = clip(text, 1000);
        String id = clip(name, 100);
        String number = id.isEmpty() ? null : number(id);
        if (!id.isEmpty() && number == null)
            return L.t("No contact \"" + id + "\".", "Контакт «" + id + "» не найден.");

        Intent intent;
        // For those two packages, a number in international "+" form is turned into a chat link.
        // Only its digits are kept, so "+12 345" becomes "12345", and the text is URL-encoded.
        if (number != null && number.trim().startsWith("+")
                && (packageName.equals("com.whatsapp") || packageName.equals("com.whatsapp.w4b"))) {
            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://wa.me/" + number.replaceAll("\\D", "") + "?text=" + Uri.encode(text)));
        } else {
            intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        }
        // setPackage limits resolution to the chosen app. If that app cannot handle the intent,
        // start returns false.
        intent.setPackage(packageName);
        return start(intent) ? "" : L.t("Couldn't open it.", "Не удалось открыть.");
    }

    /**
     * Joins at most 300 names with ", " in the map's sorted order. The counter is checked before
     * appending, so exactly 300 fit. "(none available)" is returned when the map is empty.
     */
    String contactNames() {
        Map<String, String> all = contacts();
        StringBuilder sb = new StringBuilder();
        int count = 0;
        for (String name : all.keySet()) {
            if (count++ >= 300) break;
            if (sb.length() > 0) sb.append(", ");
            sb.append(name);
        }
        return sb.length() == 0 ? "(none available)" : sb.toString();
    }

    /**
     * Matching is case-insensitive. A full-name match anywhere wins over a partial match. Among
     * partial matches, the first name in alphabetical order is used.
     */
    String number(String name) {
        Map<String, String> all = contacts();
        String wanted = name.trim().toLowerCase(Locale.ROOT);
        if (wanted.isEmpty()) return null;
        // Exact name match first, then a partial one
        for (Map.Entry<String, String> e : all.entrySet())
            if (e.getKey().toLowerCase(Locale.ROOT).equals(wanted)) return e.getValue();
        for (Map.Entry<String, String> e : all.entrySet())
            if (e.getKey().toLowerCase(Locale.ROOT).contains(wanted)) return e.getValue();
        return null;
    }

    /**
     * Synchronized, so only one caller builds the map at a time. Without READ_CONTACTS the result
     * is empty, and because empty maps are not reused, the query is tried again once permission is
     * granted.
     */
    synchronized Map<String, String> contacts() {
        if (cache != null && !cache.isEmpty()) return cache;
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        if (granted(Manifest.permission.READ_CONTACTS)) {
            Cursor cursor = null;
            try {
                cursor = activity.getContentResolver().query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        new String[]{
                                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                                ContactsContract.CommonDataKinds.Phone.NUMBER
                        }, null, null,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
                // Rows arrive sorted by display name. A name with several numbers keeps only the
                // first row's number, and later rows for that name are skipped.
                while (cursor != null && cursor.moveToNext()) {
                    String name = cursor.getString(0);
                    String number = cursor.getString(1);
                    if (name != null && number != null && !result.containsKey(name)) result.put(name, number);
                }
            } catch (Exception ignored) {}
            finally {
                // The cursor is closed even when the query or a read throws. Rows read before an
                // error stay in the map.
                if (cursor != null) cursor.close();
            }
        }
        cache = result;
        return cache;
    }
}
