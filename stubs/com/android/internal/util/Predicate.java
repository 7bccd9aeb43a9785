/*
 * Stand-in for the hidden platform interface com.android.internal.util.Predicate, which the
 * Android SDK 35 jar no longer holds. The project's files name it only as Predicate.class.
 */
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
