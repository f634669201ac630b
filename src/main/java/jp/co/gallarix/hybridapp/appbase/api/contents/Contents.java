/*
 * An API whose single method, loadContents, takes a JSON object and is handled by
 * LoadContentsMethod.
 */
package jp.co.gallarix.hybridapp.appbase.api.contents;

import android.content.Context;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

/**
 * Installs a newer version of the contents.
 */
public final class Contents extends ApiExecutor {

    public Contents(Context context) {
        super(context);
        registerObjectMethod("loadContents", new LoadContentsMethod(this));
    }
}
