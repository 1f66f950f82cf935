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
        Matcher remind = Pattern.compile("remind me (?:to |about )?(.+)").matcher(text);
        if (remind.find()) return tool("create_note", new JSONObject().put("text", remind.group(1).trim()));
        for (String name : r.optString("contacts").split("[,\n]")) {
            if (!name.isBlank() && text.contains(name.trim().toLowerCase()) && text.contains("call")) {
                return tool("call_contact", new JSONObject().put("name", name.trim()));
            }
        }
        return tool("web_search", new JSONObject().put("query", last.trim()));
    }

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
