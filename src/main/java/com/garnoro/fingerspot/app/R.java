package com.garnoro.fingerspot.app;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090001;
    }

    public static final class style {
        private style() {}
        public static int Theme_AbsensiPC = 0x7f0a0005;
    }

    public static final class color {
        private color() {}
        public static int latar        = 0x7f020007;
        public static int kotak        = 0x7f020006;
        public static int emas         = 0x7f020004;
        public static int emas_muda    = 0x7f020005;
        public static int teks         = 0x7f02000b;
        public static int redup        = 0x7f02000a;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f040006;
        public static int ic_launcher_foreground = 0x7f040007;
    }

    public static final class xml {
        private xml() {}
        public static int berkas               = 0x7f0c0000;
        public static int network_security_config = 0x7f0c0001;
    }
}
