package com.velvania.k2;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int black = 2131034145;
        public static final int purple_200 = 2131034690;
        public static final int purple_500 = 2131034691;
        public static final int purple_700 = 2131034692;
        public static final int teal_200 = 2131034706;
        public static final int teal_700 = 2131034707;
        public static final int white = 2131034713;

        private color() {
        }
    }

    public static final class drawable {
        public static final int ic_launcher_background = 2131165287;
        public static final int ic_launcher_foreground = 2131165288;
        public static final int pic_bg = 2131165337;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static final int icon = 2131558400;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int app_name = 2131689500;
        public static final int gcm_defaultSenderId = 2131689514;
        public static final int google_api_key = 2131689515;
        public static final int google_app_id = 2131689516;
        public static final int google_crash_reporting_api_key = 2131689517;
        public static final int google_storage_bucket = 2131689518;
        public static final int project_id = 2131689599;

        private string() {
        }
    }

    public static final class style {
        public static final int FullScreenTheme = 2131755281;
        public static final int Theme_H5Apk = 2131755541;

        private style() {
        }
    }
}
