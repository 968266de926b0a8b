// Stands in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessaging: no push
// service is reached, so a subscription does nothing.
package com.google.firebase.messaging;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public void subscribeToTopic(String topic) {
    }
}
