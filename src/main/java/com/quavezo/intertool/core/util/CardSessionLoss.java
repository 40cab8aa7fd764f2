/*
 * Classifies a failure as a lost card session by checking IllegalStateException messages along the
 * cause chain. It also offers a disconnect that ignores runtime errors, so the caller can drop the
 * session.
 */
package com.quavezo.intertool.core.util;

import com.quavezo.intertool.spi.SmartcardTransport;

/**
 * Recognizes the PC/SC session exceptions thrown when the card is gone
 * (disconnected, removed or closed). A session in one of these states cannot
 * be reused.
 */
public final class CardSessionLoss {
    private CardSessionLoss() {}

    public static boolean isDeadSession(Throwable t) {
        if (!(t instanceof IllegalStateException)) {
            return false;
        }
        // The match is a case-insensitive substring test, so any IllegalStateException whose
        // message contains one of these phrases counts, and a null message matches none of them.
        String msg = t.getMessage() == null ? "" : t.getMessage().toLowerCase();
        return msg.contains("disconnected")
                || msg.contains("has been removed")
                || msg.contains("has been closed");
    }

    public static boolean causedByDeadSession(Throwable t) {
        // The walk covers at most eight links of the cause chain, which also ends the loop if the
        // causes form a cycle.
        for (int i = 0; i < 8 && t != null; i++, t = t.getCause()) {
            if (isDeadSession(t)) {
                return true;
            }
        }
        return false;
    }

    /** Release a session whose card is gone. Runtime failures are swallowed. */
    public static void clearCard(SmartcardTransport transport) {
        if (transport == null) return;
        try {
            transport.disconnectCard();
        } catch (RuntimeException ignored) {
            // the session is already unusable; the disconnect is a best-effort local reset
        }
    }
}
