package com.samsung.android.sdk.camera.impl.internal;

import android.util.Size;

import java.util.Comparator;

/**
 * Orders sizes by area, then by width, so two sizes compare equal only when they are the same
 * size. 1440x1440 and 1920x1080 have one area, and the wider one is the larger.
 */
public class SizeAreaComparator implements Comparator<Size> {
    @Override
    public int compare(Size size, Size other) {
        // Multiplied as long: 46341x46341 would overflow int.
        long area = (long) size.getWidth() * size.getHeight();
        long otherArea = (long) other.getWidth() * other.getHeight();
        if (area != otherArea) {
            return Long.compare(area, otherArea);
        }
        // Equal area and equal width force equal height, so 0 means the same size.
        return Integer.compare(size.getWidth(), other.getWidth());
    }
}
