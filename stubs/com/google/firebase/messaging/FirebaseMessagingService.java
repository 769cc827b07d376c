// Stand-in for Firebase Messaging's class of the same name: the messaging servers can't be had.
package com.google.firebase.messaging;

import android.app.IntentService;
import android.content.Intent;

/**
 * The client side of push messaging. The system starts the service with ACTION_MESSAGING_EVENT
 * and the message data as string extras, or with ACTION_NEW_TOKEN and EXTRA_TOKEN; each is
 * handled off the main thread.
 */
public class FirebaseMessagingService extends IntentService {
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    public static final String EXTRA_TOKEN = "token";

    public FirebaseMessagingService() {
        super("FirebaseMessagingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        // Only these two actions are handled; the SDK also reports deleted and sent messages
        // through callbacks.
        if (ACTION_MESSAGING_EVENT.equals(intent.getAction()))
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        else if (ACTION_NEW_TOKEN.equals(intent.getAction()))
            onNewToken(intent.getStringExtra(EXTRA_TOKEN));
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }
}
