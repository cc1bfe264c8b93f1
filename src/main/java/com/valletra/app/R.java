package com.valletra.app;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_notification = 2131230955;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;

        private mipmap() {
        }
    }

    public static final class layout {
        public static int view_hot_video_player = 2131558521;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 2131820574;

        private string() {
        }
    }

    public static final class color {
        public static int ic_launcher_background = 2131099754;

        private color() {
        }
    }

    public static final class style {
        public static int Theme_ValleTra = 2131886812;

        private style() {
        }
    }
}
