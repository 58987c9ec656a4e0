package dev.brivavan.tsundoku.tv;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int tv_banner = 2130968595;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131230720;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131296257;
        public static int press_back_again = 2131296265;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131361792;
    }

    public static final class xml {
        private xml() {
        }

        public static int network_security_config = 2131492864;
    }
}
