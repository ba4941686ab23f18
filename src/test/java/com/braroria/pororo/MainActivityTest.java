/*
 * Robolectric tests that start MainActivity and call its purchase and command entry points, then
 * check return codes, toasts, log output and the strings recorded in the static
 * UnityPlayer.messages list. Each test starts from a cleared list and a freshly built activity,
 * and runs the main looper before checking results that arrive asynchronously.
 */
package com.braroria.pororo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void startGame() {
        // The static list keeps its entries between tests, so it is cleared first so each test
        // checks only its own messages.
        UnityPlayer.messages.clear();
        // setup() runs the activity through its create, start and resume steps before the test
        // body runs.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startsWithReleaseBillingAsUnitysCurrentActivity() {
        assertSame(activity, UnityPlayer.currentActivity);
        // Checks the first line logged under the "IapPlugin" tag, which must mention "release".
        assertTrue(ShadowLog.getLogsForTag("IapPlugin").get(0).msg.contains("release"));
    }

    @Test
    public void unpaidPurchaseEndsInFailureToast() {
        // Zero means the request was accepted; the failure arrives afterwards as a toast.
        assertEquals(0, activity.PaymentRequest("app1", "gem100"));
        // Runs the tasks posted to the main looper so the toast and any messages exist before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Failed to request to purchase a item", ShadowToast.getTextOfLatestToast());
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void purchaseWithoutProductIsRefused() {
        // An empty product id is refused at once with -1, and no toast follows.
        assertEquals(-1, activity.PaymentRequest("app1", ""));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void commandAnswerReachesUnity() {
        assertEquals(0, activity.CommandRequest("app1", "gem100", "request_product_info", 0));
        shadowOf(Looper.getMainLooper()).idle();

        // The three messages are checked in order: status code, then code, then the
        // command-complete text.
        assertEquals("TStoreIAPManager.Receive_StatusCode(1000)", UnityPlayer.messages.get(0));
        assertEquals("TStoreIAPManager.Receive_Code(0000)", UnityPlayer.messages.get(1));
        assertTrue(UnityPlayer.messages.get(2).startsWith("TStoreIAPManager.CommandComplete(onResponse() \nFrom:"));
    }
}
