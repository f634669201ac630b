package jp.co.gallarix.hybridapp;

import android.app.Application;

import jp.co.gallarix.hybridapp.appbase.ContentsManager;
import jp.co.gallarix.hybridapp.appbase.api.ApiClassSpec;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.ApiManager;
import jp.co.gallarix.hybridapp.appbase.api.barcode.Barcode;
import jp.co.gallarix.hybridapp.appbase.api.console.Console;

/**
 * The app's start: registers the APIs a page can create and the plugins they use.
 */
public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ContentsManager.getInstance().init(this);
        registerApi("console", Console.class);
        registerApi("barcode", Barcode.class);
    }

    private static void registerApi(String name, Class<? extends ApiExecutor> executorClass) {
        ApiManager.classSpecs.put(name, new ApiClassSpec.Builder(executorClass, name).build());
    }
}
