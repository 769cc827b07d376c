/*
 * Hosts the app's web front end in a single WebView and links it to native features through a
 * JavaScript bridge, Facebook login and sharing, the contact picker and an error screen. On a
 * fresh start an intro activity runs first, and its result loads the default page. onPageStarted
 * records whether each navigation is on the internal domain list, and most bridge calls check that
 * flag before doing anything. Bridge calls arrive off the UI thread and are posted to a
 * main-thread Handler. Native results go back to the page by loading "javascript:" URLs that call
 * page functions. Results from the Facebook SDK, the contact picker and the error screen all come
 * through onActivityResult, told apart by request code.
 */
package com.am.php.sharetreats;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns the WebView and all the shared state below. The nested bridge, clients and phone book
 * helper read and write these fields directly rather than through accessors.
 */
public class MainActivity extends AppCompatActivity {
    private LinearLayout container;
    private Toolbar mainToolbar;
    private WebView mWebView;
    CallbackManager callbackManager ;
    ShareDialog mFbshareDialog;
    /**
     * These request codes route onActivityResult: 100 is the contact picker, 200 is the web error
     * screen and 50 is the intro.
     */
    static final int ACTIVITY_REQUEST_CODE_PHONEBOOK = 100;
    static final int ACTIVITY_REQUEST_CODE_WEBLOAD_ERROR = 200;
    static final int ACTIVITY_REQUEST_CODE_INTRO = 50;

    // 인증전표 발행상태 및 관련 변수들
    private boolean mAuthCalled = false;
    /**
     * Saved by openMsisdnAuthPop and cleared in onPageFinished once the return page has finished
     * loading with the consent data.
     */
    private String mAuthPrevUrl = ""; // 인증 전표를 열기 전에 현재 url
    /**
     * Inserted unquoted into the getConsentResult(...) call, so the page must send a valid
     * JavaScript expression here.
     */
    private String mAuthData = ""; // page load 완료 후 웹 javacript에 돌려주어야 하는 "msisdn","verifier"
    // the bridge answers only a page that started on the internal domain
    private volatile boolean mInternalPage = false;

    /**
     * Created while the activity is built on the main thread, so it is bound to the main looper;
     * bridge methods post to it so WebView and view calls run on the UI thread.
     */
    private final Handler mWebViewBridgeHandler = new Handler();

    /**
     * Must have init called (done in onCreate) before any of its methods run, because they use
     * mAct and the button it looks up.
     */
    private HandlePhoneBookSelector mPhoneBookSelector = new HandlePhoneBookSelector();

    public static final String PROPERTY_REG_ID = "registration_id";
    public static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Time in milliseconds of the last back press that had no WebView history; 0 means no press is
     * pending, so the next one only arms the exit.
     */
    long mLastTriedCancelEventTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup order matters: the bridge is added before any page loads, and callbackManager is
        // created before any activity result can reach onActivityResult.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mLastTriedCancelEventTime = 0;

        container = findViewById(R.id.container_webview);
        mainToolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(mainToolbar);

        ActionBar ab = getSupportActionBar();

        // Remove title bar
        ab.setDisplayShowTitleEnabled(false);

        // Toolbar background colour in ARGB form; the leading ff makes it fully opaque.
        ColorDrawable colorDrawable = new ColorDrawable(0xff1BA3CE);
        ab.setBackgroundDrawable(colorDrawable);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeAsUpIndicator(R.drawable.ic_home_black_24dp);

