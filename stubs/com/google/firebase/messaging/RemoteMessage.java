/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (see FirebaseMessaging here): a message as
 * the push service delivers it, the extras of its intent. Only the members the app calls.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getMessageId() {
        return bundle.getString("google.message_id");
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    /**
     * The sender's key-value pairs: every string extra but the service's own (from, google.*,
     * gcm.*, message_type, collapse_key).
     */
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }
}
