package au.com.dalvevel.watch;

/** Resource identifiers for this module. */
public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_round = 0x7f0a0001;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f050009;
        public static int ic_stat = 0x7f05000b;
        public static int ic_eye = 0x7f050007;
        public static int ic_eye_off = 0x7f050008;
        public static int ic_mark = 0x7f05000a;
    }

    public static final class font {
        private font() {}
        public static int space_grotesk = 0x7f060001;
        public static int public_sans = 0x7f060000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0b0001;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0e0000;
        public static int network_security_config = 0x7f0e0002;
    }

    public static final class style {
        private style() {}
        public static int Theme_SolpacWatch = 0x7f0c000a;
    }
}
