// Stand-in for Firebase Messaging's class of the same name: the messaging servers can't be had.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/** A data message: the string extras of the intent that delivered it. */
public class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle extras) {
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                // Keeps every string extra, whereas the SDK's getData drops its reserved keys.
                if (value instanceof String)
                    data.put(key, (String) value);
            }
        }
    }

    public Map<String, String> getData() {
        return data;
    }
}
