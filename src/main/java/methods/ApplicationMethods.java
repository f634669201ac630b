/*
 * Carries out the two no-argument Application API calls, chosen by kind. Kind 0 finishes the
 * activity that hosts the page and answers success at once. Any other kind builds an intent for
 * the system's app-details settings screen for this package. It hands that intent to the UI thread
 * in a PendingCall, together with an ActivityResultCallback. The page's callbackId is answered
 * only when that callback's onCompleted runs. Both branches answer through
 * application.invokeSuccess.
 */
package methods;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.PendingCall;
import jp.co.gallarix.hybridapp.appbase.api.application.Application;

/**
 * The methods of the Application API; kind 0 terminate, kind 1 openApplicationSettings.
 */
public final class ApplicationMethods implements ApiExecutor.NoArgMethod {

    public final Application application;

    /**
     * Picks the branch in invoke: 0 terminates, and every other value opens the settings screen.
     */
    public final int kind;

    public ApplicationMethods(Application application, int kind) {
        this.application = application;
        this.kind = kind;
    }

    @Override
    public void invoke(final String callbackId) {
        switch (kind) {
            case 0: {
                // Finishes the activity showing the page.
                ((Activity) application.context).finish();
                // finish() only asks the activity to close, so the page can still be answered
                // right after it.
                application.invokeSuccess(callbackId);
                break;
            }

            default: {
                // The system's details screen of this app; success is told once it is started.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", application.context.getPackageName(), null));
                // Only onCompleted answers the page; the activity's result and a cancellation are
                // ignored, since the settings screen returns nothing the call needs.
                ApiExecutor.ActivityResultCallback callback = new ApiExecutor.ActivityResultCallback() {
                    @Override
                    public void onResult(Intent data) {
                    }

                    @Override
                    public void onCompleted() {
                        application.invokeSuccess(callbackId);
                    }

                    @Override
                    public void onCancelled() {
                    }
                };
                // The intent is not started here; the PendingCall posted to the UI thread starts
                // it and later drives the callback.
                application.runOnUiThread(new PendingCall(application, intent, callback, 1));
            }
        }
    }
}
