package app.zenlevo;

/**
 * The resource ids of this Qt Android application.
 */
public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static int bundled_libs = 2130771968;
        public static int load_local_libs = 2130771969;
        public static int qt_libs = 2130771970;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_bg = 2131034118;
        public static int ic_launcher_fg = 2131034119;
        public static int ic_stat_zenlevo = 2131034120;
        public static int zenlevo = 2131034121;
    }

    public static final class xml {
        private xml() {}

        public static int qtprovider_paths = 2131558400;
    }

    public static final class string {
        private string() {}

        public static int bundle_local_qt_libs = 2131361793;
        public static int fatal_error_msg = 2131361801;
        public static int system_libs_prefix = 2131361803;
        public static int use_local_qt_libs = 2131361804;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131296256;
    }
}
