/*
 * Callbacks a network connectivity plugin sends when the network is gained and when it is lost.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.network_connectivity;

public interface NetworkConnectivityListener {

    void onConnected();

    void onDisconnected();
}
