package jp.co.gallarix.hybridapp.appbase.api;

import java.util.concurrent.Callable;

/**
 * Runs a method without arguments on the executor's thread; true once it has run.
 */
final class NoArgTask implements Callable<Boolean> {

    private final ApiExecutor.MethodSpec spec;
    private final String callbackId;

    NoArgTask(ApiExecutor.MethodSpec spec, String callbackId) {
        this.spec = spec;
        this.callbackId = callbackId;
    }

    @Override
    public Boolean call() {
        spec.noArgMethod.invoke(callbackId);
        return true;
    }
}
