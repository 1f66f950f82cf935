/*
 * Vakt Pro. A key is activated against the licence service, which answers with an instance id;
 * both are kept in the private "license" preferences. "Direct" builds are the ones not installed
 * from Google Play: they sell Pro themselves (paywall, checkout, subscription) and stay locked
 * without a key. Store builds are never locked and show the key row only once a key is active.
 * Network calls block, so callers run them off the UI thread; watch() and verify() start their
 * own thread and answer on the UI thread.
 */
package app.solvonex;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

final class License {
    static final String URL = "https://license.solvonex.example/v1/";
    /** A stored key is checked again after this long. */
    static final long VERIFY_EVERY = 24 * 3600_000L;

    static final class Sub {
        boolean linked;
        String status = "", plan = "", currency = "", periodEnd = "";
        long price;
    }

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("license", Context.MODE_PRIVATE);
    }

    static boolean direct(Context c) {
        try {
            return !"com.android.vending".equals(
                c.getPackageManager().getInstallerPackageName(c.getPackageName()));
        } catch (Exception e) { return true; }
    }

    static boolean has(Context c) { return !key(c).isEmpty(); }

    static boolean locked(Context c) { return direct(c) && !has(c); }

    static boolean visible(Context c) { return direct(c) || has(c); }

    static String key(Context c) { return prefs(c).getString("key", ""); }

    static String instance(Context c) { return prefs(c).getString("instance", ""); }

    /** Drops the stored key only if it is still the one that was refused. */
    static void forgetIf(Context c, String key, String instance) {
        if (key(c).equals(key) && instance(c).equals(instance)) {
            prefs(c).edit().remove("key").remove("instance").apply();
        }
    }

    /** The server asked for a licence: the next verify() checks the stored key at once. */
    static void needed(Context c) { prefs(c).edit().remove("verified").apply(); }

    static String message(Context c) {
        return direct(c)
            ? L.t("This needs Vakt Pro. Type \"limits\" to see the plans.",
                "Для этого нужен Vakt Pro. Введите «лимиты», чтобы увидеть тарифы.")
            : L.t("This needs a Vakt Pro key. Enter it in Vakt settings.",
                "Для этого нужен ключ Vakt Pro. Введите его в настройках Vakt.");
    }

    /** Runs onPro once the key bought through a pending checkout has been issued. */
    static void watch(Context c, Runnable onPro) {
        String pending = prefs(c).getString("checkout", "");
        if (pending.isEmpty() || has(c)) return;
        new Thread(() -> {
            JSONObject r = post("claim", "checkout", pending, "install", Agent.installId(c));
            if (r == null || r.optInt("status") != 200 || r.optString("key").isEmpty()) return;
            prefs(c).edit().putString("key", r.optString("key"))
                .putString("instance", r.optString("instance")).remove("checkout")
                .putLong("verified", System.currentTimeMillis()).apply();
            new Handler(Looper.getMainLooper()).post(onPro);
        }).start();
    }

    /** Re-checks the stored key when due; a key the service calls invalid is dropped. */
    static void verify(Context c, Runnable onInvalid) {
        String key = key(c), instance = instance(c);
        if (key.isEmpty() || System.currentTimeMillis() - prefs(c).getLong("verified", 0) < VERIFY_EVERY) return;
        new Thread(() -> {
            JSONObject r = post("verify", "key", key, "instance", instance);
            // No answer (offline) keeps the key until a later check.
            if (r == null || r.optInt("status") >= 500) return;
            if (r.optBoolean("valid")) {
                prefs(c).edit().putLong("verified", System.currentTimeMillis()).apply();
                return;
            }
            forgetIf(c, key, instance);
            new Handler(Looper.getMainLooper()).post(onInvalid);
        }).start();
    }

    /** Null when the key is active, else the message to show. */
    static String activate(Context c, String key) {
        key = key.trim();
        if (key.isEmpty()) return L.t("Enter a key.", "Введите ключ.");
        JSONObject r = post("activate", "key", key, "name", Build.MODEL, "install", Agent.installId(c));
        if (r == null) return L.t("Couldn't reach the server. Check the connection.",
            "Не удалось связаться с сервером. Проверьте подключение.");
        if (r.optInt("status") != 200 || r.optString("instance").isEmpty()) {
            String err = r.optString("error");
            return err.isEmpty() ? L.t("The key wasn't accepted.", "Ключ не принят.") : err;
        }
        prefs(c).edit().putString("key", key).putString("instance", r.optString("instance"))
            .putLong("verified", System.currentTimeMillis()).apply();
        return null;
    }

    /** The subscription of the stored key after action ("" only loads, "cancel", "resume"). */
    static Sub subscription(Context c, String action) {
        JSONObject r = post("subscription", "key", key(c), "instance", instance(c), "action", action);
        if (r == null || r.optInt("status") != 200) return null;
        Sub s = new Sub();
        s.linked = r.optBoolean("linked");
        s.status = r.optString("status_name");
        s.plan = r.optString("plan");
        s.price = r.optLong("price");
        s.currency = r.optString("currency");
        s.periodEnd = r.optString("period_end");
        return s;
    }

    /** A payment page for the plan, or null; the issued key is picked up by watch(). */
    static String checkout(Context c, String plan) {
        JSONObject r = post("checkout", "plan", plan, "install", Agent.installId(c));
        if (r == null || r.optInt("status") != 200 || r.optString("url").isEmpty()) return null;
        prefs(c).edit().putString("checkout", r.optString("id")).apply();
        return r.optString("url");
    }

    /** Posts the name/value pairs as a JSON object; the JSON answer with its HTTP code under
     * "status", or null when no answer came. */
    static JSONObject post(String path, String... pairs) {
        try {
            JSONObject body = new JSONObject();
            for (int i = 0; i < pairs.length; i += 2) body.put(pairs[i], pairs[i + 1]);
            HttpsURLConnection h = (HttpsURLConnection) new URL(URL + path).openConnection();
            h.setSSLSocketFactory(Tls.factory());
            h.setConnectTimeout(10_000);
            h.setReadTimeout(20_000);
            h.setRequestMethod("POST");
            h.setDoOutput(true);
            h.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = h.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = h.getResponseCode();
            InputStream in = code >= 400 ? h.getErrorStream() : h.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            if (in != null) try (InputStream i = in) {
                for (int n; (n = i.read(chunk)) > 0; ) buf.write(chunk, 0, n);
            }
            String text = buf.toString("UTF-8").trim();
            JSONObject r = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
            return r.put("status", code);
        } catch (Exception e) {
            return null;
        }
    }
}