        // Without the WebView nothing else can work, so the activity closes before any listener or
        // bridge is attached.
        mWebView = findViewById(R.id.main_webview);
        if( mWebView == null ) {
            Toast.makeText(this, "Failed to initialize", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        //WebView 설정
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);

        // WebView와 연결된 listener 객체
        mWebView.setWebChromeClient(new WebChromeListener());
        mWebView.setWebViewClient(new WebViewClientListener());
        // init_web_facebook_login only registers the JS bridge; the Facebook login and share
        // callbacks are registered in internal_init.
        init_web_facebook_login();
        internal_init();
        mPhoneBookSelector.init(this);

        // Log the hash codes of the app signatures
        try {
            // Logs the hashCode of each signing certificate; a lookup failure is only logged and
            // does not stop startup.
            PackageInfo info = getPackageManager().getPackageInfo(
                    getPackageName(),
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                Log.d("myapp", "Signature hashcode : " + signature.hashCode());
            }
        } catch (Exception e) {
            Log.d("myapp", e.getMessage());
        }

        // Runs only on a fresh launch and not on recreation. The intro's result, whatever its
        // code, loads the default page in onActivityResult.
        if( savedInstanceState == null ) {
            Intent in = new Intent(MainActivity.this, IntroActivity.class);
            startActivityForResult(in, ACTIVITY_REQUEST_CODE_INTRO);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Exit needs two back presses within 3000 ms when the WebView has no history. For example,
        // a press at t=10000 shows the toast, and a second press at t=12500 (2500 ms later)
        // finishes the activity, while one at t=14000 only re-arms.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && !mWebView.canGoBack()) {
            long timeCurrent = new Date().getTime();

            // Also true for a press right after launch if the clock is within 3000 ms of 0, which
            // is never the case for real wall-clock times.
            if( timeCurrent - mLastTriedCancelEventTime <= 3000) {
                appTerminate(this);
                return super.onKeyDown(keyCode, event);
            }
            mLastTriedCancelEventTime = timeCurrent;
            Toast.makeText(this, R.string.txt_webview_will_terminate, Toast.LENGTH_SHORT).show();
        }

        // Checked separately from the branch above. After that branch the history check is still
        // false, so the two branches never both run.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            //WebView History 있을 경우
            mWebView.goBack();
        }

