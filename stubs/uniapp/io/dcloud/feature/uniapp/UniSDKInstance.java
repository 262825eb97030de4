// Stand-in for the uni-app runtime's page instance: the page's context, and the global events that
// go back to JS, handed to whoever plays the host.
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.Map;
import java.util.function.BiConsumer;

public class UniSDKInstance {
    private final Context context;
    private final BiConsumer<String, Map<String, Object>> host;

    public UniSDKInstance(Context context, BiConsumer<String, Map<String, Object>> host) {
        this.context = context;
        this.host = host;
    }

    public Context getContext() {
        return context;
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        host.accept(eventName, params);
    }
}
