/*
 * Talks to a remote agent endpoint over HTTPS. ask() packs the device context (install id, app
 * list, contacts, budget, local time) and the chat history into one JSON POST, then turns the
 * reply into a Result holding text, a single tool call, or an error string. message() builds the
 * history entries ask() sends. installId() supplies the stable id that both ask() and report()
 * send, and read() drains response bodies. Each network method catches its own exceptions, so
 * callers get a Result or a boolean instead of a throw.
 */
package app.solvonex;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Agent {
    /**
     * report() builds its endpoint by replacing "/v1/agent" in this string, so that path suffix
     * must stay in place.
     */
    static final String URL = "https://agent-proxy.example/v1/agent";

    /**
     * ask() fills tool and args for a tool call, text for a plain reply, and error for any
     * failure; license marks the 402 reply, which also sets error to "license".
     */
    static final class Result {
        String text;
        String tool;
        JSONObject args;
        String error;
        boolean license;
    }

    /** Chat message object with a role and content. */
    static JSONObject message(String role, String content) {
        try {
            // Wrapping the checked JSONException lets callers build history entries inline without
            // try blocks.
            return new JSONObject().put("role", role).put("content", content);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /** Anonymous per-install id, created once and kept in preferences. */
    static String installId(Context c) {
        // The id lives under the "install" key of the private "flags" preferences; apply() writes
        // in the background, but the in-memory value is visible to the next getString at once, so
        // repeated calls return the same id.
        SharedPreferences p = c.getSharedPreferences("flags", Context.MODE_PRIVATE);
        String id = p.getString("install", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            p.edit().putString("install", id).apply();
        }
        return id;
    }

    /**
     * Returns "" for a null stream, which getErrorStream can give for a reply without a body;
     * otherwise it copies in 8 KiB chunks until read() returns -1 and decodes the whole body as
     * UTF-8.
     */
    static String read(InputStream in) throws Exception {
        if (in == null) return "";
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) o.write(b, 0, n);
        in.close();
        return o.toString("UTF-8");
    }

    /**
     * One agent turn via the proxy. {@code history} is the conversation so far
     * (oldest first). The result carries text, a tool call with its args, or an error.
     */
    static Result ask(String install, String apps, String contacts, String budget,
                      List<JSONObject> history, String licKey, String licInstance) {
        Result r = new Result();
        HttpURLConnection c = null;
        try {
            JSONArray messages = new JSONArray();
            // History entries are copied as they are, oldest first, in the role/content shape that
            // message() builds.
            for (JSONObject m : history) messages.put(m);

            // The time is formatted with a fixed US locale, so day names stay in English whatever
            // the device language.
            JSONObject body = new JSONObject()
                    .put("install", install)
                    .put("apps", apps)
                    .put("contacts", contacts)
                    .put("time", new SimpleDateFormat("EEE yyyy-MM-dd HH:mm", Locale.US)
                            .format(new Date()))       // device local time
                    .put("budget", budget)
                    .put("messages", messages);

            // The cast to HttpsURLConnection relies on URL being https; the socket factory from
            // Tls.factory() applies to this connection only.
            c = (HttpURLConnection) new URL(URL).openConnection();
            ((HttpsURLConnection) c).setSSLSocketFactory(Tls.factory());
            // 10 s to connect and 25 s per read; a timeout surfaces as an exception and ends in
            // the generic failure branch below.
            c.setConnectTimeout(10_000);
            c.setReadTimeout(25_000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            // licKey must not be null; an empty key sends no license headers.
            if (!licKey.isEmpty()) {   // licensed request
                c.setRequestProperty("x-license-key", licKey);
                c.setRequestProperty("x-license-instance", licInstance);
            }
            OutputStream out = c.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();

            // getResponseCode sends the request and reads the status; bodies of 4xx/5xx replies
            // come from the error stream, because getInputStream throws for them.
            int code = c.getResponseCode();
            String resp = read(code >= 400 ? c.getErrorStream() : c.getInputStream());

            // 402 is checked before the generic >= 400 branch so the caller can tell a license
            // prompt from other failures through r.license.
            if (code == 402) {   // license required
                r.license = true;
                r.error = "license";
                return r;
            }
            // 429 gets a retry message; every other failing status, for example 500, gets a
            // message that embeds the code.
            if (code >= 400) {
                r.error = (code == 429)
                        ? L.t("Too many requests. Try again in a minute.", "Слишком много запросов. Повторите через минуту.")
                        : L.t("AI is unavailable (" + code + "). Type an app name.",
                        "ИИ недоступен (" + code + "). Введите название приложения.");
                return r;
            }

            // The reply is read in the chat-completions shape choices[0].message; a missing key
            // throws JSONException and ends in the generic failure message.
            JSONObject msg = new JSONObject(resp).getJSONArray("choices").getJSONObject(0).getJSONObject("message");
            JSONArray calls = msg.optJSONArray("tool_calls");
            // Only the first tool call is used; any further calls in the array are ignored.
            if (calls != null && calls.length() > 0) {
                JSONObject fn = calls.getJSONObject(0).getJSONObject("function");
                r.tool = fn.getString("name");
                String args = fn.optString("arguments", "{}");
                // arguments arrives as a JSON string; a missing or empty value becomes an empty
                // object, so r.args is never null on the tool path unless parsing throws.
                r.args = new JSONObject(args.isEmpty() ? "{}" : args);
            } else {
                // Null or blank content falls back to a fixed notice, so r.text is never empty on
                // this path.
                r.text = msg.isNull("content") ? "" : msg.optString("content", "").trim();
                if (r.text.isEmpty()) r.text = L.t("Request not recognized.", "Запрос не распознан.");
            }
        } catch (UnknownHostException e) {
            // Offline: tell the user what still works without a network.
            r.error = L.t("No internet. Works offline: apps by name, alarm, timer, flashlight, calls, messages, notes, camera, settings.",
                    "Нет интернета. Без сети работают: приложения по названию, будильник, таймер, фонарик, звонки, сообщения, заметки, камера, настройки.");
        } catch (Exception e) {
            // Every other failure, including timeouts and malformed JSON, is logged and reduced to
            // one user message.
            Log.w("Vakt", "AI request failed", e);
            r.error = L.t("AI request failed. Type an app name.", "Не удалось выполнить запрос к ИИ. Введите название приложения.");
        } finally {
            if (c != null) c.disconnect();
        }
        return r;
    }

    /** Best-effort: sends a request and its reply to the report endpoint. */
    static boolean report(String install, String request, String reply) {
        // Posts install, request and reply; it returns true only for a status below 300,
        // and any exception yields false.
        HttpURLConnection c = null;
        try {
            JSONObject body = new JSONObject()
                    .put("install", install)
                    .put("request", request)
                    .put("reply", reply);
            // Same host as URL, with the path swapped to /v1/report.
            c = (HttpURLConnection) new URL(URL.replace("/v1/agent", "/v1/report")).openConnection();
            ((HttpsURLConnection) c).setSSLSocketFactory(Tls.factory());
            c.setConnectTimeout(10_000);
            c.setReadTimeout(15_000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            OutputStream out = c.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // The response body is never read; only the status matters.
            int code = c.getResponseCode();
            return code < 300;
        } catch (Exception e) {
            Log.w("Vakt", "report failed", e);
            return false;
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
