package jp.co.gallarix.hybridapp.appbase.plugin.network_connectivity;

import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;

/**
 * Tells its listeners when the network comes and goes.
 */
public interface INetworkConnectivityPlugin extends IPluginBase {

    void addListener(NetworkConnectivityListener listener);

    void removeListener(NetworkConnectivityListener listener);
}
