/*
 * A deferred action run as a Runnable, chosen by kind. Kind 0 evaluates a script string in the
 * owning bridge's web view; any other kind starts an activity for result for an ApiExecutor.
 * Owner, payload and callback are untyped and cast per kind, so whoever builds one must pair them
 * to match.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import android.content.Intent;
import android.webkit.ValueCallback;

import permissioncallbacks.ActivityResultRequest;

public final class PendingCall implements Runnable {

    public final int kind;
    public final Object owner;
    public final Object payload;
    public final Object callback;

    public PendingCall(Object owner, Object payload, Object callback, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
        this.callback = callback;
    }

    @Override
    public final void run() {

        switch (this.kind) {
            case 0:
                ApiBridge bridge = (ApiBridge)this.owner;
                // A script for a bridge that is no longer active is skipped, not kept for later.
                if (bridge.active) {
                    String script = (String)this.payload;
                    ValueCallback callback = (ValueCallback)this.callback;
                    bridge.webView.evaluateJavascript(script, callback);
                }
                break;
            default:
                ApiExecutor executor = (ApiExecutor)this.owner;
                // Does nothing when the executor's bridge has been collected, and then the
                // callback is never called.
                bridge = (ApiBridge)executor.bridgeRef.get();
                if (bridge != null) {

                    Intent intent = (Intent)this.payload;
                    ApiExecutor.ActivityResultCallback activityResultCallback =
                            (ApiExecutor.ActivityResultCallback)this.callback;
                    ActivityResultRequest request = new ActivityResultRequest(21, activityResultCallback);

                    // onCompleted follows the launch at once, before any result arrives; the
                    // result itself goes through the request's callback.
                    bridge.startActivityForResult(intent, request);
                    // 要求元にコールバックを返す.
                    activityResultCallback.onCompleted();
                }
        }

    }
}
