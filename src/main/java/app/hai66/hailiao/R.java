package app.hai66.hailiao;

public final class R {
    private R() {
    }

    public static final class color {
        public static int icon_background = 2130771968;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher = 2130837504;
        public static int ic_launcher_foreground = 2130837505;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2130903040;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int hailiao = 2130968576;
        public static int hailiao_call = 2130968577;

        private raw() {
        }
    }

    public static final class string {
        public static int alive_text = 2131034112;
        public static int alive_title = 2131034113;
        public static int app_name = 2131034114;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131099648;

        private style() {
        }
    }
}
