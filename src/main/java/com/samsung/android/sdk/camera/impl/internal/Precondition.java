/*
 * Static argument checks that throw NullPointerException or IllegalArgumentException with a
 * message naming the bad value, and otherwise return their input unchanged, so a check can wrap an
 * expression or an assignment.
 */
package com.samsung.android.sdk.camera.impl.internal;

import java.util.Collection;

/**
 * Argument checks shared by the SDK classes.
 */
public final class Precondition {
    private Precondition() {
    }

    public static <T> T checkNotNull(T reference, String message) {
        if (reference == null) {
            throw new NullPointerException(message);
        }
        return reference;
    }

    /**
     * Both bounds are inclusive.
     */
    public static int checkArgumentInRange(int value, int lower, int upper, String valueName) {
        // Example: value 5 with bounds 1 and 4 fails because 5 > 4, while 4 passes, since a value
        // equal to either bound is accepted.
        if (value < lower || value > upper) {
            throw new IllegalArgumentException(String.format("%s is out of range of [%d, %d] (was %d)",
                    valueName, lower, upper, value));
        }
        return value;
    }

    public static <T> Collection<T> checkCollectionElementsNotNull(Collection<T> collection, String valueName) {
        checkNotNull(collection, valueName + " must not be null");
        // The index counts elements in iteration order, so the message names the first null found,
        // such as names[2] for the third element.
        int index = 0;
        for (T element : collection) {
            if (element == null) {
                throw new NullPointerException(String.format("%s[%d] must not be null", valueName, index));
            }
            index++;
        }
        return collection;
    }
}
