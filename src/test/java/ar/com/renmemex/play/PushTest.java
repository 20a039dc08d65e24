package ar.com.renmemex.play;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Recorder.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);
    private HttpServer server;

    @Before
    public void serveImage() throws Exception {
        // The splash drawable is a real PNG, so the big picture can be decoded.
        server = Page.serve("/image.png", Files.readAllBytes(Paths.get("src/main/res/drawable/splash.png")));
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** The GCM RECEIVE broadcast to the app, then GcmIntentService handed what the receiver started. */
    private Notification receive(String image) {
        return deliver(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("title", "Titular").putExtra("text", "Texto & más").putExtra("image", image));
    }

    private Notification deliver(Intent message) {
        app.sendBroadcast(message);
        // Idling delivers the broadcast to GcmBroadcastReceiver; Robolectric only records the
        // service start, so the test builds GcmIntentService and handles the intent itself.
        shadowOf(getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);
        // Push messages are notified under id 0; null means nothing was posted.
        return shadowOf(manager).getNotification(0);
    }

    /** The message handed to MyGcmListenerService, run to its end. */
    private Notification listen(Intent message) {
        Robolectric.buildService(MyGcmListenerService.class, message.setClass(app, MyGcmListenerService.class))
                .create().startCommand(0, 1);
        // Every looper is idled, not only the main one, as the listener handles the message off
        // the main thread.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        return shadowOf(manager).getNotification(0);
    }

    @Test
    public void receivedMessageIsNotifiedWithItsImage() throws Exception {
        Notification notification = receive(Page.url(server, "/image.png"));
        assertEquals("alert", notification.getChannelId());
        assertEquals("Titular", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Texto & más", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Notification.BigPictureStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("Titular", new JSONObject(tap.getStringExtra("json")).getString("title"));
        // The tap carries the message twice: in the "json" extra and in the "json" query parameter
        // of its data URI.
        assertEquals("Texto & más", new JSONObject(tap.getData().getQueryParameter("json")).getString("text"));
        // The wake lock taken by startWakefulService must be released once the service is done.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void listenerServiceNotifiesTheMessage() {
        Notification notification = listen(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "renmemex-play").putExtra("title", "Titular").putExtra("text", "Texto"));
        assertEquals("alert", notification.getChannelId());
        assertEquals("Titular", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Texto", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void messagesWithoutTitleOrTextAreOnlyLoggedAndReleaseTheWakeLock() {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("outlet", "radio1");
        assertNull(deliver(message));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The listener path must post nothing for the same message either.
        assertNull(listen(message));
    }

    @Test
    public void openingTheNotificationHandsTheMessageToThePage() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Intent tap = shadowOf(receive(null).contentIntent).getSavedIntent();
        // A tap while the activity runs arrives through newIntent.
        controller.newIntent(tap);
        shadowOf(getMainLooper()).idle();
        // Index 0 is the page itself; the tap must reach the page as fireNorbefenGCM and cancel
        // the notification.
        assertEquals("javascript:fireNorbefenGCM({\"title\":\"Titular\",\"text\":\"Texto & más\"})",
                Page.calls(controller.get()).get(1));
        assertNull(shadowOf(manager).getNotification(0));
    }

    @Test
    public void unfetchableImagesAndMalformedJson() {
        // A 404 image still notifies the text, only without a picture.
        Notification notification = receive(Page.url(server, "/missing.png"));
        assertEquals("Texto & más", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Truncated JSON reaches the page as null instead of failing.
        controller.newIntent(new Intent().setData(Uri.parse("norbefen://newMessage/?json=" + Uri.encode("{\"title\":"))));
        shadowOf(getMainLooper()).idle();
        assertEquals("javascript:fireNorbefenGCM(null)", Page.calls(controller.get()).get(1));
    }
}
