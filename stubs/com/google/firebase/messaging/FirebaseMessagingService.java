/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (see FirebaseMessaging here):
 * the service the push service hands new tokens, messages and deleted-messages notices to. Only
 * the members the app calls; the push service itself is not here, so a caller delivers them.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onDeletedMessages() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
