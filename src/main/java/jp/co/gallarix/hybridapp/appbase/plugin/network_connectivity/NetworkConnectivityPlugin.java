/*
 * Registers itself as the default network callback in its constructor and fans each availability
 * or loss out to a copy-on-write listener list.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.network_connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The network connectivity plugin over ConnectivityManager's default network: each listener hears
 * onConnected when a default network becomes available and onDisconnected when it is lost.
 */
public final class NetworkConnectivityPlugin extends ConnectivityManager.NetworkCallback
        implements INetworkConnectivityPlugin {

    private final CopyOnWriteArrayList<NetworkConnectivityListener> listeners = new CopyOnWriteArrayList<>();

    public NetworkConnectivityPlugin(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Callbacks can start at once, so a network available now may be reported before any
        // listener is added and be heard by none.
        manager.registerDefaultNetworkCallback(this);
    }

    @Override
    public void addListener(NetworkConnectivityListener listener) {
        // addIfAbsent keeps a listener added twice from hearing each change twice.
        listeners.addIfAbsent(listener);
    }

    @Override
    public void removeListener(NetworkConnectivityListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onAvailable(Network network) {
        // The Network argument is not passed on, so listeners cannot tell which network came or
        // went.
        for (NetworkConnectivityListener listener : listeners) {
            listener.onConnected();
        }
    }

    @Override
    public void onLost(Network network) {
        for (NetworkConnectivityListener listener : listeners) {
            listener.onDisconnected();
        }
    }
}
