/*
 * Loads the installed contents' state, then registers each API name a page can ask for together
 * with the executor class that serves it, and three named plugins. The contents are initialised
 * first, so that the stored version and config.json are read before anything else in the app runs
 * against them.
 */
package jp.co.gallarix.hybridapp;

import android.app.Application;

import jp.co.gallarix.hybridapp.appbase.ContentsManager;
import jp.co.gallarix.hybridapp.appbase.api.ApiClassSpec;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.ApiManager;
import jp.co.gallarix.hybridapp.appbase.api.barcode.Barcode;
import jp.co.gallarix.hybridapp.appbase.api.console.Console;
import jp.co.gallarix.hybridapp.appbase.api.contents.Contents;
import jp.co.gallarix.hybridapp.appbase.api.device.Device;
import jp.co.gallarix.hybridapp.appbase.api.filesystem.FileSystem;
import jp.co.gallarix.hybridapp.appbase.api.firebase_messaging.FirebaseMessaging;
import jp.co.gallarix.hybridapp.appbase.api.geolocation.Geolocation;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginManager;
import jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging.FirebaseMessagingPlugin;
import jp.co.gallarix.hybridapp.appbase.plugin.network_connectivity.NetworkConnectivityPlugin;
import jp.co.gallarix.hybridapp.appbase.plugin.vibrator.VibratorPlugin;

/**
 * The app's start: registers the APIs a page can create and the plugins they use.
 */
public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ContentsManager.getInstance().init(this);
        // Written out in full because android.app.Application, imported above, has the same simple
        // name.
        registerApi("application", jp.co.gallarix.hybridapp.appbase.api.application.Application.class);
        registerApi("barcode", Barcode.class);
        registerApi("console", Console.class);
        registerApi("contents", Contents.class);
        registerApi("device", Device.class);
        registerApi("filesystem", FileSystem.class);
        registerApi("firebase_messaging", FirebaseMessaging.class);
        registerApi("geolocation", Geolocation.class);
        // Plugins are keyed by name in PluginManager; two of them receive the application as their
        // context.
        PluginManager.getInstance().registerPlugin("firebase_messaging", new FirebaseMessagingPlugin(this));
        PluginManager.getInstance().registerPlugin("vibrator", new VibratorPlugin());
        PluginManager.getInstance().registerPlugin("network_connectivity", new NetworkConnectivityPlugin(this));
    }

    private static void registerApi(String name, Class<? extends ApiExecutor> executorClass) {
        // Builds a spec from the executor class and the name, and stores it in
        // ApiManager.classSpecs under that same name.
        ApiManager.classSpecs.put(name, new ApiClassSpec.Builder(executorClass, name).build());
    }
}
