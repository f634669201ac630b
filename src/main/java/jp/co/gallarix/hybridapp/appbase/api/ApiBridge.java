package jp.co.gallarix.hybridapp.appbase.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import jp.co.gallarix.hybridapp.appbase.ContentsFragment;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

import permissioncallbacks.ActivityResultRequest;

/**
 * The page's way to native APIs, added to the WebView as the JavaScript object "ApiBridge". A page
 * registers its location and the names of its success, error and event functions, creates an
 * API by name, then invokes its methods with a callback id and JSON arguments; answers come back
 * as calls of those functions: success(locationId, api, callbackId, result...), error(locationId,
 * api, callbackId, {code, message}) and event(locationId, api, eventName, data...). The
 * JavaScript calls arrive off the main thread.
 */
public final class ApiBridge {

    public interface CallbackResult<T> {
    }

    /**
     * The page functions answers are sent to.
     */
    public static final class FunctionNames {
        public final String successFunction;
        public final String errorFunction;
        public final String eventFunction;

        public FunctionNames(String successFunction, String errorFunction, String eventFunction) {
            this.successFunction = successFunction;
            this.errorFunction = errorFunction;
            this.eventFunction = eventFunction;
        }
    }

    public final Map functionNamesByLocation = new HashMap<String, FunctionNames>();
    public volatile String locationId;
    public final ContentsFragment host;
    public final WebView webView;
    public final Context context;
    /** False once the host's view is gone; scripts are dropped from then on. */
    public volatile boolean active = true;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ArrayDeque<ActivityResultRequest> permissionRequests = new ArrayDeque<>();
    private final ArrayDeque<ActivityResultRequest> activityRequests = new ArrayDeque<>();

    public ApiBridge(ContentsFragment host) {
        this.host = host;
        this.webView = host.webView;
        this.context = host.requireActivity();
    }

    @JavascriptInterface
    public void register(String locationId, String successFunction, String errorFunction, String eventFunction) {
        String previous = this.locationId;
        if (previous != null && !previous.equals(locationId)) {
            dispose();
        }
        synchronized (functionNamesByLocation) {
            functionNamesByLocation.put(locationId, new FunctionNames(successFunction, errorFunction, eventFunction));
        }
        ApiManager.getInstance().registerBridge(locationId);
        this.locationId = locationId;
    }

    /**
     * Creates the API registered as isrcName (a DisabledApi for an unknown name) under bridgeName
     * for this page; args is a JSON array. False when no executor could be made.
     */
    @JavascriptInterface
    public boolean createApi(String isrcName, String bridgeName, String args) {
        JSONArray arguments;
        try {
            arguments = args != null ? new JSONArray(args) : new JSONArray();
        } catch (JSONException e) {
            return false;
        }
        return ApiManager.getInstance().getOrCreateExecutor(
                context, this, locationId, isrcName, bridgeName, arguments) != null;
    }

    /**
     * Runs a method of the API created as bridgeName; args is JSON text or null. An API not
     * created fails with code 4, arguments that are not JSON with code 1.
     */
    @JavascriptInterface
    public void invoke(String bridgeName, String functionName, String callbackId, String args) {
        ApiExecutor executor = ApiManager.getInstance().getExecutor(locationId, bridgeName);
        if (executor == null) {
            sendError(bridgeName, callbackId, new ApiError("No API " + bridgeName, 4));
            return;
        }
        Object arguments;
        try {
            arguments = args != null && !args.isEmpty() ? new JSONTokener(args).nextValue() : null;
        } catch (JSONException e) {
            executor.reportError(callbackId, new ApiError(e.getMessage(), 1));
            return;
        }
        executor.invokeMethod(functionName, callbackId, arguments);
    }

    /**
     * Shuts the page's APIs down; the page is leaving.
     */
    @JavascriptInterface
    public void dispose() {
        String locationId = this.locationId;
        if (locationId != null) {
            ApiManager.getInstance().disposeBridge(locationId);
            synchronized (functionNamesByLocation) {
                functionNamesByLocation.remove(locationId);
            }
        }
    }

    /**
     * Runs script in the page on the main thread.
     */
    public void evaluateScript(String script, ValueCallback callback) {
        mainHandler.post(new PendingCall(this, script, callback, 0));
    }

    public void reject(ApiExecutor executor, String callbackId, ApiError error) {
        sendError(executor.apiName, callbackId, error);
    }

    private void sendError(String apiName, String callbackId, ApiError error) {
        FunctionNames functionNames = functionNames();
        if (functionNames == null) {
            return;
        }
        Map<String, Object> data = null;
        if (error != null) {
            data = new HashMap<>();
            data.put("code", error.code);
            data.put("message", error.message);
        }
        evaluateScript(String.format("window['%1$s'] && window['%1$s']('%2$s', '%3$s', '%4$s', %5$s);",
                functionNames.errorFunction, locationId, apiName, callbackId,
                JSONUtilities.toJSONString(data)), null);
    }

    /**
     * An event of the app, not of one API: the event function gets null as the API name.
     */
    public void fireEvent(String eventName, Object data) {
        FunctionNames functionNames = functionNames();
        if (functionNames != null) {
            evaluateScript(String.format("window['%1$s'] && window['%1$s']('%2$s', null, '%3$s', %4$s);",
                    functionNames.eventFunction, locationId, eventName,
                    JSONUtilities.toJSONString(data)), new ResultCallback());
        }
    }

    private FunctionNames functionNames() {
        String locationId = this.locationId;
        synchronized (functionNamesByLocation) {
            return locationId != null ? (FunctionNames) functionNamesByLocation.get(locationId) : null;
        }
    }

    /**
     * True when every permission is granted, asking the user for those that are not; waits for
     * the answer, so it is false without asking when called on the main thread.
     */
    public boolean requestPermissions(String[] permissions) {
        if (isGranted(permissions)) {
            return true;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return false;
        }
        CompletableFuture<Boolean> answered = new CompletableFuture<>();
        ApiExecutor.RequestPermissionResultCallback callback = grantResults -> answered.complete(isGranted(permissions));
        requestPermissions(permissions, new ActivityResultRequest(22, callback));
        try {
            return answered.get();
        } catch (InterruptedException | ExecutionException e) {
            return false;
        }
    }

    private boolean isGranted(String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks the user for the permissions; the request gets the map of permission to granted.
     */
    public void requestPermissions(String[] permissions, ActivityResultRequest request) {
        runOnMainThread(() -> {
            permissionRequests.add(request);
            host.permissionLauncher.launch(permissions);
        });
    }

    public void startActivityForResult(Intent intent, ActivityResultRequest request) {
        runOnMainThread(() -> {
            activityRequests.add(request);
            host.activityLauncher.launch(intent);
        });
    }

    public void onRequestPermissionsResult(Map<String, Boolean> grantResults) {
        ActivityResultRequest request = permissionRequests.poll();
        if (request != null) {
            request.onResult(Activity.RESULT_OK, grantResults);
        }
    }

    public void onActivityResult(int resultCode, Intent data) {
        ActivityResultRequest request = activityRequests.poll();
        if (request != null) {
            request.onResult(resultCode, data);
        }
    }

    private void runOnMainThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }
}
