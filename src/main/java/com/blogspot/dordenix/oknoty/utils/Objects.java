package com.blogspot.dordenix.oknoty.utils;

public final class Objects {

    private Objects() {
        // do nothing
    }

    /** Null-safe equality: two nulls are equal. */
    public static boolean equals(Object a, Object b) {
        // A null a with a non-null b is false. Otherwise a.equals(b) decides.
        return (a == null) ? (b == null) : a.equals(b);
    }
}
