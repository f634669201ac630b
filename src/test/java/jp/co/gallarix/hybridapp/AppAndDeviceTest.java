/*
 * Robolectric tests that drive the application, contents, device and network APIs through Host,
 * then check the returned script or the activity, window, vibrator shadow and connectivity
 * callbacks. Answer ids count the calls made to one API within one host, starting at 0. For
 * device: getDisplayInfo 0, keepScreenOn 1 and 2, setScreenBrightnessLevel 3,
 * getScreenBrightnessLevel 4, and so on up to beep at 9.
 */
package jp.co.gallarix.hybridapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.co.gallarix.hybridapp.appbase.ContentsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

@RunWith(RobolectricTestRunner.class)
public class AppAndDeviceTest {

    /**
     * Leaves the call unclosed so a caller can append extra answer arguments before ");".
     */
    private static String ok(Host host, String api, String id) {
        return "window['ok'] && window['ok']('" + host.locationId + "', '" + api + "', '" + id + "'";
    }

    /**
     * Reads the window's current attributes each time, so every assertion sees the latest
     * setAttributes.
     */
    private static WindowManager.LayoutParams attributes(Host host) {
        return host.activity.getWindow().getAttributes();
    }

    @Test
    public void applicationOpensItsSettingsAndTerminates() {
        Host host = Host.launch();
        // Robolectric records the started settings intent instead of opening it, so its action and
        // data can be checked.
        assertEquals(ok(host, "application", "0") + ");", host.call("application", "openApplicationSettings", null));
        Intent settings = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data is the "package" scheme with the app's own package name, as built by
        // Uri.fromParts.
        assertEquals(Uri.parse("package:jp.co.gallarix.hybridapp"), settings.getData());

        // This is the second application call, so its id is "1".
        assertEquals(ok(host, "application", "1") + ");", host.call("application", "terminate", null));
        assertTrue(host.activity.isFinishing());
    }

