/*
 * Tests IntroActivity as MainActivity launches it, in two cases: with overlay permission, and
 * without it. Time is moved forward by idling the paused main looper, so delayed steps can be
 * checked at exact moments. Both cases end with the intro answering OK and LOAD=OK, and that
 * answer is handed back to MainActivity, which then loads the home page.
 */
package com.am.php.sharetreats;

import static com.am.php.sharetreats.MainActivityTest.HOME;
import static com.am.php.sharetreats.MainActivityTest.lastUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
    /**
     * Kept from startIntro so that assertClosedWithLoadOk can answer the same request MainActivity
     * made.
     */
    private MainActivity main;
    private ShadowActivity.IntentForResult introStart;

    /** Starts the app and then the intro that MainActivity asked for. */
    private IntroActivity startIntro() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        introStart = shadowOf(main).getNextStartedActivityForResult();
        return Robolectric.buildActivity(IntroActivity.class, introStart.intent).setup().get();
    }

    /**
     * Advances the main looper clock by the given time, which runs every delayed post that falls
     * due within it.
     */
    private static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Checks the intro's answer and hands it to MainActivity, which then loads the home URL. */
    private void assertClosedWithLoadOk(IntroActivity intro) {
        assertTrue(intro.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(intro).getResultCode());
        assertEquals("OK", shadowOf(intro).getResultIntent().getStringExtra("LOAD"));
        shadowOf(main).receiveResult(introStart.intent, shadowOf(intro).getResultCode(), shadowOf(intro).getResultIntent());
        assertEquals(HOME, lastUrl(main));
    }

    @Test
    public void withoutOverlayPermissionAsksForItThenCloses() {
        ShadowSettings.setCanDrawOverlays(false);
        IntroActivity intro = startIntro();
        // No dialog at 900 ms but one by 1100 ms, so the permission dialog appears after a delay
        // somewhere between the two.
        pass(900);
        assertNull(ShadowDialog.getLatestDialog());
        pass(200);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());

        // With the dialog open, six seconds pass without the intro finishing, so the five-second
        // close seen in the other test does not run in this path.
        pass(6000);
        assertFalse(intro.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pass(0);
        ShadowActivity.IntentForResult settings = shadowOf(intro).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.getAction());
        // The overlay settings screen is started with request code 2000; even a cancelled answer
        // from it makes the intro close with LOAD=OK.
        assertEquals(2000, settings.requestCode);

        shadowOf(intro).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        pass(0);
        assertClosedWithLoadOk(intro);
    }

    @Test
    public void withOverlayPermissionClosesAfter5sAndIgnoresBack() {
        ShadowSettings.setCanDrawOverlays(true);
        IntroActivity intro = startIntro();
        // A full back press, both down and up, is ignored: the intro is still open at 4900 ms and
        // closed by 5100 ms.
        intro.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        intro.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        pass(4900);
        assertFalse(intro.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
        pass(200);
        assertClosedWithLoadOk(intro);
    }
}
