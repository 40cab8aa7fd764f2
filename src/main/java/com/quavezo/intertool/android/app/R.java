package com.quavezo.intertool.android.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int app_icon = 0x7f020000;
        public static int ic_screen_rotation = 0x7f020001;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f030000;
        public static int ic_launcher_foreground = 0x7f030001;
        public static int ic_launcher_round = 0x7f030002;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f010000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f040000;
        public static int hce_aid_group = 0x7f040001;
        public static int hce_service_desc = 0x7f040002;
    }

    public static final class style {
        private style() {}
        public static int Theme_IntertoolAgent_Fullscreen = 0x7f050000;
    }

    public static final class xml {
        private xml() {}
        public static int apduservice = 0x7f060000;
        public static int device_filter = 0x7f060001;
    }
}
