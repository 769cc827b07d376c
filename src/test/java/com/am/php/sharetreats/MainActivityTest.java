package com.am.php.sharetreats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String HOME = "https://www.sharetreats.ph/";

    /** Starts the app from its launcher activity and lets the intro answer as it does. */
    static MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult intro = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(intro.intent, Activity.RESULT_OK, new Intent().putExtra("LOAD", "OK"));
        return activity;
    }

    static ShadowWebView webView(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.main_webview));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startSetsUpAndLoadsHomeWhenIntroReturns() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.main_webview);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        assertNotNull(shadowOf(web).getJavascriptInterface("pasatreatAndroid"));
        assertEquals(View.GONE, activity.findViewById(R.id.button_payment_phonebook).getVisibility());
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_SHOW_TITLE);
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);

        ShadowActivity.IntentForResult intro = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(IntroActivity.class.getName(), intro.intent.getComponent().getClassName());
        assertEquals(MainActivity.ACTIVITY_REQUEST_CODE_INTRO, intro.requestCode);
        assertEquals(null, shadowOf(web).getLastLoadedUrl());

        shadowOf(activity).receiveResult(intro.intent, Activity.RESULT_OK, new Intent().putExtra("LOAD", "OK"));
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
    }
}
