package ru.nordelix.android;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int auth_code_mark = 2130968576;
        public static int auth_qr_mark = 2130968577;
        public static int ic_quick_moon = 2130968584;
        public static int ic_quick_power = 2130968585;
        public static int ic_settings = 2130968586;
        public static int nordelix_auth_visual = 2130968587;
        public static int nordelix_launcher_master = 2130968588;
        public static int nordelix_miniapp_mark = 2130968589;
        public static int telegram_login_mark = 2130968603;
        public static int widget_power_off = 2130968604;
        public static int widget_power_on = 2130968605;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131296257;
        public static int vpn_widget_description = 2131296266;
    }
    public static final class style {
        private style() {}
        public static int AppTheme = 2131361792;
    }
    public static final class layout {
        private layout() {}
        public static int widget_vpn = 2131165193;
    }
    public static final class id {
        private id() {}
        public static int widget_power = 2131034187;
    }
    public static final class xml {
        private xml() {}
        public static int update_file_paths = 2131492864;
        public static int vpn_widget_info = 2131492865;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
    }
}
