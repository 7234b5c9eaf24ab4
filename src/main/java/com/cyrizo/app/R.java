package com.cyrizo.app;

public final class R {
    public static final class attr {}

    public static final class drawable {
        public static final int btn_donate=0x7f020000, card_bg=0x7f020001, fab_bg=0x7f020002,
                header_donate_bg=0x7f020003, input_bg=0x7f020004, splash_icon=0x7f020005, upi_chip=0x7f020006;
    }

    public static final class color {
        public static final int accent=0x7f060006, card_bg=0x7f060008, donate_bg=0x7f060007, input_bg=0x7f06000b,
                navigation_bar=0x7f060003, primary=0x7f060004, primary_dark=0x7f060005, status_bar=0x7f060002,
                text_primary=0x7f060009, text_secondary=0x7f06000a, upi_green=0x7f06000c,
                webapp_default_bg=0x7f060000, webapp_grey_900=0x7f060001, white=0x7f06000d;
    }

    public static final class string {
        public static final int app_name=0x7f070000, donate=0x7f070001, donate_title=0x7f070002, donate_subtitle=0x7f070003,
                hint_name=0x7f070004, hint_email=0x7f070005, hint_amount=0x7f070006, pay_with_upi=0x7f070007,
                donate_now=0x7f070008, upi_id=0x7f070009, thank_you=0x7f07000a, enter_name=0x7f07000b,
                enter_email=0x7f07000c, enter_amount=0x7f07000d, no_upi=0x7f07000e, menu_donate=0x7f07000f,
                menu_refresh=0x7f070010, menu_share=0x7f070011;
    }

    public static final class style {
        public static final int AppTheme=0x7f080000, DonateTheme=0x7f080001;
    }

    public static final class id {
        public static final int btn_back=0x7f0a0000, et_name=0x7f0a0001, et_email=0x7f0a0002, et_amount=0x7f0a0003,
                amt_51=0x7f0a0004, amt_101=0x7f0a0005, amt_501=0x7f0a0006, amt_1001=0x7f0a0007, btn_donate=0x7f0a0008,
                webview=0x7f0a0009, splash=0x7f0a000a, splash_icon=0x7f0a000b, splash_name=0x7f0a000c,
                menu_donate=0x7f0a000d, menu_refresh=0x7f0a000e, menu_share=0x7f0a000f;
    }

    public static final class layout {
        public static final int activity_donate=0x7f040000, activity_main=0x7f040001;
    }

    public static final class menu { public static final int main_menu=0x7f090000; }

    public static final class mipmap { public static final int ic_launcher=0x7f030000; }

    public static final class xml { public static final int file_paths=0x7f050000; }
}
