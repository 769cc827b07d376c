/*
 * Receives FCM data messages and turns each one into a popup by starting SharePushService with the
 * title and content. Before that, an optional image URL is downloaded synchronously into the cache
 * as push_icon.jpg, where the popup service picks it up. The cache directory override picks
 * external cache first, then internal cache, which is the same rule SharePushService uses, so both
 * classes resolve the same file. New tokens are saved to the shared profile preferences.
 */
package com.am.php.sharetreats;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FirebaseMsgService";

    private AlertDialog pushDialog;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("FirebaseMessage", "onMessageReceived");
        // FirebaseMessagingService calls this off the main thread, so the blocking download in
        // sendNotification does not stall the UI.
        sendNotification(remoteMessage.getData());
    }

    // Keeps the token where the web bridge's getFCMToken() reads it
    @Override
    public void onNewToken(String token) {
        // commit() writes synchronously, so the token is on disk before this callback returns.
        getSharedPreferences(MainActivity.HandlePhoneBookSelector.PREFS_PROFILE_NAME, MODE_PRIVATE)
                .edit().putString("fcm_token", token).commit();
    }

    /**
     * Downloads the push icon and hands the received FCM message to the push popup service.
     *
     */
    private void sendNotification(final Map<String, String> data) {
        String title = "ShareTreats";
        String content = "";
        String imgUrl = "";
        String link = "";


        // Each get replaces the default above; a key missing from the payload yields null.
        try {
            title = data.get("title");
            content = data.get("content");
            imgUrl = data.get("imgUrl");
            link = data.get("link");
        } catch (Exception e) {

        }

        // The download has to finish before the service starts, because SharePushService reads
        // push_icon.jpg while it builds the popup.
        getIcon(imgUrl);

        Intent pushServiceIntent = new Intent(ShareApplication.getContext(), SharePushService.class);
        // SharePushService ignores an intent whose "message" is null or empty, so a push without
        // content shows nothing.
        pushServiceIntent.putExtra("message", content);
        pushServiceIntent.putExtra("title", title);

        startService(pushServiceIntent);
    }

    /**
     * Returns null for a null or empty URL and an empty string when the request fails. Otherwise
     * it returns the path of the cached image.
     */
    private String getIcon(final String iconUrl) {
        String result = "";
        if (iconUrl == null || iconUrl.length() == 0)
            return null;
        try {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(iconUrl).build();
            Response response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                // The response is closed before throwing; the IOException is caught below and only
                // logged.
                response.close();
                throw new IOException("Failed to download file :" + response);
            }
            // A fixed file name, so each download overwrites the previous one; the popup service
            // deletes the file after decoding it.
            result = this.getCacheDir() + "/push_icon.jpg";
            FileOutputStream fileOutputStream = new FileOutputStream(result);
            try {
                // Reads the whole body into memory before writing it out.
                fileOutputStream.write(response.body().bytes());
            } finally {
                fileOutputStream.close();
            }
        } catch (IOException io) {
            io.printStackTrace();
        } catch (IllegalArgumentException iAe) {
            iAe.printStackTrace();
        }

        return result;
    }

    @Override
    public File getCacheDir() {
        Context context = ShareApplication.getContext();
        final File cacheDir = context.getExternalCacheDir();
        if (cacheDir != null) return cacheDir;
        return context.getCacheDir();
    }
}
