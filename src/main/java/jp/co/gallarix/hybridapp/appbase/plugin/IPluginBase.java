package jp.co.gallarix.hybridapp.appbase.plugin;

/**
 * A native part of the app that APIs and the activity find by name in PluginManager.
 */
public interface IPluginBase {
}
