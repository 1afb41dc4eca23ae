/*
 * Stand-in for the outside SDK base package: tells whether the device is of the SDK's vendor, from
 * the manufacturer that Build reports.
 */
package com.samsung.android.sdk;

import android.os.Build;

public final class SsdkVendorCheck {
    private SsdkVendorCheck() {
    }

    public static boolean isSamsungDevice() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
