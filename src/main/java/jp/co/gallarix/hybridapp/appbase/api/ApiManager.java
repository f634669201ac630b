/*
 * Process-wide registry that owns each bridge's ApiExecutor instances, keyed first by location id
 * and then by executor name. Executors are stored only for a location already set up by
 * registerBridge. getOrCreateExecutor returns a stored executor or builds one from the
 * ApiClassSpec registered under the given class name. disposeBridge shuts down and forgets every
 * executor of a location, and every method reads or changes the nested maps while holding the
 * outer synchronized map's lock.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class ApiManager {

    public WeakReference bridgeRef;
    /**
     * Class name to ApiClassSpec, shared by the whole process; a name missing here falls back to
     * DisabledApi.
     */
    public static final HashMap classSpecs = new HashMap<>();

    /**
     * Location id to a plain HashMap of name to ApiExecutor. The inner maps have no locking of
     * their own, so they are only touched under this map's lock.
     */
    public final Map executorsByBridge =
            Collections.synchronizedMap(new HashMap<>());


    /**
     * Holder idiom: the JVM creates the single instance when this class is first used, on the
     * first getInstance call, with no explicit locking.
     */
    public static final class InstanceHolder {

        public static final ApiManager instance = new ApiManager();

    }

    public static ApiManager getInstance(){
        return InstanceHolder.instance;
    }


    public final void registerBridge(String locationId) {

        synchronized (this.executorsByBridge) {
            // An existing registration is kept, so calling this twice does not drop executors
            // already created.
            if (!this.executorsByBridge.containsKey(locationId)) {

                // 登録.
                this.executorsByBridge.put(locationId, new HashMap<>());
            }
        }
    }

    // executorsByBridgeから削除.
    public final void disposeBridge(String locationId) {
        synchronized (this.executorsByBridge) {
            // Each executor's pool is shut down before the location is dropped; unknown ids are
            // ignored.
            Map executorsByName = (Map) this.executorsByBridge.get(locationId);
            if (executorsByName != null) {
                for (Object executor : executorsByName.values()) {
                    ((ApiExecutor) executor).shutdown();
                }
                this.executorsByBridge.remove(locationId);
            }
        }
    }


    public final void cleanUp() {

        synchronized (this.executorsByBridge) {
            for (Object executorsByName : this.executorsByBridge.values()) {
                for (Object executor : ((Map) executorsByName).values()) {

                }
            }
        }
    }

    // locationIdとnameで登録済みのApiExecutorを取得する.
    public final ApiExecutor getExecutor(String locationId, String name) {
        // Returns null when the location is not registered or has nothing under that name, and
        // never creates an executor.
        ApiExecutor executor = null;
        synchronized (this.executorsByBridge) {
            Map executorsByName = (Map) this.executorsByBridge.get(locationId);
            if (executorsByName != null) {
                executor = (ApiExecutor) executorsByName.get(name);
            }
        }
        return executor;
    }

    // 登録済みのApiExecutorを返し、無ければ作成して登録する.
    public final ApiExecutor getOrCreateExecutor(
            Context context,
            ApiBridge bridge,
            String locationId,
            String isrcName,
            String bridgeName,
            JSONArray args) {

        // The lock is released while the executor is created; if another call stored an executor
        // under the same name in between, that one is kept and returned, and the new one is shut
        // down.
        synchronized (this.executorsByBridge) {
            // Fast path: an executor already stored under bridgeName is returned without building
            // anything.
            Map executorsByName = (Map) this.executorsByBridge.get(locationId);
            if ((executorsByName != null) && executorsByName.containsKey(bridgeName)) {
                return (ApiExecutor) executorsByName.get(bridgeName);
            }
        }

        //何もしない基本プログラムへ
        ApiClassSpec spec = (ApiClassSpec) ApiManager.classSpecs.get(isrcName);
        if (spec == null) {
            // Unknown class names get a spec built on DisabledApi, so creation still has a class
            // to use.
            spec = new ApiClassSpec.Builder(DisabledApi.class, isrcName).build();
        }

        ApiCreator creator = new ApiCreator(
                context, bridge, locationId, bridgeName, args, spec);
        // Creation runs outside the lock. creator.executor may be null, and then null is returned
        // and nothing is stored.
        creator.create();

        ApiExecutor executor = creator.executor;
        if (executor != null) {
            synchronized (this.executorsByBridge) {
                // locationIdがexecutorsByBridgeに存在すると.
                // executorsByNameも取得できる.
                Map executorsByName = (Map) this.executorsByBridge.get(locationId);
                if (executorsByName != null) {
                    ApiExecutor stored = (ApiExecutor) executorsByName.get(bridgeName);
                    if (stored != null) {
                        executor.shutdown();
                        return stored;
                    }
                    // Stored only when the location was registered. Otherwise the new executor is
                    // returned unstored, and the next call for the same name builds another.
                    executorsByName.put(bridgeName, executor);
                }
            }
        }

        return executor;
    }
}
