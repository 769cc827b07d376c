/*
 * Robolectric tests that call the page's JavaScript bridge the way the page does and check what
 * MainActivity does in response: Facebook login answers, share intents, the kept profile, sender
 * number rules and the contacts picker. Every test first runs startMain from MainActivityTest,
 * which brings the activity to the home page. Answers meant for the page are read with lastUrl,
 * because the activity replies by loading javascript: URLs that call page functions. Results of
 * activities started for result are fed back with receiveResult on the same intent, which stands
 * in for the other app answering.
 */
package com.am.php.sharetreats;

import static com.am.php.sharetreats.MainActivityTest.bridge;
import static com.am.php.sharetreats.MainActivityTest.lastUrl;
import static com.am.php.sharetreats.MainActivityTest.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.facebook.share.widget.ShareDialog;

import java.net.URLEncoder;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    /**
     * Calls the bridge's login method with an empty argument and expects the next activity started
     * for result to be the Facebook login action; it returns that start so the caller can answer
     * it with any result code.
     */
    private static ShadowActivity.IntentForResult login(MainActivity activity) throws Exception {
        bridge(activity, "facebook_login_app", "");
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginManager.ACTION_LOGIN, login.intent.getAction());
        return login;
    }

    @Test
    public void facebookLoginAnswersThePage() throws Exception {
        MainActivity activity = startMain();
        ShadowActivity.IntentForResult login = login(activity);
        // A successful result carries a user id, a token and an expiry of 3600 seconds, and the
        // activity answers with a javascript: call to the page's success function whose
        // single-quoted argument is JSON.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, new Intent()
                .putExtra(LoginManager.EXTRA_USER_ID, "10001")
                .putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "EAAtoken")
                .putExtra(LoginManager.EXTRA_EXPIRES_IN, 3600L));
        String prefix = "javascript:facebook_login_android_success('";
        String url = lastUrl(activity);
        assertTrue(url, url.startsWith(prefix) && url.endsWith("')"));
        // Drops the prefix and the trailing two characters "')" so that only the JSON argument is
        // left to parse.
        JSONObject answer = new JSONObject(url.substring(prefix.length(), url.length() - 2));
        assertEquals("connected", answer.getString("status"));
        JSONObject auth = answer.getJSONObject("authresponse");
        assertEquals("10001", auth.getString("userid"));
        assertEquals("EAAtoken", auth.getString("accesstoken"));
        long expiresIn = auth.getLong("expiresin");
        // The test accepts anything from 3591 up to 3600, so the expiry sent to the page may be up
        // to ten seconds lower than the 3600 that was given.
        assertTrue(String.valueOf(expiresIn), expiresIn > 3590 && expiresIn <= 3600);

        login = login(activity);
        // A cancel with no data calls the page's failOrCancel function with a fixed string in
        // single quotes.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertEquals("javascript:facebook_login_android_failOrCancel('CANCELE')", lastUrl(activity));

        login = login(activity);
        // A current token is set before the error result so that the null check below shows the
        // error path clears it.
        AccessToken.setCurrentAccessToken(new AccessToken("10001", "EAAtoken", new Date()));
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_CANCELED,
                new Intent().putExtra(CallbackManager.EXTRA_ERROR, "permission refused"));
        // On an error the argument is double-quoted and contains the error text.
        assertTrue(lastUrl(activity), lastUrl(activity).startsWith("javascript:facebook_login_android_failOrCancel(\"")
                && lastUrl(activity).contains("permission refused"));
        assertNull(AccessToken.getCurrentAccessToken());
    }

    /**
     * Builds the share JSON with each field URL-encoded as the page sends it, so "Coffee & cake"
     * travels as "Coffee+%26+cake"; the assertions expect decoded text, so the activity must
     * decode every field.
     */
    private static String sharePosting(String type) throws Exception {
        return new JSONObject()
                .put("type", type)
                .put("title", URLEncoder.encode("Coffee & cake", "utf-8"))
                .put("desc", URLEncoder.encode("A treat for you", "utf-8"))
                .put("img", URLEncoder.encode("https://example.com/a.jpg?x=1", "utf-8"))
                .put("link", URLEncoder.encode("https://example.com/item?id=7", "utf-8"))
                .toString();
    }

    @Test
    public void shareOpensFacebookDialogOrSystemChooser() throws Exception {
        MainActivity activity = startMain();
        // Type facebook starts the Facebook share dialog for result, with the title, description,
        // image and link as extras.
        bridge(activity, "shareProductPosting", sharePosting("facebook"));
        ShadowActivity.IntentForResult share = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ShareDialog.ACTION_SHARE, share.intent.getAction());
        assertEquals("Coffee & cake", share.intent.getStringExtra(ShareDialog.EXTRA_TITLE));
        assertEquals("A treat for you", share.intent.getStringExtra(ShareDialog.EXTRA_DESCRIPTION));
        assertEquals("https://example.com/a.jpg?x=1", share.intent.getStringExtra(ShareDialog.EXTRA_IMAGE_URL));
        assertEquals("https://example.com/item?id=7", share.intent.getStringExtra(ShareDialog.EXTRA_CONTENT_URL));

        // Type sms instead starts a system chooser without a result code, which is why
        // getNextStartedActivity is used; the chooser wraps an ACTION_SEND carrying the subject
        // and text.
        bridge(activity, "shareProductPosting", sharePosting("sms"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Coffee & cake", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("A treat for you", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Sends the name, the phone and a fixed email through the setupProfile bridge method as one
     * JSON string.
     */
    private static void setupProfile(MainActivity activity, String name, String phone) throws Exception {
        bridge(activity, "setupProfile", new JSONObject().put("user_name", name).put("user_phoneno", phone)
                .put("user_email", "juan@example.com").toString());
    }

    @Test
    public void profileIsKept() throws Exception {
        MainActivity activity = startMain();
        setupProfile(activity, "Juan", "09171234567");
        // The profile lands in private shared preferences named SHARED_STORAGE_PROFILE, under the
        // same keys the JSON used.
        SharedPreferences profile = activity.getSharedPreferences("SHARED_STORAGE_PROFILE", Context.MODE_PRIVATE);
        assertEquals("Juan", profile.getString("user_name", null));
        assertEquals("09171234567", profile.getString("user_phoneno", null));
        assertEquals("juan@example.com", profile.getString("user_email", null));
    }

    /**
     * Asks for the sender and parses the JSON inside the javascript: answer; it also asserts the
     * name, so every caller must have set up the profile with that name first.
     */
    private static String senderNumber(MainActivity activity) throws Exception {
        bridge(activity, "reqGetSenderMobileNo");
        String prefix = "javascript:__fb_inputSenderInfo__('";
        String url = lastUrl(activity);
        assertTrue(url, url.startsWith(prefix));
        JSONObject sender = new JSONObject(url.substring(prefix.length(), url.length() - 2));
        assertEquals("Juan", sender.getString("name"));
        return sender.getString("number");
    }

    @Test
    public void senderGetsTheSimNumberOrTheKeptOneAs63() throws Exception {
        MainActivity activity = startMain();
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // With no SIM, the number comes from the kept profile: for "0917-123-4567" the dashes go
        // and the leading 0 becomes 63, giving "639171234567".
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        shadowOf(telephony).setLine1Number("+639187654321");
        setupProfile(activity, "Juan", "0917-123-4567");
        assertEquals("639171234567", senderNumber(activity));

        // Once the SIM is ready, its line number wins over the profile, with the plus sign
        // dropped.
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        assertEquals("639187654321", senderNumber(activity));
    }

    @Test
    public void numberRulesAcceptOnlyPhilippineMobiles() throws Exception {
        MainActivity activity = startMain();
        // Each pair is a kept phone and the sender number expected: a leading 0 becomes 63, ten
        // digits starting with 9 get 63 in front, +63 with spaces keeps only the digits, and the
        // seven digits 8123456 become 638123456; empty, foreign and 02-prefixed input all give an
        // empty string.
        String[][] cases = {
                {"09171234567", "639171234567"},
                {"9171234567", "639171234567"},
                {"+63 917 123 4567", "639171234567"},
                {"8123456", "638123456"},
                {"", ""},
                {"+1 212 555 0100", ""},
                {"0212345678", ""},
        };
        // The same activity serves every case; each setupProfile call overwrites the phone kept by
        // the one before.
        for (String[] c : cases) {
            setupProfile(activity, "Juan", c[0]);
            // The input is passed as the assertion message so that a failure names the case.
            assertEquals(c[0], c[1], senderNumber(activity));
        }
    }

    /** The contacts app: answers the picked URI with one name and number. */
    public static class ContactsProvider extends ContentProvider {
        /**
         * These fields are static because the framework creates the provider instance; a test sets
         * them before the activity reads the picked contact.
         */
        static String name;
        static String number;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Returns one row in the projection's column order regardless of URI or selection; the
            // row has exactly two values, so the activity's query must ask for exactly two
            // columns, name first.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{name, number});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Clicks the contacts button, checks that it starts a phone pick with the phonebook request
     * code, then answers with a data URI that the fake provider resolves to the given name and
     * number.
     */
    private static void pickContact(MainActivity activity, String name, String number) {
        View button = activity.findViewById(R.id.button_payment_phonebook);
        button.performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, pick.intent.getData());
        assertEquals(MainActivity.ACTIVITY_REQUEST_CODE_PHONEBOOK, pick.requestCode);
        // Must be set before receiveResult, because the activity queries the provider while it
        // handles the result.
        ContactsProvider.name = name;
        ContactsProvider.number = number;
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "1")));
    }

    @Test
    public void contactsButtonPicksAPhilippineNumber() throws Exception {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        MainActivity activity = startMain();
        View button = activity.findViewById(R.id.button_payment_phonebook);
        // findReceiverPhoneNumber shows the contacts button and hideReceiverPhoneNumberMenu hides
        // it; it is shown again before pickContact clicks it.
        bridge(activity, "findReceiverPhoneNumber");
        assertEquals(View.VISIBLE, button.getVisibility());
        bridge(activity, "hideReceiverPhoneNumberMenu");
        assertEquals(View.GONE, button.getVisibility());
        bridge(activity, "findReceiverPhoneNumber");

        pickContact(activity, "Maria", "0917 123 4567");
        // "0917 123 4567" loses its spaces and its leading 0 becomes 63, and the page receives
        // both the name and the number.
        assertEquals("javascript:__fb_inputReceiversInfo__('{\"name\":\"Maria\",\"number\":\"639171234567\"}')",
                lastUrl(activity));

        pickContact(activity, "John", "+1 212 555 0100");
        // A foreign number brings up an alert ending in the raw number, and the page is not
        // called: the last URL still holds the earlier contact.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .endsWith("Number : +1 212 555 0100"));
        assertTrue(lastUrl(activity).contains("Maria"));
    }
}
