package ar.com.renmemex.play;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Starts the app in Robolectric, its host here: mvn test -Dtest=Launch (left out of the test run). */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() {
        // Nothing is asserted: this prints the loaded URL and the names of the JavaScript
        // interfaces the activity added.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(100); // the id CordovaActivity gives its WebView
        // Read by field name, so this relies on ShadowWebView keeping a field named
        // "javascriptInterfaces".
        Map<String, Object> interfaces = ReflectionHelpers.getField(shadowOf(webView), "javascriptInterfaces");
        System.out.println("Page loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("JavaScript interfaces: " + interfaces.keySet());
    }
}
