package ar.com.renmemex.play;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.norbefen.NorbefenJS;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** The tests' view of the page that MainActivity loads, and a local HTTP server. */
final class Page {

    /** Keeps each URL loaded into the WebView: the native side's calls to the page among them. */
    @Implements(WebView.class)
    public static class Recorder extends ShadowWebView {
        /**
         * One list per shadowed WebView; tests read it through calls.
         */
        final List<String> loaded = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            loaded.add(url);
            // Calling super keeps ShadowWebView's last loaded URL, which AppTest reads.
            super.loadUrl(url);
        }
    }

    static WebView webView(Activity activity) {
        return activity.findViewById(100); // the id CordovaActivity gives its WebView
    }

    static List<String> calls(Activity activity) {
        // The cast needs Recorder among the test's @Config shadows.
        return ((Recorder) Shadow.extract(webView(activity))).loaded;
    }

    static NorbefenJS bridge(Activity activity) {
        return (NorbefenJS) shadowOf(webView(activity)).getJavascriptInterface("NorbefenJS");
    }

    /** Runs the main looper in small steps until the page got the call (javascript:call). */
    static void await(Activity activity, String call) throws InterruptedException {
        // At most 2000 rounds of 10 ms looper time and 2 ms real sleep, about 4 s of wall time, so
        // work on other threads can post back to the page.
        for (int i = 0; i < 2000 && !calls(activity).contains("javascript:" + call); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
        assertTrue(call + " not in " + calls(activity), calls(activity).contains("javascript:" + call));
    }

    /** Serves the bytes at the path on localhost; other paths get 404. */
    static HttpServer serve(final String path, final byte[] body) throws IOException {
        // Port 0 takes any free port; url reads the one bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals(path);
            // -1 sends no body with the 404; for 200 the length must equal the bytes written.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }
}
