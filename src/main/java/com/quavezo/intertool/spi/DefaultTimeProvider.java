/*
 * TimeProvider backed by the system clock.
 */
package com.quavezo.intertool.spi;

public final class DefaultTimeProvider implements TimeProvider {

    @Override
    public long epochSeconds() {
        return System.currentTimeMillis() / 1000L;
    }
}
