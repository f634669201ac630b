/*
 * Binds one firebase_messaging method to the plugin, looking the plugin up on every call. The
 * no-argument invoke answers flag reads and stored messages at once, and token calls when their
 * Task completes. The JSON-object invoke reads enabled, topic or uuid from the arguments, and
 * topic changes also answer through their Task.
 */
package messagingmethods;

import com.google.android.gms.tasks.Task;

import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.firebase_messaging.FirebaseMessaging;
import jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging.FirebaseMessagingPlugin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One firebase_messaging method, chosen by the index FirebaseMessaging's constructor binds it
 * with: 0 getFcmToken, 1 deleteToken, 2 setAutoInitEnabled, 3 isAutoInitEnabled,
 * 4 setDeliveryMetricsExportToBigQuery, 5 deliveryMetricsExportToBigQueryEnabled,
 * 6 subscribeToTopic, 7 unsubscribeFromTopic, 8 getMessages, 9 deleteMessage. Without the plugin
 * every call reports code 5, bad arguments code 1, a failure of the messaging service code 1001.
 */
public final class FirebaseMessagingMethod implements ApiExecutor.NoArgMethod, ApiExecutor.ObjectArgsMethod {

    public final FirebaseMessaging messaging;

    /**
     * Fixed at construction; selects the branch in both invoke methods.
     */
    public final int index;

    public FirebaseMessagingMethod(FirebaseMessaging messaging, int index) {
        this.messaging = messaging;
        this.index = index;
    }

    @Override
    public void invoke(String callbackId) {
        // Fetched on each call rather than kept, so every call checks for it.
        final FirebaseMessagingPlugin plugin = FirebaseMessaging.getPlugin();
        if (plugin == null) {
            this.messaging.reportErrorCode(callbackId, 5);
            return;
        }
        switch (this.index) {
            case 0:
                answer(callbackId, plugin.getToken());
                break;
            case 1:
                answer(callbackId, plugin.deleteToken());
                break;
            case 3:
                this.messaging.invokeSuccess(callbackId, plugin.isAutoInitEnabled());
                break;
            case 5:
                this.messaging.invokeSuccess(callbackId, plugin.deliveryMetricsExportToBigQueryEnabled());
                break;
            // Index 8 lands here, as does any index not matched above.
            default:
                try {
                    this.messaging.invokeSuccess(callbackId, plugin.getMessages());
                } catch (JSONException e) {
                    // A stored message that no longer parses as JSON fails the whole call.
                    this.messaging.reportError(callbackId, FirebaseMessaging.toApiError(e));
                }
        }
    }

    @Override
    public void invoke(String callbackId, JSONObject args) {
        final FirebaseMessagingPlugin plugin = FirebaseMessaging.getPlugin();
        if (plugin == null) {
            this.messaging.reportErrorCode(callbackId, 5);
            return;
        }
        try {
            switch (this.index) {
                case 2:
                    // getBoolean throws JSONException when enabled is missing or not a boolean,
                    // which ends in code 1 before anything is set.
                    plugin.setAutoInitEnabled(args.getBoolean("enabled"));
                    this.messaging.invokeSuccess(callbackId);
                    break;
                case 4:
                    plugin.setDeliveryMetricsExportToBigQuery(args.getBoolean("enabled"));
                    this.messaging.invokeSuccess(callbackId);
                    break;
                case 6:
                    // The topic is read before the Task starts, so a missing topic reports code 1
                    // and no subscription is attempted.
                    answer(callbackId, plugin.subscribeToTopic(JSONUtilities.getString("topic", args).get()));
                    break;
                case 7:
                    answer(callbackId, plugin.unsubscribeFromTopic(JSONUtilities.getString("topic", args).get()));
                    break;
                default:
                    // Index 9 and any other unmatched index delete the stored message with this
                    // uuid.
                    plugin.deleteMessage(JSONUtilities.getString("uuid", args).get());
                    this.messaging.invokeSuccess(callbackId);
            }
        } catch (JSONException | NoSuchElementException e) {
            this.messaging.reportErrorCode(callbackId, 1);
        }
    }

    /**
     * Answers with the task's result (none for a Task<Void>) once it completes.
     */
    private void answer(String callbackId, Task<?> task) {
        // Without an executor the Tasks API runs this listener on the main thread, after invoke
        // has returned.
        task.addOnCompleteListener(done -> {
            if (done.isSuccessful()) {
                final Object result = done.getResult();
                // getToken's string becomes the one success value; deleteToken's Task<Void> result
                // is null, so success carries no value.
                this.messaging.invokeSuccess(callbackId, result != null ? new Object[] {result} : new Object[0]);
            } else {
                this.messaging.reportError(callbackId, FirebaseMessaging.toApiError(done.getException()));
            }
        });
    }
}
