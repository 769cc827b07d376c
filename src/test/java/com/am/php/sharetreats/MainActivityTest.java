/*
 * Robolectric tests for MainActivity; they also provide the helpers the other test classes share.
 * startMain brings the activity to the home page, lastUrl reads what the WebView loaded last, and
 * bridge calls the page-facing JavaScript interface by reflection. Replies to the page show up as
 * javascript: URLs in lastUrl, so most checks compare loaded URLs. WebView callbacks such as
 * onPageStarted, onPageFinished and onReceivedError are invoked by hand on the registered clients,
 * in the order a real load would fire them.
 */
package com.am.php.sharetreats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.http.SslError;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The page loaded after the intro answers, by the toolbar home item and by the error page's
     * home button.
     */
    static final String HOME = "https://www.sharetreats.ph/";

    /** Starts the app from its launcher activity, lets the intro answer as it does and starts the home page. */
    static MainActivity startMain() {
        // setup runs the activity through to resume; by then it has started IntroActivity for
        // result and has not loaded anything.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult intro = shadowOf(activity).getNextStartedActivityForResult();
        // Answers the intro the way the intro answers when it closes, which makes the activity
        // load the home URL.
        shadowOf(activity).receiveResult(intro.intent, Activity.RESULT_OK, new Intent().putExtra("LOAD", "OK"));
        WebView web = webView(activity);
        // Fires onPageStarted for the URL just loaded, so the activity's per-page handling has run
        // for the home page before a test begins.
        shadowOf(web).getWebViewClient().onPageStarted(web, lastUrl(activity), null);
        return activity;
    }

    static WebView webView(Activity activity) {
        return activity.findViewById(R.id.main_webview);
    }

    static String lastUrl(Activity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /** Calls the page's bridge pasatreatAndroid as the page's JavaScript does. */
    static Object bridge(MainActivity activity, String name, Object... args) throws Exception {
        Object bridge = shadowOf(webView(activity)).getJavascriptInterface("pasatreatAndroid");
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                // Lets the reflective call succeed even when the bridge's class itself is not
                // public.
                method.setAccessible(true);
                Object result = method.invoke(bridge, args);
                shadowOf(Looper.getMainLooper()).idle();
                return result;
            }
        }
        // Fails the test loudly instead of returning null when the bridge has no method by that
        // name.
        throw new NoSuchMethodException(name);
    }

    @Test
    public void startSetsUpAndLoadsHomeWhenIntroReturns() {
        // Built without startMain so the state can be checked before the intro answers.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = webView(activity);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        assertNotNull(shadowOf(web).getJavascriptInterface("pasatreatAndroid"));
        assertEquals(View.GONE, activity.findViewById(R.id.button_payment_phonebook).getVisibility());
        int options = activity.getSupportActionBar().getDisplayOptions();
        assertEquals(0, options & ActionBar.DISPLAY_SHOW_TITLE);
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP, options & ActionBar.DISPLAY_HOME_AS_UP);
        assertEquals(0xff1BA3CE, ((ColorDrawable) activity.findViewById(R.id.main_toolbar).getBackground()).getColor());

        ShadowActivity.IntentForResult intro = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(IntroActivity.class.getName(), intro.intent.getComponent().getClassName());
        assertEquals(MainActivity.ACTIVITY_REQUEST_CODE_INTRO, intro.requestCode);
        // Nothing is loaded until the intro returns.
        assertNull(shadowOf(web).getLastLoadedUrl());

        shadowOf(activity).receiveResult(intro.intent, Activity.RESULT_OK, new Intent().putExtra("LOAD", "OK"));
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void pagesSetToolbarProgressAndContactsButton() throws Exception {
        MainActivity activity = startMain();
        WebView web = webView(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        View toolbar = activity.findViewById(R.id.main_toolbar);
        View container = activity.findViewById(R.id.container_webview);
        View button = activity.findViewById(R.id.button_payment_phonebook);
        View progress = activity.findViewById(R.id.main_webview_progress_bar);

        // On a page outside the home site the toolbar shows, and the container's top padding
        // equals the toolbar height.
        client.onPageStarted(web, "https://example.com/item", null);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertTrue(toolbar.getHeight() > 0);
        assertEquals(toolbar.getHeight(), container.getPaddingTop());

        // The payment page hides the toolbar and removes the padding; a later page start hides the
        // contacts button that the bridge had shown.
        client.onPageStarted(web, HOME + "payment/payment.do", null);
        assertEquals(View.INVISIBLE, toolbar.getVisibility());
        assertEquals(0, container.getPaddingTop());
        bridge(activity, "findReceiverPhoneNumber");
        assertEquals(View.VISIBLE, button.getVisibility());
        client.onPageStarted(web, HOME + "main.do", null);
        assertEquals(View.GONE, button.getVisibility());

        // The progress bar shows while progress is below 100 and is gone at 100.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, progress.getVisibility());

        // With no back history the WebView is left to load the URL itself; once there is history,
        // the activity loads the URL and returns true.
        assertFalse(client.shouldOverrideUrlLoading(web, HOME + "a.do"));
        shadowOf(web).pushEntryToHistory(HOME + "b.do");
        shadowOf(web).pushEntryToHistory(HOME + "c.do");
        assertTrue(client.shouldOverrideUrlLoading(web, HOME + "d.do"));
        assertEquals(HOME + "d.do", lastUrl(activity));
    }

    private static void pressBack(MainActivity activity) {
        // Calls onKeyDown directly, because the back handling under test lives there.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backGoesBackInHistory() {
        MainActivity activity = startMain();
        // With history, back goes back one step and the activity stays open.
        shadowOf(webView(activity)).pushEntryToHistory(HOME + "a.do");
        shadowOf(webView(activity)).pushEntryToHistory(HOME + "b.do");
        pressBack(activity);
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backWithoutHistoryClosesOnlyOnSecondPressWithin3s() {
        MainActivity activity = startMain();
        // With no history, the first press only shows the terminate toast.
        pressBack(activity);
        assertEquals(activity.getString(R.string.txt_webview_will_terminate), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // Sets the last attempt 3.5 s in the past, outside the 3 s window, so this press counts as
        // a first press again; the press after it falls inside the window and finishes the
        // activity.
        activity.mLastTriedCancelEventTime = new Date().getTime() - 3500;
        pressBack(activity);
        assertFalse(activity.isFinishing());

        pressBack(activity);
        assertTrue(activity.isFinishing());
        assertEquals(0, shadowOf(webView(activity)).getGoBackInvocations());
    }

    @Test
    public void toolbarHomeLoadsHome() {
        MainActivity activity = startMain();
        webView(activity).loadUrl("https://example.com/");
        // The toolbar's up item loads the home URL whatever page is showing.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(HOME, lastUrl(activity));
    }

    @Test
    public void numberCheckReturnsToParentAndGivesConsentOnce() throws Exception {
        MainActivity activity = startMain();
        WebView web = webView(activity);
        // The parent URL passed here is remembered while the check page loads; closeAuthChildPop
        // loads the parent, and when that page finishes, the activity calls getConsentResult with
        // the JSON it was given.
        bridge(activity, "openMsisdnAuthPop", HOME + "auth/check.do", HOME + "payment/payment.do");
        assertEquals(HOME + "auth/check.do", lastUrl(activity));

        bridge(activity, "closeAuthChildPop", "{\"msisdn\":\"639171234567\"}");
        assertEquals(HOME + "payment/payment.do", lastUrl(activity));
        shadowOf(web).getWebViewClient().onPageFinished(web, HOME + "payment/payment.do");
        assertEquals("javascript:getConsentResult({\"msisdn\":\"639171234567\"})", lastUrl(activity));

        // A second finish of the same page triggers no call, so the consent is handed over only
        // once.
        web.loadUrl(HOME + "payment/payment.do");
        shadowOf(web).getWebViewClient().onPageFinished(web, HOME + "payment/payment.do");
        assertEquals(HOME + "payment/payment.do", lastUrl(activity));
    }

    /** Reports a load error, answers the error page with the given button and hands its result back. */
    private static void answerLoadError(MainActivity activity, int buttonId) {
        WebView web = webView(activity);
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", HOME);
        ShadowActivity.IntentForResult error = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(WebErrorActivity.class.getName(), error.intent.getComponent().getClassName());
        assertEquals(MainActivity.ACTIVITY_REQUEST_CODE_WEBLOAD_ERROR, error.requestCode);

        WebErrorActivity page = Robolectric.buildActivity(WebErrorActivity.class, error.intent).setup().get();
        page.findViewById(buttonId).performClick();
        assertTrue(page.isFinishing());
        shadowOf(activity).receiveResult(error.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
    }

    @Test
    public void loadErrorPageReloadsOrGoesHome() {
        MainActivity activity = startMain();
        webView(activity).loadUrl("https://example.com/");
        answerLoadError(activity, R.id.button_reload);
        // Reload reloads once and keeps the current URL.
        assertEquals(1, shadowOf(webView(activity)).getReloadInvocations());
        assertEquals("https://example.com/", lastUrl(activity));

        answerLoadError(activity, R.id.button_home);
        assertEquals(HOME, lastUrl(activity));
        assertFalse(activity.isFinishing());

        // A handle other than RELOAD or GOHOME finishes the activity.
        shadowOf(activity).receiveResult(new Intent(activity, WebErrorActivity.class), Activity.RESULT_OK,
                new Intent().putExtra("handle", "OTHER"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void certificateErrorDialogProceedsOrCancels() {
        MainActivity activity = startMain();
        WebView web = webView(activity);
        final List<String> answers = new ArrayList<>();
        // Records which of proceed and cancel the dialog calls, in order.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("proceed");
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
        // A null SslError is enough here, since only the dialog and its buttons are checked.
        shadowOf(web).getWebViewClient().onReceivedSslError(web, handler, (SslError) null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.txt_webview_error_ssl_cert_invalid), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After proceeding, the bridge is no longer registered on the WebView.
        assertNull(shadowOf(web).getJavascriptInterface("pasatreatAndroid"));

        shadowOf(web).getWebViewClient().onReceivedSslError(web, handler, (SslError) null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button led to proceed and the negative one to cancel, each exactly once.
        assertEquals(List.of("proceed", "cancel"), answers);
    }
}