        // Returning false for every key, back included, means the system's default back handling
        // is not used here.
        return false;
    }

    private void appTerminate(MainActivity act)
    {
        act.finish();
    }

    private void internal_init() {
        // The same CallbackManager serves both login and share callbacks and is fed every activity
        // result in onActivityResult.
        callbackManager = CallbackManager.Factory.create();
        mFbshareDialog = new ShareDialog(this);

        // Login is started from the page through facebook_login_app. This callback is where the
        // outcome is turned into a call to the page's facebook_login_android_* functions.
        LoginManager.getInstance().registerCallback(callbackManager,
            new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    loginResult.toString();

                    try {
                        JSONObject resObj = new JSONObject();
                        JSONObject authObj = new JSONObject();
                        // Builds
                        // {"authresponse":{"userid","accesstoken","expiresin"},"status":"connected"}
                        // for the page.
                        authObj.put("userid", loginResult.getAccessToken().getUserId());
                        authObj.put("accesstoken", loginResult.getAccessToken().getToken());

                        // Seconds left until the token expires, or 0 when it has no expiry date.
                        // For example, an expiry 3,600,000 ms from now gives 3600.
                        Long expiresInSec = 0L;
                        Date expiresDate = loginResult.getAccessToken().getExpires();
                        if( expiresDate != null)
                            expiresInSec = (expiresDate.getTime() - (new Date()).getTime()) / 1000;

                        authObj.put("expiresin", expiresInSec );
                        resObj.put("authresponse", authObj );
                        resObj.put("status","connected");
                        String jsonAuthData = resObj.toString();
                        // The JSON text is placed inside single quotes in the URL, so the page
                        // receives it as a string and must parse it itself.
                        mWebView.loadUrl("javascript:facebook_login_android_success('"+jsonAuthData+"')");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(MainActivity.this, "Facebook Login failed with Error, try again later", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onCancel() {
                    Log.e("CANCEL", "");
                    // The page receives the fixed string 'CANCELE' on cancel, and the exception
                    // text on error.
                    mWebView.loadUrl("javascript:facebook_login_android_failOrCancel('CANCELE')");
                }

                @Override
                public void onError(FacebookException exception) {
                    Log.e("EXCEPTION", "Result"+exception);
                    // An authorization failure clears the SDK login state so that the next login
                    // attempt starts fresh.
                    if(exception instanceof FacebookAuthorizationException){
                        LoginManager.getInstance().logOut();
                    }

                    String jsonAuthData = exception.toString();
                    // JSONObject.quote turns the exception text into a quoted JS string literal,
                    // escaping quotes and backslashes inside it.
                    mWebView.loadUrl("javascript:facebook_login_android_failOrCancel(" + JSONObject.quote(jsonAuthData) + ")");
                }
            });


        // Share results are only logged; the page is never told whether a share succeeded.
        mFbshareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                Log.e("TEST", "Result"+result);
                result.toString();
            }
            @Override
            public void onCancel() {
                Log.e("CANCEL", "");
            }

            @Override
            public void onError(FacebookException exception) {
                Log.e("EXCEPTION", "Result"+exception);
            }
        });


    }

    /**
     * The page reaches every SharetreatWebBridge method under this name. The interface is removed
     * again in onReceivedSslError when the user continues past a certificate error.
     */
    private void init_web_facebook_login() {
        // 자바스크립트에서 "pasatreatAndroid" 이름으로 안드로이드 코드를 호출한다
        mWebView.addJavascriptInterface(new SharetreatWebBridge(this), "pasatreatAndroid");
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes every result to the Facebook SDK first, so its login and share dialogs finish; it
        // is not filtered by request code.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        String defaultUrl = getString(R.string.main_webview_defaulthost);
        // The contact picker started from the phone book button returns here; only a successful
        // pick is sent on to the page.
        if (requestCode == ACTIVITY_REQUEST_CODE_PHONEBOOK) {
            if (resultCode == RESULT_OK) {
                mPhoneBookSelector.inputSelectedPhoneNo(this, data);
            }
        }

        // The error screen reports a choice in the "handle" extra: a missing value or GOHOME loads
        // the default page, RELOAD reloads the page, and any other value closes the app. A result
        // that is not RESULT_OK changes nothing.
        if (requestCode == ACTIVITY_REQUEST_CODE_WEBLOAD_ERROR) {
            if (resultCode == RESULT_OK) {
                if (data == null) {
                    // App에서 받은 에러 handle 방법 없음
                    mWebView.loadUrl(defaultUrl);
                    return;
                }

                String handle_event = data.getStringExtra("handle");
                if (handle_event == null || handle_event.equalsIgnoreCase("GOHOME")) {
                    mWebView.loadUrl(defaultUrl);
                }  else if (handle_event.equalsIgnoreCase("RELOAD")) {
                    mWebView.reload();
                } else {
                    // 예기치 않은 code
                    appTerminate(this);
                }
            }
        }

        // The intro's result code is ignored; ending the intro always loads the start page.
        if (requestCode == ACTIVITY_REQUEST_CODE_INTRO) {
            mWebView.loadUrl(defaultUrl);
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shows versionCode and versionName in a long toast; additionalMsg is appended as Msg so the
     * caller can show which menu id was selected.
     */
    private void showAppVersion(String additionalMsg) {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = packageInfo.versionName;
            int    versionCode = packageInfo.versionCode;
            Toast.makeText(this.getApplicationContext(), String.format("Version Code=%d\nVersion Name=%s Msg=%s", versionCode, versionName, additionalMsg), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home loads the default page, id 1 closes the app, id 2 does nothing, and any other id
        // shows the version toast with that id.
        switch(item.getItemId()){
            case android.R.id.home:
                String defaultUrl = getString(R.string.main_webview_defaulthost);
                mWebView.loadUrl(defaultUrl);
                break;
            case 1:
                appTerminate(this);
                break;
            case 2:
                break;
            default:
                showAppVersion(String.valueOf(item.getItemId()));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }


    // JavaScript interface class for the web page
    private class SharetreatWebBridge {
        /**
         * Kept only so that the Facebook login can be started with this activity as the host.
         */
        Activity _mainAct;
        public SharetreatWebBridge(Activity mainAct) {
            _mainAct = mainAct;
        }

        @JavascriptInterface
        public void facebook_login_app(final String opt) {
            // Returns at once unless the current page began on the internal domain list. The same
            // check guards the other bridge methods except hideReceiverPhoneNumberMenu and isApp.
            if (!mInternalPage) return;

            // The opt value is stored but not used; login always asks for the same three read
            // permissions.
            class FbLoginPostRunnable implements Runnable {
                String _opt;
                FbLoginPostRunnable(String opt) {
                    _opt = opt;
                }

                @Override
                public void run() {

                    // Logging out first forces a new login dialog. The outcome arrives through
                    // callbackManager in onActivityResult and then in the LoginManager callback.
                    LoginManager.getInstance().logOut();
                    LoginManager.getInstance().logInWithReadPermissions(
                            _mainAct,
                            Arrays.asList("public_profile", "user_friends","email"));
                }
            }
            // Bridge methods run on a WebView background thread, so SDK and UI work is posted to
            // the main thread.
            mWebViewBridgeHandler.post(new FbLoginPostRunnable(opt));
        }

        @JavascriptInterface
        public void setupProfile(final String opt) {
            // The profile JSON is saved for later use by reqGetSenderMobileNo; the page gets no
            // reply.
            if (!mInternalPage) return;

            class FbSetupProfilePostRunnable implements Runnable {
                String _opt;
                FbSetupProfilePostRunnable(String opt) {
                    _opt = opt;
                }
                @Override
                public void run() {
                    // Reads the outer opt captured by the closure; _opt holds the same value.
                    Log.d("LOGIN", "setupSharedProfile" + opt);
                    mPhoneBookSelector.setupSharedProfile(opt);
                }
            }
            mWebViewBridgeHandler.post(new FbSetupProfilePostRunnable(opt));
        }

        @JavascriptInterface
        public void findReceiverPhoneNumber() {
            // The page calls this when the receiver field gains focus; it slides the
            // contact-picker button into view.
            if (!mInternalPage) return;
            mWebViewBridgeHandler.post(new Runnable() {
                @Override
                public void run() {
                    mPhoneBookSelector.focusedReceiverInput();
                }
            });
        }

        @JavascriptInterface
        public void hideReceiverPhoneNumberMenu() {
            // This call has no internal-page check, so any page can hide the button. Hiding is
            // also done natively in onPageStarted.
            mWebViewBridgeHandler.post(new Runnable() {
                @Override
                public void run() {
                    mPhoneBookSelector.hideReceiverPhoneNumberMenu();
                }
            });
        }

        @JavascriptInterface
        public void reqGetSenderMobileNo() {
            // The answer is not a return value; the sender info is pushed back to the page as a
            // call to __fb_inputSenderInfo__.
            if (!mInternalPage) return;
            mWebViewBridgeHandler.post(new Runnable() {
                @Override
                public void run() {
                    mPhoneBookSelector.reqGetSenderMobileNo();
                }
            });
        }

        @JavascriptInterface
        public void shareProductPosting(final String opt) {
            if (!mInternalPage) return;
            class FbShareProductPostingRunnable implements Runnable {
                String _opt;

                FbShareProductPostingRunnable(String opt) {
                    _opt = opt;
                }

                @Override
                public void run() {
                    Log.d("LOGIN", "shareProductPosting" + opt);
                    try {
                        // Expects the keys type, title, desc, img and link, each URL-encoded. A
                        // missing key throws, and the catch below ends the call with nothing
                        // shown.
                        JSONObject obj = new JSONObject(opt);
                        String type = obj.get("type").toString();
                        String title = obj.get("title").toString();
                        String desc = obj.get("desc").toString();
                        String img = obj.get("img").toString();
                        String link = obj.get("link").toString();

                        // Each field is URL-decoded as UTF-8, so "%20" or "+" in the page's data
                        // becomes a space.
                        String type2 = URLDecoder.decode(type, "utf-8");
                        String title2 = URLDecoder.decode(title, "utf-8");
                        String desc2 = URLDecoder.decode(desc, "utf-8");
                        String img2 = URLDecoder.decode(img, "utf-8");
                        String link2 = URLDecoder.decode(link, "utf-8");

                        // For facebook a link card is shown through the SDK dialog, but only when
                        // canShow allows it; otherwise nothing happens.
                        if( "facebook".equalsIgnoreCase(type2) ) {
                            if (ShareDialog.canShow(ShareLinkContent.class)) {
                                ShareLinkContent linkContent = new ShareLinkContent.Builder()
                                        .setContentTitle(title2)
                                        .setContentDescription(desc2)
                                        .setImageUrl(Uri.parse(img2))
                                        .setContentUrl(Uri.parse(link2))
                                        .build();
                                mFbshareDialog.show(linkContent);
                            }
                        } else if( "twitter".equalsIgnoreCase(type2) ) {
                            // Sends title and desc as plain text through the system share chooser;
                            // img and link are not included.
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, title2);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, desc2);
                            sendIntent.setType("text/plain");
                            startActivity(Intent.createChooser(sendIntent, "Choose Share App"));

                        } else {
                            // Any other type, including an empty one, gets the same plain-text
                            // share as the twitter branch.
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, title2);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, desc2);
                            sendIntent.setType("text/plain");
                            startActivity(Intent.createChooser(sendIntent, "Choose Share App"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            mWebViewBridgeHandler.post(new FbShareProductPostingRunnable(opt));
        }

        @JavascriptInterface
        public void openMsisdnAuthPop(final String childAuthUrl, final String parentUrl) {
            if (!mInternalPage) return;
            // Starts the msisdn auth flow. It remembers the page to return to and then opens the
            // auth page in the same WebView.
            mWebViewBridgeHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Set on the UI thread before loading, so onPageFinished always compares
                    // against the value for this flow.
                    mAuthPrevUrl = parentUrl;
                    mWebView.loadUrl(childAuthUrl);
                }
            });
        }
        @JavascriptInterface
        public void closeAuthChildPop(final String msisdnData) {
            if (!mInternalPage) return;
            // Ends the auth flow. The result data is sent to the page only after the return page
            // has finished loading, in onPageFinished.
            mWebViewBridgeHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Data and flag are set before loadUrl, so the page-finished callback for
                    // mAuthPrevUrl already sees them.
                    mAuthData = msisdnData;
                    mAuthCalled = true;
                    mWebView.loadUrl(mAuthPrevUrl);
                }
            });
        }

        @JavascriptInterface
        public String getFCMToken() {
            if (!mInternalPage) return "";
            // Runs on the bridge thread and returns its value directly. It reads the same
            // preferences file as the profile and returns "" when no token is stored.
            SharedPreferences storage = getSharedPreferences(HandlePhoneBookSelector.PREFS_PROFILE_NAME, Activity.MODE_PRIVATE);
            String fcm_token = storage.getString("fcm_token", "");
            Log.d("WEB", "FCM token requested, length : " + fcm_token.length());
            return fcm_token;
        }

        @JavascriptInterface
        public boolean isApp() {
            // No domain check here, so any page can tell it is running inside the app.
            return true;
        }
    }

    /**
     * Shows the progress overlay while a page loads and hides it once progress reaches 100.
     */
    private class WebChromeListener extends WebChromeClient {

        /**
         * Looked up when the listener is built in onCreate, after setContentView, so the view
         * already exists.
         */
        RelativeLayout mprogress = findViewById(R.id.main_webview_progress_bar);

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            Log.d("WEB", "$$$ onProgressChanged newProgress : " + newProgress);

            // Shown on every update and hidden in the same call at 100. This gives one visible
            // state per update without tracking the previous state.
            setVisbilityProgress(true);

            if (newProgress >= 100) {
                setVisbilityProgress(false);
            }
        }

        private void setVisbilityProgress(boolean visble){
            if(visble)
                mprogress.setVisibility(View.VISIBLE);
            else
                mprogress.setVisibility(View.GONE);
        }
    }

    private class WebViewClientListener extends WebViewClient {
        /**
         * Built once and reused for every error. Several errors in one load each start a separate
         * error screen.
         */
        Intent webErrorIntent = new Intent(MainActivity.this, WebErrorActivity.class);
        /**
         * Only the first onPageStarted of this listener reaches super; later calls return before
         * it, after the domain, toolbar and button handling has run.
         */
        boolean alreadyLoaded = false;

        /**
         * Matches a listed domain d when the host is d itself or ends in ".d". A host such as "xd"
         * fails because the dot is required. A URL without a host, such as javascript: or
         * about:blank, yields null and returns false.
         */
        private boolean isInternalDomain(String url) {
            String [] arr= {"sharetreats.ph" };
            String host = Uri.parse(url).getHost();
            for( String str : arr) {
                if (host != null && (host.equals(str) || host.endsWith("." + str))) return true;
            }
            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d("WEB", "### shouldOverrideUrlLoading url : " + url);

            // With history the URL is loaded explicitly and the request consumed. Without history,
            // false lets the WebView load it itself, so both paths stay in the WebView.
            if(view.canGoBack()){
                view.loadUrl(url);
                // 웹뷰에서 자체 처리할 때는 true를 반환
                return true;
            }
            // WebView에서 이 주소에 대해 어떠한 처리가 필요하면 true를 반환하고,
            // 그렇지 않으면 시스템으로 처리를 넘김
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Finishes the msisdn auth flow: the page must finish at exactly the URL saved in
            // openMsisdnAuthPop. Any other URL, such as one with a different query, leaves the
            // flag set.
            super.onPageFinished(view, url);

            Log.d("WEB", "<<< onPageFinished url : " + url);
            if( mAuthCalled ) {
                if (url.equals(mAuthPrevUrl)) {
                    Log.d("WEB", "Call getConsentResult()");
                    mAuthCalled = false;
                    mAuthPrevUrl = "";
                    // Flag and saved URL are cleared before the call, so a later load of the same
                    // URL does not send the consent data again.
                    mWebView.loadUrl("javascript:getConsentResult(" + mAuthData + ")");
                }
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap fav) {
            // Recomputed for every navigation, so the bridge is on or off according to the page
            // now loading, not the page that registered it.
            mInternalPage = isInternalDomain(url);
            if( mInternalPage == true) {
                MainActivity.this.container.setPadding(0, 0, 0, 0);
                MainActivity.this.mainToolbar.setVisibility(View.INVISIBLE);
            } else {
                MainActivity.this.mainToolbar.setVisibility(View.VISIBLE);
                // Pads the content by the toolbar's current height so the toolbar does not cover
                // an external page; before layout that height can be 0.
                MainActivity.this.container.setPadding(0, mainToolbar.getHeight(), 0, 0);
            }

            Log.d("WEB", ">>> onPageStarted:" + url);
            try {
                // The contact-picker button is kept only on the payment page. Any other page with
                // a non-empty path hides it.
                String path = (new URL(url)).getPath();
                if( path != null && path.length() > 0 && path.contains("/payment/payment.do") == false ) {
                    mPhoneBookSelector.hideReceiverPhoneNumberMenu();
                }
            } catch (MalformedURLException mue) {
                // java.net.URL does not accept some schemes WebView can load, and such a URL opens
                // the error screen.
                errorPageUp();
            }
            if( alreadyLoaded == true)
                return ;

            alreadyLoaded = true;
            super.onPageStarted(view, url, fav);
        }

        @Override
        public void onReceivedHttpError(WebView webView, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(webView, request, errorResponse);
            // Before API 21 every HTTP error opens the error screen. From 21, requests whose URL
            // contains "birth", ".ico", "facebook" or ".jpg" are only logged.
            if (Build.VERSION.SDK_INT >= 21) {
                Log.d("WEB", "onReceivedHttpError, url :" + request.getUrl().toString() + ", ErrorCode=" + errorResponse.getStatusCode());

                if( !request.getUrl().toString().contains("birth") && !request.getUrl().toString().contains(".ico")  && !request.getUrl().toString().contains("facebook")  && !request.getUrl().toString().contains(".jpg")  )  {
                  errorPageUp();
                }
            } else {
                Log.d("WEB", "onReceivedHttpError:" + errorResponse);
                errorPageUp();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Both onReceivedError forms open the error screen for every error, whether it hit the
            // main page or a subresource.
            errorPageUp();
            Log.d("WEB", "onReceivedError1:" + failingUrl + ",ErrorCode="+errorCode);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
            super.onReceivedError(view, req, rerr);
            errorPageUp();
            Log.d("WEB", "onReceivedError2:" + rerr+ ",errorCode="+rerr.getErrorCode());
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // The load stays on hold until the user chooses; without a choice the SslErrorHandler
            // gets no answer.
            final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            Log.d("WEB", "Received ssl error");

            builder.setMessage(R.string.txt_webview_error_ssl_cert_invalid);
            // Continuing removes the bridge before the load resumes; cancelling stops the load and
            // leaves the bridge as it is.
            builder.setPositiveButton("continue", new DialogInterface.OnClickListener() {
                                    @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // a page over a broken link gets no bridge, nor does any later one
                            mWebView.removeJavascriptInterface("pasatreatAndroid");
                            handler.proceed();
                        }
                    });
            builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                                    @Override
                public void onClick(DialogInterface dialog, int which) {
                                       handler.cancel();
                                   }
                    });
            final AlertDialog dialog = builder.create();
            dialog.show();
        }

        /**
         * Its result comes back to onActivityResult under code 200, where the "handle" extra
         * decides between home, reload and exit.
         */
        private void errorPageUp() {
            startActivityForResult(webErrorIntent, ACTIVITY_REQUEST_CODE_WEBLOAD_ERROR);
        }

    }

    /**
     * Static so it holds no hidden outer reference; it reaches the activity's WebView and
     * resources through mAct, which init sets.
     */
    public static class HandlePhoneBookSelector {
        private static String COUNTRY_CODE = "63";  // 63 : Philippines
        Button receiverPhoneBookBtn;
        MainActivity mAct;
        public static final String PREFS_PROFILE_NAME = "SHARED_STORAGE_PROFILE";

        /**
         * If the layout has no phone book button the method returns early and no click handler is
         * set. Later show and hide calls then have no button to use.
         */
        public void init(MainActivity m) {
            mAct = m;
            // Starts hidden; focusedReceiverInput and hideReceiverPhoneNumberMenu later change its
            // visibility.
            receiverPhoneBookBtn = mAct.findViewById(R.id.button_payment_phonebook);
            if( receiverPhoneBookBtn == null)
                return;

            // initially hide the button
            receiverPhoneBookBtn.setVisibility(View.GONE);
            // Opens the picker on the phone data table, so a pick returns one phone row. That row
            // is read in inputSelectedPhoneNo through request code 100.
            receiverPhoneBookBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setData(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                    mAct.startActivityForResult(intent, ACTIVITY_REQUEST_CODE_PHONEBOOK);
                }
            });
        }

        // 웹에서 받은 profile JSON을 SharedPreferences에 저장하는 method
        public void setupSharedProfile(String profile) {
            // Keys user_name, user_phoneno and user_email are all required. A missing one throws
            // before the editor opens, so either all three are saved or none are.
            try {
                final JSONObject profileObj = new JSONObject(profile);

                String user_name     = profileObj.get("user_name").toString();
                String user_phone_no = profileObj.get("user_phoneno").toString();
                String user_email    = profileObj.get("user_email").toString();

                Log.d("PROFILE", "username="+user_name);
                // commit writes to disk synchronously, so getSharedProfile sees the new values
                // right after this call.
                SharedPreferences storage = mAct.getSharedPreferences(PREFS_PROFILE_NAME, Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = storage.edit();
                editor.putString("user_name", user_name);
                editor.putString("user_phoneno", user_phone_no);
                editor.putString("user_email", user_email);

                // Commit the edits!
                editor.commit();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns all three keys every time, with "" for any value never saved.
         */
        public HashMap<String, String> getSharedProfile()  {
            SharedPreferences storage = mAct.getSharedPreferences(PREFS_PROFILE_NAME, Activity.MODE_PRIVATE);
            String user_name   = storage.getString("user_name", "");
            String user_phoneno= storage.getString("user_phoneno", "");
            String user_email = storage.getString("user_email", "");

            HashMap<String, String> profileDict = new HashMap<String, String>();
            profileDict.put("user_name", user_name);
            profileDict.put("user_phoneno", user_phoneno);
            profileDict.put("user_email", user_email);
            return profileDict;
        }


        /**
         * The sender number is the stored profile number, replaced by the SIM's line number when
         * the SIM is ready and reports one. Any exception, including missing phone-state
         * permission, ends the call and the page gets nothing.
         */
        public void reqGetSenderMobileNo() {
            try {
                Context applicationContext = mAct.getApplicationContext();
                HashMap<String, String> profile = mAct.mPhoneBookSelector.getSharedProfile();
                String user_name = profile.get("user_name");
                String tel_no    = profile.get("user_phoneno");

                TelephonyManager myTM = (TelephonyManager) applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
                if( myTM.getSimState() == TelephonyManager.SIM_STATE_READY)  {
                    if( myTM.getLine1Number() != null )
                        tel_no = myTM.getLine1Number();
                }

                JSONObject profileObj = new JSONObject();
                profileObj.put("name", user_name);
                // Numbers outside the accepted prefixes are sent as "". For example, "0917 123
                // 4567" passes and is sent as "639171234567". An empty number passes and stays "".
                if( isCoverageCountryPhone(tel_no) == true)
                    profileObj.put("number", convCellPhoneToContry(tel_no));
                else
                    profileObj.put("number", "");
                String jsonProfile = profileObj.toString();
                // The JSON is escaped for the single-quoted JS literal so a quote in the name
                // cannot end the string early.
                mAct.mWebView.loadUrl("javascript:__fb_inputSenderInfo__('" + escapeJsString(jsonProfile) + "')");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void focusedReceiverInput()
        {
            // Already displayed PhoneNumber Selector button
            if( receiverPhoneBookBtn.getVisibility() == View.VISIBLE)
                return ;

            // The visibility check above keeps the slide-up animation from replaying on every
            // focus event.
            Animation anim_once = AnimationUtils.loadAnimation(mAct.getApplicationContext(), R.anim.phonebook_btn_slide_up);
            receiverPhoneBookBtn.startAnimation(anim_once);
            receiverPhoneBookBtn.setVisibility(View.VISIBLE);
        }

        public void hideReceiverPhoneNumberMenu() {
            // Already hided Phone Selector button
            if( receiverPhoneBookBtn.getVisibility() == View.GONE)
                return ;

            // Animation and visibility change together; the button is gone right away while the
            // slide-down plays.
            Animation anim_once = AnimationUtils.loadAnimation(mAct.getApplicationContext(), R.anim.phonebook_btn_slide_dn);
            receiverPhoneBookBtn.startAnimation(anim_once);
            receiverPhoneBookBtn.setVisibility(View.GONE);
        }

        // 주소록에서 선택한 번호를 javascript로 넘긴다
        public void inputSelectedPhoneNo(MainActivity curAct, Intent data) {
            // Called only for a RESULT_OK pick. The row's first two columns give the display name
            // and the number. A null cursor ends the call quietly.
            try {
                Uri contactData = data.getData();
                Cursor c = curAct.getContentResolver().query(contactData,
                        new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.DATA1}, null, null, null);
                if (c == null) {
                    // 선택한 phone number가 없는 경우
                    return;
                }
                c.moveToFirst();
                String contact_name = c.getString(0);
                String number       = c.getString(1);
                c.close();

                // 필리핀 국번으로 시작하지 않는 번호는 처리하지 않는다.
                if( isCoverageCountryPhone(number) == false) {
                    // A number outside the accepted prefixes is shown to the user in a dialog and
                    // is not sent to the page.
                    AlertDialog.Builder builder = new AlertDialog.Builder(curAct);
                    builder.setMessage(curAct.getString(R.string.txt_webview_blocked_other_country) + "\nNumber : " + number);
                    builder.setCancelable(true);
                    builder.setPositiveButton(
                            "Confirm",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                    return ;
                }

                // Numbers are always sent in country-code form. For example, "0917-123-4567" is
                // sent as "639171234567".
                JSONObject jsonPhone = new JSONObject();
                jsonPhone.put("name", contact_name);
                jsonPhone.put("number", convCellPhoneToContry(number));  // Must add Country Code
                String jsonDetails = jsonPhone.toString();
                curAct.mWebView.loadUrl("javascript:__fb_inputReceiversInfo__('" + escapeJsString(jsonDetails) + "')");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Escapes text for use inside a single-quoted JavaScript string literal
        private static String escapeJsString(String text) {
            // Backslashes are escaped before quotes; in the reverse order the backslash added
            // before each quote would be doubled. For example, a'b\c becomes a\'b\\c.
            return text.replace("\\", "\\\\").replace("'", "\\'");
        }

        /**
         * Returns only digits with the country code at the front, for example "+63 917 123 4567" →
         * "639171234567" and "9171234567" → "639171234567".
         */
        private static String convCellPhoneToContry(String cellPhone ) {
            String cleanPhone = "";

            // An empty number stays empty rather than becoming the bare country code.
            if( cellPhone.length() == 0)
                return cellPhone;

            char[] chars = cellPhone.toCharArray();
            for(char ck : chars) {
                if( ck >= '0' && ck <= '9' ) {
                    cleanPhone += ck;
                }
            }

            // A '+' has already been dropped, so "+63…" input is caught here as "63…" and returned
            // unchanged.
            if( cleanPhone.startsWith(COUNTRY_CODE) ) {
                return cleanPhone;
            }

            // add Philippines Country code
            if( cleanPhone.startsWith("0") )
                return COUNTRY_CODE + cleanPhone.substring(1);
            else
                return COUNTRY_CODE + cleanPhone;
        }

        /**
         * Normalizes a copy the same way as convCellPhoneToContry and then checks the 638 or 639
         * prefix. An empty number counts as accepted.
         */
        private static boolean isCoverageCountryPhone(String rawPhoneNumber) {

            if( rawPhoneNumber.length() == 0)
                return true;

            // Keeps '+' as well as digits at this step so that only a leading plus is stripped
            // below.
            char[] chars = rawPhoneNumber.trim().toCharArray();
            String cleanPhone = "";

            for(char ck : chars) {
                if( (ck >= '0' && ck <= '9') || ck=='+') {
                    cleanPhone += ck;
                }
            }
            // One leading '+', then one leading '0', is removed. For example, "+0917…" becomes
            // "917…".
            if( cleanPhone.startsWith("+") )
                cleanPhone = cleanPhone.substring(1);

            if( cleanPhone.startsWith("0") )
                cleanPhone = cleanPhone.substring(1);

            // For example, "+1 555 0100" becomes "15550100", then "6315550100", which fails both
            // prefix checks.
            if( cleanPhone.startsWith(COUNTRY_CODE) == false )
                cleanPhone = COUNTRY_CODE + cleanPhone;

            // Accepted numbers start with 638 or 639 after the country code is added
            if( cleanPhone.startsWith("638") )
                return true;

            if( cleanPhone.startsWith("639") )
                return true;

            return false;
        }
    }
}
