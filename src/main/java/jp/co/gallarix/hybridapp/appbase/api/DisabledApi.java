package jp.co.gallarix.hybridapp.appbase.api;

import android.content.Context;

/**
 * Made for an API name that is not registered: it has no methods, so every call fails with code 4.
 */
public final class DisabledApi extends ApiExecutor {

    public DisabledApi(Context context) {
        super(context);
    }
}
