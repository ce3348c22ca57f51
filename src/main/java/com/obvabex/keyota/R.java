package com.obvabex.keyota;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int colorAccent;
        public static int colorPrimary;
        public static int colorPrimaryDark;
        static {
            colorAccent = 2131034158;
            colorPrimary = 2131034159;
            colorPrimaryDark = 2131034160;
        }
    }
    public static final class drawable {
        private drawable() {}
        public static int bg_status_text_selector;
        public static int ic_launcher_background;
        public static int ic_launcher_foreground;
        public static int shape_brand_button;
        static {
            bg_status_text_selector = 2131165272;
            ic_launcher_background = 2131165290;
            ic_launcher_foreground = 2131165291;
            shape_brand_button = 2131165329;
        }
    }
    public static final class id {
        private id() {}
        public static int close_led;
        public static int device_status;
        public static int open_led;
        public static int progress_bar;
        public static int rv_brand_grid;
        public static int select;
        public static int status_text_view;
        public static int tv_brand_name;
        public static int version_text_view;
        static {
            close_led = 2131230829;
            device_status = 2131230854;
            open_led = 2131230997;
            progress_bar = 2131231017;
            rv_brand_grid = 2131231032;
            select = 2131231055;
            status_text_view = 2131231089;
            tv_brand_name = 2131231145;
            version_text_view = 2131231151;
        }
    }
    public static final class layout {
        private layout() {}
        public static int activity_bluetooth_ota;
        public static int item_brand_grid;
        static {
            activity_bluetooth_ota = 2131427356;
            item_brand_grid = 2131427375;
        }
    }
    public static final class menu {
        private menu() {}
        public static int menu_ota;
        static {
            menu_ota = 2131492864;
        }
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher;
        public static int ic_launcher_round;
        static {
            ic_launcher = 2131558400;
            ic_launcher_round = 2131558401;
        }
    }
    public static final class string {
        private string() {}
        public static int app_name;
        public static int app_version_format;
        public static int permission_grant;
        public static int permission_rationale;
        public static int permission_rationale_bluetooth;
        public static int permission_rationale_location;
        public static int permission_rationale_storage;
        public static int version;
        static {
            app_name = 2131689499;
            app_version_format = 2131689500;
            permission_grant = 2131689574;
            permission_rationale = 2131689575;
            permission_rationale_bluetooth = 2131689576;
            permission_rationale_location = 2131689577;
            permission_rationale_storage = 2131689578;
            version = 2131689588;
        }
    }
    public static final class style {
        private style() {}
        public static int AppTheme;
        public static int app_version_text;
        static {
            AppTheme = 2131755016;
            app_version_text = 2131755758;
        }
    }
    public static final class xml {
        private xml() {}
        public static int file_paths;
        public static int network_security_config;
        static {
            file_paths = 2131886080;
            network_security_config = 2131886081;
        }
    }
}
