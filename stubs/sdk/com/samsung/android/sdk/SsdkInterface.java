/*
 * Stand-in for the outside SDK base package: the interface every package of that SDK implements.
 * Only the members SCamera overrides.
 */
package com.samsung.android.sdk;

import android.content.Context;

public interface SsdkInterface {
    void initialize(Context context) throws SsdkUnsupportedException;

    boolean isFeatureEnabled(int type);

    int getVersionCode();

    String getVersionName();
}
