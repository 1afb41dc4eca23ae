package com.samsung.android.sdk.camera.filter;

import android.content.Context;

import java.util.List;

/**
 * Lists the image filters of this device and creates them: No Effect, the preloaded internal
 * filters and those installed through the filter provider.
 */
public abstract class SCameraFilterManager {
    /**
     * Kept for subclasses, which look filters up through it.
     */
    protected final Context mContext;

    protected SCameraFilterManager(Context context) {
        mContext = context;
    }

    /**
     * Every filter, with no narrowing by package or type.
     */
    public abstract List<SCameraFilterInfo> getAvailableFilters();

    /**
     * Narrowed to the filters of one package.
     */
    public abstract List<SCameraFilterInfo> getAvailableFilters(String packageName);

    /**
     * Narrowed to one filter type.
     */
    public abstract List<SCameraFilterInfo> getAvailableFilters(int filterType);

    /**
     * Narrowed by package and type together.
     */
    public abstract List<SCameraFilterInfo> getAvailableFilters(String packageName, int filterType);

    /**
     * @return the filter, or null if there is none with that package and name
     */
    public abstract SCameraFilter createFilter(SCameraFilterInfo filterInfo);

    /**
     * Finds the filter by its package and name instead of by a filter info.
     */
    public abstract SCameraFilter createFilter(String packageName, String filterName);
}
