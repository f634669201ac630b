package jp.co.gallarix.hybridapp.appbase.plugin.google_play_services;

import android.app.Activity;

import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;

/**
 * Google Play services' part of the app; none is registered in this build, so the contents are
 * extracted without the security provider step.
 */
public interface IGooglePlayServicesPlugin extends IPluginBase {

    void updateSecurityProvider(Activity activity, SecurityProviderUpdateListener listener);
}
