package net.fenmeno.play;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 2131361792;
        public static int ic_launcher_background = 2131361793;
        public static int ic_launcher_foreground = 2131361794;
        public static int ic_launcher_monochrome = 2131361795;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131558401;

        private string() {}
    }

    public static final class style {
        public static int Play = 2131623968;
        public static int Play_Player = 2131623969;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131755008;
        public static int network_security_config = 2131755009;

        private xml() {}
    }
}
