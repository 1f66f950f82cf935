/*
 * Main is a single-screen launcher that routes each submitted line of text through a fixed chain
 * of checks. Fixed keywords open onboarding steps, a locked license limits requests to the free
 * commands, and while the dialog is empty an exact app name or a local command runs at once.
 * Anything left goes to the assistant on a background thread, and the answer returns through the
 * main-thread handler to done(). The busy flag, the history list and lastTurn are shared by
 * submit, done, reset and onResume, and busy blocks a second request until done() clears it. Each
 * text edit refreshes the inline ghost suffix and then the padding that centers the hint.
 */
package app.solvonex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

// The only screen. Everything goes through one field: an app name launches the
// app, simple commands run locally, and the rest goes to the assistant.
public class Main extends Activity {

    /**
     * Both are created first in onCreate, before any listener that reads apps.all() through
     * updateGhost can fire.
     */
    Apps apps;
    Actions actions;

    Field input;
    TextView reply;
    View mic;

    /**
     * The report and assistant threads post their results through this handler, so the reply view
     * and history are changed on the UI thread.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Messages of the current dialog as built by Agent.message. A copy goes to the worker thread,
     * so clearing it during a request does not change what is sent.
     */
    final List<JSONObject> history = new ArrayList<>();
    /**
     * busy stays true from the assistant request until done(). hintAligned records which alignment
     * alignHint last applied.
     */
    boolean busy, hintAligned;
    /**
     * lastTurn is wall-clock milliseconds of the last non-empty submit, and it starts at 0 so the
     * first submit clears the history. onboardingAt is in uptime milliseconds.
     */
    long lastTurn, onboardingAt;
    // The last request and assistant reply, for the report dialog.
    String aiRequest, aiReply;
    // The reply offers a tap to open the plans screen.
    boolean proHint;

    static final int BG = 0xFF000000;
    static final int FG = 0xFFE5DDD0;
    static final int DIM = 0xFFB5A99A;   // secondary text
    static final int HINT = 0xFF9A8E80;  // placeholder
    /**
     * Request code for the dictation screen, matched in onActivityResult.
     */
    static final int VOICE = 2;
    static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    /**
     * 120000 ms, used both in submit and in onResume.
     */
    static final long DIALOG_TTL = 2 * 60_000;  // after this the dialog starts fresh

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        apps = new Apps(this);
        actions = new Actions(this, apps);

        input = new Field(this);
        input.setBackgroundColor(0);
        input.setTextColor(FG);
        input.setHintTextColor(HINT);
        input.setHint(L.t("Type a request", "Введите запрос"));
        input.setTextSize(22);
        input.setGravity(Gravity.CENTER);
        grayCursor(input);

        input.addTextChangedListener(new HintAlign());
        // The field width is 0 before the first layout, so the hint can only be centered once a
        // layout has run.
        input.addOnLayoutChangeListener((v, l, t, r, bm, ol, ot, or, ob) -> alignHint());
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        // Ellipsizing at the start keeps the end of a long request visible while typing.
        input.setEllipsize(TextUtils.TruncateAt.START);
        input.setImeOptions(EditorInfo.IME_ACTION_GO | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        // Returning true consumes the action, including the KEYDOWN that is not submitted.
        input.setOnEditorActionListener((v, action, event) -> {
            // One Enter per press, even when the keyboard sends both an action and a KEYDOWN.
            if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) submit();
            return true;
        });

        reply = new TextView(this);
        reply.setTextColor(DIM);
        reply.setTextSize(16);
        reply.setGravity(Gravity.CENTER);
        if (Build.VERSION.SDK_INT >= 23)
            reply.setBreakStrategy(android.text.Layout.BREAK_STRATEGY_BALANCED);
        // Only takes effect while the reply still shows the last assistant text; see report().
        reply.setOnLongClickListener(v -> { report(); return true; });
        // The paywall hint is tappable; everywhere else a tap just focuses the field.
        reply.setOnClickListener(v -> { if (proHint) openPaywall(); else showKeyboard(); });

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(dp(24), 0, dp(24), 0);

