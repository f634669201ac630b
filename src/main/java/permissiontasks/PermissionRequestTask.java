/*
 * Answers a page's call once a permission prompt has been answered. For kind 9, onResult ignores
 * the grant map it is given and asks the executor's context whether the permission is granted now.
 * It then reports success or error code 1000 under the stored callbackId; other kinds leave the
 * call unanswered.
 */
package permissiontasks;

import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.Map;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

/**
 * Answers a page's call once the user has answered a permission prompt. Kind 9 reports success
 * when the permission is now granted, else error 1000.
 */
public final class PermissionRequestTask implements ApiExecutor.RequestPermissionResultCallback {

    public final ApiExecutor executor;
    public final String permission;
    public final String callbackId;
    public final int kind;

    public PermissionRequestTask(ApiExecutor executor, String permission, String callbackId, int kind) {
        this.executor = executor;
        this.permission = permission;
        this.callbackId = callbackId;
        this.kind = kind;
    }

    @Override
    public final void onResult(Map grantResults) {
        switch (this.kind) {
            case 9:
                // Reading the live permission state, not grantResults, means a permission already
                // held also counts as granted.
                if (ContextCompat.checkSelfPermission(executor.context, permission)
                        == PackageManager.PERMISSION_GRANTED) {
                    executor.invokeSuccess(callbackId);
                } else {
                    executor.reportErrorCode(callbackId, 1000);
                }
                break;
            default:
                break;
        }
    }
}
