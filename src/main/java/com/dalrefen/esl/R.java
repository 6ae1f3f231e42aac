package com.dalrefen.esl;

public final class R {

    private R() {
    }

    public static final class string {
        public static int app_name = 2131230721;

        private string() {
        }
    }

    public static final class drawable {
        public static int ic_launcher = 2130968582;
        public static int logo_white = 2130968583;

        private drawable() {
        }
    }
}
