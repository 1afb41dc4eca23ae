package com.samsung.android.sdk.camera.impl.processor;

import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Size;

import java.util.Arrays;
import java.util.List;

/**
 * From Marshmallow on, the high resolution sizes are listed apart and are added here.
 */
final class GetOutputSizeImpl23 {
    private GetOutputSizeImpl23() {
    }

    static List<Size> getOutputSizes(StreamConfigurationMap map, int format) {
        List<Size> sizes = GetOutputSizeImpl21.getOutputSizes(map, format);
        Size[] highResolutionSizes = map.getHighResolutionOutputSizes(format);
        if (highResolutionSizes != null) {
            // Appended after the regular sizes, unsorted; a size in both lists appears twice.
            sizes.addAll(Arrays.asList(highResolutionSizes));
        }
        return sizes;
    }
}
