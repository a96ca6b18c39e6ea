package com.valnelia.app;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int app_icon = 0x7f080077;
        public static int app_icon_art = 0x7f080078;
        public static int app_launcher_round = 0x7f080079;
        public static int ic_back_arrow = 0x7f0800db;
        public static int ic_discover_light_selected = 0x7f0800e4;
        public static int ic_discover_light_unselected = 0x7f0800e5;
        public static int ic_for_you_light_selected = 0x7f0800e6;
        public static int ic_for_you_light_unselected = 0x7f0800e7;
        public static int ic_history_delete = 0x7f0800e8;
        public static int ic_my_list_checked = 0x7f0800f1;
        public static int ic_my_list_uncheck = 0x7f0800f2;
        public static int ic_notification = 0x7f0800f3;
        public static int ic_player_quality = 0x7f0800f4;
        public static int ic_player_speed = 0x7f0800f5;
        public static int ic_profile_light_selected = 0x7f0800f6;
        public static int ic_profile_light_unselected = 0x7f0800f7;
        public static int ic_search_outline = 0x7f0800f9;
        public static int launch_background = 0x7f0800fb;
        public static int nav_library = 0x7f080136;
        public static int playback_episodes = 0x7f080145;
        public static int playback_like_off = 0x7f080146;
        public static int playback_like_on = 0x7f080147;
        public static int playback_save_off = 0x7f080148;
        public static int playback_save_on = 0x7f080149;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 0x7f0d001c;
    }

    public static final class id {
        private id() {
        }

        public static int bottom_navigation = 0x7f0a0058;
        public static int home_shell = 0x7f0a00f8;
        public static int home_tab_host = 0x7f0a00f9;
        public static int root = 0x7f0a018e;
        public static int route_home_underlay = 0x7f0a0190;
        public static int route_surface = 0x7f0a0191;
        public static int tab_discover = 0x7f0a01ce;
        public static int tab_library = 0x7f0a01cf;
        public static int tab_profile = 0x7f0a01d0;
        public static int tab_shorts = 0x7f0a01d1;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f10001c;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 0x7f11000b;
        public static int HomeNavigationLabel = 0x7f110143;
        public static int QuietDropdownList = 0x7f110166;
    }

    public static final class font {
        private font() {
        }

        @androidx.annotation.FontRes
        public static int pop_regular = 0x7f090000;

        @androidx.annotation.FontRes
        public static int pop_semi_bold = 0x7f090001;
    }
}
