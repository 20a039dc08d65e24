package ar.com.renmemex.play;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives GCM messages and posts a notification built the same way as GcmIntentService, without
 * the image download.
 */
public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";
    public static final String CHANNEL_ID = "alert";
    
    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Only logged; the notification reads "title" and "text" instead.
        String message = data.getString("message");
        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Message: " + message);
        
        try {
            // A missing "title" or "text" makes getString throw in sendNotification, which then
            // logs the message instead of posting it.
            JSONObject gcmData = prepareGCM(data);
            sendNotification(gcmData);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private JSONObject prepareGCM(Bundle extras) throws JSONException {
        JSONObject message = new JSONObject();
        message.put("title", extras.getString("title"));
        message.put("text", extras.getString("text"));
        message.put("intent", extras.getString("intent"));
        message.put("outlet", extras.getString("outlet"));
        message.put("_lid", extras.getString("_lid"));
        message.put("image", extras.getString("image"));
        return message;
    }

    private void sendNotification(JSONObject data) {
        try {
            Log.v("NORBEFEN-GCM", "Haciendo notificacion");
            createNotificationChannel();

            Intent activityIntent = new Intent(this, MainActivity.class);
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle extras = new Bundle();
            extras.putString("json", data.toString());
            Uri messageUri = Uri.parse("norbefen://newMessage/?json="+Uri.encode(data.toString()));

            //Notification
            final Intent intent = new Intent(this, MainActivity.class);
            intent.putExtras(extras);
            intent.setData(messageUri);
            String alertText = data.getString("text");
            // Request code 0 with FLAG_ONE_SHOT, as in GcmIntentService, so the intent can be sent
            // only once.
            final PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                    intent, PendingIntent.FLAG_ONE_SHOT);

            NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.icon)
                    .setContentTitle(data.getString("title"))
                    .setAutoCancel(true)
                    .setChannelId(CHANNEL_ID)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(alertText))
                    .setContentText(alertText)
                    .setColor(Color.argb(255,34, 129, 188))
                    .setContentIntent(contentIntent);


            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            nBuilder.setSound(sound);
            //(in case that there are more notifications, put unique IDs
            notificationManager.notify(0, nBuilder.build());

        } catch (JSONException e) {
            Log.e(TAG, "Mensaje sin título o texto: " + data, e);
        }
    }

    /**
     * Creates the same "alert" channel as GcmIntentService; repeating the call is harmless.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
