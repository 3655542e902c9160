package com.valberix.wtjtur;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int wtj_tur_home = 2130968633;
        public static int wtj_custom_icon = 2130968632;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131361792;
    }
}
