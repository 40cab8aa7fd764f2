/*
 * Checked exception for smartcard transport failures, optionally wrapping the underlying cause.
 */
package com.quavezo.intertool.spi;

/**
 * 스마트카드 전송 계층 예외.
 */
public class SmartcardException extends Exception {

    public SmartcardException(String message) {
        super(message);
    }

    public SmartcardException(String message, Throwable cause) {
        super(message, cause);
    }
}
