package ar.com.renmemex.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.norbefen.NorbefenJS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Recorder is shadowed in every test, so each can read the URLs the WebView loaded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Recorder.class)
public class AppTest {

    /** Stands in for the device's Play Services, which Robolectric lacks. */
    @Implements(GooglePlayServicesUtil.class)
    public static class PlayServices {
        /**
         * Static because the shadowed method is static; each test sets it before launching.
         */
        static int result;

        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            return result;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void openLoadsThePageWithTheBridgeUnderASplash() {
        MainActivity activity = launch();
        assertEquals("https://localhost/index.html", shadowOf(Page.webView(activity)).getLastLoadedUrl());
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        // The splash stays up until the page calls removeSplashScreen on the bridge.
        Page.bridge(activity).removeSplashScreen();
        assertFalse(splash.isShowing());
    }

    @Test
    public void coldStartFromANotificationInTheBackground() {
        Intent intent = new Intent(app, MainActivity.class).putExtra("json", "{\"title\":\"T\"}")
                .putExtra("cdvStartInBackground", true);
        // "cdvStartInBackground" sends the task to the back, yet the bridge still hands the page
        // the "json" extra.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertEquals("{\"title\":\"T\"}", Page.bridge(activity).getIntent());
    }

    @Test
    public void missingPlayServicesShowTheirErrorDialog() {
        MainActivity activity = launch();
        // Without the PlayServices shadow, the check reports Play Services missing, so the first
        // dialog shown is its error dialog, registration never starts and the activity stays open.
        Dialog error = ShadowDialog.getShownDialogs().get(0);
        assertTrue(error instanceof AlertDialog && error.isShowing());
        assertNull(shadowOf(activity).getNextStartedService());
        assertFalse(activity.isFinishing());
    }

    @Test
    @Config(shadows = PlayServices.class, instrumentedPackages = "com.google.android.gms.common")
    public void availablePlayServicesStartRegistration() {
        PlayServices.result = ConnectionResult.SUCCESS;
        Intent started = shadowOf(launch()).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    @Config(shadows = PlayServices.class, instrumentedPackages = "com.google.android.gms.common")
    public void unsupportedDeviceFinishes() {
        // A result that gives no error dialog makes the activity finish, leaving the splash as the
        // only dialog shown.
        PlayServices.result = ConnectionResult.INTERNAL_ERROR;
        MainActivity activity = launch();
        assertTrue(activity.isFinishing());
        assertEquals(1, ShadowDialog.getShownDialogs().size()); // only the splash
    }

    @Test
    public void registrationSavesTheTokenThatTheBridgeReads() {
        Intent intent = new Intent(app, RegistrationIntentService.class);
        RegistrationIntentService service = Robolectric.buildService(RegistrationIntentService.class, intent).create().get();
        service.onHandleIntent(intent);
        String token = PreferenceManager.getDefaultSharedPreferences(app).getString("token", "");
        assertFalse(token.isEmpty());
        // A second registration must keep the first token, not make a new one.
        service.onHandleIntent(intent);
        assertEquals(token, PreferenceManager.getDefaultSharedPreferences(app).getString("token", ""));
        launch();
        // The bridge logs only that a token is set, never its value.
        assertEquals("Token:<set>", ShadowLog.getLogsForTag("NorbefenJS").get(0).msg);
    }

    @Test
    public void sendEmailOpensAChooserForMailto() {
        MainActivity activity = launch();
        Page.bridge(activity).sendEmail("radio@renmemex.com.ar", "Hola");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertEquals("radio@renmemex.com.ar", email.getData().getSchemeSpecificPart());
        assertEquals("Hola", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void fullscreenSetsAndClearsTheImmersiveFlags() {
        MainActivity activity = launch();
        View decor = activity.getWindow().getDecorView();
        Page.bridge(activity).getFullscreen();
        int immersive = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // The mask checks the immersive flags alone, whatever other flags are set.
        assertEquals(immersive, decor.getSystemUiVisibility() & immersive);
        Page.bridge(activity).exitFullscreen();
        // Exiting must clear every other flag and leave exactly LAYOUT_STABLE.
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE, decor.getSystemUiVisibility());
    }

    @Test
    public void destroyWithoutAStreamReleasesTheBridge() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Id 0 is the one push messages are notified under; destroy must cancel it and unregister
        // the receiver for Intent.ACTION_MAIN, which RadioService broadcasts on.
        manager.notify(0, new Notification());
        controller.destroy();
        assertNull(shadowOf(manager).getNotification(0));
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .noneMatch(wrapper -> wrapper.getIntentFilter().hasAction(Intent.ACTION_MAIN)));
    }
}
