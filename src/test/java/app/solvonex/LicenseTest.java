/*
 * Checks Vakt Pro on an onboarded, locked install: key activation and its refusals, purchase
 * through checkout, loading, cancelling and resuming the subscription, and dropping a key on the
 * daily re-check. Paid.install() sets the licence service to paid, and the @After sets it back to
 * UNPAID.
 */
package app.solvonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Vakt Pro: the key dialog, the purchase through Checkout, the subscription, the key re-check. */
@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    /**
     * Static shared state, so it is reset after each test.
     */
    @After public void unpaid() { stubs.Licence.service = stubs.Licence.UNPAID; }

    @Test public void theKeyDialogShowsTheRefusalAndAsksForAKey() throws Exception {
        Phone p = MainTest.onboarded().type("limits");
        // The refusal text comes from the service's error field, which activate() passes on as the
        // toast.
        p.tap("I have a key").enter("ABCDE-12345-FGHIJ-KLMNO").tap("Activate");
        assertTrue(p.screen().contains("[toast] This key is not valid."));
        // Blank input is trimmed to empty and refused before any request.
        p.tap("I have a key").enter("  ").tap("Activate");
        assertTrue(p.screen().contains("[toast] Enter a key."));
        assertFalse(License.has(p.app));
        // A refused key leaves Pro off, so onboarding is still the top screen.
        assertTrue(p.top() instanceof Onboarding);
    }

    @Test public void buyingThroughCheckoutTurnsProOn() throws Exception {
        Phone p = MainTest.onboarded();
        Paid.install();
        // The key is issued for the checkout and claimed by License.watch(), so Main shows Pro on
        // and stores the issued key.
        p.type("limits").tap("Monthly").tap("Try 7 days free");
        assertTrue(p.screen().contains("Vakt Pro is on."));
        assertTrue(p.top() instanceof Main);
        assertEquals("key-of-c-monthly", License.key(p.app));
        assertTrue(p.type("limits").screen().contains("Save"));
    }

    @Test public void theSubscriptionLoadsCancelsAndResumes() throws Exception {
        Phone p = MainTest.onboarded();
        Paid.install();
        p.type("vakt settings").tap("Enter a key").enter("ABCDE-12345").tap("Activate");
        assertTrue(p.screen().contains("Key activated."));
        p.tap("Manage subscription");
        assertTrue(p.screen().contains("Active\nYearly · $29.99"));
        // The same label is tapped three times; the status and message are checked after the last
        // tap.
        p.tap("Cancel subscription").tap("Cancel subscription").tap("Cancel subscription");
        assertTrue(p.screen().contains("Cancelled"));
        assertTrue(p.screen().contains("Subscription cancelled."));
        p.tap("Resume subscription");
        assertTrue(p.screen().contains("Active"));
        assertTrue(p.screen().contains("Subscription resumed."));
    }

    @Test public void aKeyTheServiceNoLongerTakesIsDroppedOnResume() throws Exception {
        Phone p = MainTest.pro();
        stubs.Licence.service = stubs.Licence.UNPAID;
        // A day equals VERIFY_EVERY, so the resume after it runs verify(); the unpaid service
        // refuses the key, forgetIf() drops it and Pro shows as off.
        p.wait(java.time.Duration.ofDays(1)).type("ai").home();
        assertTrue(p.screen().contains("Vakt Pro is off"));
        assertFalse(License.has(p.app));
    }
}
