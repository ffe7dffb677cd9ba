package com.renvonor.pw.play;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
    }

    public static final class string {
        private string() {}

        public static int album_permission_message = 0x7f100038;
        public static int app_name = 0x7f10003a;
        public static int gcm_defaultSenderId = 0x7f100072;
        public static int google_api_key = 0x7f100074;
        public static int google_app_id = 0x7f100075;
        public static int google_crash_reporting_api_key = 0x7f100076;
        public static int google_storage_bucket = 0x7f100077;
        public static int need_storage_permission_message = 0x7f1000a1;
        public static int project_id = 0x7f1000ae;
    }
}
