/*
 * Bridges a Cordova WebView's JavaScript to native Android features: a splash dialog, immersive
 * fullscreen, an email chooser, one network audio stream played with ExoPlayer, and background
 * binary file uploads. Results go back to the page as "javascript:" calls (streamEvent,
 * uploadEvent) posted through sendBGjs. Stream state is shared by playStream, stopStream, the
 * player listener and the broadcast receiver: streamURL, outletPlaying, streamPlaying and
 * exoPlayer. Once playback first becomes ready, RadioService is started and bound, so
 * updateNotification only works after that. destroy() releases the player, unregisters the
 * receiver and stops and unbinds the service, so it must be called when the host goes away.
 */
package com.norbefen;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;

import ar.com.renmemex.play.R;
import ar.com.renmemex.play.RadioService;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

import java.io.File;

import net.gotev.uploadservice.BinaryUploadRequest;
import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadNotificationConfig;
import net.gotev.uploadservice.UploadService;
import net.gotev.uploadservice.UploadStatusDelegate;
import net.gotev.uploadservice.okhttp.OkHttpStack;

import okhttp3.OkHttpClient;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

public class NorbefenJS {

    /**
     * Only the constructor's token log uses this tag; the other logs pass literal tags.
     */
    private static String TAG = "NorbefenJS";

    private Context _context;
    private Dialog splashDialog;
    private CordovaInterface _cordovaInterface;
    private CordovaWebView _appView;
    private Bundle _extras;
    /**
     * Read once from the default preferences, and only checked to see whether it is set;
     * uploadFile takes its own token parameter, which shadows this field.
     */
    private String token;
    private BroadcastReceiver mReceiver;
    private OkHttpClient client;
    /**
     * Built once in the constructor and shared by every upload started from this object.
     */
    private UploadNotificationConfig notificationConfig;

    /**
     * Kept so that the receiver's play action can restart the last requested stream.
     */
    private String streamURL = "";
    private Boolean streamInitialized = false;
    private ExoPlayer exoPlayer = null;
    /**
     * Becomes true only when the player reports STATE_READY with playWhenReady set; any other
     * state change sets it back to false.
     */
    private Boolean streamPlaying = false;
    private String outletPlaying = "";

    /**
     * Stays null until playback has been ready at least once; destroy uses that to decide whether
     * to stop and unbind the service.
     */
    private Intent serviceIntent;
    /**
     * Filled asynchronously by mConnection once binding completes, so it can be null for a while
     * after playback starts.
     */
    private RadioService radioService;

