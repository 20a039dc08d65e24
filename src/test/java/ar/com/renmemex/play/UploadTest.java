package ar.com.renmemex.play;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;

import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.gotev.uploadservice.UploadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import uploadserver.UploadServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Recorder.class)
public class UploadTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpContext server;
    private File stored;
    private Headers headers;
    private MainActivity activity;

    @Before
    public void launch() throws IOException {
        // The server stores uploads here, so the test can compare the bytes.
        stored = folder.newFolder("server");
        server = UploadServer.start(8642, stored); // the upload_url setting's port
        // The filter keeps only the last request's headers, then passes it on.
        server.getFilters().add(new Filter() {
            @Override
            public void doFilter(HttpExchange exchange, Chain chain) throws IOException {
                headers = exchange.getRequestHeaders();
                chain.doFilter(exchange);
            }

            @Override
            public String description() {
                return "keeps the request's headers";
            }
        });
        // X-Device-UUID must carry this ANDROID_ID.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.getServer().stop(0);
    }

    @Test
    public void uploadFileSendsTheFileAndReportsCompletion() throws Exception {
        File file = folder.newFile("nota.mp3");
        byte[] bytes = "audio del oyente".getBytes(StandardCharsets.UTF_8);
        Files.write(file.toPath(), bytes);
        String id = Page.bridge(activity).uploadFile(file.getPath(), "tok", "audio/mpeg", "radio1");
        System.gc(); // uploadservice holds the delegate only weakly

        Intent started = shadowOf(app).getNextStartedService();
        // Robolectric only records the UploadService start; building it runs the upload.
        Robolectric.buildService(UploadService.class, started).create().startCommand(0, 1);
        Page.await(activity, "uploadEvent('" + id + "', 'complete', false)");
        assertArrayEquals(bytes, Files.readAllBytes(new File(stored, "nota.mp3").toPath()));
        // The name goes Base64-encoded: "nota.mp3" gives "bm90YS5tcDM=".
        assertEquals("bm90YS5tcDM=", headers.getFirst("file-name"));
        assertEquals("audio/mpeg", headers.getFirst("file-type"));
        assertEquals("radio1", headers.getFirst("outlet"));
        assertEquals("tok", headers.getFirst("X-Nuntium-Token"));
        assertEquals("device-1", headers.getFirst("X-Device-UUID"));
        // Completion shows its own notification with Spanish texts.
        Notification done = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Subida de archivo", done.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Archivo subido", done.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void emptyPathSendsNothing() {
        // An empty path gives an empty id and starts no upload.
        assertEquals("", Page.bridge(activity).uploadFile("", "tok", "audio/mpeg", "radio1"));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
