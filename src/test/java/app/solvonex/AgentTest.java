/*
 * Checks assistant requests on an install made Pro by MainTest.pro(): a tool call sent out as an
 * intent, a text reply and its report, a key the service stops taking, the rate limit, and local
 * commands without network. Results are read from the screen text, the outgoing intents and static
 * fields of the stubs classes.
 */
package app.solvonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Requests that go to the assistant server's replacement, on a Pro install, and its failures. */
@RunWith(RobolectricTestRunner.class)
public class AgentTest {
    /**
     * The service field is static and shared, so it goes back to UNPAID after each test and no
     * test inherits a paid service.
     */
    @After public void unpaid() { stubs.Licence.service = stubs.Licence.UNPAID; }

    @Test public void aToolCallFromTheAssistantRuns() throws Exception {
        Phone p = MainTest.pro().type("please remind me to buy milk");
        assertEquals("android.intent.action.CREATE_NOTE", MainTest.last(p).getAction());
        assertEquals("buy milk", MainTest.last(p).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test public void aTextReplyShowsAndALongPressReportsIt() throws Exception {
        Phone p = MainTest.pro().type("I want to watch YouTube");
        String reply = "How many minutes do you need in YouTube?";
        assertTrue(p.screen().contains(reply));
        p.hold(reply).tap("Report");
        assertTrue(p.screen().contains("Reported."));
        // The newest entry in REPORTS is the report just sent, and it must carry the user's
        // request.
        org.json.JSONObject sent = stubs.Assistant.REPORTS.get(stubs.Assistant.REPORTS.size() - 1);
        assertTrue(sent.toString().contains("I want to watch YouTube"));
    }

    /**
     * The key was activated while the service was paid; once unpaid, the next request is refused
     * and the key must be gone.
     */
    @Test public void aKeyTheServerRefusesIsForgottenAndTheRequestRunsLocally() throws Exception {
        Phone p = MainTest.pro();
        stubs.Licence.service = stubs.Licence.UNPAID;
        p.type("what is a good book");
        assertTrue(p.screen().contains("This needs Vakt Pro."));
        assertFalse(License.has(p.app));
    }

    @Test public void tooManyRequestsAreTurnedDown() throws Exception {
        Phone p = MainTest.pro();
        // Runs from 0 to RATE inclusive, one request over RATE: a RATE of 3 gives four requests.
        for (int i = 0; i <= stubs.Assistant.RATE; i++) p.type("what is a good book " + i);
        assertTrue(p.screen().contains("Too many requests"));
    }

    @Test public void withoutNetworkTheLocalCommandsStillWork() throws Exception {
        Phone p = MainTest.pro();
        String proxy = System.getProperty("https.proxyHost");
        // A proxy under the reserved .invalid name makes HTTPS connections fail; the finally block
        // restores the old value.
        System.setProperty("https.proxyHost", "offline.invalid");
        try {
            assertTrue(p.type("what is a good book").screen().contains("No internet."));
            p.type("timer 3 minutes please");
            // A timer needs no server: 3 minutes arrives as 180 seconds.
            assertEquals(180, MainTest.last(p).getIntExtra(android.provider.AlarmClock.EXTRA_LENGTH, 0));
        } finally {
            System.setProperty("https.proxyHost", proxy);
        }
    }
}
