/*
 * Drives the firebase_messaging plugin through Host as a page would, reading each answer as the
 * script the bridge evaluates. The first test covers the token, two flags and topic subscription,
 * with their error codes. The second feeds a token and a message straight into MessagingService.
 * It checks that both reach the page as events, and that the message stays stored across a new
 * start of the app until it is deleted.
 */
package jp.co.gallarix.hybridapp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging.MessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class FirebaseMessagingTest {

    private static final String API = "firebase_messaging";

    @Test
    public void tokenFlagsAndTopics() {
        Host host = Host.launch();
        String token = host.call(API, "getFcmToken", null);
        // Callback ids count from 0 for each Host, so the first answer carries '0' and a token of
        // word characters and dashes; deleteToken, the second call, answers with '1'.
        assertTrue(token, token.matches("window\\['ok'\\].*, '0', \"[\\w-]+\"\\);"));
        assertTrue(host.call(API, "deleteToken", null).endsWith("'1');"));

        host.call(API, "setAutoInitEnabled", "{\"enabled\":false}");
        assertTrue(host.call(API, "isAutoInitEnabled", null).endsWith(", false);"));
        host.call(API, "setDeliveryMetricsExportToBigQuery", "{\"enabled\":true}");
        assertTrue(host.call(API, "deliveryMetricsExportToBigQueryEnabled", null).endsWith(", true);"));
        // Without an "enabled" field the call fails with code 1; a topic holding a space fails
        // with 1001.
        assertTrue(host.call(API, "setAutoInitEnabled", "{}").contains("\"code\":1"));

        assertTrue(host.call(API, "subscribeToTopic", "{\"topic\":\"news\"}").startsWith("window['ok']"));
        assertTrue(host.call(API, "subscribeToTopic", "{\"topic\":\"no spaces\"}").contains("\"code\":1001"));
    }

    @Test
    public void deliveredMessagesReachThePageAndStayUntilDeleted() {
        Host host = Host.launch();
        assertTrue(host.call(API, "getMessages", null).endsWith(", []);"));
        // The service is built apart from the activity; pump then runs what it posted to the main
        // thread, so the page sees the events.
        MessagingService service = Robolectric.buildService(MessagingService.class).create().get();

        service.onNewToken("token-2");
        host.pump();
        assertNotNull(host.find("'firebase_messaging_new_token', {\"token\":\"token-2\"}"));

        Bundle extras = new Bundle();
        extras.putString("from", "sender");
        extras.putString("google.message_id", "m-1");
        extras.putString("title", "Hello");
        service.onMessageReceived(new RemoteMessage(extras));
        host.pump();
        String event = host.find("'firebase_messaging_message_received'");
        // The message's uuid, 36 hex digits and dashes, is kept to find the stored message after
        // the restart and to delete it.
        Matcher uuid = Pattern.compile("\"uuid\":\"([0-9a-f-]{36})\"").matcher(event);
        assertTrue(event, uuid.find() && event.contains("\"data\":{\"title\":\"Hello\"}"));

        // A new start of the app: a new plugin over the same database.
        ((MainApplication) RuntimeEnvironment.getApplication()).onCreate();
        String messages = host.call(API, "getMessages", null);
        assertTrue(messages, messages.contains("\"uuid\":\"" + uuid.group(1) + "\"") && messages.contains("\"messageId\":\"m-1\""));

        host.call(API, "deleteMessage", "{\"uuid\":\"" + uuid.group(1) + "\"}");
        assertTrue(host.call(API, "getMessages", null).endsWith(", []);"));
    }
}
