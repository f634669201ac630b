package jp.co.gallarix.hybridapp.appbase.api;

import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Runs a method that takes a JSON object on the executor's thread; true once it has run.
 */
final class ObjectArgsTask implements Callable<Boolean> {

    private final ApiExecutor.MethodSpec spec;
    private final String callbackId;
    private final Object args;

    ObjectArgsTask(ApiExecutor.MethodSpec spec, String callbackId, Object args) {
        this.spec = spec;
        this.callbackId = callbackId;
        this.args = args;
    }

    @Override
    public Boolean call() {
        spec.objectArgsMethod.invoke(callbackId, (JSONObject) args);
        return true;
    }
}
