/*
 * Connects one registered console method name to Console.logMessage, passing the level chosen by
 * its index along with the call's id and arguments.
 */
package jp.co.gallarix.hybridapp.appbase.api.console;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import org.json.JSONObject;

public final class ConsoleMethodHandler implements ApiExecutor.ObjectArgsMethod {

    /**
     * Values 0 to 4 select VERBOSE through ERROR; any other value, 5 included, selects LOG.
     */
    public final int methodIndex;

    public final Console console;

    public ConsoleMethodHandler(Console console, int methodIndex) {
        this.methodIndex = methodIndex;
        this.console = console;
    }

    @Override
    public final void invoke(String callbackId, JSONObject args) {
        switch (this.methodIndex) {
            case 0:
                this.console.logMessage(Console.MethodName.VERBOSE, callbackId, args);
                return;
            case 1:
                this.console.logMessage(Console.MethodName.DEBUG, callbackId, args);
                return;
            case 2:
                this.console.logMessage(Console.MethodName.INFO, callbackId, args);
                return;
            case 3:
                this.console.logMessage(Console.MethodName.WARN, callbackId, args);
                return;
            case 4:
                this.console.logMessage(Console.MethodName.ERROR, callbackId, args);
                return;
            // Because this is the default branch, an out-of-range index still logs, at LOG level,
            // which logMessage writes as verbose.
            default:
                this.console.logMessage(Console.MethodName.LOG, callbackId, args);
                return;
        }
    }
}
