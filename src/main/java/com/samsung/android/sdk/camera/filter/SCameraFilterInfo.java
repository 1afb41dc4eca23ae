package com.samsung.android.sdk.camera.filter;

/*
 * Base class for each camera filter information
 * each filter codes should inherit SCameraFilterInfo
 */
public abstract class SCameraFilterInfo {
    /**
     * Values reported by getType.
     */
    public static final int FILTER_TYPE_NONE = 0;
    public static final int FILTER_TYPE_EFFECT = 1;

    /**
     * These defaults are replaced by the constructor arguments, which are stored as given,
     * including null.
     */
    private String mPackageName = "";
    private String mFilterName = "";
    private int mFilterType = FILTER_TYPE_NONE;


    protected SCameraFilterInfo(String packageName, String name, int type) {
        mPackageName = packageName;
        mFilterName = name;
        mFilterType = type;
    }

    /**
     * Get package name of this SCameraFilter
     *
     * @return package name string
     */
    public String getPackageName() {
        return mPackageName;
    }

    /**
     * Get name of this SCameraFilter
     *
     * @return name string
     */
    public String getName() {
        return mFilterName;
    }

    /**
     * Get type of this SCameraFilter
     *
     * @return type integer
     */
    public int getType() {
        return mFilterType;
    }
}
