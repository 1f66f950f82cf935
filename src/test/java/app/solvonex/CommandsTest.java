/*
 * Checks command parsing and the home role: local commands that send intents with no assistant,
 * tools the assistant produces on a Pro install, Local.parse on single phrases against a fixed
 * contact list, exact and loose app-name matching, and making Vakt the default launcher. Outgoing
 * intents are read through MainTest.last(), the newest one in the phone's list.
 */
package app.solvonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.AlarmClock;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Local commands, the requests only the assistant turns into tools, app names, the home app. */
@RunWith(RobolectricTestRunner.class)
public class CommandsTest {
    /**
     * The licence service is static and shared between tests, so each test ends by setting it back
     * to UNPAID.
     */
    @After public void unpaid() { stubs.Licence.service = stubs.Licence.UNPAID; }

    @Test public void localCommandsRunWithoutTheAssistant() throws Exception {
        Phone p = MainTest.pro().type("wake me at 7:15");
        assertEquals(7, MainTest.last(p).getIntExtra(AlarmClock.EXTRA_HOUR, -1));
        assertEquals(15, MainTest.last(p).getIntExtra(AlarmClock.EXTRA_MINUTES, -1));
        p.type("text mom: on my way");
        // The contact "mom" resolves to a number from the test phone's contacts, sent as an smsto
        // URI with the message in sms_body.
        assertEquals("smsto:%2B15550100", MainTest.last(p).getDataString());
        assertEquals("on my way", MainTest.last(p).getStringExtra("sms_body"));
        // home() comes first so the flashlight reply is read from Main's screen.
        assertTrue(p.home().type("flashlight on").screen().contains("Flashlight on"));
        assertTrue(p.type("note").screen().contains("The note is empty."));
    }

    @Test public void theAssistantsToolsRun() throws Exception {
        // The contact name, app name and message are split at "in" and the colon; the message goes
        // to Telegram as EXTRA_TEXT.
        Phone p = MainTest.pro().type("Anna Smith in Telegram: I am late");
        assertEquals("org.telegram.messenger", MainTest.last(p).getPackage());
        assertEquals("I am late", MainTest.last(p).getStringExtra(Intent.EXTRA_TEXT));
        p.home().type("meeting with Anna at 25");
        // An hour of 25 cannot be read as a time, so a reply is shown instead of an event intent.
        assertTrue(p.screen().contains("Couldn't read the event time."));
        p.type("маршрут до вокзала");
        // The destination is carried in the navigation URI percent-encoded as UTF-8.
        assertEquals("google.navigation:q=%D0%B2%D0%BE%D0%BA%D0%B7%D0%B0%D0%BB%D0%B0", MainTest.last(p).getDataString());
    }

    @Test public void theParseTakesEachKindInBothLanguages() {
        // Names is a functional interface here, so a lambda gives a fixed contact list with two
        // Annas for the ambiguity case.
        Local.Names names = () -> Arrays.asList("Mom", "Anna Smith", "Anna Lee");
        // Each row is the input, the expected tool and the expected args as text, or null to skip
        // the args check. Numbers are turned into seconds: 2 minutes gives 120 and 30 gives 1800.
        // A volume of 150 comes out as percent=100.
        String[][] cases = {
            {"timer 90 seconds", "set_timer", "{seconds=90}"},
            {"таймер на 2 минуты", "set_timer", "{seconds=120}"},
            {"30分間のタイマー", "set_timer", "{seconds=1800}"},
            {"разбуди в 6:30", "set_alarm", null},
            {"turn off the flashlight", "set_flashlight", "{on=false}"},
            {"включи фонарик", "set_flashlight", "{on=true}"},
            {"громкость 150", "set_volume", "{stream=media, percent=100}"},
            {"next song please", "media_control", "{action=next}"},
            {"пауза", "media_control", "{action=play_pause}"},
            {"селфи", "camera", null},
            {"note: 3 red eggs", "create_note", "{text=3 red eggs}"},
            {"запиши молоко", "create_note", null},
            {"call mom", "call_contact", "{name=Mom}"},
            {"bluetooth", "open_settings", null},
            {"launcher settings", "open_vakt_settings", "{}"},
        };
        for (String[] c : cases) {
            Local.Cmd cmd = Local.parse(c[0], names, 0);
            // The input is the failure message, so a broken row names itself.
            assertEquals(c[0], c[1], cmd.tool);
            if (c[2] != null) assertEquals(c[0], c[2], cmd.args.toString());
        }
        // "anna" matches two contacts, so parse returns a reply listing both instead of a call.
        assertEquals("Several contacts match: Anna Smith, Anna Lee.", Local.parse("call anna", names, 0).reply);
        // A phrase containing "next" that is not a media request must not match, and blank input
        // gives null.
        assertNull(Local.parse("what is next on my list", names, 0));
        assertNull(Local.parse("   ", names, 0));
    }

    @Test public void appNamesMatchExactlyThenLoosely() throws Exception {
        Apps apps = new Phone().start().main().apps;
        // exact() takes a full name after "open" and rejects a prefix; loose() accepts a prefix or
        // an inner part such as "tube", but not a single letter.
        assertEquals("org.telegram.messenger", apps.exact("open Telegram").pkg);
        assertNull(apps.exact("Tele"));
        assertEquals("org.telegram.messenger", apps.loose("tele").pkg);
        assertEquals("com.google.android.youtube", apps.loose("tube").pkg);
        assertNull(apps.loose("open a"));
    }

    @Test public void vaktBecomesTheDefaultHomeApp() throws Exception {
        Phone p = MainTest.onboarded().type("vakt settings").tap("Default home app");
        // The launcher choice goes out as a role request; after allow() the settings offer
        // switching back.
        assertEquals(android.app.role.RoleManager.ACTION_REQUEST_ROLE, MainTest.last(p).getAction());
        assertTrue(p.allow().screen().contains("Switch back to another launcher"));
    }
}
