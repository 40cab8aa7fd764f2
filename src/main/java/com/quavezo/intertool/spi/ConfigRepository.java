package com.quavezo.intertool.spi;

import com.quavezo.intertool.spi.model.AppConfig;

import java.io.IOException;
import java.util.List;

/**
 * 사용자 설정과 AID 레지스트리 저장소.
 */
public interface ConfigRepository {
    /**
     * 서버 설정을 [AppConfig]로 읽는다.
     */
    AppConfig loadServerConfig() throws IOException;

    /**
     * AID 레지스트리를 읽는다.
     */
    List<String> loadAidRegistry() throws IOException;
}
