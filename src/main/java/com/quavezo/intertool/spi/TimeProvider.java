/*
 * Source of the current time for the proxy loops, so tests can drive the clock.
 */
package com.quavezo.intertool.spi;

public interface TimeProvider {
    /** Seconds since the Unix epoch. */
    long epochSeconds();
}
