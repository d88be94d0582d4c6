package com.dravetra.gtlpr;

/**
 * JUnit category of the tests on Robolectric's native graphics. The build runs them in a JVM of their
 * own: a JVM holds the OpenCV library in one Robolectric sandbox only.
 */
public interface NativeGraphics {
}
