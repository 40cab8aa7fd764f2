/*
 * Copies fields from a SELECT APPLICATION response into a CalypsoApp by fixed offsets. Each group
 * of fields has its own length check, so a short response fills only the leading ones and leaves
 * the rest untouched. It keeps no state, and DumpAppEngine calls it once per SELECT response.
 */
package com.quavezo.intertool.core.domain;

/**
 * Parses a SELECT APPLICATION response (FCI) into a {@link CalypsoApp}
 * by fixed offsets.
 *
 * <pre>
 *   [3]              AID length
 *   [4..]            AID bytes
 *   [aidLen + 11..]  CSN (8 bytes)
 *   [aidLen + 21]    Byte Sel
 *   [aidLen + 22]    PTF type
 *   [aidLen + 23]    Calypso revision
 *   [aidLen + 24]    Application subtype
 *   [aidLen + 25]    Manufacturer
 *   [aidLen + 26]    Software version
 *   [aidLen + 27]    Software revision
 * </pre>
 */
public final class FciParser {

    private FciParser() { /* utility */ }

    /**
     * Decode {@code fci} into {@code app} in place. Existing AID/CSN buffers are
     * reused; on a malformed AID length the AID length is reset to {@code 0}.
     *
     * @param app    the slot to populate (must be non-null)
     * @param fci    raw response bytes, including the trailing SW1/SW2
     * @param length number of valid bytes in {@code fci}
     */
    public static void clappFromFci(CalypsoApp app, byte[] fci, int length) {
        // Below 24 bytes nothing is changed, so app keeps all its previous values, including
        // aidLen.
        if (length < 24) return; /* too short to hold an FCI */
        app.aidLen = fci[3] & 0xFF;
        // An AID longer than 20 bytes, such as fci[3] = 21, or one running past length zeroes
        // aidLen and leaves the CSN and later fields unchanged.
        if (app.aidLen > CalypsoApp.AID_MAX_LEN || (app.aidLen + 4) > length) {
            app.aidLen = 0;       /* malformed FCI */
            return;
        }
        System.arraycopy(fci,  4,                                  app.aid, 0, app.aidLen);
        /* CSN is a fixed 8 bytes. */
        int idx = app.aidLen;
        // The CSN spans idx+11 to idx+18, so idx+19 valid bytes are enough; otherwise csnLen keeps
        // its previous value.
        if ((idx + 19) <= length) {
            app.csnLen = CalypsoApp.CSN_MAX_LEN;
            System.arraycopy(fci, idx + 11, app.csn, 0, app.csnLen);
        }
        /* The remaining fields are only read when idx+27 <= length. */
        if ((idx + 27) >= length || (idx + 27) >= fci.length) return;
        app.byteSel          = fci[idx + 21];
        app.ptfType          = fci[idx + 22];
        app.calypsoRevision  = fci[idx + 23];
        app.appSubtype       = fci[idx + 24];
        app.manufacturer     = fci[idx + 25];
        app.softwareVersion  = fci[idx + 26];
        app.softwareRevision = fci[idx + 27];
    }
}
