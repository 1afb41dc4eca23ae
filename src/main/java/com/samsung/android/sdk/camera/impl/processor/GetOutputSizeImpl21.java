/*
 * Returns the map's output sizes for a format as a new list that can be changed, or an empty one
 * when the map has none, so GetOutputSizeImpl23 can append to it.
 */
package com.samsung.android.sdk.camera.impl.processor;

import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Size;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Output sizes of a stream configuration, as Lollipop reports them.
 */
final class GetOutputSizeImpl21 {
    private GetOutputSizeImpl21() {
    }

    static List<Size> getOutputSizes(StreamConfigurationMap map, int format) {
        Size[] sizes = map.getOutputSizes(format);
        return sizes == null ? new ArrayList<Size>() : new ArrayList<Size>(Arrays.asList(sizes));
    }
}
