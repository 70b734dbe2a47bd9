package tech.torravan.insulin;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131165277;
        public static int launch_bg = 2131165278;
    }

    public static final class id {
        private id() {}
        public static int swipe = 2131230865;
        public static int web = 2131230899;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131558428;
        public static int download_failed = 2131558436;
        public static int downloading = 2131558437;
        public static int need_camera = 2131558438;
        public static int pick_photo = 2131558439;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131623941;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131755008;
        public static int network_security_config = 2131755009;
    }
}
