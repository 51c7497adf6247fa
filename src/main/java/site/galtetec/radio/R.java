package site.galtetec.radio;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int radio_icon = 2130771968, vigilance_logo = 2130771969;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 2130837504;
    }
}
