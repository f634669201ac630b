/*
 * Bridges Firebase Cloud Messaging to the page. The constructor registers ten
 * FirebaseMessagingMethod entries with indices 0 to 9, some as no-argument methods and some taking
 * a JSON object. It then adds itself to the three listener lists of the plugin registered as
 * "firebase_messaging", so that new tokens, received messages and deleted-message notices are
 * forwarded to the page as bridge events. shutdown removes it from the same three lists. Events
 * reach the page only while bridgeRef is set and its bridge has not been collected.
 */
package jp.co.gallarix.hybridapp.appbase.api.firebase_messaging;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.Reference;
import java.util.HashMap;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;
import jp.co.gallarix.hybridapp.appbase.api.ApiError;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginManager;
import jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging.FirebaseMessagingPlugin;

import messagingmethods.FirebaseMessagingMethod;

/**
 * FCM API
 */
public class FirebaseMessaging extends ApiExecutor
        implements FirebaseMessagingPlugin.OnNewTokenListener,
        FirebaseMessagingPlugin.OnMessageReceivedListener,
        FirebaseMessagingPlugin.OnDeletedMessagesListener {
    public FirebaseMessaging(@NonNull Context context) {
        super(context);
        // registerMethod entries take no arguments, while registerObjectMethod entries receive the
        // page's JSON object; the index tells the shared method class which call to perform.
        registerMethod("getFcmToken", new FirebaseMessagingMethod(
                this, 0));
        registerMethod("deleteToken", new FirebaseMessagingMethod(
                this, 1));
        registerObjectMethod("setAutoInitEnabled", new FirebaseMessagingMethod(
                this, 2));
        registerMethod("isAutoInitEnabled", new FirebaseMessagingMethod(
                this, 3));
        registerObjectMethod("setDeliveryMetricsExportToBigQuery", new FirebaseMessagingMethod(
                this, 4));
        registerMethod("deliveryMetricsExportToBigQueryEnabled", new FirebaseMessagingMethod(
                this, 5));
        registerObjectMethod("subscribeToTopic", new FirebaseMessagingMethod(
                this, 6));
        registerObjectMethod("unsubscribeFromTopic", new FirebaseMessagingMethod(
                this, 7));
        registerMethod("getMessages", new FirebaseMessagingMethod(
                this, 8));
        registerObjectMethod("deleteMessage", new FirebaseMessagingMethod(
                this, 9));
        // Without the plugin, the methods are still registered, but this instance never receives
        // token or message callbacks.
        final FirebaseMessagingPlugin plugin = getPlugin();
        if (null != plugin) {
            plugin.newTokenListeners.add(this);
            plugin.messageReceivedListeners.add(this);
            plugin.deletedMessagesListeners.add(this);
        }
    }

    /**
     * Android側の例外からエラー情報に変換する。
     * @param e 例外
     * @return エラー情報
     */
    public static @NonNull ApiError toApiError(@Nullable Exception e) {
        // Every exception maps to error code 1001; a null exception gives a null message with the
        // same code.
        return new ApiError(null != e ? e.getMessage() : null, 1001);
    }

    /**
     * Firebase Messaging プラグインを取得する。
     * @return Firebase Messaging プラグイン
     */
    public static @Nullable FirebaseMessagingPlugin getPlugin() {
        final PluginManager manager = PluginManager.getInstance();
        // The plugin is looked up again on each call; the result is null when nothing is
        // registered under the key or the entry is of another type, so callers must check for
        // null.
        final IPluginBase plugin = manager.getPlugin("firebase_messaging");
        return plugin instanceof FirebaseMessagingPlugin
                ? (FirebaseMessagingPlugin)plugin : null;
    }

    /**
     * @see FirebaseMessagingPlugin.OnNewTokenListener#onNewToken(String)
     */
    @Override
    public final void onNewToken(@NonNull String token) {
        final HashMap<String, Object> data = new HashMap<>();
        data.put("token", token);
        // bridgeRef is read once into a local so that the null check and get act on the same
        // reference; if the bridge has been collected, the event is dropped without error.
        final Reference reference = bridgeRef;
        if (null != reference) {
            final ApiBridge bridge = (ApiBridge) reference.get();
            if (null != bridge) {
                bridge.fireEvent("firebase_messaging_new_token", data);
            }
        }
    }

    /**
     * @see FirebaseMessagingPlugin.OnMessageReceivedListener#onMessageReceived(String, HashMap)
     */
    @Override
    public final void onMessageReceived(@NonNull String messageId, @NonNull HashMap<String, Object> remoteMessage) {
        final HashMap<String, Object> data = new HashMap<>();
        // The message id travels under "uuid" and the plugin's message map is passed through
        // unchanged under "remoteMessage".
        data.put("uuid", messageId);
        data.put("remoteMessage", remoteMessage);
        final Reference reference = bridgeRef;
        if (null != reference) {
            final ApiBridge bridge = (ApiBridge) reference.get();
            if (null != bridge) {
                bridge.fireEvent("firebase_messaging_message_received", data);
            }
        }
    }

    /**
     * @see FirebaseMessagingPlugin.OnDeletedMessagesListener#onDeletedMessages()
     */
    @Override
    public final void onDeletedMessages() {
        final Reference reference = bridgeRef;
        if (null != reference) {
            final ApiBridge bridge = (ApiBridge) reference.get();
            if (null != bridge) {
                // This event carries no payload, so null is passed as its data.
                bridge.fireEvent("firebase_messaging_deleted_messages", null);
            }
        }
    }

    /**
     * @see ApiExecutor#shutdown()
     */
    @Override
    public final void shutdown() {
        // Removal looks the plugin up again rather than keeping it from construction; if it is no
        // longer registered, there is nothing to remove.
        final FirebaseMessagingPlugin plugin = getPlugin();
        if (null != plugin) {
            plugin.newTokenListeners.remove(this);
            plugin.messageReceivedListeners.remove(this);
            plugin.deletedMessagesListeners.remove(this);
        }
    }
}
