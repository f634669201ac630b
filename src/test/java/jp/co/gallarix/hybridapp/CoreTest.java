/*
 * Robolectric tests of the activity's core behaviour. They cover extracting the bundled contents
 * on first launch and the intents that choose the start page. They check the back key and status
 * bar rules set per page, and the console answers sent back through the bridge.
 */
package jp.co.gallarix.hybridapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.KeyEvent;

import java.io.File;

import jp.co.gallarix.hybridapp.appbase.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    private static String contents(Host host) {
        return Uri.fromFile(new File(host.activity.getFilesDir(), "contents")) + "/";
    }

    @Test
    public void launcherExtractsTheContentsOnceAndShowsTheStartPage() throws Exception {
        Host first = Host.launch();
        assertEquals(contents(first) + "index.html", first.webView().getUrl());
        File marker = new File(first.activity.getFilesDir(), "contents/marker");
        // A marker made inside the extracted folder must survive a second launch, showing the
        // contents were not extracted over again.
        assertTrue(marker.createNewFile());
        first.controller.pause().stop().destroy();

        Host second = Host.launch();
        assertEquals(contents(second) + "index.html", second.webView().getUrl());
        assertTrue("extracted again", marker.exists());
    }

    @Test
    public void intentsOpenTheirPages() {
        // A browsable VIEW deep link opens the page it names.
        Host deepLink = new Host(new Intent(Intent.ACTION_VIEW, Uri.parse("hybridapp://second.html"))
                .addCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(contents(deepLink) + "second.html", deepLink.webView().getUrl());

        // A notification click opens the URL in its extra, query string included.
        Host notification = new Host(new Intent("NATIVE_NOTIFICATION_CLICK_ACTION")
                .putExtra("native_notification_click_url", "hybridapp://second.html?from=push"));
        assertEquals(contents(notification) + "second.html?from=push", notification.webView().getUrl());

        Host running = Host.launch();
        // An internal VIEW intent reaching a running activity loads the page and switches
        // launchMode to INTERNAL.
        running.controller.newIntent(new Intent("action.VIEW_INTERNAL", Uri.parse("hybridapp://second.html")));
        running.pump();
        assertEquals(contents(running) + "second.html", running.webView().getUrl());
        assertEquals(BaseActivity.LaunchMode.INTERNAL, running.activity.launchMode);

        // Recreation keeps the INTERNAL launch mode and rebuilds the contents fragment.
        running.controller.recreate();
        BaseActivity recreated = running.controller.get();
        assertEquals(BaseActivity.LaunchMode.INTERNAL, recreated.launchMode);
        assertNotNull(recreated.contentsFragment);
    }

    @Test
    public void backKeyAndStatusBarFollowThePageRules() {
        Host host = Host.launch();
        // The start page's rule leaves the back key to the system and colours the bar.
        assertEquals(Color.parseColor("#1565C0"), host.activity.getWindow().getStatusBarColor());
        // False leaves the back key to the system, and no backbutton event reaches the page.
        assertFalse(host.activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        host.pump();
        assertNull(host.find("'backbutton'"));

        host.activity.contentsFragment.loadUrl("hybridapp://second.html");
        host.loaded();
        assertEquals(Color.WHITE, host.activity.getWindow().getStatusBarColor());
        // On the second page the activity consumes the key and sends the page a backbutton event
        // with null arguments.
        assertTrue(host.activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        host.pump();
        assertEquals("window['ev'] && window['ev']('" + host.locationId + "', null, 'backbutton', null);",
                host.find("'backbutton'"));
    }

    @Test
    public void pageCallsTheConsoleThroughTheBridge() {
        Host host = Host.launch();
        // The first console call gets id 0. A log with no message fails as id 1 with a null error,
        // and an API that does not exist fails with code 4.
        assertEquals("window['ok'] && window['ok']('" + host.locationId + "', 'console', '0');",
                host.call("console", "log", "{\"message\":\"hello\"}"));
        assertEquals("window['err'] && window['err']('" + host.locationId + "', 'console', '1', null);",
                host.call("console", "log", "{}"));
        assertTrue(host.call("camera", "open", "{}").contains("\"code\":4"));
    }
}
