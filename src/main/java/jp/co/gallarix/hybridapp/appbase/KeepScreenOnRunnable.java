/*
 * Applies one queued change to an activity's window when run; only kind 1 acts, adding or clearing
 * the keep-screen-on flag, and any other kind does nothing.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Activity work posted to the UI thread; kind 1 sets (on) or clears FLAG_KEEP_SCREEN_ON.
 */
public final class KeepScreenOnRunnable implements Runnable {

    public final int kind;

    public final Activity activity;

    public final boolean on;

    public KeepScreenOnRunnable(int kind, Activity activity, boolean on) {
        this.kind = kind;
        this.activity = activity;
        this.on = on;
    }

    @Override
    public void run() {
        // Run this on the activity's UI thread, where its window may be changed.
        if (kind == 1) {
            if (on) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }
}
