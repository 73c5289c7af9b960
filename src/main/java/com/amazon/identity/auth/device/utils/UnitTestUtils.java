/*
 * Checks once whether JUnit's Test annotation class can be loaded, caches the answer and returns
 * it on every later call.
 */
package com.amazon.identity.auth.device.utils;

/**
 * Tells whether the code runs under a unit test: only a test run has JUnit on the class path.
 */
public final class UnitTestUtils {
    /**
     * Null until the first call; the boxed type keeps "not checked yet" apart from false.
     */
    private static Boolean sIsRunningInUnitTest;

    private UnitTestUtils() {}

    /**
     * Synchronized so that concurrent first calls don't race on the field.
     */
    public static synchronized boolean isRunningInUnitTest() {
        if (sIsRunningInUnitTest == null) {
            boolean found;
            try {
                Class.forName("org.junit.Test");
                found = true;
            } catch (final ClassNotFoundException e) {
                found = false;
            }
            sIsRunningInUnitTest = found;
        }
        return sIsRunningInUnitTest;
    }
}
