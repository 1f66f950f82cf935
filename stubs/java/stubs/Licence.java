/*
 * Stand-in for the licence and billing service (not rebuilt). As shipped it refuses every key,
 * answers every subscription as not linked, and its checkout page never completes a payment.
 * Its answers come from Licence.service; only test code may put a paid service there.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

public final class Licence {
    /** The answers of the service: each returns {HTTP code, JSON body}. */
    public interface Service {
        Object[] answer(String call, JSONObject request) throws Exception;
    }

    public static final Service UNPAID = (call, r) -> {
        switch (call) {
            case "activate": return new Object[] {400, new JSONObject().put("error", "This key is not valid.")};
            case "verify": return new Object[] {200, new JSONObject().put("valid", false).put("error", "This key is not valid.")};
            case "subscription": return new Object[] {200, new JSONObject().put("linked", false)};
            case "checkout": return new Object[] {200, new JSONObject().put("id", r.optString("install"))
                .put("url", "https://license.solvonex.example/v1/pay?id=" + r.optString("install"))};
            default: return new Object[] {404, new JSONObject().put("error", "No payment was made.")};
        }
    };

    public static volatile Service service = UNPAID;

    /** Whether the assistant should answer this key with 402. */
    static boolean refuses(String key, String instance) throws Exception {
        Object[] a = service.answer("verify", new JSONObject().put("key", key).put("instance", instance));
        return !((JSONObject) a[1]).optBoolean("valid");
    }

    static void handle(HttpExchange x) throws java.io.IOException {
        try {
            String call = x.getRequestURI().getPath().substring("/v1/".length());
            JSONObject r = "GET".equals(x.getRequestMethod())
                ? new JSONObject().put("query", String.valueOf(x.getRequestURI().getQuery())) : Http.body(x);
            Object[] a = service.answer(call, r);
            Http.send(x, (Integer) a[0], (JSONObject) a[1]);
        } catch (Exception e) {
            Http.send(x, 500, new JSONObject());
        }
    }
}
