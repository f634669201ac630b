package jp.co.gallarix.hybridapp;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command: launches BaseActivity under Robolectric as the launcher does, or with a deep
 * link (an argument with "://"), or with an intent action (and an optional URL as its data and
 * notification click URL); lets the contents install, then prints the URL the WebView loaded and
 * each script the bridge evaluated.
 */
public final class Start {

    public static void main(String[] args) {
        System.setProperty("start.args", String.join(" ", args));
        Result result = new JUnitCore().run(Run.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // The app's worker threads would keep the JVM alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void start() {
            String[] args = System.getProperty("start.args").trim().split(" ");
            Intent intent;
            if (args[0].isEmpty()) {
                intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            } else if (args[0].contains("://")) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(args[0])).addCategory(Intent.CATEGORY_BROWSABLE);
            } else {
                intent = new Intent(args[0]);
                if (args.length > 1) {
                    intent.setData(Uri.parse(args[1])).putExtra("native_notification_click_url", args[1]);
                }
            }
            Host host = new Host(intent);
            System.out.println("loaded: " + host.webView().getUrl());
            host.scripts.forEach(script -> System.out.println("evaluated: " + script));
        }
    }
}
