package ar.com.renmemex.play;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

/**
 * Shows the radio's notification while a stream plays. Its play / pause action comes back here and
 * is broadcast as Intent.ACTION_MAIN with the extra "RadioService", which NorbefenJS acts on.
 */
public class RadioService extends Service {

    public static final String CHANNEL_ID = "radio";
    public static final int NOTIFICATION_ID = 2;
    private final IBinder binder = new LocalBinder();
    private boolean playing;
    private String title = "";
    private String body = "";

    public class LocalBinder extends Binder {
        public RadioService getService() {
            return RadioService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY below keeps the system from restarting this service with a null intent,
        // which getAction here relies on.
        String action = intent.getAction();
        // A start from the page is not echoed back to it
        if (!intent.getBooleanExtra("fromUI", false)) {
            // Only starts without "fromUI", such as the notification's action, are broadcast, so
            // the page hears of play or pause it did not ask for.
            sendBroadcast(new Intent(Intent.ACTION_MAIN).putExtra("RadioService", action));
        }
        // Any other action, null included, leaves the service paused.
        playing = "action_play".equals(action);
        showNotification();
        return START_NOT_STICKY;
    }

    public void updateNotification(String title, String body, String outlet) {
        this.title = title;
        this.body = body;
        showNotification();
    }

    private void showNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from Android O; the same id is created again on every show.
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.radio_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
        // The action offered is the opposite of the current state, so each tap toggles.
        Intent action = new Intent(this, RadioService.class).setAction(playing ? "action_pause" : "action_play");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.icon)
                .setChannelId(CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(body)
                .addAction(playing ? R.drawable.radio_pause : R.drawable.radio_play,
                        getString(playing ? R.string.radio_pause : R.string.radio_play),
                        PendingIntent.getService(this, 0, action, PendingIntent.FLAG_UPDATE_CURRENT));
        // Reusing NOTIFICATION_ID replaces the shown notification instead of adding one.
        startForeground(NOTIFICATION_ID, builder.build());
    }
}
