package ar.com.renmemex.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;

import com.norbefen.NorbefenJS;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Recorder.class)
public class RadioTest {

    private HttpServer server;
    private Application app;
    private RadioService radio;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private NorbefenJS bridge;

    @Before
    public void launch() throws Exception {
        // Silent MPEG-1 layer III frames: 128 kbit/s, 44.1 kHz, 417 bytes each
        byte[] mp3 = new byte[417 * 1000];
        // Each frame is 144 × 128000 / 44100 = 417 bytes with no padding; 1000 frames of 1152
        // samples last about 26 s.
        for (int i = 0; i < mp3.length; i += 417) {
            mp3[i] = (byte) 0xFF;
            mp3[i + 1] = (byte) 0xFB;
            mp3[i + 2] = (byte) 0x90;
        }
        server = Page.serve("/radio.mp3", mp3);
        app = RuntimeEnvironment.getApplication();
        radio = Robolectric.buildService(RadioService.class).create().get();
        // Binding yields this instance's binder, so the activity drives the same service the test
        // inspects.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RadioService.class), radio.onBind(null));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        bridge = Page.bridge(activity);
        // Starts made during launch are dropped, so getNextStartedService returns the radio's
        // start.
        shadowOf(app).clearStartedServices();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void play(String outlet) throws Exception {
        bridge.playStream(Page.url(server, "/radio.mp3"), outlet);
        // The outlet name must match the one quoted in the event.
        Page.await(activity, "streamEvent(1,'" + outlet + "')");
    }

    /** Delivers RadioService's own intent to it, as the system would. */
    private void startRadio(Intent intent) {
        // Called directly, since Robolectric only records startService.
        radio.onStartCommand(intent, 0, 1);
    }

    @Test
    public void playStreamLoadsPlaysAndStartsTheRadioService() throws Exception {
        play("radio1");
        // Index 0 is the page load, so streamEvent 3 is the first call after it.
        assertEquals("javascript:streamEvent(3,'radio1')", Page.calls(activity).get(1));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RadioService.class.getName(), started.getComponent().getClassName());
        assertEquals("action_play", started.getAction());
        assertTrue(started.getBooleanExtra("fromUI", false));
        // Playing binds RadioService once as well as starting it.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void pauseStreamReleasesThePlayer() throws Exception {
        play("radio1");
        bridge.pauseStream();
        shadowOf(getMainLooper()).idle();
        assertEquals("javascript:streamEvent(0,'radio1')", last());
    }

    @Test
    public void notificationPauseStopsAndPlayResumes() throws Exception {
        bridge.playStream(Page.url(server, "/missing.mp3"), "bad"); // resuming plays the last URL, not this one
        Page.await(activity, "streamEvent(4,'bad')");
        play("radio1");
        // The page's own start carries "fromUI", so it is not broadcast back.
        startRadio(shadowOf(app).getNextStartedService());
        shadowOf(getMainLooper()).idle();
        assertEquals("javascript:streamEvent(1,'radio1')", last()); // a start from the page is not echoed
        Notification.Action pause = notification().actions[0];
        assertEquals("Pausar", pause.title.toString());

        // The notification's action lacks "fromUI", so it is broadcast and the page gets
        // streamEvent 0.
        startRadio(shadowOf(pause.actionIntent).getSavedIntent());
        shadowOf(getMainLooper()).idle();
        assertEquals("javascript:streamEvent(0,'radio1')", last());
        Notification.Action resume = notification().actions[0];
        assertEquals("Reproducir", resume.title.toString());

        // Clearing lets await see a new streamEvent 1, not the one from the first play.
        Page.calls(activity).clear();
        startRadio(shadowOf(resume.actionIntent).getSavedIntent());
        Page.await(activity, "streamEvent(1,'radio1')");
    }

    @Test
    public void updateNotificationShowsWhatIsPlaying() throws Exception {
        bridge.updateNotification("Antes", "de sonar", "radio1"); // the radio service is not bound yet
        play("radio1");
        startRadio(shadowOf(app).getNextStartedService());
        bridge.updateNotification("Tema", "Artista", "radio1");
        assertEquals("Tema", notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Artista", notification().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void streamErrorsAndOutletChanges() throws Exception {
        bridge.playStream(Page.url(server, "/missing.mp3"), "bad");
        Page.await(activity, "streamEvent(4,'bad')");

        play("radio1");
        play("radio2");
        // Switching outlets must end the old one before the new one's first event.
        assertTrue(Page.calls(activity).indexOf("javascript:streamEvent(0,'radio1')")
                < Page.calls(activity).indexOf("javascript:streamEvent(3,'radio2')"));
    }

    @Test
    public void destroyAfterPlayingReleasesTheRadio() throws Exception {
        play("radio1");
        controller.destroy();
        // Destroy after playing must both stop and unbind RadioService.
        assertEquals(RadioService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    private Notification notification() {
        return shadowOf(radio).getLastForegroundNotification();
    }

    private String last() {
        return Page.calls(activity).get(Page.calls(activity).size() - 1);
    }
}
