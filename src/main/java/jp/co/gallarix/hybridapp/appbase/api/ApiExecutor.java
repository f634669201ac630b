/*
 * Base for a named group of native functions that page scripts call through an ApiBridge.
 * Subclasses register handlers by name in their constructor, and attach binds the executor to a
 * bridge and an API name. invokeMethod looks up a name, runs the matching handler on a cached
 * thread pool and waits for its Boolean result. Handlers answer the page through invokeSuccess,
 * reportError or reportErrorCode, and push events with invokeEvent; each builds a call to a page
 * function whose name the bridge keeps per location id. The bridge is held weakly, so replies are
 * dropped once it is gone, and the UI-thread and permission helpers need the context to be an
 * Activity.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import androidx.core.app.ActivityCompat;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;

import org.json.JSONArray;
import org.json.JSONObject;

// メソッドの実装を行うクラス.
// Activityのライフサイクルにあわせて動く.
public abstract class ApiExecutor {

    // T : 型パラメータ
    public interface CallbackResult<T> extends ApiBridge.CallbackResult<T> {

    }

    /**
     * Handler for calls whose argument is a JSON object; it gets the callback id so it can answer
     * through invokeSuccess or reportError.
     */
    @FunctionalInterface
    public interface ObjectArgsMethod {

        public abstract void invoke(
                String callbackId, JSONObject args);

    }

    public interface ArrayArgsMethod {

    }

    /**
     * Handler for calls whose argument is neither a JSON object nor a JSON array, including calls
     * with no argument at all.
     */
    @FunctionalInterface
    public interface NoArgMethod {

        public abstract void invoke(String callbackId);

    }

    /**
     * One registered function. The register methods always set exactly one of the two handler
     * fields, and permissions stays null except through registerPermittedMethod.
     */
    public static class MethodSpec {

        public final ObjectArgsMethod objectArgsMethod;
        public final NoArgMethod      noArgMethod;
        public final String[]         permissions;

        public MethodSpec(
                NoArgMethod noArgMethod,
                ObjectArgsMethod objectArgsMethod,
                String[] permissions) {

            this.noArgMethod = noArgMethod;
            this.objectArgsMethod = objectArgsMethod;
            this.permissions = permissions;
        }

    }

    /**
     * Maps a function name to its MethodSpec. Registering a name again replaces the earlier spec,
     * and lookups cast the raw values back to MethodSpec.
     */
    public final Map methodSpecs = Collections.synchronizedMap(new HashMap<>());

    /**
     * Weak, so the executor does not keep the bridge alive. It is null until attach runs;
     * requestPermissions and getWebView read it without a check, so they need attach to have run
     * first.
     */
    public WeakReference bridgeRef;

    public final Context context;
    public String apiName;
    /**
     * Cached pool that starts a thread per concurrent call and reuses idle ones. After shutdown,
     * submit throws RejectedExecutionException, which invokeMethod turns into error code 7.
     */
    public final ExecutorService executor;

    public ApiExecutor(Context context) {

        this.context = context;
        this.executor = Executors.newCachedThreadPool();
    }

    // 復旧時
    public void onResume(){}

    // 停止
    public void onPause(){}

    // 終了
    public void shutdown(){
        // Stops new submissions; tasks already running may still finish.
        executor.shutdown();
    }

    // JavaScriptから呼び出される関数の登録.
    // 引数を取らない.
    // name：関数名.
    // method：関数処理
    public final void registerMethod(String name, NoArgMethod method) {

        synchronized (this.methodSpecs) {
            this.methodSpecs.put(
                    name, new MethodSpec(method, null, null));
        }
    }

    // JavaScriptから呼び出される関数の登録.
    // 引数にJSONObjectを取る.
    // name：関数名
    // method：関数処理
    public final void registerObjectMethod(
            String name, ObjectArgsMethod method) {

        synchronized (this.methodSpecs) {
            this.methodSpecs.put(
                    name, new MethodSpec(null, method, null));
        }
    }

    // JavaScriptから呼び出される関数の登録.
    // 引数にJSONObjectを取る.アクセス権付き.
    // name：関数名.
    // method：関数処理.
    // permissions：アクセス権
    public final void registerPermittedMethod(
            String name, ObjectArgsMethod method, String[] permissions) {

        synchronized (this.methodSpecs) {
            this.methodSpecs.put(name,
                    new MethodSpec(null, method, permissions));
        }
    }

    // 登録したメソッドの有効化.
    public final void attach(ApiBridge bridge, String name) {

        // Until this runs, replies have nowhere to go and apiName, the third argument of every
        // page call, is null.
        this.bridgeRef = new WeakReference<>(bridge);
        this.apiName = name;
    }

    // permissionの取得.
    public final String[] getRequiredPermissions(String callbackId) {

        MethodSpec spec = (MethodSpec)this.methodSpecs.get(callbackId);
        return (spec != null) ? spec.permissions : null;
    }

    // メソッドの実行.
    public final void invokeMethod(
            String functionName, String callbackId, Object args) {

        // The spec is found by function name; the callback id only travels with the task to the
        // handler.
        MethodSpec spec = (MethodSpec)this.methodSpecs.get(functionName);
        Throwable th = null;
        Callable<Boolean> task = null;

        // JavaScriptから渡された引数の型も考慮する.
        if ((spec != null)) {

            // A JSON object matches only an object handler, and a JSON array matches nothing; any
            // other argument, null included, runs the no-arg handler. For example, stopScan
            // registered with registerMethod and called with null args becomes a NoArgTask.
            if (args instanceof JSONObject) {
                if (spec.objectArgsMethod != null) {
                    task = new ObjectArgsTask(spec, callbackId, args);
                }
            } else if (!(args instanceof JSONArray) && (spec.noArgMethod != null)) {
                task = new NoArgTask(spec, callbackId);
            }
        }

        if (task != null) {
            try {
                // get() blocks the calling thread until the handler returns, so the handler runs
                // on a pool thread but the caller still waits for it. True means the handler owns
                // the reply; false falls through to an error.
                if (this.executor.submit(task).get()) {
                    return;
                }
            } catch (CancellationException | InterruptedException | ExecutionException | RejectedExecutionException ex) {
                // An exception thrown inside the handler arrives wrapped in ExecutionException; a
                // pool already shut down gives RejectedExecutionException.
                th = ex;
            }
        }

        // 失敗した場合はエラーを返す.
        final ApiError error = new ApiError(
                (th != null) ? th.toString() : null,
                (th != null) ? 7 : 4);
        // Code 7 carries the exception's text when the task failed. Otherwise code 4 goes out with
        // no message, which covers no spec, no handler for the argument type, or a false result.
        reportError(callbackId, error);
    }

    //rejectにして警告する
    public final void reportError(String callbackId, ApiError error) {

        // Errors are dropped silently when no bridge was attached or it has been collected.
        ApiBridge bridge = this.bridgeRef != null ? (ApiBridge) this.bridgeRef.get() : null;
        if (bridge != null) {
            bridge.reject(this, callbackId, error);
        }
    }

    
    // Error の種類を指定して呼び出すメソッド(便利)
    public final void reportErrorCode(String callbackId, int errorCode) {
        // Same as reportError, with no message text.
        final ApiError error = new ApiError(null, errorCode);
        reportError(callbackId, error);
    }

    // JavaScriptの関数に処理が通知される
    public final void invokeSuccess(
            String callbackId, Object... args) {

        // Nothing is sent when the bridge is gone, has no location id, or has no function names
        // for that id.
        ApiBridge bridge = this.bridgeRef != null ? (ApiBridge) this.bridgeRef.get() : null;
        if (bridge == null) {
            return;
        }

        String locationId = bridge.locationId;
        if (locationId != null) {
            ApiBridge.FunctionNames functionNames = (ApiBridge.FunctionNames)bridge.functionNamesByLocation.get(locationId);
            if (functionNames != null) {

                // Builds a guarded call so a missing page function is skipped. With success
                // function cb, location L1, API name A, callback 5 and one argument true, the
                // script is window['cb'] && window['cb']('L1', 'A', '5', true); the ids go between
                // single quotes as given, and each argument is serialised with toJSONString.
                String scriptFormat = "window['%1$s'] && window['%1$s']('%2$s', '%3$s', '%4$s'";
                String script = String.format(scriptFormat,
                        functionNames.successFunction, locationId, this.apiName, callbackId);

                StringBuilder sb = new StringBuilder(script);
                for (Object arg : args) {
                    sb.append(", " + JSONUtilities.toJSONString(arg));
                }

                sb.append(");");
                // No result callback here, unlike invokeEvent.
                bridge.evaluateScript(sb.toString(), null);
            }
        }
    }

    // JavaScriptの関数に処理が通知される
    public final void invokeEvent(String eventName, Object... args) {

        // Same script shape as invokeSuccess, but it uses the event function and puts the event
        // name where the callback id would go.
        ApiBridge bridge = this.bridgeRef != null ? (ApiBridge) this.bridgeRef.get() : null;
        if (bridge == null) {
            return;
        }

        String locationId = bridge.locationId;
        if (locationId != null) {
            ApiBridge.FunctionNames functionNames = (ApiBridge.FunctionNames)bridge.functionNamesByLocation.get(locationId);
            if (functionNames != null) {

                String scriptFormat = "window['%1$s'] && window['%1$s']('%2$s', '%3$s', '%4$s'";
                String script = String.format(scriptFormat,
                        functionNames.eventFunction, locationId, this.apiName, eventName);

                StringBuilder sb = new StringBuilder(script);
                for (Object arg : args) {
                    sb.append(", " + JSONUtilities.toJSONString(arg));
                }

                sb.append(");");
                // The page's return value is handed to a ResultCallback.
                bridge.evaluateScript(sb.toString(), new ResultCallback());
            }
        }
    }

    //Activityからアプリ権限の確認
    public final boolean shouldShowAnyRationale(String[] permissions) {
        boolean showRationale = false;
        // The context must be an Activity. True as soon as one permission wants a rationale
        // shown; an empty array gives false.
        Activity activity = (Activity)this.context;
        for (String permission : permissions) {
            showRationale |= (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission));
        }
        return showRationale;
    }

    public final boolean isPermissionDeclared(String permission) {

        Context context = this.context;
        // Checks the app's own manifest and returns true only when the string appears exactly
        // among requestedPermissions. Missing package info, a null list or NameNotFoundException
        // all give false.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if ((info != null) && (info.requestedPermissions != null)) {
                for (String declaredPermission : info.requestedPermissions) {
                    if (declaredPermission.equals(permission)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        return false;
    }

    // 権限申請の警告
    public final boolean requestPermissions(String[] permissions) {
        // Delegates to the bridge and returns false when the bridge has been collected.
        ApiBridge bridge = (ApiBridge) this.bridgeRef.get();
        return (bridge != null) ? bridge.requestPermissions(permissions) : false;
    }

    public final WebView getWebView() {

        // Null once the bridge has been collected.
        ApiBridge bridge = (ApiBridge) this.bridgeRef.get();
        return (bridge != null) ? bridge.webView : null;
    }

    /**
     * Activity.runOnUiThread runs the task at once when already on the main thread and posts it
     * otherwise; the cast requires the context to be an Activity.
     */
    public final void runOnUiThread(Runnable task) {

        ((Activity)this.context).runOnUiThread(task);
    }



    public interface RequestPermissionResultCallback {

        public abstract void onResult(Map grantResults);
    }

    /**
     * Outcome of a launched activity; PendingCall calls onCompleted right after starting the
     * launch.
     */
    public interface ActivityResultCallback {

        public abstract void onResult(Intent data);

        public abstract void onCompleted();

        public abstract void onCancelled();
    }

}
