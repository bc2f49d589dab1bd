// Stand-in for the client platform's value helpers.
package com.garvozo.ignition.common;

import java.util.Objects;

public final class TypeUtilities {
    private TypeUtilities() {
    }

    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
