/*
 * Mutable record of one application's identifiers and version bytes, held in fixed-capacity arrays
 * whose valid prefix is given by separate length fields.
 */
package com.quavezo.intertool.core.domain;

import java.util.Arrays;

/**
 * One application entry exposed by {@link ApplicationCatalogService#listApps}.
 */
public final class CalypsoApp {

    public static final int AID_MAX_LEN = 20;

    public static final int CSN_MAX_LEN = 8;

    /**
     * Number of meaningful bytes at the start of aid, expected to be within 0..AID_MAX_LEN.
     */
    public int aidLen;

    public final byte[] aid = new byte[AID_MAX_LEN];

    public int csnLen;

    public final byte[] csn = new byte[CSN_MAX_LEN];

    public byte byteSel;
    public byte ptfType;
    public byte calypsoRevision;
    public byte appSubtype;
    public byte manufacturer;
    public byte softwareVersion;
    public byte softwareRevision;

    /**
     * Deep copy: both arrays are copied in full, including bytes beyond aidLen and csnLen, so the
     * new object owns separate buffers.
     */
    public CalypsoApp copy() {
        CalypsoApp c = new CalypsoApp();
        c.aidLen = aidLen;
        System.arraycopy(aid, 0, c.aid, 0, aid.length);
        c.csnLen = csnLen;
        System.arraycopy(csn, 0, c.csn, 0, csn.length);
        c.byteSel = byteSel;
        c.ptfType = ptfType;
        c.calypsoRevision = calypsoRevision;
        c.appSubtype = appSubtype;
        c.manufacturer = manufacturer;
        c.softwareVersion = softwareVersion;
        c.softwareRevision = softwareRevision;
        return c;
    }

    @Override
    public String toString() {
        // Prints only the first aidLen bytes of the AID.
        return "CalypsoApp{aid=" + Arrays.toString(Arrays.copyOf(aid, aidLen)) + '}';
    }
}
