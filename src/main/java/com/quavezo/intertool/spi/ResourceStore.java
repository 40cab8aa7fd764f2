/*
 * Locates the user data directory and its files, and creates a user file from a bundled resource
 * only when that file is missing, so existing user copies are kept.
 */
package com.quavezo.intertool.spi;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Optional;

/**
 * 번들 리소스와 사용자 데이터 파일 저장소.
 */
public interface ResourceStore {
    Path userDataDirectory();

    Path resolveUserFile(String name);

    /**
     * 번들 리소스 [name]이 존재하면 그 스트림을, 없으면 빈 [Optional]을 반환한다.
     */
    Optional<InputStream> openBundled(String name);

    /**
     * 사용자 디렉토리에 [name] 파일이 없을 때만 번들 리소스로 만든다.
     */
    void ensureUserFileFromBundledIfMissing(String name) throws IOException;
}
