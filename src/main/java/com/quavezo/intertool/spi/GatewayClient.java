package com.quavezo.intertool.spi;

import java.io.IOException;

/**
 * 게이트웨이 클라이언트.
 */
public interface GatewayClient {

    /**
     * 폴링 요청을 보내고 응답 본문을 반환한다.
     */
    byte[] poll(String fullUrl, byte[] headers) throws IOException;

    /**
     * 덤프 업로드.
     *
     * @param compress      덤프 데이터 압축 여부
     * @param headers       작업 정보 헤더
     */
    UploadResult uploadDump(String url, boolean compress, byte[] payload, byte[] headers) throws IOException;

    /**
     * 업로드 결과: HTTP 상태와 응답 본문.
     */
    record UploadResult(int httpStatus, byte[] body) {
    }
}
