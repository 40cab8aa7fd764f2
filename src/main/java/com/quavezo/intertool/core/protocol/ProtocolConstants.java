/*
 * Groups the integer and byte codes used by the gateway protocol and has no behavior of its own.
 */
package com.quavezo.intertool.core.protocol;

/** Shared integer/byte codes of the InterTool gateway protocol. */
public final class ProtocolConstants {
    private ProtocolConstants() {}

    // result codes
    public static final int RES_RESET = -2;
    /**
     * The codes are compared by value, and RES_WHOAMI and CMD_INIT both equal -3, so a value only
     * has meaning together with the field it was read from.
     */
    public static final int RES_WHOAMI = -3;
    public static final int RES_IDLE = 3;
    public static final int RES_CMD_ERROR = -1;
    public static final int RES_CMD_OK = 4;

    // gateway commands
    public static final int CMD_STANDBY = 0;
    public static final int CMD_CONFIG = 1;
    public static final int CMD_SEND_APDU = 2;
    public static final int CMD_ECHO = 5;
    public static final int CMD_INIT = -3;
    public static final int CMD_YOUARE = -4;

    // error codes
    public static final byte ERR_NO_CARD = 111;
    /**
     * Because these are byte constants, ERR_SRV, ERR_INTERNAL and ERR_SRV_OK are negative. They
     * match an int only when that int is sign-extended, not when it is masked with 0xFF; for
     * example, ERR_SRV_OK equals -112, not 144.
     */
    public static final byte ERR_SRV_UNK_CMD = 110;
    public static final byte ERR_SRV = -1;
    public static final byte ERR_INTERNAL = -113;
    public static final byte ERR_SRV_OK = -112;
    public static final byte ERR_NO_SAM = 127;
    public static final byte ERR_TAG = 80;

    // error info
    public static final byte ERR_INFO_NDEF = 0;
    public static final byte ERR_INFO_CURL = 1;
    public static final byte ERR_INFO_DUMP_FILE = 2;

    // flags
    public static final int FLG_ERR = -1;
    /**
     * FLG_ERR and FLG_IDLE are negative, and the remaining flags count up from FLG_POSTED to
     * FLG_RESPONDED.
     */
    public static final int FLG_IDLE = -2;
    public static final int FLG_POSTED = 0;
    public static final int FLG_COLLECTED = 1;
    public static final int FLG_RESPONDED = 2;

    // misc
    public static final int SLEEP_AWAKE_MS = 500;
    public static final int SLEEP_STANDBY_MS = 500;
    public static final int COMS_TRY_MAX = 3;
    public static final int MAX_DUMP_SIZE = 200000;
    public static final int MAX_DATA_OUT = 4096;
    /**
     * These three values take 255, 254 and 253, counting down from the top of the unsigned byte
     * range, while AID_DUMP_SUCCESS is zero.
     */
    public static final int APP_NOT_FOUND = 255;
    public static final int DF_SELECT_NOT_SUPPORTED = 254;
    public static final int CARD_REMOVED = 253;
    public static final int AID_DUMP_SUCCESS = 0;
}
