package com.quavezo.intertool.android.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.quavezo.intertool.android.utilitickpreprod";
    public static final String APP_NAME = "Intertool";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "intertoolUtilitickPreprod";
    public static final int VERSION_CODE = 7;
    public static final String VERSION_NAME = "4.1.3";
    public static final String PROTOCOL_VERSION = VERSION_NAME;
}
