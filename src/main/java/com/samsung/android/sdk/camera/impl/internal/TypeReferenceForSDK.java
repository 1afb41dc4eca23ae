package com.samsung.android.sdk.camera.impl.internal;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Captures a value type, generic ones included, for making metadata keys. A Class cannot carry
 * type arguments, so a generic type is captured by an anonymous subclass, for example
 * {@code new TypeReferenceForSDK<Range<Integer>>() {}}.
 */
public abstract class TypeReferenceForSDK<T> {
    private final Type mType;

    protected TypeReferenceForSDK() {
        // Reads T from the direct superclass, so this must be a subclass that names T; a raw
        // subclass throws ClassCastException here.
        mType = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    /**
     * For SpecializedTypeReference the superclass lookup would yield only the variable T, so the
     * class is taken as given.
     */
    private TypeReferenceForSDK(Class<T> type) {
        mType = type;
    }

    /**
     * For a plain or primitive class, such as int[].class or boolean.class.
     */
    public static <T> TypeReferenceForSDK<T> createSpecializedTypeReference(Class<T> type) {
        return new SpecializedTypeReference<T>(type);
    }

    public Type getType() {
        return mType;
    }

    private static final class SpecializedTypeReference<T> extends TypeReferenceForSDK<T> {
        SpecializedTypeReference(Class<T> type) {
            super(type);
        }
    }
}
