/*
 * Handles console logging calls. Each of six registered method names reaches logMessage with a
 * level, which reads a tag and a message from the call's arguments, writes them to Android's log
 * and reports success. When no tag is given, the application label is used. A lookup or parsing
 * failure reports an error and logs nothing.
 */
package jp.co.gallarix.hybridapp.appbase.api.console;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import org.json.JSONException;
import org.json.JSONObject;

public class Console extends ApiExecutor {

    /**
     * logMessage chooses the log call by ordinal, so the order of the constants matters.
     */
    public enum MethodName {
        VERBOSE,
        DEBUG,
        INFO,
        WARN,
        ERROR,
        LOG
    }

    public Console(Context context) {
        super(context);
        // Handler indices 0 to 5 follow the enum order.
        registerObjectMethod("verbose", new ConsoleMethodHandler(this, 0));
        registerObjectMethod("debug", new ConsoleMethodHandler(this, 1));
        registerObjectMethod("info", new ConsoleMethodHandler(this, 2));
        registerObjectMethod("warn", new ConsoleMethodHandler(this, 3));
        registerObjectMethod("error", new ConsoleMethodHandler(this, 4));
        registerObjectMethod("log", new ConsoleMethodHandler(this, 5));
    }

    public final void logMessage(MethodName methodName, String callbackId, JSONObject args) {
        String tag;
        String message;
        try {
            tag = JSONUtilities.getString("tag", args).orNull();
            if (tag == null) {
                // Without a tag, the application label is used.
                Context applicationContext = this.context.getApplicationContext();
                PackageManager packageManager = applicationContext.getPackageManager();
                tag = (String) packageManager.getApplicationLabel(packageManager.getApplicationInfo(applicationContext.getPackageName(), 0));
            }
            message = JSONUtilities.getString("message", args).get();
        } catch (JSONException | NoSuchElementException | PackageManager.NameNotFoundException unused) {
            // No success is sent after an error report.
            reportError(callbackId, null);
            return;
        }
        // VERBOSE (0) and LOG (5) both write with Log.v.
        int ordinal = methodName.ordinal();
        if (ordinal != 0) {
            if (ordinal == 1) {
                Log.d(tag, message);
            } else if (ordinal == 2) {
                Log.i(tag, message);
            } else if (ordinal == 3) {
                Log.w(tag, message);
            } else if (ordinal == 4) {
                Log.e(tag, message);
            } else if (ordinal == 5) {
                Log.v(tag, message);
            }
        } else {
            Log.v(tag, message);
        }
        // Success is reported only after the message has been logged.
        invokeSuccess(callbackId);
    }
}
