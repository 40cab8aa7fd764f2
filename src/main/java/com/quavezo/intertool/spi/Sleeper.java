package com.quavezo.intertool.spi;

/**
 * 경과 대기 추상화.
 */
public interface Sleeper {
    /**
     * [millis] 밀리초 동안 수면한다.
     *
     * @throws InterruptedException 스레드가 인터럽트된 경우
     */
    void sleepMillis(long millis) throws InterruptedException;

    /**
     * [micros] 마이크로초 동안 수면한다.
     *
     * @throws InterruptedException 스레드가 인터럽트된 경우
     */
    void sleepMicros(long micros) throws InterruptedException;
}
