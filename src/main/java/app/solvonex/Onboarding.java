/*
 * Runs a multi-screen onboarding flow and reuses single screens of it as stand-alone pages:
 * settings, daily limits, AI consent, purchase, subscription management and command help. Every
 * screen is drawn by emptying one vertical layout and rebuilding it from the current step. The
 * intent's "step" extra picks the first screen and sets at most one of the *Only flags, which then
 * decide whether next(), back() and the action buttons advance, go back or close the page. Answers
 * are kept in the "onboarding" and "limits" preference files. License checks, checkout links and
 * subscription changes run on plain threads and post back to the UI thread before touching views.
 * The session-timer permissions are asked one at a time, tracked by a small state field that
 * survives recreation.
 */
package app.solvonex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

// Onboarding flow; single steps of it also serve as the settings, limits,
// consent, paywall, subscription and help pages.
public class Onboarding extends Activity {

    /**
     * Step numbers form an ordered sequence: next() adds one and back() subtracts one, so WELCOME
     * through LIMITS must stay consecutive and in display order. progress() also lights segments
     * by comparing these numbers, so reordering them changes the strip.
     */
    static final int WELCOME = 0;
    static final int HOURS = 1;
    static final int PULLS = 2;
    static final int COSTS = 3;
    static final int IMPACT = 4;
    static final int GAINS = 5;
    static final int CONSENT = 6;
    static final int LIMITS = 7;
    static final int PAYWALL = 8;
    static final int STEPS = 9;
    /**
     * Steps from SETTINGS on are reached through the launching intent or explicit assignments such
     * as step = HOME, step = MANAGE or step = CANCEL, not through the one-by-one advance in
     * next().
     */
    static final int SETTINGS = 10;   // the settings page
    static final int HOME = 11;       // ask for the default-launcher role
    static final int MANAGE = 12;     // manage the Creem subscription
    static final int CANCEL = 13;     // confirm cancelling the subscription
    static final int COMMANDS = 14;   // what to type: commands and examples

    /**
     * Request codes for startActivityForResult. onActivityResult only reacts to REQ_CHECKOUT; the
     * HOME step learns the role result by checking isDefaultHome in onResume instead.
     */
    static final int REQ_CHECKOUT = 7;
    static final int REQ_HOME = 8;

    /**
     * Opened in a browser from the key dialog on direct builds, so a buyer can look up a key
     * bought earlier.
     */
    static final String CREEM_PORTAL = "https://www.creem.io/portal/login";

    /**
     * All flow answers live in the private "onboarding" file; "done" is written only by
     * finishOnboarding.
     */
    static boolean done(Context c) {
        return c.getSharedPreferences("onboarding", MODE_PRIVATE).getBoolean("done", false);
    }
    /**
     * Defaults to false, so a question that was never answered reads the same as a refusal.
     */
    static boolean aiConsent(Context c) {
        return c.getSharedPreferences("onboarding", MODE_PRIVATE).getBoolean("aiConsent", false);
    }
    /**
     * Tells "never asked" apart from "asked and declined": contains() turns true once consent()
     * has stored either answer, and back() on the consent page depends on that difference.
     */
    static boolean aiConsentAsked(Context c) {
        return c.getSharedPreferences("onboarding", MODE_PRIVATE).contains("aiConsent");
    }

