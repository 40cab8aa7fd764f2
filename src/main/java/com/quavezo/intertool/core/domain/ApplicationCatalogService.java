/*
 * Probes a card for applications by sending SELECT for each AID listed in a registry of text
 * lines, and stores the FCI of every accepting application in the snapshot's app slots. listApps
 * skips blank, comment and unparsable lines and turns each remaining line into bytes with
 * parseAidLine. It then selects through CalypsoOperations and judges the status word. The optional
 * trace consumer gets one line per attempt; skips and misses are reported only when the verbose
 * option is on.
 */
package com.quavezo.intertool.core.domain;

import com.quavezo.intertool.core.util.Hex;
import com.quavezo.intertool.spi.AgentOptions;
import com.quavezo.intertool.spi.SmartcardException;

import java.util.List;
import java.util.function.Consumer;

/**
 * Builds the application catalog by probing a registry list of AIDs.
 */
public final class ApplicationCatalogService {

    private final CalypsoOperations calypso;
    private final AgentOptions options;

    public ApplicationCatalogService(CalypsoOperations calypso, AgentOptions options) {
        this.calypso = calypso;
        this.options = options;
    }

    /** Same as {@link #listApps(CardSnapshot, List, Consumer)} with no SELECT trace. */
    public int listApps(CardSnapshot snapshot, List<String> registry)
            throws SmartcardException {
        return listApps(snapshot, registry, null);
    }

    /**
     * Tries each registry AID line (hex, optional spaces) with SELECT and records every application
     * that answers 9000 or 6283.
     */
    public int listApps(CardSnapshot snapshot, List<String> registry, Consumer<String> selectTrace)
            throws SmartcardException {
        // Counting restarts from zero on every call, so entries from an earlier run are
        // overwritten slot by slot starting at index 0.
        snapshot.appCount = 0;
        // Adds up SELECT durations in microseconds across the loop.
        long[] selectMicros = {0L};
        for (String raw : registry) {
            if (raw == null) {
                continue;
            }
            String aidLine = raw.trim();
            // Lines starting with # are comments in the registry.
            if (aidLine.isEmpty() || aidLine.startsWith("#")) {
                continue;
            }
            byte[] aid = parseAidLine(aidLine);
            // An empty array is how parseAidLine signals an odd digit count or bad hex.
            if (aid.length == 0) {
                if (selectTrace != null && options.verbose()) {
                    selectTrace.accept(
                            "listApps: skip registry line (parse failed or odd hex): \""
                                    + preview(aidLine, 96) + "\"");
                }
                continue;
            }
            String aidHex = Hex.toHex(aid);
            if (selectTrace != null) {
                selectTrace.accept("listApps: SELECT try aid=" + aidHex
                        + " registry=\"" + preview(aidLine, 96) + "\"");
            }
            CalypsoOperations.Tx tx = calypso.selectApplicationTx((byte) 0x00, aid);
            selectMicros[0] += tx.micros();
            CalypsoOperations.Sw sw = calypso.swOf(tx.response());
            // Java bytes are signed, so 0x90 and 0x83 need the cast to compare equal, while 0x62
            // fits without it. Both 9000 and 6283 count as found.
            if ((sw.sw1() == (byte) 0x90 && sw.sw2() == 0x00) || (sw.sw1() == 0x62 && sw.sw2() == (byte) 0x83)) {
                // At most ten applications are kept. An accepted SELECT after the tenth stops the
                // loop, and later registry lines are not tried.
                if (snapshot.appCount >= CardSnapshot.APP_MAX_COUNT) {
                    break;
                }
                FciParser.clappFromFci(snapshot.apps[snapshot.appCount], tx.response(), tx.response().length);
                if (selectTrace != null) {
                    selectTrace.accept("listApps: SELECT ok aid=" + aidHex
                            + " appIndex=" + snapshot.appCount);
                }
                // The count goes up after parsing, so the trace reports the index the entry was
                // written to.
                snapshot.appCount++;
            } else if (selectTrace != null && options.verbose()) {
                selectTrace.accept("listApps: SELECT miss aid=" + aidHex
                        + " SW=" + String.format("%02X%02X", sw.sw1() & 0xFF, sw.sw2() & 0xFF));
            }
        }
        return 0;
    }

    /**
     * Clips long registry lines for trace output: a 120-character line becomes its first 96
     * characters plus "...".
     */
    private static String preview(String s, int maxLen) {
        if (s.length() <= maxLen) {
            return s;
        }
        return s.substring(0, maxLen) + "...";
    }

    /**
     * Removes all whitespace, then requires an even digit count. "A0 00 00 04 04" yields 5 bytes,
     * while "A00" yields an empty array, and any parse exception also maps to empty.
     */
    private static byte[] parseAidLine(String line) {
        try {
            String compact = line.replaceAll("\\s+", "");
            if ((compact.length() % 2) != 0) {
                return new byte[0];
            }
            return Hex.parseStrict(compact);
        } catch (Exception e) {
            return new byte[0];
        }
    }
}