        // A blank 44dp square on the left balances the mic, so the input stays centered.
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // Blank spacer the same size as the mic slot.
        row.addView(new View(this), dp(44), dp(44));
        row.addView(input, new LinearLayout.LayoutParams(0, WRAP, 1));
        // Hidden when the device has no voice recognition.
        mic = new MicView(this);
        mic.setOnClickListener(v -> listen());
        row.addView(mic, dp(44), dp(44));

        // The weight-1 spacer above and the weight-1 response container below split the free
        // height equally, so the input row sits at the vertical middle.
        root.addView(new View(this), new LinearLayout.LayoutParams(MATCH, 0, 1));
        root.addView(row, MATCH, WRAP);
        LinearLayout response = new LinearLayout(this);
        response.setOrientation(LinearLayout.VERTICAL);
        response.addView(reply, MATCH, WRAP);
        root.addView(response, new LinearLayout.LayoutParams(MATCH, 0, 1));

        root.setBackgroundColor(BG);
        // Tap on the blank background brings the keyboard back.
        root.setOnClickListener(v -> showKeyboard());
        // From API 33 the back gesture is routed to back() as well as onBackPressed.
        if (Build.VERSION.SDK_INT >= 35) Api33.edgeToEdge(root);
        setContentView(root);

        if (Build.VERSION.SDK_INT >= 33) Api33.onBack(this, this::back);
    }

    /**
     * Rounds to whole pixels: at density 2.75, dp(44) = round(121.0) = 121.
     */
    int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    // Every reply path goes through here: a reply means nothing is pending.
    void say(String text) { reply.setText(text); proHint = false; }

    /**
     * The plans screen is Onboarding opened at step 8.
     */
    void openPaywall() {
        startActivity(new Intent(this, Onboarding.class).putExtra("step", 8));
    }

    // Without Pro. Free: an app by its exact name and timers; everything else
    // points to the plans.
    void free(String request, long now) {
        // An exact name launches at once with an empty reply, before any command parsing.
        Apps.App app = apps.exact(request);
        if (app != null) { say(""); actions.launch(app.pkg); return; }
        // A question is never an action, even when it starts like one.
        Local.Cmd parsed = Local.question(request) ? null
                : Local.parse(request, ArrayList::new, now);
        // An empty contact list is supplied, and only a parsed timer runs. Any other parsed
        // command gets the plans message below.
        if (parsed != null && "set_timer".equals(parsed.tool)) {
            say(actions.run(parsed.tool, new JSONObject(parsed.args)));
            return;
        }
        // Questions make parsed null above, so they land here rather than in the next branch.
        if (Local.question(request)) {
            sayPro(L.t("Questions are part of Vakt Pro.", "Вопросы входят в Vakt Pro."));
            return;
        }
        if (parsed != null) {
            sayPro(L.t("Part of Vakt Pro. Free: apps by exact name and timers.",
                       "Входит в Vakt Pro. Бесплатно: приложения по точному названию и таймер."));
            return;
        }
        sayPro(L.t("No app named “" + request + "”. Similar names are part of Vakt Pro.",
                   "Приложения «" + request + "» нет. Похожие названия ищет Vakt Pro."));
        // Keep the sentence in the field so it can be edited.
        input.setText(request); input.setSelection(input.length());
    }

    // Like say(), with a tappable link to the plans screen.
    void sayPro(String text) {
        // s marks where the link text begins, so both spans cover only "See plans" and not the
        // sentence or the two spaces.
        SpannableStringBuilder sb = new SpannableStringBuilder(text).append("  ");
        int s = sb.length();
        sb.append(L.t("See plans", "Тарифы"));
        sb.setSpan(new ForegroundColorSpan(FG), s, sb.length(), 0);
        sb.setSpan(new UnderlineSpan(), s, sb.length(), 0);
        reply.setText(sb);
        // Set after setText so a tap on the reply opens the plans; the next say() clears it.
        proHint = true;
    }

    void report() {
        String request = aiRequest, r = aiReply;
        // aiReply is compared with the text on screen, so once any other reply replaces it (even
        // "Reported."), a long press does nothing.
        if (r == null || !r.equals(reply.getText().toString())) return;
        new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
            .setTitle(L.t("Report this reply?", "Пожаловаться на этот ответ?"))
            .setMessage(L.t("The reply and your request are sent to the developer for review.",
                            "Ответ и ваш запрос будут отправлены разработчику на проверку."))
            .setPositiveButton(L.t("Report", "Пожаловаться"), (d, w) ->
                new Thread(() -> {
                    // Runs off the UI thread with the request and reply captured when the dialog
                    // opened.
                    boolean ok = Agent.report(Agent.installId(this), request, r);
                    ui.post(() -> say(ok ? L.t("Reported.", "Жалоба отправлена.")
                                          : L.t("Couldn't send the report.", "Не удалось отправить жалобу.")));
                }).start())
            .setNegativeButton(L.t("Cancel", "Отмена"), null).show();
    }

    void submit() {
        String request = input.getText().toString().trim();
        // An idle field holding only spaces is emptied; while busy, the field is left as it is.
        if (request.isEmpty() && !busy) { input.setText(""); return; }
        if (request.isEmpty() || busy) return;
        // Cleared before any routing, so every path below starts with an empty field.
        input.setText("");

        // After DIALOG_TTL without a turn the dialog forgets its context, so an
        // old "it" or "cancel that" must not reach the assistant.
        long now = System.currentTimeMillis();
        // Example: the last turn at 0 and now at 130000 gives 130000 > 120000, so the context is
        // dropped. lastTurn also moves for keyword commands.
        if (now - lastTurn > DIALOG_TTL) history.clear();
        lastTurn = now;

        // Without a license this opens the plans screen; with one it opens Onboarding step 7.
        if (request.equalsIgnoreCase("limits") || request.equalsIgnoreCase("лимиты")) {
            say("");
            if (License.locked(this)) openPaywall();
            else startActivity(new Intent(this, Onboarding.class).putExtra("step", 7));
            return;
        }
        // Reopening the walkthrough from the field.
        if (request.equalsIgnoreCase("/help")) {
            say(""); startActivity(new Intent(this, Onboarding.class).putExtra("step", 14));
            return;
        }
        // Settings requests open the settings step without a network turn.
        if (Local.vaktSettings(request)) {
            say(""); startActivity(new Intent(this, Onboarding.class).putExtra("step", 10));
            return;
        }
        // The AI consent step, reopened from the field.
        if (request.equalsIgnoreCase("ai")
                || request.equalsIgnoreCase("ии")) {
            say(""); startActivity(new Intent(this, Onboarding.class).putExtra("step", 6));
            return;
        }
        if (request.equalsIgnoreCase("privacy")
                || request.equalsIgnoreCase("приватность")) {
            say(""); Onboarding.openPrivacy(this); return;
        }

        // Locked: only the free commands.
        if (License.locked(this)) { free(request, now); return; }

        // Local shortcuts only at the start of a dialog; later turns need the context.
        if (history.isEmpty()) {
            // An exact app name launches without the network; a distraction app
            // goes to the assistant instead.
            Apps.App exact = apps.exact(request);
            if (exact != null && !exact.distraction) {
                say(""); actions.launch(exact.pkg);
                return;
            }
            // A question is for the assistant, even when it starts like a command.
            if (!Local.question(request)) {
                // A parse result without a tool is not shown here and falls through to the
                // assistant. offline() shows its reply instead.
                Local.Cmd local = Local.parse(request, () -> new ArrayList<>(actions.contacts().keySet()), now);
                if (local != null && local.tool != null) {
                    say(actions.run(local.tool, new JSONObject(local.args)));
                    return;
                }
            }
        }

        // Each refusal still tries offline handling with the request before showing its message.
        if (Build.VERSION.SDK_INT < 21) {
            offline(request, L.t("AI works on Android 5.0+ for now. Apps by name and simple commands work: alarm, timer, flashlight.",
                                          "ИИ пока работает только на Android 5.0 и новее. Работают приложения по названию и простые команды: будильник, таймер, фонарик."));
            return;
        }
        if (!Onboarding.aiConsent(this)) {
            offline(request, L.t("AI is off. Apps by name and simple commands work: alarm, timer, flashlight. Type \"ai\" to turn it on.",
                                          "ИИ выключен. Работают приложения по названию и простые команды: будильник, таймер, фонарик. Введите «ии», чтобы включить его."));
            return;
        }

        // The user turn is added before the thread starts, so the copy below includes it.
        history.add(Agent.message("user", request));
        busy = true;
        say("…");
        List<JSONObject> messages = new ArrayList<>(history);
        // Key and instance are read now and handed to done(), so a license failure is matched to
        // what was actually sent.
        String key = License.key(this), instance = License.instance(this);
        new Thread(() -> {
            Agent.Result r = Agent.ask(Agent.installId(this), apps.prompt(),
                    actions.contactNames(), Session.budgetLine(this, apps), messages, key, instance);
            // done() runs on the UI thread.
            ui.post(() -> done(r, request, key, instance));
        }).start();
    }

    void done(Agent.Result r, String request, String key, String instance) {
        // Cleared first so that every outcome below unblocks the next submit.
        busy = false;
        // A license failure drops the context and replies through offline(), so the request can
        // still run locally.
        if (r.license) {
            // Forget only the exact key that was asked about, never one entered meanwhile
            License.forgetIf(this, key, instance);
            License.needed(this);
            history.clear();
            offline(request, License.message(this));
            return;
        }
        // The request failed: fall back to what works without the assistant.
        if (r.error != null) {
            history.clear();
            offline(request, r.error);
            return;
        }
        // A tool call ends the dialog, so the next request can take the local shortcuts again.
        if (r.tool != null) {
            history.clear();
            say(actions.run(r.tool, r.args));
            return;
        }
        // Only plain text answers extend the history and become reportable.
        history.add(Agent.message("assistant", r.text));
        say(r.text);
        aiRequest = request; aiReply = r.text;
    }

    // Without the assistant: an exact app name, a local command, then a loose
    // app match; otherwise the fallback message.
    void offline(String request, String fallback) {
        // The order is an exact name, then a local parse, then a loose name match, and the loose
        // match is tried only when the first two fail.
        Apps.App exact = apps.exact(request);
        if (exact == null) {
            Local.Cmd local = Local.parse(request,
                    () -> new ArrayList<>(actions.contacts().keySet()),
                    System.currentTimeMillis());
            if (local != null) {
                // A parse without a tool carries its own reply text.
                say(local.tool == null ? local.reply
                        : actions.run(local.tool, new JSONObject(local.args)));
                return;
            }
            exact = apps.loose(request);
        }
        if (exact != null) { say(""); actions.launch(exact.pkg); return; }
        say(fallback);
    }

    // The system dictation screen; the mic is hidden where nothing handles it.
    Intent voiceIntent() {
        // One result is enough, because only the first is used.
        return new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
    }

    void listen() {
        // Starting the activity can throw when nothing handles the intent, and that is shown as a
        // reply.
        try { startActivityForResult(voiceIntent(), VOICE); }
        catch (Exception e) { say(L.t("Voice input is not available.", "Голосовой ввод недоступен.")); }
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // Cancelled or foreign results are ignored.
        if (code != VOICE || result != RESULT_OK || data == null) return;
        List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        if (results == null || results.isEmpty() || results.get(0).trim().isEmpty()) return;
        // Show what was heard, then run it. The same rules apply as if the user
        // had typed and pressed Enter, so the paywall and distraction gates work.
        input.setText(results.get(0));
        // submit() sets busy only when the request reached the assistant, so the heard text with
        // an ellipsis replaces "…" only in that case.
        if (!busy) { submit(); if (busy) say(results.get(0).trim() + " …"); }
    }

    // An empty field is start-aligned and the hint is centered by hand through
    // the left padding; typed text is centered with room on the right for the
    // ghost. Both paddings are set in one call.
    void alignHint() {
        boolean empty = input.getText().length() == 0;
        // Example: width 600 px and hint width 200 px give left = 200, which centers the hint.
        // Math.max keeps a hint wider than the field at 0.
        int left = empty && input.getWidth() > 0 && input.getHint() != null
                ? Math.max(0, (int) ((input.getWidth()
                        - input.getPaint().measureText(input.getHint().toString())) / 2))
                : 0;
        // With typed text, the right padding equals the ghost width so text and ghost are centered
        // together.
        int right = empty ? 0 : input.ghostWidth();
        // Returns when nothing would change, so the layout pass that setPadding causes does not
        // apply the same padding again through the layout listener.
        if (empty == hintAligned && input.getPaddingLeft() == left && input.getPaddingRight() == right)
            return;
        hintAligned = empty;
        input.setGravity(empty ? Gravity.START | Gravity.CENTER_VERTICAL : Gravity.CENTER);
        input.setPadding(left, input.getPaddingTop(), right, input.getPaddingBottom());
    }

    final class HintAlign implements TextWatcher {
        public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
        public void onTextChanged(CharSequence s, int st, int b, int c) {}
        /**
         * The ghost is set first because alignHint reads ghostWidth().
         */
        public void afterTextChanged(Editable e) { updateGhost(); alignHint(); }
    }

    // Inline hint: the rest of the shortest app label that starts with the
    // typed text (after a prefix from Apps.PREFIXES), drawn dim after it.
    // None while a request is running.
    void updateGhost() {
        String text = input.getText().toString();
        String ghost = "";
        if (!text.trim().isEmpty() && !busy) {
            String request = text;
            String lower = request.toLowerCase(Locale.ROOT);
            // The first matching prefix wins, and it is stripped only when text follows it.
            for (String p : Apps.PREFIXES)
                if (lower.startsWith(p) && lower.length() > p.length()) {
                    request = request.substring(p.length());
                    break;
                }
            String query = request.toLowerCase(Locale.ROOT);
            Apps.App best = null;
            for (Apps.App a : apps.all()) {
                String label = a.label.toLowerCase(Locale.ROOT);
                // The label must be strictly longer than the query, so a complete name shows no
                // ghost. Among equal lengths, the earlier app in apps.all() is kept.
                if (label.length() > query.length() && label.startsWith(query)
                        && (best == null || a.label.length() < best.label.length()))
                    best = a;
            }
            if (best != null) {
                // The suffix is cut by the length after the prefix and keeps the label's own case:
                // "ma" against "Maps" gives "ps".
                ghost = best.label.substring(request.length());
                // A suffix that does not fit stays hidden.
                float room = input.getWidth() - input.getPaddingLeft()
                        - input.getPaint().measureText(text) - dp(8);
                if (input.getPaint().measureText(ghost) > room) ghost = "";
            }
        }
        // An empty string clears any earlier ghost.
        input.setGhost(ghost, HINT);
    }

    // Uses the app's "cursor" drawable if there is one: setTextCursorDrawable
    // from API 29, reflection below that.
    void grayCursor(EditText view) {
        // getIdentifier returns 0 when no such drawable exists, and then the default cursor stays.
        int res = getResources().getIdentifier("cursor", "drawable", Main.class.getPackage().getName());
        if (res == 0) return;
        try {
            if (Build.VERSION.SDK_INT >= 29) view.setTextCursorDrawable(res);
            else {
                // A hidden field on older versions; if it is missing the cursor
                // simply stays as it is.
                java.lang.reflect.Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
                f.setAccessible(true);
                f.setInt(view, res);
            }
        } catch (Exception ignored) {}
    }

    void showKeyboard() {
        // Focus is requested before showSoftInput, which acts on the focused view.
        input.requestFocus();
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
            .showSoftInput(input, 0);
    }

    // When the window gets focus back, the keyboard reopens after a short delay.
    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused) ui.postDelayed(this::showKeyboard, 100);
    }

    // Fresh dialog state: empty history, empty field.
    void reset() {
        // Not timed: lastTurn is left as it was.
        history.clear();
        input.setText("");
        // While a request runs, its status stays on screen.
        if (!busy) say("");
    }

    @Override protected void onResume() {
        super.onResume();
        // The app list is reloaded on every return, so installs and removals made meanwhile are
        // picked up.
        apps.refresh();
        // Announce when Pro turns on.
        License.watch(this, () -> say(L.t("Vakt Pro is on.", "Vakt Pro включён.")));
        // Re-check the stored key and announce when it is no longer valid.
        License.verify(this, () -> say(
            L.t("Vakt Pro is off: the key is no longer valid.",
                "Vakt Pro выключен: ключ больше не действует.")));
        // INVISIBLE rather than GONE keeps the 44dp slot, so the field stays centered against the
        // left spacer.
        mic.setVisibility(getPackageManager().queryIntentActivities(voiceIntent(), 0).isEmpty()
            ? View.INVISIBLE : View.VISIBLE);
        // A stale dialog starts fresh.
        if (!busy && System.currentTimeMillis() - lastTurn > DIALOG_TTL) reset();
        // A message left by Session, if there is one.
        String ended = Session.finish(this);
        // takeSummary is consulted only when finish returns null.
        String result = ended != null ? ended : Session.takeSummary();
        // A Session message ends the dialog context.
        if (result != null) { history.clear(); say(result); }
        // Onboarding comes first. Each return here skips the permission check until a later
        // resume.
        if (!Onboarding.done(this)) {
            openOnboarding(new Intent(this, Onboarding.class));
            return;
        }
        // The AI consent step until it has been asked.
        if (!Onboarding.aiConsentAsked(this)) {
            openOnboarding(new Intent(this, Onboarding.class).putExtra("step", 6));
            return;
        }
        // "permsVersion" records the permission set last asked for; with AI
        // the set is larger, so it is asked again.
        SharedPreferences prefs = getSharedPreferences("flags", MODE_PRIVATE);
        boolean ai = Onboarding.aiConsent(this);
        // Example: stored 2 with AI now on gives 2 < 3, so permissions are asked again. Stored 3
        // with AI off asks nothing.
        int stage = ai ? 3 : 2;
        if (Build.VERSION.SDK_INT >= 23 && Onboarding.done(this)
                && prefs.getInt("permsVersion", 0) < stage) {
            // Saved before asking, so the request is not repeated on the next resume whatever the
            // user answers.
            prefs.edit().putInt("permsVersion", stage).apply();
            Api23.askPermissions(this, ai);
        }
    }

    // No second onboarding within two seconds of the last one.
    void openOnboarding(Intent intent) {
        long now = SystemClock.uptimeMillis();
        // Uptime ignores wall-clock changes. A resume that follows a just-closed onboarding within
        // 2000 ms opens nothing.
        if (now - onboardingAt < 2000) return;
        onboardingAt = now;
        startActivity(intent);
    }

    @Override protected void onNewIntent(Intent intent) {
        // Launcher pressed again: fresh state.
        super.onNewIntent(intent);
        // Clears history and field, but a running request keeps its status.
        reset();
    }

    // Back resets the dialog and moves the task back, unless this app is the home screen.
    @Override public void onBackPressed() { back(); }

    void back() {
        reset();
        // As the home screen, stay in front.
        ResolveInfo home = getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                PackageManager.MATCH_DEFAULT_ONLY);
        // A null resolve result means no single default home, and then the task moves back.
        if (home != null && getPackageName().equals(home.activityInfo.packageName)) return;
        // true moves the whole task back even when this is not its root activity.
        moveTaskToBack(true);
    }
}
