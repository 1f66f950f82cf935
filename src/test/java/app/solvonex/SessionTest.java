package app.solvonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The session timer on a Pro install: its permissions, the minutes, the timer, the summary. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    static final String YOUTUBE = "com.google.android.youtube";

    @After public void unpaid() { stubs.Licence.service = stubs.Licence.UNPAID; }

    /** Pro through a key, then the timer turned on in Vakt settings, each permission allowed. */
    static Phone timerOn() throws Exception {
        return MainTest.pro().type("vakt settings").tap("Session timer").tap("Continue").allow().allow().allow();
    }

    @Test public void theTimerToggleWalksTheThreePermissions() throws Exception {
        Phone p = timerOn();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, p.outside.get(p.outside.size() - 2).getAction());
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, MainTest.last(p).getAction());
        assertTrue(p.screen().contains("On: a timer over apps with limits"));
        assertTrue(p.screen().contains("Session timer on."));
        assertTrue(Session.enabled(p.app));
    }

    @Test public void aLimitedAppGetsItsMinutesATimerAndASummary() throws Exception {
        Phone p = timerOn().type("YouTube");
        assertTrue(p.screen().contains("How many minutes do you need in YouTube? Budget today: YouTube 0/30 min"));
        p.type("10");
        assertEquals(YOUTUBE, MainTest.last(p).getPackage());
        assertNotNull(p.timer);
        p.wait(Duration.ofSeconds(150)).home();
        assertTrue(p.screen().contains("YouTube: 3 min. Today 3 of 30 min."));
        assertNull(p.timer);
    }

    @Test public void theTimerEndsTheSessionWhenTimeIsUpOrTheUserLeaves() throws Exception {
        Phone p = timerOn().type("YouTube").type("2 minutes").wait(Duration.ofMinutes(3));
        assertTrue(p.top() instanceof Main);
        assertTrue(p.screen().contains("Time is up. YouTube: 2 min. Today 2 of 30 min."));
        p.type("YouTube").type("5");
        p.front("org.telegram.messenger");
        p.wait(Duration.ofMinutes(1));
        assertNull(p.timer);
        assertTrue(p.home().screen().contains("YouTube: 1 min. Today 3 of 30 min."));
    }

    @Test public void theLimitsPageSavesItsSlidersAndTheGrantKeepsToThem() throws Exception {
        Phone p = timerOn().type("limits").slide("YouTube", 1);
        assertTrue(p.screen().contains("YouTube\n5 min"));
        p.tap("Save");
        assertTrue(p.top() instanceof Main);
        p.type("YouTube").type("10").wait(Duration.ofMinutes(6));
        assertTrue(p.screen().contains("Time is up. YouTube: 5 min. Today 5 of 5 min."));
    }

    @Test public void theGrantIsWhatTheDailyLimitStillAllows() throws Exception {
        Phone p = new Phone();
        assertEquals(10, Session.grant(p.app, YOUTUBE, 10));
        p.app.getSharedPreferences("limits", 0).edit().putInt(YOUTUBE, 5).putInt("_default", 0).apply();
        assertEquals(5, Session.grant(p.app, YOUTUBE, 10));
        assertEquals(1, Session.grant(p.app, "com.whatsapp", 10));
        Session.prefs(p.app).edit().putInt(Session.today() + "/" + YOUTUBE, 5).apply();
        assertEquals(0, Session.grant(p.app, YOUTUBE, 10));
    }
}
