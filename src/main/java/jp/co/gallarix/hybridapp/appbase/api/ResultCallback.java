package jp.co.gallarix.hybridapp.appbase.api;

import android.webkit.ValueCallback;

/**
 * Receives the value of an evaluated event script; events expect no answer, so it is dropped.
 */
public final class ResultCallback implements ValueCallback<String> {

    @Override
    public void onReceiveValue(String value) {
    }
}
