/*
 * Sleeper backed by Thread.sleep that returns at once for zero or negative durations.
 */
package com.quavezo.intertool.spi;

/**
 * [Sleeper]의 Thread.sleep 위임 구현.
 */
public final class DefaultSleeper implements Sleeper {

    @Override
    public void sleepMillis(long millis) throws InterruptedException {
        if (millis > 0) {
            Thread.sleep(millis);
        }
    }

    @Override
    public void sleepMicros(long micros) throws InterruptedException {
        if (micros <= 0) {
            return;
        }
        final long millis = micros / 1000L;
        // Splits the rest into nanoseconds, e.g. 2500 micros gives 2 ms and 500000 ns, staying
        // within Thread.sleep's nanosecond limit.
        final int nanos = (int) ((micros % 1000L) * 1000L);
        Thread.sleep(millis, nanos);
    }
}
