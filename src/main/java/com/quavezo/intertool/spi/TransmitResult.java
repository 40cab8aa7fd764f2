/*
 * Holds one transmit response and its duration in microseconds.
 */
package com.quavezo.intertool.spi;

import java.util.Arrays;

/**
 * [SmartcardTransport#transmit]의 응답과 전송 소요 시간.
 *
 * @param response       응답 바이트(null이면 빈 배열로 저장)
 * @param durationMicros 전송 소요 시간(마이크로초)
 */
public record TransmitResult(byte[] response, long durationMicros) {

    public TransmitResult {
        // Copies the caller's array so later changes to it don't alter this result; null becomes
        // an empty array, so responseCopy never throws.
        response = (response != null) ? Arrays.copyOf(response, response.length) : new byte[0];
    }

    /**
     * 응답 바이트의 복사본을 반환한다.
     */
    public byte[] responseCopy() {
        return Arrays.copyOf(response, response.length);
    }
}
