/*
 * Replacement of the assistant server: POST /v1/agent takes the app's request (apps, contacts,
 * time, budget, messages) and answers in the chat-completions shape with one tool call that
 * Actions.run knows, its arguments taken from the request, or a text reply. A licence key that
 * the licence stand-in refuses gets 402; more than RATE requests a minute from one install get
 * 429. POST /v1/report records reported replies in REPORTS.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Assistant {
    public static final int RATE = 20;
    public static final List<JSONObject> REPORTS = new ArrayList<>();
    static final Map<String, List<Long>> calls = new HashMap<>();

    static void agent(HttpExchange x) throws java.io.IOException {
        try {
            JSONObject r = Http.body(x);
            String key = x.getRequestHeaders().getFirst("x-license-key");
            if (key != null && Licence.refuses(key, x.getRequestHeaders().getFirst("x-license-instance"))) {
                Http.send(x, 402, new JSONObject().put("error", "licence required"));
                return;
            }
            if (tooMany(r.optString("install"))) {
                Http.send(x, 429, new JSONObject().put("error", "too many requests"));
                return;
            }
            // The answer carries only choices[0].message; a chat-completions response also has id,
            // object, created, model and usage fields, and each choice has index and
            // finish_reason, none of which this stub sends.
            Http.send(x, 200, new JSONObject().put("choices", new JSONArray()
                .put(new JSONObject().put("message", reply(r)))));
        } catch (Exception e) {
            Http.send(x, 400, new JSONObject(Map.of("error", String.valueOf(e))));
        }
    }

    static synchronized boolean tooMany(String install) {
        long now = System.currentTimeMillis();
        List<Long> times = calls.computeIfAbsent(install, k -> new ArrayList<>());
        times.removeIf(t -> now - t > 60_000);
        times.add(now);
        return times.size() > RATE;
    }

    /** The answer to the last user message, with earlier user turns as context. */
    static JSONObject reply(JSONObject r) throws Exception {
        JSONArray messages = r.getJSONArray("messages");
        StringBuilder said = new StringBuilder();
        String last = "";
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.getJSONObject(i);
            if (!"user".equals(m.optString("role"))) continue;
            last = m.optString("content");
            said.append(last.toLowerCase()).append('\n');
        }
        String text = last.toLowerCase();
        // What follows a colon is the text to send.
        String body = last.contains(":") ? last.substring(last.indexOf(':') + 1).trim() : "";
        String contact = contact(r.optString("contacts"), text);
        Matcher m = match("[\\w.+-]+@[\\w-]+\\.[\\w.]+", last);
        if (m != null) return tool("compose_email", new JSONObject().put("to", m.group())
            .put("subject", "").put("body", body));
        m = match("https?://\\S+|\\b[\\w-]+\\.(?:com|org|net|io|ru)\\b\\S*", text);
        if (m != null) return tool("open_url", new JSONObject().put("url", m.group()));
        // A message to a contact in a messenger from the app list: "Anna in Telegram: hi".
        if (contact != null && !body.isEmpty()) {
            String head = text.substring(0, text.indexOf(':'));
            for (String line : r.optString("apps").split("\n")) {
                String[] parts = line.split(" — ");
                if (parts.length == 2 && head.contains(parts[0].toLowerCase())) {
                    return tool("send_message", new JSONObject().put("package", parts[1].replace(" [distraction]", "").trim())
                        .put("name", contact).put("text", body));
                }
            }
        }
        // An app from the "label — package" lines named in this dialog.
        for (String line : r.optString("apps").split("\n")) {
            String[] parts = line.split(" — ");
            if (parts.length < 2 || !said.toString().contains(parts[0].toLowerCase())) continue;
            String pkg = parts[1].replace(" [distraction]", "").trim();
            Matcher n = Pattern.compile("(\\d+)").matcher(text);
            if (n.find()) return tool("open_app", new JSONObject().put("package", pkg)
                .put("minutes", Integer.parseInt(n.group(1))));
            if (!parts[1].contains("[distraction]")) return tool("open_app", new JSONObject().put("package", pkg));
            return new JSONObject().put("role", "assistant").put("content",
                "How many minutes do you need in " + parts[0] + "? Budget today: " + r.optString("budget"));
        }
        if ((m = match("(?:remind me|напомни(?: мне)?) (?:to |about |о |об |что )?(.+)", last)) != null)
            return tool("create_note", new JSONObject().put("text", m.group(1).trim()));
        if (contact != null && match("\\b(?:call|позвони|набери)", text) != null)
            return tool("call_contact", new JSONObject().put("name", contact));
        if (match("(?:default|change|switch) (?:launcher|home app)|лаунчер по умолчанию|смени(?:ть)? лаунчер", text) != null)
            return tool("switch_launcher", new JSONObject());
        if ((m = match("(?:navigate|directions|drive|route) to (.+)|(?:маршрут|доехать|поехали) (?:до|в|к|на) (.+)", last)) != null)
            return tool("navigate", new JSONObject().put("destination", m.group(m.group(1) != null ? 1 : 2)));
        if ((m = match("(?:find|where is|nearest) (.+)|(?:найди|где|ближайш\\S*) (.+)", last)) != null)
            return tool("find_place", new JSONObject().put("query", m.group(m.group(1) != null ? 1 : 2)));
        if ((m = match("^(?:play|включи|поставь) (.+)", last)) != null)
            return tool("play_music", new JSONObject().put("query", m.group(1)));
        // "meeting with Anna at 15:30 tomorrow": the day comes from the request's time field.
        if ((m = match("(?:meeting|event|appointment|встреча|событие) (.*?) ?(?:at|в) (\\d{1,2})(?::(\\d\\d))?(.*)", last)) != null) {
            java.time.LocalDate day = java.time.LocalDate.parse(r.optString("time").split(" ")[1]);
            if (m.group(4).toLowerCase().matches(".*(tomorrow|завтра).*")) day = day.plusDays(1);
            String start = String.format("%sT%02d:%s", day, Integer.parseInt(m.group(2)),
                m.group(3) == null ? "00" : m.group(3));
            return tool("add_event", new JSONObject().put("title", m.group(1).isEmpty() ? last : m.group(1))
                .put("start", start).put("end", ""));
        }
        return tool("web_search", new JSONObject().put("query", last.trim()));
    }

    static Matcher match(String regex, String text) {
        Matcher m = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(text);
        return m.find() ? m : null;
    }

    /** The contact whose name, or a name word less its ending ("маме" for "Мама"), is in the text. */
    static String contact(String contacts, String text) {
        for (String name : contacts.split("[,\n]")) {
            for (String word : name.trim().toLowerCase().split("\\s+")) {
                String stem = word.length() > 3 ? word.substring(0, word.length() - 1) : word;
                if (stem.length() > 2 && text.matches("(?s).*\\b" + Pattern.quote(stem) + ".*")) return name.trim();
            }
        }
        return null;
    }

    /**
     * Each tool call here has only type and function, without the id that every tool call carries
     * in the chat-completions format.
     */
    static JSONObject tool(String name, JSONObject args) throws Exception {
        return new JSONObject().put("role", "assistant").put("content", JSONObject.NULL)
            .put("tool_calls", new JSONArray().put(new JSONObject().put("type", "function")
                .put("function", new JSONObject().put("name", name).put("arguments", args.toString()))));
    }

    static void report(HttpExchange x) throws java.io.IOException {
        try {
            JSONObject r = Http.body(x);
            synchronized (REPORTS) { REPORTS.add(r); }
            Http.send(x, 200, new JSONObject().put("ok", true));
        } catch (Exception e) {
            Http.send(x, 400, new JSONObject());
        }
    }
}
