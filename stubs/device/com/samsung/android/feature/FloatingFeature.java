/*
 * Stand-in for the device's floating feature store: the on/off settings the vendor's system
 * image carries. The device set-up writes them.
 */
package com.samsung.android.feature;

import java.util.HashMap;
import java.util.Map;

public final class FloatingFeature {
    private static final FloatingFeature sInstance = new FloatingFeature();

    private final Map<String, Boolean> mFeatures = new HashMap<String, Boolean>();

    private FloatingFeature() {
    }

    public static FloatingFeature getInstance() {
        return sInstance;
    }

    public boolean getEnableStatus(String tag) {
        Boolean enabled = mFeatures.get(tag);
        return enabled != null && enabled;
    }

    public void setEnableStatus(String tag, boolean enabled) {
        mFeatures.put(tag, enabled);
    }
}
