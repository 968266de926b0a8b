// Stands in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessagingService: a
// plain Service that subclasses extend; onNewToken is called by whoever delivers a token.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
