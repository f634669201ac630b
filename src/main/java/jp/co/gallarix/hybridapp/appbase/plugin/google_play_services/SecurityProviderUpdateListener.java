package jp.co.gallarix.hybridapp.appbase.plugin.google_play_services;

/**
 * Given to IGooglePlayServicesPlugin.updateSecurityProvider by the activity that waits for it.
 */
public interface SecurityProviderUpdateListener {
}
