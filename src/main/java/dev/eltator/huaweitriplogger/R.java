package dev.eltator.huaweitriplogger;

/** @noinspection ALL*/
public final class R {
    private R() {
    }

    /** @noinspection ALL*/
    public static final class color {
        public static int white = 2131034137;
        private color() {
        }

        public static int black = 2131034114;

        public static int purple_200 = 2131034130;

        public static int purple_500 = 2131034131;

        public static int purple_700 = 2131034132;

        public static int teal_200 = 2131034133;

        public static int teal_700 = 2131034134;
    }

    /** @noinspection ALL*/
    public static final class drawable {
        private drawable() {
        }

        public static int app_icon = 2131165185;

        public static int ic_launcher_background = 2131165213;

        public static int ic_launcher_foreground = 2131165214;
    }

    /** @noinspection ALL*/
    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131427328;

        public static int ic_launcher_round = 2131427329;
    }

    /** @noinspection ALL*/
    public static final class string {
        private string() {
        }

        public static int app_name = 2131492865;
    }

    /** @noinspection ALL*/
    public static final class style {
        private style() {
        }

        public static int Theme_HUaweiTripLogger = 2131558410;
    }

    /** @noinspection ALL*/
    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 2131689472;
        public static int data_extraction_rules = 2131689473;

        public static int network_security_config = 2131689474;
    }
}
