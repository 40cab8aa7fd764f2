/*
 * User settings for the app as an immutable record. The compact constructor rejects null for every
 * String component, defaults supplies a complete baseline, and the with methods build changed
 * copies instead of mutating this one. Numeric and boolean components are accepted as given, with
 * no range checks.
 */
package com.quavezo.intertool.spi.model;

import java.util.Objects;

/**
 * 앱 수준 사용자 설정 모델.
 *
 * @param server              서버 주소
 * @param rootDir             루트 디렉토리
 * @param uriGetLenMax        GET URI 최대 길이
 * @param dumpDataCompress    덤프 데이터 압축 여부
 * @param enableSslVerify     SSL 검증 사용 여부
 * @param caCertPath          CA 인증서 경로
 * @param proxyEnable         프록시 사용 여부
 * @param proxyAddrPort       프록시 주소:포트
 * @param proxyUsernamePasswd 프록시 "user:pass"
 * @param cid                 cid (기본값 -1)
 * @param aidRestrict         AID 제한 (기본 "NO_AID")
 */
public record AppConfig(
        String server,
        String rootDir,
        int uriGetLenMax,
        boolean dumpDataCompress,
        boolean enableSslVerify,
        String caCertPath,
        boolean proxyEnable,
        String proxyAddrPort,
        String proxyUsernamePasswd,
        int cid,
        String aidRestrict
) {

    public AppConfig {
        // A null fails here with NullPointerException, and this also applies to copies made by
        // withCid and withAidRestrict, e.g. withAidRestrict(null).
        Objects.requireNonNull(server);
        Objects.requireNonNull(rootDir);
        Objects.requireNonNull(caCertPath);
        Objects.requireNonNull(proxyAddrPort);
        Objects.requireNonNull(proxyUsernamePasswd);
        Objects.requireNonNull(aidRestrict);
    }

    /**
     * 기본 설정.
     */
    public static AppConfig defaults() {
        return new AppConfig("https://gateway.example", "interpass-preprod", 2000,
                false, false, "", false, "", ":", -1, "NO_AID");
    }

    /**
     * [cid]만 바꾼 사본을 반환한다.
     */
    public AppConfig withCid(int cid) {
        // Passes every other component through unchanged in declaration order, so any new
        // component must also be added here, in withAidRestrict and in defaults.
        return new AppConfig(server, rootDir, uriGetLenMax, dumpDataCompress, enableSslVerify,
                caCertPath, proxyEnable, proxyAddrPort, proxyUsernamePasswd, cid, aidRestrict);
    }

    /**
     * [aidRestrict]만 바꾼 사본을 반환한다.
     */
    public AppConfig withAidRestrict(String aidRestrict) {
        return new AppConfig(server, rootDir, uriGetLenMax, dumpDataCompress, enableSslVerify,
                caCertPath, proxyEnable, proxyAddrPort, proxyUsernamePasswd, cid, aidRestrict);
    }

}