    /**
     * Writes a zip into the cache directory, one small HTML entry per name, and returns its file
     * URI. With no names the zip has no entries.
     */
    private static String archive(Context context, String name, String... entries) throws Exception {
        File file = new File(context.getCacheDir(), name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
                zip.write(("<html>" + entry + "</html>").getBytes(StandardCharsets.UTF_8));
            }
        }
        return Uri.fromFile(file).toString();
    }

    @Test
    public void loadContentsInstallsANewerVersionThatSurvivesARestart() throws Exception {
        Host host = Host.launch();
        String source = archive(host.activity, "v13.zip", "index.html", "news.html");
        host.start("contents", "loadContents",
                "{\"version\":13,\"source\":\"" + source + "\",\"loadUrl\":\"hybridapp://news.html\"}");
        String contents = ContentsManager.getInstance().contentsUrl(host.activity);
        host.waitFor(() -> host.activity.contentsFragment.webViewReady
                && (contents + "news.html").equals(host.webView().getUrl()));
        assertTrue(new File(host.activity.getFilesDir(), "contents/news.html").exists());
        host.loaded();

        // Reinstalling the same version, or omitting the version, is rejected with code 1. A newer
        // version whose source file does not exist fails with 1000.
        assertTrue(host.call("contents", "loadContents", "{\"version\":13,\"source\":\"" + source + "\"}")
                .contains("\"code\":1,"));
        assertTrue(host.call("contents", "loadContents", "{\"source\":\"" + source + "\"}").contains("\"code\":1,"));
        assertTrue(host.call("contents", "loadContents", "{\"version\":14,\"source\":\"" + source + "x\"}")
                .contains("\"code\":1000"));
        // An empty archive fails the install and keeps the installed contents.
        String broken = archive(host.activity, "empty.zip");
        assertTrue(host.call("contents", "loadContents", "{\"version\":14,\"source\":\"" + broken + "\"}")
                .contains("\"code\":1001"));
        assertTrue(new File(host.activity.getFilesDir(), "contents/news.html").exists());

        // Destroys the activity and zeroes the in-memory version. Running the application's
        // onCreate again must then restore 13 from what the install stored.
        host.controller.pause().stop().destroy();
        ContentsManager.getInstance().contentsVersion = 0;
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals(13, ContentsManager.getInstance().contentsVersion);
    }

    @Test
    public void deviceAnswersAndSetsTheScreen() {
        Host host = Host.launch();
        String info = host.call("device", "getDisplayInfo", null);
        // Every key must appear in the display info; only the orientation and preferred
        // orientations are checked by value.
        for (String key : new String[] {"\"orientation\":\"portrait\"", "\"width\":", "\"height\":", "\"density\":",
                "\"preferredOrientation\":[\"portrait\",\"landscape\"]"}) {
            assertTrue(info, info.contains(key));
        }

        host.call("device", "keepScreenOn", "{\"on\":true}");
        assertTrue((attributes(host).flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        host.call("device", "keepScreenOn", "{\"on\":false}");
        assertEquals(0, attributes(host).flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Level 40 becomes window brightness 0.4, which is level / 100, and the answer echoes 40
        // as an extra argument.
        assertEquals(ok(host, "device", "3") + ", 40);", host.call("device", "setScreenBrightnessLevel", "{\"level\":40}"));
        assertEquals(0.4f, attributes(host).screenBrightness, 0.001f);
        assertEquals(ok(host, "device", "4") + ", 40);", host.call("device", "getScreenBrightnessLevel", null));
        // Reset puts screenBrightness back to -1, the window's follow-the-system value. A get
        // after that fails with code 3.
        host.call("device", "resetScreenBrightnessLevel", null);
        assertEquals(-1f, attributes(host).screenBrightness, 0f);
        assertTrue(host.call("device", "getScreenBrightnessLevel", null).contains("\"code\":3"));

        // "landscape" maps to SENSOR_LANDSCAPE; an unknown name such as "sideways" fails with code
        // 1.
        assertTrue(host.call("device", "setScreenOrientation", "{\"orientation\":\"landscape\"}").endsWith(", \"landscape\");"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, host.activity.getRequestedOrientation());
        assertTrue(host.call("device", "setScreenOrientation", "{\"orientation\":\"sideways\"}").contains("\"code\":1"));

        assertEquals(ok(host, "device", "9") + ");", host.call("device", "beep", "{\"times\":2}"));

        // Going to the background clears the brightness the page set.
        host.call("device", "setScreenBrightnessLevel", "{\"level\":70}");
        // Pausing posts work to the main looper, so pump runs it before the brightness is checked.
        host.controller.pause();
        host.pump();
        assertEquals(-1f, attributes(host).screenBrightness, 0f);
    }

    @Test
    public void deviceVibratesForADurationOrAPattern() {
        Host host = Host.launch();
        Vibrator vibrator = (Vibrator) host.activity.getSystemService(Context.VIBRATOR_SERVICE);
        // One duration is passed to the vibrator as is.
        assertEquals(ok(host, "device", "0") + ");", host.call("device", "vibrate", "{\"milliseconds\":300}"));
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
        // An array becomes a pattern with a leading 0 delay: [200,100,300] gives {0,200,100,300}.
        host.call("device", "vibrate", "{\"milliseconds\":[200,100,300]}");
        assertArrayEquals(new long[] {0, 200, 100, 300}, shadowOf(vibrator).getPattern());
        assertTrue(host.call("device", "vibrate", "{\"milliseconds\":\"abc\"}").contains("\"code\":1"));
    }

    @Test
    public void theActivityHearsTheNetworkGoAndComeBack() {
        Host host = Host.launch();
        ConnectivityManager manager = (ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every registered network callback is told the network is lost. After the pump, the
        // activity's networkConnected value turns false, and turns true again after onAvailable.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            callback.onLost(ShadowNetwork.newInstance(1));
        }
        host.pump();
        assertEquals(Boolean.FALSE, host.activity.networkConnected.getValue());
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        host.pump();
        assertEquals(Boolean.TRUE, host.activity.networkConnected.getValue());
    }
}
