/*
 * Wraps the FirebaseMessaging singleton for tokens, auto-init, delivery metrics and topics, and
 * relays the messaging service's callbacks to three listener lists. A received message becomes a
 * map of messageId, from and data, is written as JSON text under a random uuid, and only then
 * reaches listeners with that uuid. The database is opened and closed around each operation, and
 * every access holds this object's monitor, so database operations of this object never overlap.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.gallarix.hybridapp.LevelDB;
import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Firebase Cloud Messaging for the app: the messaging service hands it new tokens, messages and
 * deleted-messages notices, which it tells its listeners; received messages are kept in a LevelDB
 * database in the app's files, keyed by a uuid, until the page deletes them.
 */
public final class FirebaseMessagingPlugin implements IPluginBase {

    public interface OnNewTokenListener {
        void onNewToken(String token);
    }

    public interface OnMessageReceivedListener {
        void onMessageReceived(String messageId, HashMap<String, Object> remoteMessage);
    }

    public interface OnDeletedMessagesListener {
        void onDeletedMessages();
    }

    /**
     * Copy-on-write lists: listeners may be added or removed while a dispatch loop runs, since
     * each loop iterates over a snapshot.
     */
    public final List<OnNewTokenListener> newTokenListeners = new CopyOnWriteArrayList<>();
    public final List<OnMessageReceivedListener> messageReceivedListeners = new CopyOnWriteArrayList<>();
    public final List<OnDeletedMessagesListener> deletedMessagesListeners = new CopyOnWriteArrayList<>();
    private final File database;

    public FirebaseMessagingPlugin(Context context) {
        // Only the path is fixed here; the database is opened on first use.
        this.database = new File(context.getFilesDir(), "firebase_messaging");
    }

    public Task<String> getToken() {
        // The returned Task completes later; callers attach listeners for the result.
        return FirebaseMessaging.getInstance().getToken();
    }

    public Task<Void> deleteToken() {
        return FirebaseMessaging.getInstance().deleteToken();
    }

    public boolean isAutoInitEnabled() {
        return FirebaseMessaging.getInstance().isAutoInitEnabled();
    }

    public void setAutoInitEnabled(boolean enabled) {
        FirebaseMessaging.getInstance().setAutoInitEnabled(enabled);
    }

    public boolean deliveryMetricsExportToBigQueryEnabled() {
        return FirebaseMessaging.getInstance().deliveryMetricsExportToBigQueryEnabled();
    }

    public void setDeliveryMetricsExportToBigQuery(boolean enabled) {
        FirebaseMessaging.getInstance().setDeliveryMetricsExportToBigQuery(enabled);
    }

    public Task<Void> subscribeToTopic(String topic) {
        return FirebaseMessaging.getInstance().subscribeToTopic(topic);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        return FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
    }

    public void onNewToken(String token) {
        for (OnNewTokenListener listener : newTokenListeners) {
            listener.onNewToken(token);
        }
    }

    /**
     * Stores the message under a new uuid, then tells the listeners.
     */
    public void onMessageReceived(RemoteMessage message) {
        HashMap<String, Object> remoteMessage = new HashMap<>();
        remoteMessage.put("messageId", message.getMessageId());
        remoteMessage.put("from", message.getFrom());
        remoteMessage.put("data", message.getData());
        // A fresh random key, so messages with equal message ids still get separate entries.
        String uuid = UUID.randomUUID().toString();
        // Same monitor as the synchronized getMessages and deleteMessage, so this write never
        // overlaps their opening of the database.
        synchronized (this) {
            try (LevelDB db = open()) {
                db.put(uuid, new JSONObject(remoteMessage).toString());
            }
        }
        // Listeners run after the write and outside the lock, on the caller's thread, so a
        // listener that calls getMessages sees this message.
        for (OnMessageReceivedListener listener : messageReceivedListeners) {
            listener.onMessageReceived(uuid, remoteMessage);
        }
    }

    public void onDeletedMessages() {
        for (OnDeletedMessagesListener listener : deletedMessagesListeners) {
            listener.onDeletedMessages();
        }
    }

    /**
     * The stored messages, each {uuid, remoteMessage}, in uuid order.
     */
    public synchronized ArrayList<HashMap<String, Object>> getMessages() throws JSONException {
        ArrayList<HashMap<String, Object>> messages = new ArrayList<>();
        try (LevelDB db = open()) {
            // A null iterator yields an empty list.
            for (Iterator iterator = db.iterator(); iterator != null && iterator.hasNext(); ) {
                Map.Entry entry = (Map.Entry) iterator.next();
                HashMap<String, Object> message = new HashMap<>();
                // Keys and values come back as bytes and are decoded with the platform default
                // charset.
                message.put("uuid", new String((byte[]) entry.getKey()));
                // Stored text that is not a JSON object throws JSONException out of the method,
                // discarding the messages read so far.
                message.put("remoteMessage", new JSONObject(new String((byte[]) entry.getValue())));
                messages.add(message);
            }
        }
        return messages;
    }

    public synchronized void deleteMessage(String uuid) {
        try (LevelDB db = open()) {
            db.delete(uuid);
        }
    }

    /**
     * Opened for each use, so nothing holds the database's lock between uses.
     */
    private LevelDB open() {
        // Each call opens a new handle, which the caller's try-with-resources closes.
        return LevelDB.open(database.getPath(), new LevelDB.Options(true));
    }
}
