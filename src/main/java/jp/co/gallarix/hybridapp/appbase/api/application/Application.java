/*
 * Application API executor with two argument-less functions, terminate and
 * openApplicationSettings, each served by an ApplicationMethods picked by index 0 or 1.
 */
package jp.co.gallarix.hybridapp.appbase.api.application;

import android.content.Context;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import methods.ApplicationMethods;

public final class Application extends ApiExecutor {

    public Application(Context context) {
        super(context);

        registerMethod("terminate", new ApplicationMethods(this, 0));

        registerMethod("openApplicationSettings", new ApplicationMethods(this, 1));
    }


}
