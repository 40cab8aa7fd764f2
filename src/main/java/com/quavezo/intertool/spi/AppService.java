/*
 * Contract for application orchestration: callers read and replace an AppConfig snapshot, then run
 * a proxy loop that a shared AtomicBoolean controls and that reports card and reader events back
 * through LoopCallbacks, whose diagnostic hook is optional.
 */
package com.quavezo.intertool.spi;

import com.quavezo.intertool.spi.model.AppConfig;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 애플리케이션 오케스트레이션 서비스.
 */
public interface AppService {

    /**
     * 현재 앱 설정 스냅샷.
     */
    AppConfig currentConfig();

    /**
     * 설정을 갱신한다.
     */
    void updateConfig(AppConfig updated);

    /**
     * 프록시 루프를 구동한다.
     *
     * @param running    루프 실행 신호
     * @param callbacks  관찰 후크
     */
    void runProxyLoop(AtomicBoolean running, LoopCallbacks callbacks) throws Exception;

    /**
     * 루프 관찰 후크.
     */
    public interface LoopCallbacks {

        void onCardPresented(String uri);

        void onCardRemoved();

        /**
         * 리더 수가 변경되었을 때.
         */
        void onReadersChanged(int count);

        /**
         * 선택적 진단 로그 후크; 기본 구현은 무시한다.
         */
        default void onDiagnostic(String terminalText) {
        }
    }
}