    static final String PRIVACY_URL = "https://vakt-proxy.example/privacy";

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this static helper start the browser from any Context, including
     * one that is not an Activity; a failed start is swallowed with no message.
     */
    static void openPrivacy(Context c) {
        try {
            c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_URL))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception ignored) { /* no browser: nothing to do */ }
    }

    /**
     * The answer is stored before navigating, so the screens that follow (the paywall choice in
     * next(), the LIMITS copy, the help list) read the new value. A consent-only page closes here;
     * in the flow, next() chooses between the paywall and LIMITS.
     */
    void consent(boolean yes) {
        getSharedPreferences("onboarding", MODE_PRIVATE).edit().putBoolean("aiConsent", yes).apply();
        if (consentOnly) { finish(); return; }
        next();
    }

    /**
     * Current screen. show() renders from it, so each assignment must be followed by show() or
     * finish() before the change is seen.
     */
    int step;
    // Opened on the limits step only.
    boolean limitsOnly;
    // Opened for AI consent: just the consent screen, then finish.
    boolean consentOnly;
    // Opened as the settings page.
    boolean settingsOnly;
    // Opened to buy: just the paywall.
    boolean paywallOnly;
    // Opened to manage / cancel / resume the Creem subscription.
    boolean manageOnly;
    // Opened to show what to type: commands and examples.
    boolean helpOnly;
    /**
     * Root view, set once in onCreate; show() removes all of its children and refills it on every
     * render.
     */
    LinearLayout screen;
    /**
     * Daily phone-use estimate in hours, moved by the HOURS slider. A stand-alone paywall reloads
     * it from preferences, and finishOnboarding saves it.
     */
    float hoursPerDay = 3.5f;
    // Yearly is selected by default.
    boolean yearly = true;
    // Key at the moment the page opened: an already-active key must not be
    // taken for a fresh purchase.
    String keyAtOpen = "";
    /**
     * Indices of the chosen options in PULL_OPTS, COST_OPTS and GAIN_OPTS. A TreeSet keeps them
     * ascending, so join() lists them in the order the options appear on screen.
     */
    final Set<Integer> pulls = new TreeSet<>();
    final Set<Integer> costs = new TreeSet<>();
    final Set<Integer> gains = new TreeSet<>();
    /**
     * Parallel lists: limitValues.get(i) holds the daily minutes for package limitKeys.get(i).
     * loadLimits fills both with "_default" last, and each slider row writes back into limitValues
     * at its own index.
     */
    final List<String> limitKeys = new ArrayList<>();
    final List<Integer> limitValues = new ArrayList<>();

    // The session timer needs Vakt Pro and AI consent.
    boolean timerUsable() {
        // Both conditions must hold. LIMITS uses this to choose between offering the timer toggle
        // and explaining which requirement is missing.
        return License.has(this) && aiConsent(this);
    }

    /**
     * Checks run from the most basic to the most specific (license, consent, enabled, then
     * wanted-but-blocked) and the first match wins. Example: licensed, consented, timer wanted,
     * overlay denied, usage access granted, notifications allowed gives "Off: allow display over
     * other apps".
     */
    String timerLine() {
        if (!License.has(this)) return L.t("Part of Vakt Pro", "Входит в Vakt Pro");
        if (!aiConsent(this)) return L.t("Works with AI requests: turn them on first",
            "Работает с запросами к ИИ: сначала включите их");
        if (Session.enabled(this)) return L.t("On: a timer over apps with limits",
            "Включён: таймер поверх приложений с лимитом");
        // Missing permissions are only named once the user has asked for the timer; until then the
        // generic "off" line is shown.
        String missing = timerMissing();
        if (Session.wanted(this) && !missing.isEmpty()) {
            return L.t("Off: allow ", "Выключен: разрешите ") + missing;
        }
        return L.t("Off. Without it, minutes and daily limits aren't counted",
            "Выключен. Без него минуты и дневные лимиты не считаются");
    }

    // The permissions the timer still lacks, as a readable list.
    String timerMissing() {
        // Same order in which nextTimerPermission asks. Labels are joined with ", ", and an empty
        // string means nothing is missing, which timerLine tests with isEmpty().
        List<String> m = new ArrayList<>();
        if (!Session.canOverlay(this)) m.add(L.t("display over other apps",
            "показ поверх других приложений"));
        if (!Foreground.allowed(this)) m.add(L.t("usage access", "доступ к истории использования"));
        if (!Session.notificationsAllowed(this)) m.add(L.t("notifications", "уведомления"));
        return TextUtils.join(", ", m);
    }

    /**
     * Gates follow the same order as timerLine. Without a license, direct builds open the paywall
     * and other builds the key dialog; without consent, the consent page opens. An enabled timer
     * is switched off by clearing the wanted flag. Otherwise the timer is turned on at once when
     * every permission is present, or after an explanation dialog that walks through them.
     */
    void toggleTimer() {
        if (!License.has(this)) {
            if (License.direct(this)) open(PAYWALL);
            else proDialog();
            return;
        }
        if (!aiConsent(this)) { open(CONSENT); return; }
        if (Session.enabled(this)) {
            // Re-render so the settings row reflects the new timerLine.
            Session.setWanted(this, false);
            show();
            return;
        }
        if (Session.permitted(this)) {
            Session.setWanted(this, true);
            show();
            return;
        }
        // Explains the three system screens before leaving the app. Cancel leaves the wanted flag
        // untouched.
        new AlertDialog.Builder(this)
            .setTitle(L.t("Session timer", "Таймер сессии"))
            .setMessage(L.t(
                "When you open an app with a limit through Vakt, a timer runs over it and the minutes count toward the daily limit. The timer needs three permissions:\n\n"
                    + "\u2022 display over other apps: to show the timer;\n"
                    + "\u2022 usage access: to stop the timer when you leave the app;\n"
                    + "\u2022 notifications: Android shows the timer service in notifications.\n\n"
                    + "Vakt will open each system screen in turn.",
                "Когда вы открываете приложение с лимитом через Vakt, поверх него идёт таймер, "
                    + "а минуты засчитываются в дневной лимит. Таймеру нужны три разрешения:\n\n"
                    + "\u2022 показ поверх других приложений: чтобы показывать таймер;\n"
                    + "\u2022 доступ к истории использования: чтобы останавливать таймер, когда вы выходите из приложения;\n"
                    + "\u2022 уведомления: Android показывает службу таймера в уведомлениях.\n\n"
                    + "Vakt откроет системные экраны по очереди."))
            .setPositiveButton(L.t("Continue", "Продолжить"), (d, w) -> {
                // Wanted is set before any permission is asked, so if the user comes back with one
                // still missing, timerLine lists what remains to allow.
                Session.setWanted(this, true);
                nextTimerPermission();
            })
            .setNegativeButton(L.t("Cancel", "Отмена"), null)
            .show();
    }

    // Permissions are asked one at a time; timerAsked remembers which one is
    // pending (1 overlay, 2 usage access, 3 notification prompt, 4 notification
    // settings) so the answer can be read back on return.
    static final int REQ_NOTIFY = 9;
    /**
     * 0 means no answer is pending. It is saved in onSaveInstanceState because a system settings
     * screen can outlive this activity instance.
     */
    int timerAsked;
    /**
     * Whether the system flagged a rationale before the notification prompt appeared. It is
     * compared with the flag after the answer to tell a first denial from one the system will not
     * prompt for again.
     */
    boolean notifyRationaleBefore;

    /**
     * Asks for the first missing permission in a fixed order, sets timerAsked and returns. The
     * answer arrives through onResume (codes 1, 2 and 4) or onRequestPermissionsResult (code 3),
     * both of which go through timerReturned and re-enter here for the next permission. Only when
     * all three are present does control reach the success toast.
     */
    void nextTimerPermission() {
        try {
            if (!Session.canOverlay(this)) {
                timerAsked = 1;
                Api23.askOverlay(this);
                return; // answered in onResume
            }
            if (!Foreground.allowed(this)) {
                timerAsked = 2;
                Api21.askUsage(this);
                return;
            }
            if (!Session.notificationsAllowed(this)) {
                timerAsked = 3;
                // Read before the prompt, since the rationale flag can change once the user
                // answers.
                notifyRationaleBefore = Api23.notifyRationale(this);
                Api23.askNotifications(this, REQ_NOTIFY);
                return;
            }
        } catch (Exception e) {
            // Clearing the pending code keeps onResume from treating the next return as a
            // permission answer.
            timerAsked = 0;
            Toast.makeText(this, L.t("Couldn't open the system settings screen.",
                "Не удалось открыть экран системных настроек."), Toast.LENGTH_LONG).show();
            show();
            return;
        }
        // Reached only when all three checks passed, so the timer can now run.
        timerAsked = 0;
        show();
        Toast.makeText(this, L.t("Session timer on.", "Таймер сессии включён."), Toast.LENGTH_SHORT).show();
    }

    /**
     * Reads the permission that matches the pending code; any code other than 1 or 2 checks
     * notifications. timerAsked is cleared first, so a second onResume cannot handle the same
     * answer again. A grant moves on to the next permission; a denial stops the chain and
     * re-renders so the toggle shows the real state.
     */
    void timerReturned() {
        int was = timerAsked;
        timerAsked = 0;
        boolean granted = was == 1 ? Session.canOverlay(this)
            : was == 2 ? Foreground.allowed(this) : Session.notificationsAllowed(this);
        if (granted) nextTimerPermission(); // straight to the next one
        else show();                        // the toggle reflects the truth again
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Read back in onCreate; without it, a recreated activity would forget which answer it is
        // waiting for.
        out.putInt("timerAsked", timerAsked);
        out.putBoolean("notifyRationaleBefore", notifyRationaleBefore);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Ignores other request codes, and any notification result that arrives when that prompt
        // is not the pending one.
        if (requestCode != REQ_NOTIFY || timerAsked != 3) return;
        // An empty grantResults array means the request was interrupted, so the user never saw a
        // prompt.
        boolean systemPromptShown = grantResults.length > 0;
        // The case treated as a final refusal: a prompt was shown, the rationale flag was false
        // both before and after it, and the permission is still denied.
        boolean noRationale = systemPromptShown
            && !notifyRationaleBefore && !Api23.notifyRationale(this);
        if (!Session.notificationsAllowed(this) && noRationale) {
            // The system will not ask again: send the user to the settings screen.
            try {
                // Code 4 makes onResume call timerReturned when the user comes back from the
                // notification settings screen.
                timerAsked = 4;
                Api23.openNotificationSettings(this);
                Toast.makeText(this, L.t("Turn on notifications for Vakt, then come back.",
                    "Включите уведомления для Vakt и вернитесь."), Toast.LENGTH_LONG).show();
                return;
            } catch (Exception e) {
                // If the settings screen cannot open, keep code 3 and read the denial directly
                // through timerReturned.
                timerAsked = 3;
            }
        }
        timerReturned();
    }

    /**
     * Runs after a checkout returns OK, after a key is activated on the paywall, or when onResume
     * sees a new key. A stand-alone paywall closes and the settings page re-renders to show the
     * new license row. In the flow the user goes on to LIMITS, since the paywall comes after
     * CONSENT.
     */
    void proDone() {
        Toast.makeText(this, L.t("Vakt Pro is on.", "Vakt Pro включён."), Toast.LENGTH_LONG).show();
        if (paywallOnly || settingsOnly) { if (settingsOnly) show(); else finish(); return; }
        step = LIMITS;
        show();
    }

    // --- Vakt Pro subscription management (direct builds) ---
    // Loaded through License.subscription: status, the days that remain,
    // cancel / resume.
    License.Sub subscription;
    /**
     * Set before the fetch and cleared with the result. MANAGE uses it to tell "still loading"
     * from "load failed", because subscription is null in both cases.
     */
    boolean subscriptionLoading;

    /**
     * Shows the loading state first, then fetches on a background thread with an empty action
     * string. The result is stored on the UI thread, and the page is re-rendered unless the
     * activity is already finishing.
     */
    void loadSubscription() {
        subscriptionLoading = true;
        subscription = null;
        show();
        new Thread(() -> {
            // A network call, which is why it runs off the UI thread.
            License.Sub s = License.subscription(this, "");
            runOnUiThread(() -> {
                subscriptionLoading = false;
                subscription = s;
                // Skips rebuilding the views of an activity that is closing, for example after
                // Done was pressed while loading.
                if (!isFinishing()) show();
            });
        }).start();
    }

    /**
     * Parses the first 19 characters as a UTC "yyyy-MM-dd'T'HH:mm:ss" timestamp, so any fraction
     * of a second or zone suffix after them is dropped. Null, short or malformed input returns 0,
     * and every caller treats 0 as "no known end date".
     */
    static long isoTime(String s) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Only the date and time part is parsed.
            return f.parse(s.substring(0, 19)).getTime();
        } catch (Exception e) { return 0; }
    }

    /**
     * Long date format, used for the trial end and the subscription period end.
     */
    static String longDate(long ms) {
        return DateFormat.getDateInstance(DateFormat.LONG,
            L.RU ? new Locale("ru") : Locale.US).format(new Date(ms));
    }

    /**
     * Partial days round up and the result never goes below 0: an end 36 hours away gives
     * ceil(1.5) = 2, and an end already passed gives 0.
     */
    static int daysLeft(long ms) {
        return (int) Math.max(0,
            Math.ceil((ms - System.currentTimeMillis()) / (24.0 * 3600 * 1000)));
    }

    /**
     * Amount in minor units: 2999 with "USD" gives "$29.99", 2999 with "EUR" gives "29.99 EUR".
     * %02d pads the cents, so 505 gives "5.05".
     */
    static String money(long cents, String currency) {
        String s = String.format(Locale.US, "%d.%02d", cents / 100, cents % 100);
        return "USD".equals(currency) ? "$" + s : s + " " + currency;
    }

    void confirmCancel() {
        // Without a cached subscription, or with an end date that does not parse, the message
        // leaves the date out.
        long end = subscription == null ? 0 : isoTime(subscription.periodEnd);
        new AlertDialog.Builder(this)
            .setTitle(L.t("Cancel subscription?", "Отменить подписку?"))
            .setMessage(end > 0
                ? L.t("Vakt Pro works until " + longDate(end) + " and won't renew.",
                "Vakt Pro будет работать до " + longDate(end) + ", продления не будет.")
                : L.t("The subscription won't renew.", "Подписка не продлится."))
            .setPositiveButton(L.t("Cancel subscription", "Отменить подписку"),
                (d, w) -> changeSubscription("cancel"))
            .setNegativeButton(L.t("Keep", "Оставить"), null)
            .show();
    }

    /**
     * Sends the action on a background thread. A null or unlinked result counts as a failure and
     * leaves the page as it was. On success the cached subscription is replaced and the user
     * returns to MANAGE, so the new status shows at once.
     */
    void changeSubscription(String action) {
        Toast.makeText(this, L.t("Just a moment…", "Секунду…"), Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            License.Sub result = License.subscription(this, action);
            runOnUiThread(() -> {
                if (result == null || !result.linked) {
                    Toast.makeText(this,
                        L.t("Couldn't change the subscription. Try again later.",
                            "Не удалось изменить подписку. Повторите позже."),
                        Toast.LENGTH_LONG).show();
                    return;
                }
                subscription = result;
                step = MANAGE;
                show();
                // Any action other than "cancel" is reported as resumed; this class only passes
                // "cancel" and "resume".
                Toast.makeText(this,
                    action.equals("cancel")
                        ? L.t("Subscription cancelled.", "Подписка отменена.")
                        : L.t("Subscription resumed.", "Подписка возобновлена."),
                    Toast.LENGTH_LONG).show();
            });
        }).start();
    }

    /**
     * Fetches a checkout URL for the plan id ("yearly" or "monthly") off the UI thread, then opens
     * it. A null URL counts as a failed request.
     */
    void buy(String plan) {
        Toast.makeText(this, L.t("Opening payment…", "Открываю оплату…"), Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            String url = License.checkout(this, plan);
            runOnUiThread(() -> {
                if (url == null) {
                    Toast.makeText(this,
                        L.t("Couldn't start the payment. Try again later.",
                            "Не удалось начать оплату. Повторите позже."),
                        Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    // Checkout needs API 21; older versions open the browser.
                    if (Build.VERSION.SDK_INT >= 21) {
                        // Started for a result, so onActivityResult can call proDone on RESULT_OK.
                        // The browser path returns no result; there, onResume notices a new key
                        // when the user comes back.
                        startActivityForResult(
                            new Intent(this, Checkout.class).putExtra("url", url),
                            REQ_CHECKOUT);
                    } else {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                } catch (Exception e) {
                    Toast.makeText(this,
                        L.t("No browser found.", "Браузер не найден."),
                        Toast.LENGTH_LONG).show();
                }
            });
        }).start();
    }

    // Payment finished inside Checkout.
    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Any other request code, and any cancelled checkout, is ignored.
        if (req == REQ_CHECKOUT && res == RESULT_OK) proDone();
    }

    /**
     * Key entry dialog shared by the paywall, the settings row and MANAGE. The message depends on
     * whether a key is already active and on the build type. Direct builds also get a key lookup
     * link and, when the paywall is not the current step, a Buy button.
     */
    void proDialog() {
        final EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setHint("XXXXX-XXXXX-XXXXX-XXXXX");
        // No suggestions, so the keyboard does not autocorrect the key as it is typed.
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT
            | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Stops the keyboard from taking over the screen in landscape, so the dialog and its
        // buttons stay visible.
        input.setImeOptions(android.view.inputmethod.EditorInfo.IME_FLAG_NO_EXTRACT_UI
            | android.view.inputmethod.EditorInfo.IME_FLAG_NO_FULLSCREEN);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(20), dp(4), dp(20), 0);
        box.addView(input);
        if (License.direct(this)) {
            TextView link = new TextView(this);
            link.setText(L.t("Find my key in Creem", "Найти ключ в Creem"));
            link.setTextSize(14);
            link.setPaintFlags(link.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG);
            link.setPadding(0, dp(12), 0, dp(4));
            link.setOnClickListener(v -> {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(CREEM_PORTAL)));
                } catch (Exception e) {
                    Toast.makeText(this, L.t("No browser found.", "Браузер не найден."),
                        Toast.LENGTH_LONG).show();
                }
            });
            box.addView(link);
        }
        AlertDialog.Builder b = new AlertDialog.Builder(this)
            .setTitle("Vakt Pro")
            .setMessage(License.has(this)
                ? L.t("A key is active on this device. Enter another to replace it.",
                    "На этом устройстве активен ключ. Введите другой, чтобы заменить его.")
                : License.direct(this)
                    ? L.t("Enter your key to turn on Vakt Pro. Bought it before? The key is in the receipt email from Creem: enter it here to move Vakt Pro to this phone.",
                        "Введите ключ, чтобы включить Vakt Pro. Уже покупали? Ключ есть в письме-чеке от Creem: введите его здесь, и Vakt Pro перейдёт на этот телефон.")
                    : L.t("Enter your key to turn on Vakt Pro. The key is in your purchase receipt email: enter it here to move Vakt Pro to this phone.",
                        "Введите ключ, чтобы включить Vakt Pro. Ключ есть в письме-чеке о покупке: введите его здесь, и Vakt Pro перейдёт на этот телефон."))
            .setView(box)
            .setPositiveButton(L.t("Activate", "Активировать"),
                (d, w) -> activateKey(input.getText().toString()))
            .setNegativeButton(L.t("Cancel", "Отмена"), null);
        // Direct builds also offer the purchase, unless the paywall is already open.
        if (License.direct(this) && step != PAYWALL) {
            // Buy opens a new stand-alone paywall on top of this page.
            b.setNeutralButton(L.t("Buy", "Купить"), (d, w) -> open(PAYWALL));
        }
        AlertDialog d = b.create();
        // The window exists after create() and before show(), which is when the keyboard can be
        // set to open with the dialog.
        d.getWindow().setSoftInputMode(
            android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        d.show();
    }

    /**
     * Checks the key on a background thread; a null err means success, and any other string is
     * shown as the error. What follows depends on the page: the paywall step goes to proDone, the
     * settings page re-renders, and the manage page reloads the subscription for the new key.
     */
    void activateKey(String key) {
        Toast.makeText(this, L.t("Checking…", "Проверяю…"), Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            String err = License.activate(this, key);
            runOnUiThread(() -> {
                Toast.makeText(this, err == null
                    ? L.t("Key activated.", "Ключ активирован.") : err, Toast.LENGTH_LONG).show();
                if (err == null && step == PAYWALL) {
                    proDone();
                    return;
                }
                // A key added from settings shows at once.
                if (err == null && settingsOnly) show();
                if (err == null && manageOnly) loadSubscription();
            });
        }).start();
    }

    /**
     * Length of the progress strip; the paywall counts as a segment only when paywallOn() says it
     * will be shown. Example: a direct build with no license draws 8 segments, any other build 7.
     */
    int lastStep() {
        return paywallOn() ? PAYWALL : LIMITS;
    }

    // --- Selection chosen on the previous screens, used in later copy ---
    static final String[] GAIN_OPTS = L.RU
        ? new String[]{"Чтение", "Спорт", "Семья и друзья", "Сон", "Личные проекты", "Учёба"}
        : new String[]{"Reading", "Exercise", "Family and friends", "Sleep", "Personal projects", "Learning"};

    /**
     * Lists the chosen options in set order, with ", " between them and " and " before the last.
     * {0, 3, 5} of the English GAIN_OPTS gives "Reading, Sleep and Learning"; one choice gives
     * that option alone; an empty set gives "".
     */
    static String join(String[] opts, Set<Integer> sel) {
        StringBuilder s = new StringBuilder();
        int n = 0;
        for (int i : sel) {
            // n == sel.size() - 1 only for the last element, so the " and " joiner comes right
            // before it.
            if (n > 0) s.append(n == sel.size() - 1 ? L.t(" and ", " и ") : ", ");
            s.append(opts[i]);
            n++;
        }
        return s.toString();
    }

    // Years spent on the phone over the 75 years from age 15 to 90.
    static float lifeYears(float hours) {
        // hours / 24 is the share of each day spent on the phone, applied to 75 years: 3.5 hours
        // gives 3.5 × 75 / 24 ≈ 10.9 years.
        return hours * 75f / 24f;
    }

    static String hoursLabel(float h) {
        // Any value under one hour is shown as a fixed 30 minutes.
        if (h < 1) return L.t("30 minutes", "30 минут");
        int whole = (int) h;
        // Whole hours print as they are, and any fractional part prints as "½": 2.0 gives "2", 2.5
        // gives "2½".
        String n = (h == whole) ? String.valueOf(whole) : (whole + "½");
        if (L.RU) {
            String unit = (h == whole)
                ? L.plural(whole, "час", "часа", "часов") : "часа";
            return n + " " + unit;
        }
        // Only exactly 1 takes "hour"; 1½ and above take "hours".
        return n + (h == 1 ? " hour" : " hours");
    }

    // Months on the phone at the given pace over the 75 years from 15 to 90.
    static int lifeMonths(float hoursPerDay) {
        // 75 years are 900 months, and hours / 24 of them are marked: 3.5 hours gives
        // round(131.25) = 131 months.
        return Math.round(hoursPerDay * 900f / 24f);
    }

    // Days per year and years of life at the given pace.
    static String impactLine(float hoursPerDay) {
        // 3.5 hours gives round(365 × 3.5 / 24) = round(53.2) = 53 days a year; the years figure
        // comes from lifeYears, here 10.9.
        int daysYear = Math.round(365f * hoursPerDay / 24f);
        return L.RU
            ? String.format(new Locale("ru"),
                "%d %s в год · %.1f года с 15 до 90 лет",
                daysYear, L.plural(daysYear, "день", "дня", "дней"), lifeYears(hoursPerDay))
            : String.format(Locale.US,
                "%d days per year · %.1f years between ages 15 and 90",
                daysYear, lifeYears(hoursPerDay));
    }

    /**
     * Adds the caption, the grid and the legend to parent in that order and returns the grid. With
     * animate, the red count is posted so it runs after the grid is attached to the window;
     * without it, the count is set at once.
     */
    LifeGrid grid(float hoursPerDay, boolean animate, LinearLayout parent) {
        TextView cap = text(L.t("Life in months, birth to age 90. One row is 3 years.",
            "Жизнь в месяцах, от рождения до 90 лет. Один ряд: 3 года."),
            13, DIM);
        cap.setPadding(0, dp(20), 0, dp(8));
        parent.addView(cap);
        LifeGrid grid = new LifeGrid(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        parent.addView(grid, lp);
        TextView under = text(L.t(
            "Red: months on the phone at this rate, shown as one block.",
            "Красным отмечены месяцы за телефоном при таком темпе, одним блоком."),
            13, DIM);
        under.setPadding(0, dp(8), 0, 0);
        parent.addView(under);
        if (animate) grid.post(() -> grid.setRed(lifeMonths(hoursPerDay), true));
        else grid.setRed(lifeMonths(hoursPerDay), false);
        return grid;
    }

    /**
     * Palette: FG on BG for main text and enabled buttons, DIM for secondary text and disabled
     * labels, EDGE for unselected outlines.
     */
    static final int BG = 0xFF000000;
    static final int FG = 0xFFE5DDD0;
    static final int DIM = 0xFFB5A99A;
    static final int EDGE = 0xFF6F685F;
    static final int LINE = 0xFF2E2924;     // track and dividers
    static final int RAISE = 0xFF141210;    // selected and pressed surfaces

    /**
     * The "step" extra chooses the page. The single-page steps each set their *Only flag; any
     * other value, WELCOME by default, runs the flow from that step.
     */
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        if (saved != null) {
            // Restored before onResume, which calls timerReturned for pending codes 1, 2 and 4.
            timerAsked = saved.getInt("timerAsked", 0);
            notifyRationaleBefore = saved.getBoolean("notifyRationaleBefore", false);
        }
        step = getIntent().getIntExtra("step", WELCOME);
        limitsOnly = step == LIMITS;
        consentOnly = step == CONSENT;
        settingsOnly = step == SETTINGS;
        paywallOnly = step == PAYWALL;
        manageOnly = step == MANAGE;
        helpOnly = step == COMMANDS;
        // Snapshot compared in onResume, so a key that was already present when the page opened
        // does not count as a purchase.
        keyAtOpen = License.key(this);
        // A stand-alone paywall has no HOURS step, so its copy uses the estimate saved at the end
        // of onboarding, or 3.5 when none was saved.
        if (paywallOnly) hoursPerDay =
            getSharedPreferences("onboarding", MODE_PRIVATE).getFloat("hoursPerDay", hoursPerDay);
        screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setBackgroundColor(BG);
        if (Build.VERSION.SDK_INT >= 35) Api33.edgeToEdge(screen);
        setContentView(screen);
        // System back goes through back().
        if (Build.VERSION.SDK_INT >= 33) Api33.onBack(this, this::back);
        // Loaded on every page, since both the stand-alone and the flow LIMITS screens render from
        // these lists.
        loadLimits();
        // MANAGE renders through loadSubscription, which calls show() itself with the loading
        // state.
        if (manageOnly) { loadSubscription(); return; }
        show();
    }

    // Widest content column, in dp.
    static final int CONTENT_MAX_DP = 560;

    // Margin that centres content up to CONTENT_MAX_DP: 24dp floor on phones,
    // split evenly across the unused width on wider screens.
    int sidePad() {
        int w = getResources().getDisplayMetrics().widthPixels;
        // Example: 1080 px wide at density 2.625 makes 560 dp = 1470 px, so (1080 − 1470) / 2 is
        // negative and the 24 dp floor (63 px) wins. At 2560 px and density 2: (2560 − 1120) / 2 =
        // 720 px on each side.
        return Math.max(dp(24), (w - dp(CONTENT_MAX_DP)) / 2);
    }

    /**
     * Re-rendering recomputes sidePad and the short-screen choice for the action area under the
     * new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration c) { super.onConfigurationChanged(c); show(); }

    void show() {
        // Rebuilds the page from step alone: a progress strip in the flow, a scroll area holding
        // the step's body, then the action view. Every case must assign action, since it is added
        // after the switch. Any step the switch does not list falls into the paywall branch.
        screen.removeAllViews();
        final int SIDE = sidePad();
        // Single-page modes show no progress strip.
        if (!limitsOnly && !consentOnly && !settingsOnly && !paywallOnly
                && !manageOnly && !helpOnly) {
            screen.addView(progress(), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(3)));
        }

        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(SIDE, dp(28), SIDE, dp(16));
        ScrollView scroll = new ScrollView(this);
        // Not focusable, so keyboard and accessibility focus go to the rows and buttons inside it.
        scroll.setFocusable(false);
        scroll.addView(body);
        // Weight 1 lets the action button sit at the bottom edge.
        screen.addView(scroll, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        View action;
        switch (step) {
            case WELCOME: {
                ImageView mark = new ImageView(this);
                // The app icon serves as the mark.
                mark.setImageResource(getApplicationInfo().icon);
                body.addView(mark, new LinearLayout.LayoutParams(dp(72), dp(72)));
                body.addView(space(24));
                body.addView(title("Vakt"));
                body.addView(sub(L.t(
                    "The home screen is a single text field. Type a request: Vakt "
                        + "opens apps, makes calls, sets alarms and limits time in "
                        + "the apps you choose.",
                    "На главном экране одно текстовое поле. Введите запрос: Vakt "
                        + "открывает приложения, звонит, ставит будильники и ограничивает "
                        + "время в выбранных вами приложениях.")));
                action = button(L.t("Start", "Начать"), true, this::next);
                break;
            }
            case HOURS: {
                body.addView(title(L.t(
                    "How much time do you spend on your phone per day?",
                    "Сколько времени в день вы проводите в телефоне?")));
                body.addView(sub(L.t(
                    "Use your best estimate.",
                    "Укажите примерную оценку.")));
                TextView hours = title(hoursLabel(hoursPerDay));
                hours.setTextSize(40);
                hours.setPadding(0, dp(12), 0, dp(4));
                body.addView(hours);
                // Updated as the slider moves.
                TextView impact = sub(impactLine(hoursPerDay));
                // The callback updates the field and both labels in place, without calling show().
                // Rebuilding would replace the slider in the middle of a drag.
                TimeSlider slider = new TimeSlider(this, hoursPerDay, value -> {
                    hoursPerDay = value;
                    hours.setText(hoursLabel(value));
                    impact.setText(impactLine(value));
                });
                body.addView(slider, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                body.addView(impact);
                action = button(L.t("Continue", "Продолжить"), true, this::next);
                break;
            }
            case PULLS: {
                body.addView(title(L.t(
                    "Which apps take most of this time?",
                    "Какие приложения занимают большую часть этого времени?")));
                body.addView(sub(L.t("Select all that apply.",
                    "Выберите все подходящие варианты.")));
                addMulti(body, PULL_OPTS, pulls);
                // Continue stays disabled until at least one option is chosen; the same applies on
                // COSTS and GAINS.
                action = button(L.t("Continue", "Продолжить"), !pulls.isEmpty(), this::next);
                break;
            }
            case COSTS: {
                body.addView(title(L.t("What does this time affect?",
                    "На что влияет это время?")));
                body.addView(sub(L.t("Select all that apply.",
                    "Выберите все подходящие варианты.")));
                addMulti(body, COST_OPTS, costs);
                action = button(L.t("Continue", "Продолжить"),
                    !costs.isEmpty(), this::next);
                break;
            }
            case IMPACT: {
                float h = hoursPerDay;
                // Example at 3.5 hours: "10.9 years", with a waking share of 3.5 / 16 (16 waking
                // hours a day) = 21.9%, rounded to 22.
                float years = lifeYears(h);
                TextView start = title(String.format(
                    L.RU ? new Locale("ru") : Locale.US,
                    L.t("%.1f years", "%.1f года"), years));
                start.setTextSize(40);
                body.addView(start);
                body.addView(sub(String.format(Locale.US, L.t(
                        "At %s per day, between ages 15 and 90. That is %d%% of waking hours.",
                        "С 15 до 90 лет, если проводить в телефоне %s в день. Это %d%% времени бодрствования."),
                    hoursLabel(h), Math.round(h / 16f * 100))));
                grid(h, true, body);
                // Repeats the COSTS answers in lower case, for example "sleep and mood".
                body.addView(sub(L.t("Selected: ", "Выбрано: ")
                    + join(COST_OPTS, costs).toLowerCase(Locale.US) + "."));
                action = button(L.t("Continue", "Продолжить"), true, this::next);
                break;
            }
            case GAINS: {
                body.addView(title(L.t(
                    "What would you use one extra hour per day for?",
                    "На что бы вы потратили один дополнительный час в день?")));
                body.addView(sub(L.t(
                    "One hour per day is about 15 days per year. Select all that apply.",
                    "Час в день за год складывается примерно в 15 дней. Выберите все подходящие варианты.")));
                addMulti(body, GAIN_OPTS, gains);
                action = button(L.t("Continue", "Продолжить"), !gains.isEmpty(), this::next);
                break;
            }
            case CONSENT: {
                body.addView(title(L.t("AI requests", "Запросы к ИИ")));
                body.addView(sub(L.t(
                    "To understand a request you type or say, Vakt sends it to an AI service. "
                        + "Each request also includes:",
                    "Чтобы понять введённый или произнесённый запрос, Vakt отправляет его "
                        + "в сервис ИИ. Каждый запрос также содержит:")));
                body.addView(bullet(L.t("names of the apps installed on this phone",
                    "названия приложений, установленных на этом телефоне")));
                body.addView(bullet(L.t("names of your contacts, if you allow access to contacts",
                    "имена ваших контактов, если вы разрешите доступ к контактам")));
                body.addView(bullet(L.t("minutes used today and the daily limits of limited apps",
                    "минуты, использованные сегодня, и дневные лимиты приложений с лимитом")));
                body.addView(bullet(L.t("the local time and a random ID of this installation",
                    "местное время и случайный идентификатор этой установки")));
                // The last sentence depends on License.locked and describes what still works
                // without the paid tier, or without AI.
                body.addView(sub(L.t(
                        "Requests go through Vakt's server to OpenRouter and the AI providers it uses. "
                            + "Vakt's server does not store them. ",
                        "Запросы проходят через сервер Vakt в OpenRouter и к поставщикам ИИ, "
                            + "которых он использует. Сервер Vakt их не хранит. ")
                    + (License.locked(this)
                        ? L.t("Without Vakt Pro, apps open by exact name and timers work.",
                            "Без Vakt Pro работают приложения по точному названию и таймер.")
                        : L.t("Without AI, apps open by name and simple commands work: "
                                + "alarm, timer, flashlight.",
                            "Без ИИ приложения открываются по названию и работают простые "
                                + "команды: будильник, таймер, фонарик."))));
                body.addView(sub(L.t("To report an AI reply, press and hold it.",
                    "Чтобы пожаловаться на ответ ИИ, нажмите на него и удерживайте.")));
                body.addView(link(L.t("Privacy policy", "Политика конфиденциальности"),
                    () -> openPrivacy(this)));
                // Two stacked actions, and both go through consent(), so either one records an
                // answer.
                action = new LinearLayout(this);
                ((LinearLayout) action).setOrientation(LinearLayout.VERTICAL);
                ((LinearLayout) action).addView(button(L.t("Agree", "Принять"), true,
                    () -> consent(true)));
                ((LinearLayout) action).addView(quiet(
                    L.t("Continue without AI", "Продолжить без ИИ"), () -> consent(false)));
                break;
            }
            case LIMITS: {
                body.addView(title(L.t("Daily limits", "Дневные лимиты")));
                body.addView(sub(L.t(
                    "Daily time limit for each app. At 0, the app opens for one minute at a time.",
                    "Лимит времени в день для каждого приложения. При 0 приложение "
                        + "открывается на одну минуту за раз.")));
                // Minutes are counted only while the session timer is on.
                if (!Session.enabled(this) && timerUsable()) {
                    // Timer off but usable: explain the counting rule and offer the toggle here.
                    body.addView(sub(L.t(
                        "Minutes are counted only with the session timer on.",
                        "Минуты считаются, только когда включён таймер сессии.")));
                    body.addView(link(L.t("Turn on the session timer",
                        "Включить таймер сессии"), this::toggleTimer));
                } else if (!Session.enabled(this)) {
                    // Timer off and not usable: name the missing requirement, the license first
                    // and then consent.
                    body.addView(sub(!License.has(this)
                        ? L.t("Minutes are counted only with the session timer, "
                            + "which is part of Vakt Pro.",
                            "Минуты считаются только с таймером сессии, "
                            + "а он входит в Vakt Pro.")
                        : L.t("Minutes are counted only with the session timer, "
                            + "which works with AI requests. Turn them on in Vakt settings.",
                            "Минуты считаются только с таймером сессии, "
                            + "а он работает с запросами к ИИ. Включите их в настройках Vakt.")));
                }
                // One row per limit key, with the shared "_default" row last, as loadLimits builds
                // them.
                for (int i = 0; i < limitKeys.size(); i++) body.addView(slider(i));
                body.addView(space(12));
                body.addView(link(L.t("Add or remove apps",
                    "Добавить или убрать приложения"), this::pickApps));
                // Save goes through next(), which writes the limits and then either closes the
                // page or ends onboarding.
                action = button(L.t("Save", "Сохранить"), true, this::next);
                break;
            }
            case COMMANDS: {
                // A locked install only sees how to reach settings, with a drawn cursor after the
                // command.
                if (License.locked(this)) {
                    body.addView(title(L.t("How to open Vakt settings",
                        "Как открыть настройки Vakt")));
                    body.addView(sub(L.t("Type this in the field on the home screen:",
                        "Введите в поле на главном экране:")));
                    body.addView(space(8));
                    body.addView(command(L.t("vakt settings", "настройки vakt"), null, true));
                } else {
                body.addView(title(L.t("What to type", "Что вводить")));
                body.addView(sub(L.t("A few requests Vakt understands. Type /help "
                    + "to see this list again.",
                    "Несколько запросов, которые понимает Vakt. Чтобы снова открыть "
                    + "этот список, введите /help.")));
                body.addView(space(8));
                body.addView(command("Instagram",
                    L.t("an app by its name", "приложение по названию"), false));
                body.addView(command(L.t("alarm 7:30", "будильник 7:30"),
                    L.t("an alarm", "будильник"), false));
                body.addView(command(L.t("timer 10 minutes", "таймер 10 минут"),
                    L.t("a timer", "таймер"), false));
                body.addView(command(L.t("call mom", "позвони маме"),
                    L.t("a call to a contact", "звонок контакту"), false));
                body.addView(command(L.t("flashlight", "фонарик"),
                    L.t("the flashlight", "фонарик"), false));
                body.addView(command(L.t("volume 30", "громкость 30"),
                    L.t("media volume", "громкость музыки и видео"), false));
                // The free-form example is listed only when AI requests are allowed.
                if (aiConsent(this)) {
                    body.addView(command(L.t("pharmacy nearby", "аптека рядом"),
                        L.t("anything else in your own words, through AI",
                            "остальное своими словами, через ИИ"), false));
                }
                body.addView(command(L.t("vakt settings", "настройки vakt"),
                    L.t("Vakt settings", "настройки Vakt"), false));
                body.addView(command("/help", L.t("this list", "этот список"), false));
                }
                // Done on the stand-alone help page, Continue in the flow.
                action = button(helpOnly ? L.t("Done", "Готово")
                    : L.t("Continue", "Продолжить"), true, () -> {
                    // In the onboarding flow, ask for the default home next;
                    // the help page opened on its own just closes.
                    if (helpOnly || isDefaultHome(this)) finish();
                    else { step = HOME; show(); }
                });
                break;
            }
            case PAYWALL:
            default: {
                // The same mark as the first screen.
                ImageView icon = new ImageView(this);
                icon.setImageResource(getApplicationInfo().icon);
                body.addView(icon, new LinearLayout.LayoutParams(dp(56), dp(56)));
                body.addView(space(12));
                TextView head = title("Vakt Pro");
                head.setTextSize(34);
                body.addView(head);
                body.addView(sub(L.t("About " + hoursLabel(hoursPerDay) + " a day on the phone. "
                        + "One hour less is about 15 days a year.",
                    "Около " + hoursLabel(hoursPerDay) + " в день в телефоне. "
                        + "Час в день за год складывается примерно в 15 дней.")));
                proFeatures(body);
                TextView free = text(L.t("Free version: apps by exact name and timers.",
                    "Бесплатно: приложения по точному названию и таймер."), 13, DIM);
                free.setPadding(0, dp(18), 0, dp(2));
                body.addView(free);
                // Tapping a plan only flips yearly and re-renders; nothing is bought until the
                // main button is pressed.
                body.addView(plan(L.t("Yearly", "Год"), "$29.99",
                    L.t("$2.50 a month, billed yearly. About half the monthly price.",
                        "$2.50 в месяц, оплата за год. Почти вдвое дешевле."),
                    yearly, v -> { yearly = true; show(); }));
                body.addView(plan(L.t("Monthly", "Месяц"), "$4.99",
                    L.t("Billed monthly", "Оплата каждый месяц"),
                    !yearly, v -> { yearly = false; show(); }));
                LinearLayout foot = new LinearLayout(this);
                foot.setOrientation(LinearLayout.VERTICAL);
                action = foot;
                // The plan id sent to buy() follows the current radio choice.
                foot.addView(button(L.t("Try 7 days free", "Попробовать 7 дней бесплатно"),
                    true, () -> buy(yearly ? "yearly" : "monthly")));
                // Trial end is the device clock at render time plus 7 days.
                String end = longDate(System.currentTimeMillis()
                    + 7L * 24 * 3600 * 1000);
                TextView terms = text(yearly
                    ? L.t("Then $29.99 a year. Cancel in Vakt settings before "
                        + end + " and you won't be charged. Payment by Creem.",
                        "Потом $29.99 в год. Отмените в настройках Vakt до " + end
                            + ", и списания не будет. Оплата через Creem.")
                    : L.t("Then $4.99 a month. Cancel in Vakt settings before "
                        + end + " and you won't be charged. Payment by Creem.",
                        "Потом $4.99 в месяц. Отмените в настройках Vakt до " + end
                            + ", и списания не будет. Оплата через Creem."),
                    12, DIM);
                terms.setGravity(Gravity.CENTER);
                terms.setPadding(0, dp(10), 0, dp(4));
                foot.addView(terms);
                // Key entry and dismissal share one centred row, split by a dot.
                LinearLayout keyRow = new LinearLayout(this);
                keyRow.setGravity(Gravity.CENTER);
                keyRow.addView(quiet(L.t("I have a key", "У меня есть ключ"), this::proDialog));
                keyRow.addView(text("·", 16, DIM));
                keyRow.addView(quiet(L.t("Not now", "Не сейчас"), () -> {
                    // Opened on its own, "Not now" only leaves the page.
                    if (paywallOnly) finish(); else finishOnboarding("free");
                }));
                foot.addView(keyRow);
                break;
            }
            case MANAGE: {
                ImageView glyph = new ImageView(this);
                glyph.setImageResource(getApplicationInfo().icon);
                body.addView(glyph, new LinearLayout.LayoutParams(dp(56), dp(56)));
                body.addView(space(12));
                TextView head = title("Vakt Pro");
                head.setTextSize(34);
                body.addView(head);
                action = new LinearLayout(this);
                ((LinearLayout) action).setOrientation(LinearLayout.VERTICAL);
                // Three states: no subscription (loading or failed), a key not linked to a
                // subscription, and a linked subscription with its status.
                if (subscription == null) {
                    body.addView(sub(subscriptionLoading
                        ? L.t("Checking the subscription…", "Проверяю подписку…")
                        : L.t("Couldn't load the subscription. Check the internet connection.",
                            "Не удалось загрузить подписку. Проверьте подключение к интернету.")));
                    // While loading the action is Done; after a failed load it turns into Try
                    // again, which calls loadSubscription again.
                    if (subscriptionLoading) ((LinearLayout) action).addView(button(
                        L.t("Done", "Готово"), true, this::finish));
                    else ((LinearLayout) action).addView(button(
                        L.t("Try again", "Повторить"), true, this::loadSubscription));
                } else if (!subscription.linked) {
                    body.addView(sub(L.t(
                        "The key is active on this device. It was entered by hand, "
                            + "so the subscription is managed with the link in the Creem receipt email.",
                        "Ключ активен на этом устройстве. Его ввели вручную, "
                            + "поэтому подпиской управляют по ссылке из письма-чека Creem.")));
                    ((LinearLayout) action).addView(button(L.t("Done", "Готово"),
                        true, this::finish));
                } else {
                    // Status strings fall into groups. Any status not listed here, other than
                    // "paused", is shown as ended.
                    boolean active = subscription.status.equals("active")
                        || subscription.status.equals("trialing");
                    boolean ending = subscription.status.equals("scheduled_cancel");
                    boolean failed = subscription.status.equals("unpaid")
                        || subscription.status.equals("past_due");
                    String statusText = active ? L.t("Active", "Активна")
                        : ending ? L.t("Cancelled", "Отменена")
                        : failed ? L.t("Payment failed", "Оплата не прошла")
                        : subscription.status.equals("paused")
                            ? L.t("Paused", "На паузе") : L.t("Ended", "Закончилась");
                    TextView badge = text(statusText, 16, FG);
                    badge.setTypeface(medium());
                    badge.setPadding(0, dp(16), 0, 0);
                    body.addView(badge);
                    String what = subscription.plan.equals("yearly") ? L.t("Yearly", "Год")
                        : subscription.plan.equals("monthly") ? L.t("Monthly", "Месяц") : "";
                    // A negative price means unknown. The summary joins plan and price with " · "
                    // and drops empty parts: "Yearly · $29.99", or just "$29.99" when the plan
                    // name is not recognised.
                    String sum = subscription.price >= 0
                        ? money(subscription.price, subscription.currency) : "";
                    String line = what.isEmpty() ? sum
                        : sum.isEmpty() ? what : what + " · " + sum;
                    if (!line.isEmpty()) body.addView(text(line, 14, DIM));
                    long end = isoTime(subscription.periodEnd);
                    // The days-left figure only appears while the subscription still runs and its
                    // end date parsed.
                    if ((active || ending) && end > 0) {
                        int days = daysLeft(end);
                        TextView left = title(days + " "
                            + (L.RU ? L.plural(days, "день", "дня", "дней")
                                    : days == 1 ? "day" : "days"));
                        left.setTextSize(40);
                        left.setPadding(0, dp(24), 0, 0);
                        body.addView(left);
                        body.addView(sub(active
                            ? L.t("left until the subscription renews on " + longDate(end) + ".",
                                "осталось до продления подписки " + longDate(end) + ".")
                            : L.t("of Vakt Pro left. It works until " + longDate(end)
                                    + " and won't renew.",
                                "осталось. Vakt Pro работает до " + longDate(end) + ", продления не будет.")));
                    }
                    if (failed) body.addView(sub(L.t(
                        "Update the card with the link in the Creem receipt email.",
                        "Обновите карту по ссылке из письма-чека Creem.")));
                    // A scheduled cancellation offers Resume. An active one offers Cancel, which
                    // opens the CANCEL page rather than cancelling at once.
                    if (ending) {
                        ((LinearLayout) action).addView(button(
                            L.t("Resume subscription", "Возобновить подписку"), true,
                            () -> changeSubscription("resume")));
                        ((LinearLayout) action).addView(quiet(
                            L.t("Done", "Готово"), this::finish));
                    } else {
                        ((LinearLayout) action).addView(button(L.t("Done", "Готово"),
                            true, this::finish));
                        if (active) ((LinearLayout) action).addView(quiet(
                            L.t("Cancel subscription", "Отменить подписку"),
                            () -> { step = CANCEL; show(); }));
                    }
                }
                body.addView(space(16));
                body.addView(link(L.t("Enter another key", "Ввести другой ключ"), this::proDialog));
                break;
            }
            case CANCEL: {
                // Same parse as confirmCancel; 0 leaves the date out of the heading.
                long end = subscription == null ? 0 : isoTime(subscription.periodEnd);
                body.addView(title(L.t("Cancel Vakt Pro?", "Отменить Vakt Pro?")));
                body.addView(sub(end > 0
                    ? L.t("Vakt Pro works until " + longDate(end) + ". After that, these stop working:",
                        "Vakt Pro работает до " + longDate(end) + ". После этого перестанет работать:")
                    : L.t("After the paid period, these stop working:",
                        "После оплаченного периода перестанет работать:")));
                proFeatures(body);
                TextView keep = text(
                    L.t("Still free: apps by exact name and timers.",
                        "Останется бесплатно: приложения по точному названию и таймер."),
                    13, DIM);
                keep.setPadding(0, dp(18), 0, dp(2));
                body.addView(keep);
                // Keep returns to MANAGE without any request; only confirmCancel's positive button
                // sends one.
                action = new LinearLayout(this);
                ((LinearLayout) action).setOrientation(LinearLayout.VERTICAL);
                ((LinearLayout) action).addView(button(
                    L.t("Keep Vakt Pro", "Оставить Vakt Pro"), true, () -> { step = MANAGE; show(); }));
                ((LinearLayout) action).addView(quiet(
                    L.t("Cancel subscription", "Отменить подписку"), this::confirmCancel));
                break;
            }
            case HOME: {
                body.addView(title(L.t("Make Vakt your default launcher",
                    "Сделайте Vakt лаунчером по умолчанию")));
                body.addView(sub(L.t(
                    "Then the Home button opens Vakt instead of the usual screen with "
                        + "icons. Your current launcher stays on the phone, and you can "
                        + "switch back anytime in Vakt settings.",
                    "Тогда кнопка «Домой» будет открывать Vakt вместо привычного "
                        + "экрана с иконками. Прежний лаунчер останется на телефоне, "
                        + "вернуться к нему можно в любой момент в настройках Vakt.")));
                body.addView(sub(L.t("Android will show a list of launchers: choose Vakt.",
                    "Android покажет список лаунчеров: выберите Vakt.")));
                // The role result is not read from onActivityResult; onResume closes this step
                // once the app is the default home.
                action = new LinearLayout(this);
                ((LinearLayout) action).setOrientation(LinearLayout.VERTICAL);
                ((LinearLayout) action).addView(button(
                    L.t("Set as default", "Сделать по умолчанию"), true, this::makeDefault));
                ((LinearLayout) action).addView(quiet(
                    L.t("Not now", "Не сейчас"), this::finish));
                break;
            }
            case SETTINGS: {
                body.addView(title(L.t("Vakt settings", "Настройки Vakt")));
                body.addView(space(16));
                body.addView(divider());
                body.addView(setting(L.t("AI requests", "Запросы к ИИ"),
                    aiConsent(this) ? L.t("On", "Включены") : L.t("Off", "Выключены"),
                    () -> open(CONSENT)));
                // Direct builds with a license manage the subscription. Otherwise a key row
                // appears only when License.visible allows it.
                if (License.direct(this) && License.has(this)) {
                    body.addView(setting("Vakt Pro",
                        L.t("Manage subscription", "Управление подпиской"),
                        () -> open(MANAGE)));
                } else if (License.visible(this)) {
                    body.addView(setting("Vakt Pro",
                        License.has(this)
                            ? L.t("Key active", "Ключ активен")
                            : L.t("Enter a key", "Ввести ключ"),
                        this::proDialog));
                }
                // A locked install is sent to the paywall instead of the limits page.
                body.addView(setting(L.t("Daily limits", "Дневные лимиты"),
                    License.locked(this)
                        ? L.t("Part of Vakt Pro", "Входит в Vakt Pro")
                        : L.t("Minutes per app and the list of limited apps",
                            "Минуты для каждого приложения и список приложений с лимитом"),
                    () -> open(License.locked(this) ? PAYWALL : LIMITS)));
                body.addView(setting(L.t("Session timer", "Таймер сессии"),
                    timerLine(), this::toggleTimer));
                body.addView(setting(L.t("Permissions", "Разрешения"),
                    L.t("Contacts, calls, notifications, display over other apps",
                        "Контакты, звонки, уведомления, показ поверх других приложений"),
                    // The app's details page in system settings.
                    () -> system(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", getPackageName(), null)))));
                // Which home row appears depends on whether the app holds the home role right now,
                // and settingsOnly re-renders on every onResume.
                if (isDefaultHome(this)) {
                    // Switching back happens on the system's home-app screen.
                    body.addView(setting(L.t("Default home app", "Главный экран по умолчанию"),
                        L.t("Switch back to another launcher", "Вернуться к другому лаунчеру"),
                        () -> system(new Intent(Settings.ACTION_HOME_SETTINGS))));
                } else {
                    body.addView(setting(L.t("Default home app", "Главный экран по умолчанию"),
                        L.t("Vakt is not the default launcher now", "Сейчас лаунчер по умолчанию не Vakt"),
                        this::makeDefault));
                }
                body.addView(setting(L.t("Privacy policy", "Политика конфиденциальности"),
                    null, () -> openPrivacy(this)));
                TextView v = text(L.t("Version ", "Версия ") + versionName(), 13, DIM);
                v.setPadding(0, dp(24), 0, 0);
                body.addView(v);
                action = button(L.t("Done", "Готово"), true, this::finish);
                break;
            }
        }

        // On short screens the action scrolls with the content; otherwise it
        // stays fixed under the scroll area.
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Below 520 dp of height the action goes into the scroll body, so the content and the
        // buttons can both be reached.
        if (getResources().getConfiguration().screenHeightDp < 520) {
            alp.setMargins(0, dp(24), 0, dp(8));
            body.addView(action, alp);
            return;
        }
        // Otherwise the action gets the same side margins as the body and stays pinned under the
        // weighted scroll area.
        alp.setMargins(SIDE, 0, SIDE, dp(20));
        screen.addView(action, alp);
    }

    /**
     * The paywall belongs in the flow only on direct builds without a license; lastStep and next()
     * use the same test.
     */
    boolean paywallOn() {
        return License.direct(this) && !License.has(this);
    }

    void next() {
        // With the paywall due, CONSENT jumps past LIMITS to PAYWALL. A later purchase reaches
        // LIMITS through proDone, and "Not now" ends onboarding without LIMITS.
        if (step == CONSENT && paywallOn()) { step = PAYWALL; show(); return; }
        if (step == LIMITS) {
            saveLimits();
            // A stand-alone limits page closes once the values are saved.
            if (limitsOnly) { finish(); return; }
            // Leaving the limits step completes onboarding.
            finishOnboarding(License.has(this) ? "pro" : "beta");
            return;
        }
        // Plain advance through WELCOME to GAINS, and from CONSENT to LIMITS when there is no
        // paywall.
        step = step + 1;
        show();
    }

    /**
     * Before API 33 back arrives here; from 33 on, onCreate registers back() with the system
     * directly.
     */
    @Override
    public void onBackPressed() { back(); }

    // Inside the onboarding flow back steps to the previous screen (the paywall
    // returns to consent); pages opened on their own just close.
    void back() {
        // CANCEL goes back to MANAGE even on a stand-alone manage page, ahead of the stand-alone
        // close below.
        if (step == CANCEL) { step = MANAGE; show(); return; }
        // Single-page modes close instead of stepping.
        if (limitsOnly || settingsOnly || paywallOnly || manageOnly || helpOnly) {
            finish();
        } else if (consentOnly) {
            // Unanswered consent counts as a "no"; an answered one stays as it is.
            if (aiConsentAsked(this)) finish(); else consent(false);
        } else if (step == PAYWALL) {
            // The paywall follows CONSENT in the flow, not LIMITS, so back has to jump rather than
            // subtract one.
            step = CONSENT;
            show();
        } else if (step == HOME || step == COMMANDS) {
            // COMMANDS and HOME come after finishOnboarding, so back leaves rather than returning
            // to earlier steps.
            finish();
        } else if (step > WELCOME) {
            // Steps back one screen. At WELCOME no branch matches, so back is consumed and nothing
            // happens.
            step = step - 1;
            show();
        }
    }

    void finishOnboarding(String plan) {
        // Marks onboarding done and stores the estimate, the gains as lower-case text, the plan
        // label and the current time. apply() writes in the background, but later reads in this
        // process already see the values.
        getSharedPreferences("onboarding", MODE_PRIVATE).edit()
            .putBoolean("done", true)
            .putFloat("hoursPerDay", hoursPerDay)
            .putString("gains", join(GAIN_OPTS, gains).toLowerCase(Locale.US))
            .putString("plan", plan)
            .putLong("planAt", System.currentTimeMillis())
            .apply();
        // COMMANDS comes next in every case, so the first thing after onboarding is what to type.
        step = COMMANDS;
        show();
    }

    // A settings row: the name, an optional state line, and a divider below.
    View setting(String name, String state, Runnable tap) {
        // A null state leaves only the name line. The whole row is the tap target and is at least
        // 64 dp tall.
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(64));
        row.setPadding(dp(4), dp(12), dp(4), dp(12));
        row.addView(text(name, 17, FG));
        if (state != null) row.addView(text(state, 14, DIM));
        pressable(row);
        row.setOnClickListener(v -> tap.run());
        box.addView(row, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        box.addView(divider());
        return box;
    }

    View divider() {
        View line = new View(this);
        line.setBackgroundColor(LINE);
        // Never thinner than 1 px, even where dp(1) rounds down to 0.
        line.setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(1))));
        return line;
    }

    TextView link(String label, Runnable tap) {
        TextView v = text(label, 16, FG);
        v.setPaintFlags(v.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG);
        v.setGravity(Gravity.CENTER_VERTICAL);
        v.setMinHeight(dp(48));
        pressable(v);
        v.setOnClickListener(x -> tap.run());
        v.setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return v;
    }

    // A typed example with an optional note; caret draws a text cursor after it.
    View command(String typed, String note, boolean caret) {
        // The typed text is in a light face from API 21 up; the caret, when asked for, is a
        // fixed-colour bar 24 dp tall.
        LinearLayout block = new LinearLayout(this);
        block.setOrientation(LinearLayout.VERTICAL);
        block.setPadding(0, dp(12), 0, dp(12));
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView words = text(typed, 22, FG);
        if (Build.VERSION.SDK_INT >= 21) {
            words.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        }
        row.addView(words);
        if (caret) {
            View cursor = new View(this);
            cursor.setBackgroundColor(0xFFDB2D27);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Math.max(2, dp(2)), dp(24));
            lp.leftMargin = dp(2);
            row.addView(cursor, lp);
        }
        block.addView(row);
        if (note != null) block.addView(text(note, 14, DIM));
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.addView(block);
        wrap.addView(divider());
        // Screen readers announce the example and its note as one phrase, for example "flashlight,
        // the flashlight".
        wrap.setContentDescription(note != null ? typed + ", " + note : typed);
        return wrap;
    }

    void open(int target) {
        // Starts a new instance of this activity on top. The step extra makes it a stand-alone
        // page, so Done or back returns to this one.
        startActivity(new Intent(this, Onboarding.class).putExtra("step", target));
    }

    /**
     * Makes sure the role request is shown at most once per instance; it is not saved across
     * recreation.
     */
    boolean roleAsked;

    // True while Vakt holds the HOME role. Android 10+ answers through RoleManager;
    // older APIs ask which launcher the HOME intent resolves to.
    static boolean isDefaultHome(Context context) {
        // Android 10 and above answer through the home role instead of the resolver below.
        if (Build.VERSION.SDK_INT >= 29) return Api29.holdsHome(context);
        ResolveInfo def = context.getPackageManager().resolveActivity(
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
            PackageManager.MATCH_DEFAULT_ONLY);
        // With no default chosen, the HOME intent resolves to the system chooser, which belongs to
        // another package, so the result is false.
        return def != null && context.getPackageName().equals(def.activityInfo.packageName);
    }

    // The role request is tried once; after that, the HOME settings screen.
    void makeDefault() {
        // The role intent is used only once and only on API 29+. Otherwise, or when no intent is
        // returned or it fails to start, the home settings screen opens.
        Intent intent = null;
        if (Build.VERSION.SDK_INT >= 29 && !roleAsked) {
            intent = Api29.homeRole(this);
        }
        if (intent != null) {
            roleAsked = true;
            try { startActivityForResult(intent, REQ_HOME); return; }
            catch (Exception ignored) { /* fall back to the settings screen */ }
        }
        system(new Intent(Settings.ACTION_HOME_SETTINGS));
    }

    @Override
    protected void onResume() {
        // The order matters: the settings page refreshes first, then any pending permission answer
        // is read, then purchases are checked, and finally HOME closes once the role is held.
        super.onResume();
        if (settingsOnly) show();
        int asked = timerAsked;
        // Code 3 is left out because the permission callback answers it; onResume also runs when
        // that system prompt closes.
        if (asked == 1 || asked == 2 || asked == 4) timerReturned();
        // Counts as a purchase only when a key now exists and differs from the one present when
        // the page opened.
        if (step == PAYWALL && License.has(this) && !License.key(this).equals(keyAtOpen)) {
            proDone();
        } else if (settingsOnly || step == PAYWALL) {
            // Otherwise the settings page and the paywall register proDone with License.watch.
            License.watch(this, this::proDone);
        }
        // Returning with the home role granted leaves the HOME step.
        if (step == HOME && isDefaultHome(this)) finish();
    }

    void system(Intent intent) {
        try {
            // If the requested screen cannot be started, the general settings screen opens
            // instead.
            startActivity(intent);
        } catch (Exception e) {
            // Falls back to the main settings screen.
            startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
    }

    String versionName() {
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Shown as "name (code)"; any failure shows an empty version.
            return pi.versionName + " (" + pi.versionCode + ")";
        } catch (Exception e) { return ""; }
    }

    /**
     * pulls and costs store positions in these arrays, so the order of the options decides what
     * each index means.
     */
    static final String[] PULL_OPTS = L.RU
        ? new String[]{"Короткие видео", "Соцсети", "Игры", "Новости", "Мессенджеры"}
        : new String[]{"Short videos", "Social media", "Games", "News", "Messengers"};
    static final String[] COST_OPTS = L.RU
        ? new String[]{"Сон", "Работа или учёба", "Время с другими людьми", "Настроение", "Хобби"}
        : new String[]{"Sleep", "Work or study", "Time with others", "Mood", "Hobbies"};

    void addMulti(LinearLayout body, String[] opts, Set<Integer> chosen) {
        for (int i = 0; i < opts.length; i++) {
            final int idx = i;
            body.addView(option(opts[i], chosen.contains(i), v -> {
                // remove() returns false when the index was absent, in which case it is added:
                // each tap toggles. The re-render then restyles every option.
                if (!chosen.remove(idx)) chosen.add(idx);
                show();
            }));
        }
    }

    TextView option(String label, boolean on, View.OnClickListener cb) {
        TextView v = text(label, 17, on ? FG : DIM);
        if (on) v.setTypeface(medium());
        v.setGravity(Gravity.CENTER_VERTICAL);
        v.setMinHeight(dp(52));
        v.setPadding(dp(16), dp(12), dp(16), dp(12));
        // Selected differs by outline width and text weight, not only colour.
        v.setBackgroundDrawable(states(
            box(on ? RAISE : BG, on ? FG : EDGE, on ? 2 : 1, 12),
            box(RAISE, on ? FG : DIM, on ? 2 : 1, 12)));
        // Screen readers hear a checkable item with the same on/off state that the outline and
        // weight show.
        checkable(v, on);
        v.setOnClickListener(cb);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, dp(10), 0, 0);
        v.setLayoutParams(lp);
        return v;
    }

    // Options in a selectable group report a checked state to accessibility.
    void checkable(View v, boolean on) {
        // A new delegate fixes the state at render time; show() builds a fresh view for each
        // change.
        v.setAccessibilityDelegate(new Checked(on));
    }

    // A plan row with a radio mark, name, note and price.
    View plan(String name, String price, String note, boolean on,
              View.OnClickListener cb) {
        // Row layout: radio mark, then name and note taking the spare width, then the price on the
        // right.
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(64));
        row.setPadding(dp(16), dp(14), dp(18), dp(14));
        row.setBackgroundDrawable(states(
            box(on ? RAISE : BG, on ? FG : EDGE, on ? 2 : 1, 12),
            box(RAISE, on ? FG : DIM, on ? 2 : 1, 12)));
        FrameLayout radio = new FrameLayout(this);
        // Outlined circle, with a filled inner dot only on the chosen plan.
        radio.setBackgroundDrawable(oval(BG, on ? FG : EDGE, on ? 2 : 1));
        if (on) {
            View dot = new View(this);
            dot.setBackgroundDrawable(oval(FG, 0, 0));
            radio.addView(dot, new FrameLayout.LayoutParams(dp(10), dp(10),
                Gravity.CENTER));
        }
        LinearLayout.LayoutParams radioLp = new LinearLayout.LayoutParams(dp(20), dp(20));
        radioLp.rightMargin = dp(14);
        row.addView(radio, radioLp);
        LinearLayout both = new LinearLayout(this);
        both.setOrientation(LinearLayout.VERTICAL);
        TextView head = text(name, 18, FG);
        head.setTypeface(medium());
        both.addView(head);
        TextView under = text(note, 14, DIM);
        under.setPadding(0, dp(2), dp(8), 0);
        both.addView(under);
        row.addView(both, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView sum = text(price, 20, FG);
        sum.setTypeface(medium());
        row.addView(sum);
        checkable(row, on);
        // Read aloud as one phrase: name, price, note.
        row.setContentDescription(name + ", " + price + ", " + note);
        row.setOnClickListener(cb);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, dp(10), 0, 0);
        row.setLayoutParams(lp);
        return row;
    }

    /**
     * Shared by the paywall and the cancel page, so both list the same paid features.
     */
    void proFeatures(LinearLayout into) {
        into.addView(feature(L.t("Ask in plain words", "Просите своими словами"),
            L.t("“Wake me at 7”, “call mom”, “find a pharmacy”: Vakt does it.",
                "«Разбуди в 7», «позвони маме», «найди аптеку»: Vakt сделает.")));
        into.addView(feature(L.t("A reason before social apps", "Причина перед соцсетями"),
            L.t("Vakt asks why, gives minutes for it and keeps a timer on top.",
                "Vakt спрашивает зачем, даёт на это минуты и держит таймер поверх.")));
        into.addView(feature(L.t("Limits that hold", "Лимиты, которые держатся"),
            L.t("Daily limits per app that you set. The AI can't raise them.",
                "Дневные лимиты на каждое приложение ставите вы. ИИ не может их поднять.")));
    }

    void loadLimits() {
        // Rebuilds both lists from scratch: each app that Apps marks as a distraction gets its
        // stored value or the default from Session.limitFor, and the shared key is appended last.
        SharedPreferences prefs = getSharedPreferences("limits", MODE_PRIVATE);
        limitKeys.clear();
        limitValues.clear();
        for (Apps.App app : new Apps(this).all()) {
            if (!app.distraction) continue;
            limitKeys.add(app.pkg);
            limitValues.add(prefs.getInt(app.pkg, Session.limitFor(this, app.pkg)));
        }
        // Shared limit for the other limited apps.
        limitKeys.add("_default");
        // 30 minutes for "_default" until a value has been saved.
        limitValues.add(prefs.getInt("_default", 30));
    }

    // Lets the user pick which installed, non-built-in apps get a daily limit.
    void pickApps() {
        // Lists installed apps that are not built in and pre-checks the ones already in the custom
        // set.
        PackageManager pm = getPackageManager();
        List<Apps.App> apps = new ArrayList<>();
        for (Apps.App app : new Apps(this).all()) {
            try {
                // getApplicationInfo throws for a package that is no longer installed, and that
                // app is left off the list.
                if (!Apps.builtIn(pm.getApplicationInfo(app.pkg, 0), app.pkg)) apps.add(app);
            } catch (Exception ignored) { /* app gone: skip it */ }
        }
        Set<String> custom = Apps.custom(this);
        String[] labels = new String[apps.size()];
        boolean[] checked = new boolean[apps.size()];
        for (int i = 0; i < apps.size(); i++) {
            labels[i] = Apps.safeLabel(apps.get(i).label);
            checked[i] = custom.contains(apps.get(i).pkg);
        }
        // Ticks only change the local checked array; nothing is stored until Done.
        new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
            .setTitle(L.t("Apps with a daily limit", "Приложения с дневным лимитом"))
            .setMultiChoiceItems(labels, checked, (d, w, isChecked) -> checked[w] = isChecked)
            .setPositiveButton(L.t("Done", "Готово"), (d, w) -> {
                for (int i = 0; i < apps.size(); i++) {
                    if (checked[i]) custom.add(apps.get(i).pkg);
                    else custom.remove(apps.get(i).pkg);
                }
                // Saving before the reload keeps unsaved slider edits, since loadLimits rereads
                // every value from preferences.
                saveLimits();
                Apps.setCustom(this, custom);
                loadLimits();
                show();
            })
            .setNegativeButton(L.t("Cancel", "Отмена"), null)
            .show();
    }

    void saveLimits() {
        SharedPreferences.Editor editor = getSharedPreferences("limits", MODE_PRIVATE).edit();
        for (int i = 0; i < limitKeys.size(); i++) {
            // Writes every pair, "_default" included, in one editor.
            editor.putInt(limitKeys.get(i), limitValues.get(i));
        }
        editor.apply();
    }

    // One limit row: app icon and name, the current value, and a slider.
    View slider(int index) {
        // The "_default" key has no app, so its row gets a placeholder and a generic label.
        String key = limitKeys.get(index);
        Apps.App app = "_default".equals(key) ? null : new Apps(this).byPackage(key);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(0, dp(18), 0, 0);
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, 0, dp(16), 0);
        ImageView glyph = new ImageView(this);
        if (app != null) {
            try {
                glyph.setImageDrawable(getPackageManager().getApplicationIcon(app.pkg));
            } catch (Exception ignored) { /* no icon is fine */ }
        }
        LinearLayout.LayoutParams sign = new LinearLayout.LayoutParams(dp(24), dp(24));
        sign.rightMargin = dp(12);
        sign.leftMargin = dp(16);
        // An empty view of the same size stands in for the icon, keeping the labels aligned.
        if (app != null) row.addView(glyph, sign);
        else row.addView(new View(this), sign);
        row.addView(text(app != null ? Apps.safeLabel(app.label)
                : L.t("Other limited apps", "Другие приложения с лимитом"),
            17, FG), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView amount = text(minutesLabel(limitValues.get(index)), 15, FG);
        amount.setTypeface(medium());
        amount.setPadding(dp(8), 0, 0, 0);
        row.addView(amount);
        box.addView(row);
        // 0 to 120 minutes in steps of 5, 30 by default.
        box.addView(new TimeSlider(this, 0f, 120f, 5f, 30f, limitValues.get(index), f -> {
            // Rounded to whole minutes; saveLimits writes them later.
            limitValues.set(index, Math.round(f));
            amount.setText(minutesLabel(Math.round(f)));
        }), new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return box;
    }

    static String minutesLabel(int m) {
        // 0 is special: the app opens for one minute per visit.
        if (m == 0) return L.t("1 min per visit", "1 мин за открытие");
        if (m < 60) return m + L.t(" min", " мин");
        // 45 gives "45 min", 120 gives "2 h", 95 gives "1 h 35 min".
        if (m % 60 == 0) return String.format(Locale.US, L.t("%d h", "%d ч"), m / 60, m % 60);
        return String.format(Locale.US, L.t("%d h %d min", "%d ч %d мин"), m / 60, m % 60);
    }

    TextView quiet(String label, Runnable tap) {
        // Low-emphasis text action, 48 dp tall so it stays easy to tap.
        TextView v = text(label, 16, DIM);
        v.setGravity(Gravity.CENTER);
        v.setMinHeight(dp(48));
        v.setPadding(dp(16), dp(8), dp(16), dp(8));
        pressable(v);
        v.setOnClickListener(x -> tap.run());
        return v;
    }

    View feature(String head, String body) {
        LinearLayout block = new LinearLayout(this);
        block.setOrientation(LinearLayout.VERTICAL);
        block.setPadding(0, dp(14), 0, 0);
        TextView name = text(head, 16, FG);
        name.setTypeface(medium());
        block.addView(name);
        TextView under = text(body, 14, DIM);
        under.setPadding(0, dp(2), 0, 0);
        under.setLineSpacing(0, 1.15f);
        block.addView(under);
        return block;
    }

    GradientDrawable oval(int fill, int line, int width) {
        // With width 0 no outline is drawn and only the fill shows.
        GradientDrawable o = new GradientDrawable();
        o.setShape(GradientDrawable.OVAL);
        o.setColor(fill);
        if (width > 0) o.setStroke(dp(width), line);
        return o;
    }

    int dp(int v) {
        // Scales by screen density and rounds: 24 dp at density 2.625 gives 63 px.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    TextView text(String s, int sp, int color) {
        TextView v = new TextView(this);
        v.setText(s);
        v.setTextSize(sp);
        v.setTextColor(color);
        return v;
    }

    TextView title(String s) {
        // Large medium-weight heading used at the top of each step.
        TextView v = text(s, 28, FG);
        v.setTypeface(medium());
        v.setLineSpacing(0, 1.05f);
        return v;
    }

    // Medium weight where the font exists, bold before API 21.
    Typeface medium() {
        if (Build.VERSION.SDK_INT >= 21) return Typeface.create("sans-serif-medium", Typeface.NORMAL);
        return Typeface.DEFAULT_BOLD;
    }

    TextView sub(String s) {
        TextView v = text(s, 16, DIM);
        v.setPadding(0, dp(12), 0, dp(8));
        v.setLineSpacing(0, 1.2f);
        return v;
    }

    TextView bullet(String s) {
        TextView v = text("•  " + s, 15, FG);
        v.setPadding(0, dp(6), 0, 0);
        return v;
    }

    View space(int dp) {
        View v = new View(this);
        // 1 px wide; only the height matters in a vertical layout.
        v.setLayoutParams(new LinearLayout.LayoutParams(1, dp(dp)));
        return v;
    }

    // Reports a view to accessibility as checkable, with the given state.
    static final class Checked extends View.AccessibilityDelegate {
        /**
         * Holds the state to report, fixed when the view is built.
         */
        final boolean on;
        Checked(boolean on) { this.on = on; }
        @Override
        public void onInitializeAccessibilityNodeInfo(View v, AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(v, info);
            // Marks the node as checkable and sets its state after the default info is filled in.
            info.setCheckable(true);
            info.setChecked(on);
        }
    }

    GradientDrawable box(int fill, int line, int width, int radius) {
        // Rounded rectangle; width 0 means no outline.
        GradientDrawable b = new GradientDrawable();
        b.setColor(fill);
        b.setCornerRadius(dp(radius));
        if (width > 0) b.setStroke(dp(width), line);
        return b;
    }

    // Uses the theme's selectable background so the view reacts to touch.
    void pressable(View v) {
        TypedValue tv = new TypedValue();
        // Leaves the background unchanged if the theme does not define the attribute.
        if (getTheme().resolveAttribute(
                android.R.attr.selectableItemBackground, tv, true)) {
            v.setBackgroundResource(tv.resourceId);
        }
    }

    StateListDrawable states(Drawable rest, Drawable active) {
        StateListDrawable d = new StateListDrawable();
        // StateListDrawable takes the first matching state, so the empty catch-all set has to come
        // last.
        d.addState(new int[]{android.R.attr.state_pressed}, active);
        d.addState(new int[]{}, rest);
        return d;
    }

    TextView button(String label, boolean enabled, Runnable tap) {
        TextView b = text(label, 17, enabled ? BG : DIM);
        b.setTypeface(medium());
        b.setGravity(Gravity.CENTER);
        b.setMinHeight(dp(52));
        b.setPadding(dp(16), dp(14), dp(16), dp(14));
        // Enabled buttons darken while pressed; disabled ones are flat, have no click listener and
        // show a dim label.
        b.setBackgroundDrawable(enabled
            ? states(box(FG, 0, 0, 12), box(DIM, 0, 0, 12))
            : box(LINE, 0, 0, 12));
        b.setEnabled(enabled);
        if (enabled) b.setOnClickListener(v -> tap.run());
        return b;
    }

    // One segment per onboarding step; reached steps are lit.
    View progress() {
        LinearLayout strip = new LinearLayout(this);
        // Segments run from 1 to lastStep, and segment i is lit once step ≥ i, so WELCOME (0)
        // lights none. Example: at IMPACT (4) of 7, four segments are lit and three are dark.
        for (int i = 1; i <= lastStep(); i++) {
            View seg = new View(this);
            seg.setBackgroundColor(i <= step ? FG : LINE);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            // A 2 dp gap before every segment except the first.
            lp.setMargins(i == 1 ? 0 : dp(2), 0, 0, 0);
            strip.addView(seg, lp);
        }
        return strip;
    }
}
