package com.cyrizo.pushbuild;

public final class R {

    public static final class color {
        public static int accent = 2131099654;
        public static int card_bg = 2131099656;
        public static int donate_bg = 2131099655;
        public static int input_bg = 2131099659;
        public static int navigation_bar = 2131099651;
        public static int primary = 2131099652;
        public static int primary_dark = 2131099653;
        public static int status_bar = 2131099650;
        public static int text_primary = 2131099657;
        public static int text_secondary = 2131099658;
        public static int upi_green = 2131099660;
        public static int webapp_default_bg = 2131099648;
        public static int webapp_grey_900 = 2131099649;
        public static int white = 2131099661;

        private color() {
        }
    }

    public static final class drawable {
        public static int btn_donate = 2130837504;
        public static int card_bg = 2130837505;
        public static int fab_bg = 2130837506;
        public static int header_donate_bg = 2130837507;
        public static int ic_notification_color = 2130837634;
        public static int ic_notification_dove = 2130837635;
        public static int input_bg = 2130837508;
        public static int splash_icon = 2130837509;
        public static int upi_chip = 2130837510;

        private drawable() {
        }
    }

    public static final class id {
        public static int amt_1001 = 2131361799;
        public static int amt_101 = 2131361797;
        public static int amt_501 = 2131361798;
        public static int amt_51 = 2131361796;
        public static int btn_back = 2131361792;
        public static int btn_donate = 2131361800;
        public static int et_amount = 2131361795;
        public static int et_email = 2131361794;
        public static int et_name = 2131361793;
        public static int menu_donate = 2131361805;
        public static int menu_refresh = 2131361806;
        public static int menu_share = 2131361807;
        public static int splash = 2131361802;
        public static int splash_icon = 2131361803;
        public static int splash_name = 2131361804;
        public static int webview = 2131361801;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_donate = 2130968576;
        public static int activity_main = 2130968577;

        private layout() {
        }
    }

    public static final class menu {
        public static int main_menu = 2131296256;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2130903040;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131165184;
        public static int donate = 2131165185;
        public static int donate_now = 2131165192;
        public static int donate_subtitle = 2131165187;
        public static int donate_title = 2131165186;
        public static int enter_amount = 2131165197;
        public static int enter_email = 2131165196;
        public static int enter_name = 2131165195;
        public static int gcm_defaultSenderId = 2131165267;
        public static int google_api_key = 2131165271;
        public static int google_app_id = 2131165272;
        public static int google_crash_reporting_api_key = 2131165273;
        public static int google_storage_bucket = 2131165274;
        public static int hint_amount = 2131165190;
        public static int hint_email = 2131165189;
        public static int hint_name = 2131165188;
        public static int menu_donate = 2131165199;
        public static int menu_refresh = 2131165200;
        public static int menu_share = 2131165201;
        public static int no_upi = 2131165198;
        public static int pay_with_upi = 2131165191;
        public static int project_id = 2131165275;
        public static int thank_you = 2131165194;
        public static int upi_id = 2131165193;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131230720;
        public static int DonateTheme = 2131230721;
        public static int P72SingleLaunchTheme = 2131230883;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131034112;

        private xml() {
        }
    }

    private R() {
    }
}
