/*
 * Loads h2sec when the class initializes, ignoring any failure. It exposes a 30-byte array and a
 * signing key that kotlin's lazy computes through ValueFactory(5) on first access.
 */
package com.welrarex.sevennovel.data;

import unnamed.ValueFactory;

import kotlin.Lazy;
import kotlin.LazyKt;

abstract public class SignUtils {
    public static final byte[] keyBytes = new byte[30];
    public static final Lazy<byte[]> signingKey;
    static {
        try {
            System.loadLibrary("h2sec");
        } catch (Throwable ignored) {
        }
        ValueFactory config = new ValueFactory(5);
        signingKey = LazyKt.lazy(config);
    }
}