    public NorbefenJS(Context context, CordovaInterface cordovaInterface, CordovaWebView appView, Bundle extras) {
        _context = context;
        _cordovaInterface = cordovaInterface;
        _appView = appView;
        _extras = extras;

        //Leo preferencias
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
        token = prefs.getString("token", "");

        Log.v(TAG, "Token:" + (token != null && !token.isEmpty() ? "<set>" : "<empty>"));
        // Passing true makes the splash remove itself after 3000 ms even if the page never calls
        // removeSplashScreen.
        showSplashScreen(true);

        // Play is acted on only when nothing is playing, and pause only while playing, so repeated
        // actions of the same kind are ignored.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String msg = intent.getStringExtra("RadioService");
                Log.i("NORBEFEN-SERVICE", msg);
                // Restarts with the last streamURL and outletPlaying, because the broadcast
                // carries no stream of its own.
                if (msg.equals("action_play") && !streamPlaying) {
                    playStream(streamURL, outletPlaying);
                }

                if (msg.equals("action_pause") && streamPlaying) {
                    stopStream();
                }
            }
        };

        // Matches broadcasts whose action is ACTION_MAIN and reads their "RadioService" extra.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MAIN);
        _context.registerReceiver(mReceiver, intentFilter);

        client = new OkHttpClient();
        // HTTP_STACK is static, so every upload in the process uses this client, and creating
        // another NorbefenJS replaces it.
        UploadService.HTTP_STACK = new OkHttpStack(client);

        notificationConfig = new UploadNotificationConfig()
                .setTitleForAllStatuses(_context.getString(R.string.uploader_title));
        notificationConfig.getCompleted().iconResourceID = R.drawable.alerticon;
        notificationConfig.getProgress().message = _context.getString(R.string.uploader_inProgressMessage);
        notificationConfig.getError().message = _context.getString(R.string.uploader_errorMessage);
        notificationConfig.getCompleted().message = _context.getString(R.string.uploader_completedMessage);
    }

    public void destroy() {
        // The player is released here but the field is not cleared, so the object should not be
        // used for playback after destroy.
        if (exoPlayer != null) {
            exoPlayer.stop();
            exoPlayer.release();
        }
        _context.unregisterReceiver(mReceiver);
        // unbindService pairs with the bindService call made when playback became ready.
        if (serviceIntent != null) {
            _context.stopService(serviceIntent);
            _context.unbindService(mConnection);
        }
        NotificationManager manager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notification whose id is 0.
        manager.cancel(0);
    }

    @JavascriptInterface
    public String getIntent() {
        String data = "";
        // Returns the "json" extra from the launch bundle, "" when there are no extras, and null
        // when the bundle lacks that key.
        if (_extras != null)
            data = _extras.getString("json");
        return data;
    }

    public static void hideSystemUI(Activity context) {
        // Set the IMMERSIVE flag.
        // Set the content to appear under the system bars so that the content
        // doesn't resize when the system bars hide and show.
        // Hide the nav bar and status bar
        context.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Setting only LAYOUT_STABLE clears every flag set by hideSystemUI in one call.
     */
    public static void showSystemUI(Activity context) {
        // Remove the hidden NavigationBar and Status Bar.
        context.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    /**
     * JavascriptInterface methods are called on a background thread, so view changes are posted to
     * the UI thread.
     */
    @JavascriptInterface
    public void getFullscreen() {
        _cordovaInterface.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                hideSystemUI(_cordovaInterface.getActivity());
            }
        });
    }

    @JavascriptInterface
    public void exitFullscreen() {
        _cordovaInterface.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                showSystemUI(_cordovaInterface.getActivity());
            }
        });
    }

    @JavascriptInterface
    public void sendEmail(String email, String title) {
        // The mailto URI carries the address, and the chooser lets the user pick the mail app.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, title);

        _context.startActivity(Intent.createChooser(emailIntent, "Send email..."));
    }

    @JavascriptInterface
    public void removeSplashScreen() {
        _cordovaInterface.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // The null and isShowing checks make a second call harmless, whether it comes from
                // the page or from the 3-second timer.
                if (splashDialog != null && splashDialog.isShowing()) {
                    splashDialog.dismiss();
                    splashDialog = null;
                }
            }
        });
    }

    public void showSplashScreen(final boolean hideAfterDelay) {
        final Activity activity = _cordovaInterface.getActivity();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                ImageView splash = new ImageView(activity);
                splash.setImageResource(R.drawable.splash);
                // The dialog is full screen and cannot be cancelled, so the back button cannot
                // dismiss it; only removeSplashScreen can.
                splashDialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                splashDialog.setContentView(splash);
                splashDialog.setCancelable(false);
                splashDialog.show();
                if (hideAfterDelay) {
                    // The Handler is created inside the UI-thread runnable, so the delayed removal
                    // also runs on the main looper.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            removeSplashScreen();
                        }
                    }, 3000);
                }
            }
        });
    }

    @JavascriptInterface
    public void playStream(String streamURL, String outlet) {
        // The URL is stored before any check, so the receiver replays this URL even when the call
        // below does nothing.
        this.streamURL = streamURL;

        Log.v("STREAM URL", streamURL);

        // Switching outlets while playing stops the old stream first. For example, with "a"
        // playing, playStream(url, "b") sends streamEvent(0,'a'), because outletPlaying is still
        // "a", releases the player, and then builds a new one for "b".
        if (!outlet.equals(outletPlaying) && streamPlaying) {
            /* Te intentaste conectar a una radio cuando el stream anterior estaba corriendo,
                   así que lo detengo y limpio el exoPlayer para poder arrancar uno nuevo */
            stopStream();
            streamPlaying = false;
        }

        // If the same outlet is already playing, only the log runs; a new URL for that outlet is
        // saved but is not played.
        if (!streamPlaying) {
            // 1. Instanciamos el player que vamos a usar

            String userAgentString = "Mozilla/5.0 (Android; RENMEMEX ExoPlayer; rv:40.0) Gecko/20100101 Firefox/40.0";
            Uri mp3Uri = Uri.parse(streamURL);
            // Produces DataSource instances through which media data is loaded.
            DefaultHttpDataSourceFactory dataSourceFactory = new DefaultHttpDataSourceFactory(userAgentString,
                    null, 2000, 5000, true);

            // This is a simple Extractor Media Source with this dataSource and Extractor Factory.
            MediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, new DefaultExtractorsFactory()) // Extractors Factory
                    .createMediaSource(mp3Uri);

            outletPlaying = outlet;

            // The player is null after stopStream or an error, so a new one is normally built. The
            // else branch reuses a player that exists but is not ready, for example while it is
            // still buffering.
            if (exoPlayer == null) {
                // The listener reports events with the outlet it was built for, even if a reused
                // player later plays another outlet.
                final String outletID = outlet;

                // streamEvent 3 is sent once before the player is built and again each time
                // loading starts.
                sendBGjs("streamEvent(3,'" + outletPlaying + "')");

                TrackSelector trackSelector = new DefaultTrackSelector();
                DefaultLoadControl loadControl = new DefaultLoadControl();

                exoPlayer = new SimpleExoPlayer.Builder(_context).setTrackSelector(trackSelector).setLoadControl(loadControl).build();

                exoPlayer.addListener(new Player.EventListener() {
                    @Override
                    public void onLoadingChanged(boolean isLoading) {
                        if (isLoading) {
                            sendBGjs("streamEvent(3,'" + outletID + "')");
                        }
                    }

                    @Override
                    public void onRepeatModeChanged(int repeatMode) {

                    }

                    @Override
                    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                    }

                    @Override
                    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                    }

                    @Override
                    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                        // Each transition to ready with playWhenReady sends event 1 and starts and
                        // binds the service again, replacing serviceIntent. Buffering, ended, idle
                        // or paused all clear streamPlaying, so the next playStream call goes
                        // ahead.
                        if (exoPlayer != null && exoPlayer.getPlayWhenReady() && playbackState == ExoPlayer.STATE_READY) {
                            sendBGjs("streamEvent(1,'" + outletID + "')");

                            serviceIntent = new Intent(_context, RadioService.class).putExtra("fromUI", true).putExtra("streamStatus", "playing");
                            serviceIntent.setAction("action_play");
                            _context.startService(serviceIntent);
                            _context.bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
                            streamPlaying = true;
                        } else {
                            streamPlaying = false;
                        }
                    }

                    @Override
                    public void onTimelineChanged(Timeline timeline, int reason) {
                    }

                    @Override
                    public void onPlayerError(ExoPlaybackException error) {
                        // Sends event 4, then releases and clears the player, so the next
                        // playStream builds a fresh one.
                        error.printStackTrace();
                        sendBGjs("streamEvent(4,'" + outletID + "')");
                        streamPlaying = false;
                        exoPlayer.release();
                        exoPlayer = null;
                    }

                    @Override
                    public void onPositionDiscontinuity(int reason) {
                    }
                });

                // prepare starts loading, and playWhenReady makes playback begin as soon as enough
                // is buffered, which leads to the STATE_READY branch above.
                exoPlayer.prepare(mediaSource);
                exoPlayer.setPlayWhenReady(true);
            } else {
                sendBGjs("streamEvent(3,'" + outletPlaying + "')");
                exoPlayer.prepare(mediaSource);
                exoPlayer.setPlayWhenReady(true);
            }
        } else {
            Log.v("NORBEFEN", "La radio ya se está reproduciendo");
        }
    }

    @JavascriptInterface
    public void pauseStream() {
        // Pausing a live stream releases the player completely; resuming goes through playStream
        // and rebuilds it.
        stopStream();
    }

    @JavascriptInterface
    public void stopStream() {
        // The null check allows a stop when nothing plays; event 0 is still sent with the last
        // outletPlaying.
        if (exoPlayer != null) {
            exoPlayer.stop();
            exoPlayer.release();
            exoPlayer = null;
        }

        streamPlaying = false;

        sendBGjs("streamEvent(0,'" + outletPlaying + "')");
    }

    @JavascriptInterface
    private void destroyPlayer() {
        exoPlayer.release();
    }

    @JavascriptInterface
    public void updateNotification(String title, String body, String outlet) {
        // This does nothing until the service has been bound.
        if (radioService != null) {
            radioService.updateNotification(title, body, outlet);
        }
    }

    private void sendBGjs(final String JSFunc) {
        // Posting to the WebView's view runs loadUrl on the UI thread, and events reach the page
        // in the order they were posted.
        _appView.getView().post(new Runnable() {
            @Override
            public void run() {
                _appView.loadUrl("javascript:" + JSFunc);
            }
        });
    }

    @JavascriptInterface
    public String uploadFile(String filePath, String token, String fileType, String outletSlug) {
        // Returns the upload id from startUpload, or "" if any step throws, such as a bad URL or
        // an unreadable file.
        String myId = "";
        try {

            myId = new BinaryUploadRequest(_context, _context.getString(R.string.upload_url))
                    .setFileToUpload(filePath)
                    .addHeader("file-name", Base64.encodeToString(new File(filePath).getName().getBytes("UTF-8"), Base64.NO_WRAP))
                    .addHeader("file-type", fileType)
                    .addHeader("outlet", outletSlug)
                    .addHeader("X-Nuntium-Token", token)
                    .addHeader("X-Device-UUID", Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID))
                    .setNotificationConfig(notificationConfig)
                    .setMaxRetries(10)
                    .setDelegate(uploadDelegate)
                    .startUpload();
        } catch (Exception exc) {
            Log.v("NORBEFEN-UPLOAD", exc.getMessage(), exc);
        }
        return myId;
    }

    // uploadservice keeps its delegate only through a weak reference: NorbefenJS holds it
    private UploadStatusDelegate uploadDelegate = new UploadStatusDelegate() {
        @Override
        public void onProgress(Context context, UploadInfo uploadInfo) {
            Log.v("NORBEFEN-UPLOADER", "Subiendo archivo... " + uploadInfo.getProgressPercent());
            // Every progress callback sends 'uploading' with false; error and cancelled send true,
            // and complete sends false.
            sendBGjs("uploadEvent('" + uploadInfo.getUploadId() + "', 'uploading', false)");
        }

        @Override
        public void onError(Context context, UploadInfo uploadInfo, ServerResponse serverResponse, Exception exception) {
            // a server's error answer comes with a null exception
            Log.e("NORBEFEN-UPLOADER", "Error al subir", exception);
            // The upload id lets the page match this event to the value returned by uploadFile.
            sendBGjs("uploadEvent('" + uploadInfo.getUploadId() + "', 'error', true)");
        }

        @Override
        public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {
            Log.v("NORBEFEN-UPLOADER", "Archivo subido! :)");
            sendBGjs("uploadEvent('" + uploadInfo.getUploadId() + "', 'complete', false)");
        }

        @Override
        public void onCancelled(Context context, UploadInfo uploadInfo) {
            Log.v("NORBEFEN-UPLOADER", "Archivo cancelado :(");
            sendBGjs("uploadEvent('" + uploadInfo.getUploadId() + "', 'cancelled', true)");
        }
    };

    /**
     * Binding completes asynchronously. The cast to LocalBinder assumes the service runs in this
     * process, and a disconnect leaves radioService set to the old instance.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            RadioService.LocalBinder radioBinder = (RadioService.LocalBinder) binder;
            radioService = radioBinder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };
}
