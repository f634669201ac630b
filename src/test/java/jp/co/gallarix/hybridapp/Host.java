package jp.co.gallarix.hybridapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import jp.co.gallarix.hybridapp.appbase.BaseActivity;
import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app under Robolectric, started as the launcher or an intent starts it, with a page that
 * calls native APIs through the bridge as a page's script does: off the main thread, its answers
 * recorded as the scripts the bridge evaluates.
 */
public final class Host {

    private static final ExecutorService PAGE = Executors.newCachedThreadPool();

    public final ActivityController<BaseActivity> controller;
    public final BaseActivity activity;
    public final List<String> scripts = new ArrayList<>();
    public final String locationId = "page" + System.nanoTime();
    private String lastScript;
    private int nextCallbackId;

    public Host(Intent intent) {
        controller = Robolectric.buildActivity(BaseActivity.class, intent).setup();
        activity = controller.get();
        waitFor(() -> activity.contentsFragment != null && activity.contentsFragment.webViewReady
                && webView().getUrl() != null);
        loaded();
    }

    public static Host launch() {
        return new Host(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    public WebView webView() {
        return activity.contentsFragment.webView;
    }

    public ApiBridge bridge() {
        return activity.contentsFragment.apiBridge;
    }

    /** The page has loaded: the WebView tells its client, and the page registers. */
    public void loaded() {
        shadowOf(webView()).getWebViewClient().onPageFinished(webView(), webView().getUrl());
        bridge().register(locationId, "ok", "err", "ev");
        pump();
    }

    /** Runs what is due on the main thread, recording each script the bridge evaluates. */
    public void pump() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!looper.isIdle()) {
            looper.runOneTask();
            if (activity.contentsFragment != null && activity.contentsFragment.webView != null) {
                String script = shadowOf(webView()).getLastEvaluatedJavascript();
                if (script != null && script != lastScript) {
                    scripts.add(script);
                    lastScript = script;
                }
            }
        }
    }

    public void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Creates api and calls method with args (JSON text or null); returns its callback id. */
    public String start(String api, String method, String args) {
        String callbackId = String.valueOf(nextCallbackId++);
        Future<?> call = PAGE.submit(() -> {
            bridge().createApi(api, api, "[]");
            bridge().invoke(api, method, callbackId, args);
        });
        waitFor(call::isDone);
        return callbackId;
    }

    /** Calls as start does and waits for the answer: the success or error script of the call. */
    public String call(String api, String method, String args) {
        String callbackId = start(api, method, args);
        waitFor(() -> answer(api, callbackId) != null);
        return answer(api, callbackId);
    }

    public String answer(String api, String callbackId) {
        return find("'" + api + "', '" + callbackId + "'");
    }

    /** The last script holding text, or null. */
    public String find(String text) {
        for (int i = scripts.size() - 1; i >= 0; i--) {
            if (scripts.get(i).contains(text)) {
                return scripts.get(i);
            }
        }
        return null;
    }
}
