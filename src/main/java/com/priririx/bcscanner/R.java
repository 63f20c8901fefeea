package com.priririx.bcscanner;

public final class R {
    private R() {}

    public static final class color {
        public static final int black = 0x7f010000;
        public static final int gray = 0x7f010001;
        public static final int green = 0x7f010002;
        public static final int tabSelect = 0x7f010003;
        public static final int title_bg = 0x7f010004;
        public static final int white = 0x7f010005;

        private color() {}
    }
    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f020000;
        public static final int activity_vertical_margin = 0x7f020001;

        private dimen() {}
    }
    public static final class drawable {
        public static final int ic_launcher = 0x7f030000;

        private drawable() {}
    }
    public static final class layout {
        public static final int mainactivity = 0x7f040000;

        private layout() {}
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f050000;
        public static final int ic_launcher_background = 0x7f050001;
        public static final int ic_launcher_foreground = 0x7f050002;
        public static final int ic_launcher_round = 0x7f050003;

        private mipmap() {}
    }
    public static final class raw {
        public static final int msg = 0x7f060000;
        public static final int rfid_beep = 0x7f060001;

        private raw() {}
    }
    public static final class string {
        public static final int app_name = 0x7f070000;

        private string() {}
    }
    public static final class style {
        public static final int AppBaseTheme = 0x7f080000;
        public static final int AppTheme = 0x7f080001;
        public static final int FontStyle = 0x7f080002;
        public static final int TabStyle = 0x7f080003;

        private style() {}
    }
}
