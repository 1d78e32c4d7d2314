package com.jalnera;

public final class R {
    private R() {}
    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f100000;
        public static int data_extraction_rules = 0x7f100001;
    }
    public static final class style {
        private style() {}
        public static int DarkDialogTheme = 0x7f0e00a1;
        public static int Theme_LooJalneRa = 0x7f0e010b;
        public static int Theme_LooJalneRa_Bitcoin = 0x7f0e010c;
        public static int Theme_LooJalneRa_Pinky = 0x7f0e010d;
        public static int Theme_LooJalneRa_iSlave = 0x7f0e010e;
    }

    public static final class string {
        private string() {}
        public static int desc_clear = 0x7f0d0025;
        public static int desc_mute = 0x7f0d0026;
        public static int board_label = 0x7f0d001c; 
        public static int status_ready = 0x7f0d0029;
        public static int board_switch_text = 0x7f0d001d;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_clear = 0x7f07005e;
        public static int ic_mic_off = 0x7f070061;
        public static int ic_launcher_foreground = 0x7f070060;
        public static int ic_launcher_background = 0x7f07005f;
    }

    public static final class color {
        private color() {}
        public static int accent_color = 0x7f050019;
        public static int bg_color = 0x7f050022;
        public static int border_color = 0x7f050027;
        public static int text_color = 0x7f050066;
        // iSlave Theme
        public static int islave_bg = 0x7f05003d;
        public static int islave_accent = 0x7f05003c;
        public static int islave_text = 0x7f05003f;
        public static int islave_border = 0x7f05003e;
        // Pinky Theme
        public static int pinky_bg = 0x7f05004f;
        public static int pinky_accent = 0x7f05004e;
        public static int pinky_text = 0x7f050051;
        public static int pinky_border = 0x7f050050;
        // Bitcoin Theme
        public static int bitcoin_bg = 0x7f050024;
        public static int bitcoin_accent = 0x7f050023;
        public static int bitcoin_text = 0x7f050026;
        public static int bitcoin_border = 0x7f050025;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
    }

    public static final class id {
        private id() {}
        public static int gridLayout = 0x7f080059;
        public static int btnMute = 0x7f080042;
        public static int btnClear = 0x7f080041;
        public static int tvStatus = 0x7f0800ae; 
        public static int tvBoardLabel = 0x7f0800ad; 
        public static int btnSettings = 0x7f080043;
    }
}
