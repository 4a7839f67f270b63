package com.prideno.tunnel;

public final class R {

    private R() {}

    public static final class color {
        private color() {}


        public static int black = 0x7f050021;

        public static int white = 0x7f0503b1;

    }

    public static final class drawable {
        private drawable() {}

        public static int ely_bg = 0x7f070087;

        public static int ic_ely_icon_master = 0x7f070091;


        public static int ic_launcher_background = 0x7f070095;

        public static int ic_launcher_foreground = 0x7f070096;

        public static int main_bg_ely = 0x7f0700ac;

    }

    public static final class id {
        private id() {}

        public static int main = 0x7f0800fc;

    }

    public static final class layout {
        private layout() {}

        /** Layout used for main activity. */
        public static int activity_main = 0x7f0b001c;

    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_ely_icon = 0x7f0d0000;

        public static int ic_ely_icon_round = 0x7f0d0001;

        public static int ic_ely_icon_shield = 0x7f0d0002;

        public static int ic_ely_icon_shield_round = 0x7f0d0003;

        public static int ic_launcher = 0x7f0d0004;

        public static int ic_launcher_round = 0x7f0d0005;

    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0f001c;

    }

    public static final class style {
        private style() {}

        public static int Base_Theme_ElyTunnel = 0x7f100058;

        public static int Theme_ElyTunnel = 0x7f10026c;

    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f120000;

        public static int data_extraction_rules = 0x7f120001;

        public static int file_paths = 0x7f120002;

    }
}
