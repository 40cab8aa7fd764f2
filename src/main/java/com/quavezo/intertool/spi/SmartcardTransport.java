/*
 * Abstraction over two readers, one for the card and one for the SAM, which transmit addresses by
 * Slot when it sends an APDU. Besides transmitting, it reports reader indices, SAM presence, card
 * connection and the card ATR. Optional card-session operations default to no-ops or neutral
 * values, so an implementation needs to supply only the abstract methods.
 */
package com.quavezo.intertool.spi;

/**
 * 카드/SAM 리더로의 APDU 전송 추상화.
 */
public interface SmartcardTransport {

    /**
     * [slot] 리더로 [apdu]를 전송한다.
     *
     * @param slot  대상 리더(카드 또는 SAM)
     * @param apdu  커맨드 APDU
     * @return 응답과 전송 소요 시간
     * @throws SmartcardException 전송에 실패한 경우
     */
    TransmitResult transmit(Slot slot, byte[] apdu) throws SmartcardException;

    enum Slot { CARD, SAM }

    /**
     * 카드 물리 프로토콜.
     */
    enum CardProtocol {
        /**
         * Each constant carries a display label, returned by label(), that differs from the
         * constant name.
         */
        ISO_14443_A("ISO 14443-A"),
        ISO_14443_B("ISO 14443-B"),
        CONTACT("contact"),
        UNKNOWN("unknown");

        private final String label;

        CardProtocol(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }
    }

    /**
     * 현재 카드 프로토콜; 기본은 [CardProtocol#UNKNOWN].
     */
    default CardProtocol getCardProtocol() {
        return CardProtocol.UNKNOWN;
    }

    /**
     * 카드 세션을 닫는다; 기본은 no-op.
     */
    default void disconnectCard() {
    }

    /**
     * 카드 존재 상태를 리더와 동기화한다; 기본은 no-op.
     */
    default void syncCardPresenceWithReader() {
    }

    /**
     * 카드 세션 종료 콜백을 등록한다; 기본은 무시한다.
     */
    default void setOnCardSessionClosed(Runnable listener) {
    }

    /**
     * 기본 구현은 [timeoutMillis]만큼 대기한 뒤 true를 반환한다.
     *
     * @return 대기 완료 시 true; 인터럽트되면 인터럽트 상태를 복원하고 false
     */
    default boolean waitForPresenceChange(long timeoutMillis) {
        try {
            // Clamps negative timeouts to zero, because Thread.sleep rejects negative values with
            // IllegalArgumentException.
            Thread.sleep(Math.max(0L, timeoutMillis));
            return true;
        } catch (InterruptedException e) {
            // Catching the exception clears the interrupt flag, so it is set again here and
            // callers further up still see the interruption.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    int getCardReaderIndex();

    boolean isSamPresent();

    boolean isCardConnected();

    /**
     * 리더 터미널 수; 기본은 0.
     */
    default int getTerminalCount() {
        return 0;
    }

    int getSamReaderIndex();

    /**
     * 현재 카드 ATR.
     */
    byte[] getCardAtr();
}
