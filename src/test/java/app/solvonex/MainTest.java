/*
 * Checks a locked install from first start: the onboarding walkthrough, opening apps by name and
 * the typing ghost, the free timer and the pointer to the plans, the keyword pages and voice
 * input. onboarded(), pro() and last() are also used by the other test classes to build their
 * starting state and read outgoing intents.
 */
package app.solvonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.AlarmClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A locked install, as the start runs it: onboarding, keywords, app names, the free commands. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
    static Phone onboarded() throws Exception {
        // The labels are tapped in this order; "Agree" gives the AI consent that
        // walkthroughEndsDone checks, and each "Not now" skips a step.
        Phone p = new Phone().start();
        for (String t : new String[] {"Start", "Continue", "Short videos", "Continue", "Sleep", "Continue",
                "Continue", "Reading", "Continue", "Agree", "Not now", "Continue", "Not now"}) p.tap(t);
        return p;
    }

    /** Vakt Pro through a key, with the licence stand-in set paid by test code. */
    static Phone pro() throws Exception {
        Phone p = onboarded();
        // The service must be paid before activation, or the key is refused.
        Paid.install();
        // home() returns to Main so tests start from the request field.
        return p.type("vakt settings").tap("Enter a key").enter("ABCDE-12345").tap("Activate").home();
    }

    /**
     * Reads the newest outgoing intent; with none sent, index -1 throws.
     */
    static Intent last(Phone p) { return p.outside.get(p.outside.size() - 1); }

    @Test public void walkthroughEndsDone() throws Exception {
        Phone p = onboarded();
        assertTrue(Onboarding.done(p.app));
        assertTrue(Onboarding.aiConsent(p.app));
        assertTrue(p.top() instanceof Main);
    }

    @Test public void exactNameOpensTheAppAndAPrefixGetsAGhost() throws Exception {
        Phone p = onboarded().type("open Telegram");
        assertEquals("org.telegram.messenger", last(p).getPackage());
        p.home();
        // A prefix of an app name draws the rest as a ghost, so its width is above 0; the full
        // name leaves no suffix, so the width is 0.
        p.main().input.setText("Whats");
        assertTrue(p.main().input.ghostWidth() > 0);
        p.main().input.setText("WhatsApp");
        assertEquals(0, p.main().input.ghostWidth());
    }

    @Test public void lockedRunsTimersAndPointsTheRestToThePlans() throws Exception {
        Phone p = onboarded().type("timer 5 minutes");
        assertEquals(AlarmClock.ACTION_SET_TIMER, last(p).getAction());
        // 5 minutes goes out as 300 seconds.
        assertEquals(300, last(p).getIntExtra(AlarmClock.EXTRA_LENGTH, 0));
        assertTrue(p.screen().contains("Timer: 5 min"));
        // Calling needs Pro, so a locked install offers the plans instead.
        p.type("call mom");
        assertTrue(p.screen().contains("See plans"));
        p.tap("See plans");
        assertTrue(p.screen().contains("Try 7 days free"));
        p.type("Mapz");
        assertTrue(p.screen().contains("No app named"));
        // An unknown name stays in the field so the user can correct it.
        assertEquals("Mapz", p.main().input.getText().toString());
    }

    @Test public void keywordsOpenTheirPages() throws Exception {
        Phone p = onboarded();
        assertTrue(p.type("/help").screen().contains("How to open Vakt settings"));
        assertTrue(p.type("limits").screen().contains("Vakt Pro"));
        assertTrue(p.type("ai").screen().contains("AI requests"));
        assertTrue(p.type("vakt settings").screen().contains("Vakt settings"));
        p.type("privacy");
        assertEquals(Onboarding.PRIVACY_URL, last(p).getDataString());
    }

    @Test public void voiceInputIsSubmitted() throws Exception {
        // The heard text is submitted like typed text: 2 minutes gives 120 seconds.
        Phone p = onboarded().tap("Voice input").hear("timer 2 minutes");
        assertEquals(120, last(p).getIntExtra(AlarmClock.EXTRA_LENGTH, 0));
    }
}
