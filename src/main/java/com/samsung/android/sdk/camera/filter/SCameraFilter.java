package com.samsung.android.sdk.camera.filter;

import android.graphics.Bitmap;
import android.media.Image;
import android.util.Range;

import com.samsung.android.sdk.camera.impl.filter.CameraFilterContextImpl;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/*
 * Base class for camera filter effect
 * each filter codes should inherit SCameraFilter
 */
public abstract class SCameraFilter {
    /**
     * Information class for each filter parameters
     */
    public static class FilterParameterInfo {
        public final String mParameterName;
        public final Range<Integer> mParameterRange;
        public final Integer mParameterDefault;

        public FilterParameterInfo(String parameterName, Range<Integer> parameterRange, Integer parameterDefault) {
            mParameterName = parameterName;
            mParameterRange = parameterRange;
            mParameterDefault = parameterDefault;
        }
    }

    private SCameraFilterInfo mFilterInfo = null;

    protected Hashtable<String, Number> mFilterParameterMap = new Hashtable<String, Number>();
    protected ArrayList<FilterParameterInfo> mFilterParameterInfoList = new ArrayList<FilterParameterInfo>();
    protected CameraFilterContextImpl mFilterContext = null;


    protected SCameraFilter(SCameraFilterInfo filterInfo) {
        this.mFilterInfo = filterInfo;
    }

    /**
     * Get information of this SCameraFilter
     *
     * @return filter info instance
     */
    public SCameraFilterInfo getInfo() {
        return this.mFilterInfo;
    }

    /**
     * Set filter parameter
     *
     * @param key parameter key name
     * @param value parameter value
     */
    public void setParameter(String key, Number value) {
        // Counts entries checked before a match; equal to the list size after the loop only when
        // no name matched.
        int i=0;

        if(key==null) {
            throw new NullPointerException("key must not be null");
        }
        if(value==null) {
            throw new NullPointerException("value must not be null");
        }
        // Only Integer values are accepted, so a Long or Double is rejected even when it falls
        // inside the range.
        if(value instanceof Integer == false) {
            throw new IllegalArgumentException("invalid data type of value ");
        }
        // With no declared parameters every key is unknown, so this fails early with the same
        // message as an unmatched key.
        if(mFilterParameterInfoList.size()<=0) {
            throw new IllegalArgumentException("invalid key");
        }
        for(FilterParameterInfo paramInfo: mFilterParameterInfoList) {
            if(paramInfo.mParameterName.equals(key)) {
                // Range.contains is inclusive at both ends, so a range of 0..100 accepts 0 and
                // 100.
                if(paramInfo.mParameterRange.contains(value.intValue())==false) {
                    throw new IllegalArgumentException("invalid range of value ");
                }
                // Only a value that passed the name and range checks is stored; a later call for
                // the same key replaces it.
                mFilterParameterMap.put(key,value);
                break;
            }
            i++;
        }
        // Reached with i equal to the size only when the loop ran to the end without a break,
        // meaning the key is not declared.
        if(mFilterParameterInfoList.size()==i) {
            throw new IllegalArgumentException("invalid key");
        }
    }

    /**
     * Get filter parameter
     *
     * @param key parameter key name
     * @return null, if there is no value for parameter key
     */
    public Number getParameter(String key) {
        if(key==null) {
            throw new NullPointerException("key must not be null");
        }
        if(mFilterParameterInfoList.size()>0) {
            for(FilterParameterInfo paramInfo: mFilterParameterInfoList) {
                if(paramInfo.mParameterName.equals(key)) {
                    // A declared key that was never set returns null rather than its default,
                    // which is not filled in here.
                    return mFilterParameterMap.get(key);
                }
            }
        }
        throw new IllegalArgumentException("invalid key");
    }

    /**
     * Get string of filter parameter
     *
     * @return null, if there is no set parameter value before
     */
    public String getParameters() {
        String param = null;

        // An empty map gives null, not an empty string, and that null is passed on to setFilter.
        if(mFilterParameterMap.size()>0) {
            StringBuilder paramBuilder = new StringBuilder();
            // Hashtable iteration order is unspecified, so the order of "key=value" pairs can
            // differ between calls.
            Iterator<Map.Entry<String, Number>> iterator = mFilterParameterMap.entrySet().iterator();
            while(iterator.hasNext()) {
                Map.Entry<String, Number> paramEntry = iterator.next();
                paramBuilder.append(paramEntry.getKey() );
                paramBuilder.append("=");
                // Example: width set to 5 and level set to 3 give "width=5,level=3" or the reverse
                // order.
                paramBuilder.append( paramEntry.getValue().toString() );
                if(iterator.hasNext()) {
                    paramBuilder.append(",");
                }
            }
            param = paramBuilder.toString();
        }
        return param;
    }

    /**
     * Apply filter to the bitmap image.
     *
     * @param image original bitmap
     * @return result bitmap, or null if there is no filter context
     */
    public synchronized Bitmap processImage(Bitmap image) {
        // Filter and parameters are pushed on every call so the context applies the current
        // values; synchronized keeps concurrent calls from mixing one call's settings with
        // another's processing.
        if(mFilterContext!=null) {
            mFilterContext.setFilter(this.mFilterInfo, getParameters());
            return mFilterContext.processImage(image);
        }
        return null;
    }

    /**
     * Apply filter to the image.
     *
     * @param inputFile original image file path
     * @param outputFile result image file path
     */
    public synchronized void processImage(String inputFile, String outputFile) {
        // Without a filter context nothing is written to outputFile and no error is raised.
        if(mFilterContext!=null) {
            mFilterContext.setFilter(this.mFilterInfo, getParameters() );
            mFilterContext.processImage(inputFile, outputFile);
        }
    }

    /**
     * Apply filter to Image.
     *
     * @param image original image
     * @return result image, or null if there is no filter context
     */
    public synchronized Image processImage(Image image) {
        if(mFilterContext!=null) {
            mFilterContext.setFilter(this.mFilterInfo, getParameters());
            return mFilterContext.processImage(image);
        }
        return null;
    }

    @Override
    protected void finalize() throws Throwable {
        try{
            mFilterParameterMap.clear();
            mFilterParameterInfoList.clear();
        }
        finally {
            super.finalize();
        }
    }
}
