package ar.com.renmemex.play;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Registers this install with GCM and saves the token as "token" in the default shared
 * preferences, where NorbefenJS reads it.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // register may block, so it runs here on the IntentService worker thread, not the main
            // thread.
            String token = GoogleCloudMessaging.getInstance(this).register(getString(R.string.gcm_sender_id));
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("token", token).apply();
        } catch (IOException e) {
            // A failure keeps any earlier "token"; nothing retries until the service is started
            // again.
            Log.d(TAG, "Failed to complete token refresh", e);
        }
    }
}
