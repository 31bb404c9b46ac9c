/*
 * Null-aware equality: two nulls are equal, and null never equals a non-null value.
 */
package com.ixdevo.kwessi;

final class ObjectUtils {
    static boolean equal(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }
}
