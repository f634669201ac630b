/*
 * Stand-in for Firebase Cloud Messaging's client (com.google.firebase:firebase-messaging), whose
 * push service is a Google server that can't be had here. Only the members the app calls. It does
 * the work itself: a token is made on the first request and kept until deleted, topic names are
 * checked as the service checks them, the flags are kept; answers are play-services Tasks.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.regex.Pattern;

public class FirebaseMessaging {

    private static final Pattern TOPIC_NAME = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final SecureRandom random = new SecureRandom();
    private String token;
    private boolean autoInitEnabled = true;
    private boolean deliveryMetricsExportToBigQuery;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized Task<String> getToken() {
        if (token == null) {
            byte[] bytes = new byte[32];
            random.nextBytes(bytes);
            token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        }
        return Tasks.forResult(token);
    }

    public synchronized Task<Void> deleteToken() {
        token = null;
        return Tasks.forResult(null);
    }

    public synchronized boolean isAutoInitEnabled() {
        return autoInitEnabled;
    }

    public synchronized void setAutoInitEnabled(boolean enabled) {
        autoInitEnabled = enabled;
    }

    public synchronized boolean deliveryMetricsExportToBigQueryEnabled() {
        return deliveryMetricsExportToBigQuery;
    }

    public synchronized void setDeliveryMetricsExportToBigQuery(boolean enable) {
        deliveryMetricsExportToBigQuery = enable;
    }

    public Task<Void> subscribeToTopic(String topic) {
        return checkTopic(topic);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        return checkTopic(topic);
    }

    /**
     * The service takes a topic name of 1 to 900 letters, digits and -_.~% only.
     */
    private static Task<Void> checkTopic(String topic) {
        if (topic == null || !TOPIC_NAME.matcher(topic).matches()) {
            return Tasks.forException(new IllegalArgumentException("Invalid topic name: " + topic));
        }
        return Tasks.forResult(null);
    }
}
