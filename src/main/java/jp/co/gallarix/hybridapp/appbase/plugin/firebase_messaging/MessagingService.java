/*
 * Forwards the messaging service's token, message and deleted-messages callbacks to the plugin
 * that FirebaseMessaging.getPlugin returns.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import jp.co.gallarix.hybridapp.appbase.api.firebase_messaging.FirebaseMessaging;

/**
 * The app's messaging service: hands what the push service delivers to the firebase_messaging
 * plugin.
 */
public final class MessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        // When no plugin is returned the callback is dropped: nothing is stored or relayed.
        FirebaseMessagingPlugin plugin = FirebaseMessaging.getPlugin();
        if (plugin != null) {
            plugin.onNewToken(token);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // A message arriving while getPlugin returns null is never written to the database, so
        // getMessages will not list it.
        FirebaseMessagingPlugin plugin = FirebaseMessaging.getPlugin();
        if (plugin != null) {
            plugin.onMessageReceived(message);
        }
    }

    @Override
    public void onDeletedMessages() {
        FirebaseMessagingPlugin plugin = FirebaseMessaging.getPlugin();
        if (plugin != null) {
            plugin.onDeletedMessages();
        }
    }
}
