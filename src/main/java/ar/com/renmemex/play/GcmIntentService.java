package ar.com.renmemex.play;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles a push message handed over by GcmBroadcastReceiver, posts it as a notification, then
 * releases the receiver's wake lock.
 */
public class GcmIntentService extends IntentService {
    
    public static final String TAG = "Norbefen-GCM";
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;
    public static final String CHANNEL_ID = "alert";
    public static final int NOTIFICATION_ID = 1;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // getExtras() returns null for an intent without extras, and the isEmpty() call below
        // would then throw before the wake lock is released.
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);
        // Send-error, deleted and normal messages all get the same handling; any other type only
        // skips to the wake lock release.
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type; any other message type
             * is ignored.
             * */
            if (GoogleCloudMessaging.
                    MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                try {
                    JSONObject gcmData = prepareGCM(extras);
                    sendNotification(gcmData);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            } else if (GoogleCloudMessaging.
                    MESSAGE_TYPE_DELETED.equals(messageType)) {
                try {
                    JSONObject gcmData = prepareGCM(extras);
                    sendNotification(gcmData);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            } else if (GoogleCloudMessaging.
                    MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                try {
                    JSONObject gcmData = prepareGCM(extras);
                    sendNotification(gcmData);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                // This log only runs for normal messages, and only after the notification has been
                // posted.
                Log.i(TAG, "Received: " + extras.toString());

            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }



    /**
     * Missing keys come back null from the Bundle, and JSONObject.put removes a key whose value is
     * null, so the result holds only the keys that were present.
     */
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

    /**
     * Every notification uses id 0, so a new message replaces the one still on screen.
     */
    private void sendNotification(JSONObject data) {
        try {
            Log.v("NORBEFEN-GCM", "Haciendo notificacion");
            createNotificationChannel();
            Intent activityIntent = new Intent(this, MainActivity.class);
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle extras = new Bundle();
            extras.putString("json", data.toString());
            // The same JSON travels both as the "json" extra and inside the URI query;
            // MainActivity.onNewIntent reads only the URI. Uri.encode keeps characters such as &
            // and # in the JSON from breaking the query.
            Uri messageUri = Uri.parse("norbefen://newMessage/?json="+Uri.encode(data.toString()));

            //Notification
            final Intent intent = new Intent(this, MainActivity.class);
            intent.putExtras(extras);
            intent.setData(messageUri);
            // getString throws JSONException when "text" was absent from the message, and the
            // catch below then logs the message instead of posting it.
            String alertText = data.getString("text");
            // Request code 0 with FLAG_ONE_SHOT: the intent can be sent only once.
            final PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                    intent, PendingIntent.FLAG_ONE_SHOT);
            
            NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.alerticon)
                    .setContentTitle(data.getString("title"))
                    .setAutoCancel(true)
                    .setChannelId(CHANNEL_ID)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(alertText))
                    .setContentText(alertText)
                    .setColor(Color.argb(255,34, 129, 188))
                    .setContentIntent(contentIntent);

            // Because prepareGCM drops null values, "image" is only present when the message
            // carried one.
            if (data.has("image")) {
                try {
                    Log.v(TAG, "Descargando imagen: " + data.getString("image"));
                    // On any download or decode failure the BigTextStyle set above is kept.
                    Bitmap mapImg = getRemoteImage(new URL(data.getString("image")));
                    if (mapImg != null) {
                        nBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(mapImg)
                                .setBigContentTitle(data.getString("title"))
                                .setSummaryText(data.getString("text")));
                    }

                } catch (Exception e) {
                    Log.v(TAG, "Error al descargar la imágen");
                    e.printStackTrace();
                }
            } else {
                nBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(alertText))
                    .setContentTitle(data.getString("title"));
            }

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            nBuilder.setSound(sound);
            //(in case that there are more notifications, put unique IDs
            notificationManager.notify(0, nBuilder.build());

        } catch (JSONException e) {
            Log.e(TAG, "Mensaje sin título o texto: " + data, e);
        }
    }
    
    //Descarga la imagen de Internet
    public Bitmap getRemoteImage(URL aURL) {
        Bitmap bitmap = null;

        try {
            URLConnection conn = aURL.openConnection();
            conn.connect();
            BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
            bitmap = BitmapFactory.decodeStream(bis);
            bis.close();
        } catch (IOException e) {
        }
        return bitmap;
    }

    /**
     * Calling this on every message is harmless: createNotificationChannel does not change a
     * channel that already exists with this id.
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
