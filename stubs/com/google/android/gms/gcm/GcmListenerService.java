package com.google.android.gms.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for play-services-gcm's GcmListenerService, which no registry serves: hands each
 * delivered message, its sender ("from") and its data, to onMessageReceived off the main thread.
 */
public abstract class GcmListenerService extends IntentService {

    public GcmListenerService() {
        super("GcmListenerService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle data = intent.getExtras();
        String from = data.getString("from");
        data.remove("from");
        // Every message type reaches onMessageReceived here; the library routes deleted_messages
        // to onDeletedMessages.
        onMessageReceived(from, data);
    }

    public abstract void onMessageReceived(String from, Bundle data);
}
