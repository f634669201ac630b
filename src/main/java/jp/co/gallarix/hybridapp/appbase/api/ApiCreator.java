package jp.co.gallarix.hybridapp.appbase.api;

import android.content.Context;

import org.json.JSONArray;

/**
 * Makes the executor of one API for one page: the spec's class, built with the context and
 * attached to the bridge under bridgeName. executor stays null when it cannot be built.
 */
public final class ApiCreator {

    public final Context context;
    public final ApiBridge bridge;
    public final String locationId;
    public final String bridgeName;
    public final JSONArray args;
    public final ApiClassSpec spec;
    public ApiExecutor executor;

    public ApiCreator(Context context, ApiBridge bridge, String locationId, String bridgeName,
                      JSONArray args, ApiClassSpec spec) {
        this.context = context;
        this.bridge = bridge;
        this.locationId = locationId;
        this.bridgeName = bridgeName;
        this.args = args;
        this.spec = spec;
    }

    public void create() {
        try {
            ApiExecutor created = spec.executorClass.getConstructor(Context.class).newInstance(context);
            created.attach(bridge, bridgeName);
            executor = created;
        } catch (ReflectiveOperationException e) {
            executor = null;
        }
    }
}
