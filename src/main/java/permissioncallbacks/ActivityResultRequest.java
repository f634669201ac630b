package permissioncallbacks;

import android.app.Activity;
import android.content.Intent;

import java.util.Map;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

/**
 * A request an API hands to ApiBridge, answered once the user is back: kind 21 carries an
 * ApiExecutor.ActivityResultCallback for an activity started for a result, kind 22 an
 * ApiExecutor.RequestPermissionResultCallback for a permission request.
 */
public final class ActivityResultRequest {

    public final int kind;
    public final Object callback;

    public ActivityResultRequest(int kind, Object callback) {
        this.kind = kind;
        this.callback = callback;
    }

    /**
     * result is the returned Intent (kind 21) or the map of permission to granted (kind 22).
     */
    public void onResult(int resultCode, Object result) {
        switch (kind) {
            case 21: {
                ApiExecutor.ActivityResultCallback activityResultCallback = (ApiExecutor.ActivityResultCallback) callback;
                if (resultCode == Activity.RESULT_OK) {
                    activityResultCallback.onResult((Intent) result);
                } else {
                    activityResultCallback.onCancelled();
                }
                break;
            }
            default:
                ((ApiExecutor.RequestPermissionResultCallback) callback).onResult((Map) result);
        }
    }
}
