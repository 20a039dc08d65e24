package ar.com.renmemex.play;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.norbefen.NorbefenJS;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.apache.cordova.CordovaActivity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova host activity; receives notification taps and forwards the message payload to the page.
 */
public class MainActivity extends CordovaActivity
{

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private NorbefenJS norbefenJS;
    private static final String TAG = "MainActivity";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The page starts loading before norbefenJS is attached below.
        super.loadUrl(launchUrl);
        
        // GCM registration is only attempted when Play Services is available.
        if (checkPlayServices()) {
            // Start IntentService to register this application with GCM.
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }

        // enable Cordova apps to be started in the background
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }

        // extras may be null here; it is passed on as is.
        norbefenJS = new NorbefenJS(this, cordovaInterface, appView, extras);
        ((WebView) appView.getEngine().getView()).addJavascriptInterface(norbefenJS, "NorbefenJS");

        if(extras!=null) {
            Log.v("INTENT", extras.toString());
        }
    }

    @Override
    protected void onNewIntent(Intent intent){
        Log.v(TAG, "New intent");
        Uri data = intent.getData(); //norbefen://newMessage/?json=someJsonObject
        if (data != null) {
            String gcm_json = data.getQueryParameter("json"); // "someJsonObject"
            // Clears notification id 0, the only id the notification services post.
            sendBGjs("fireNorbefenGCM("+safeJson(gcm_json)+")");
            removeNotifications();
        }
    }

    // Only a well-formed JSON object reaches the page, never raw script
    private static String safeJson(String json) {
        if (json == null) {
            return "null";
        }
        try {
            return new JSONObject(json).toString();
        } catch (JSONException e) {
            return "null";
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        norbefenJS.destroy();
    }

    private void removeNotifications(){
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(0);
    }

    public void sendJS(String url)
    {
        super.loadUrl("javascript:" + url);
    }

    /**
     * Posts to the view's thread so callers on other threads can use it.
     */
    public void sendBGjs(final String url)
    {
        appView.getView().post(new Runnable() {
            @Override
            public void run() {
                appView.loadUrl("javascript:"+url);
            }
        });
    }


    /**
     * A recoverable error shows the resolution dialog, and the activity stays open; otherwise the
     * activity finishes. Both cases return false.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }
}
