/*
 * Test code only: a licence service that has been paid. Its checkout goes straight to the success
 * page and issues a key, every key is valid, and the key's subscription can be cancelled and
 * resumed. Tests put it in stubs.Licence.service to reach the Pro jobs behind the check.
 */
package app.solvonex;

import org.json.JSONObject;

final class Paid implements stubs.Licence.Service {
    String status = "active";

    static Paid install() {
        Paid p = new Paid();
        stubs.Licence.service = p;
        return p;
    }

    @Override public Object[] answer(String call, JSONObject r) throws Exception {
        JSONObject a = new JSONObject();
        switch (call) {
            case "checkout": a.put("id", "c-" + r.optString("plan")).put("url", License.URL + "paid?id=c-" + r.optString("plan")); break;
            case "claim": a.put("key", "key-of-" + r.optString("checkout")).put("instance", "i-1"); break;
            case "activate": a.put("instance", "i-" + r.optString("install")); break;
            case "verify": a.put("valid", true); break;
            case "subscription":
                if (r.optString("action").equals("cancel")) status = "scheduled_cancel";
                if (r.optString("action").equals("resume")) status = "active";
                a.put("linked", true).put("status_name", status).put("plan", "yearly").put("price", 2999)
                    .put("currency", "USD").put("period_end", "2099-01-01T00:00:00Z");
                break;
            default: break;
        }
        return new Object[] {200, a};
    }
}
