package com.taltato.common.widgets;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int  icon_end = 0x7f04024a;


        private attr() {
        }
    }

    public static final class color {
        public static final int bauhaus_bg_charcoal_gray = 0x7f060023;
        public static final int bauhaus_bg_ocean_blue = 0x7f060024;
        public static final int bauhaus_bg_silver_gray = 0x7f060025;
        public static final int bauhaus_bg_vivid_yellow = 0x7f060026;
        public static final int bauhaus_fg_charcoal_gray = 0x7f060027;
        public static final int bauhaus_fg_deep_dark = 0x7f060028;
        public static final int bauhaus_fg_ocean_blue = 0x7f060029;
        public static final int bauhaus_fg_off_white = 0x7f06002a;
        public static final int bauhaus_fg_silver_gray = 0x7f06002b;
        public static final int bauhaus_fg_vivid_yellow = 0x7f06002c;
        public static final int  nt_apply_btn_bg = 0x7f0602a9;
        public static final int  nt_color_accent = 0x7f0602aa;
        public static final int  nt_color_apply_bg_disable = 0x7f0602ab;
        public static final int  nt_dialog_content_color = 0x7f0602ac;
        public static final int  nt_dialog_title_color = 0x7f0602ad;
        public static final int  nt_supper_link_text_color = 0x7f0602ae;
        public static final int  nt_text_color_on_accent = 0x7f0602af;
        public static final int  nt_text_color_on_accent_normal = 0x7f0602b0;
        public static final int  open_url_icon_tint_color = 0x7f0602b1;
        public static final int  text_color_on_accent = 0x7f0602f5;
        public static final int  wallpaper_control_button_ic_color_tint = 0x7f060308;


        private color() {
        }
    }

    public static final class dimen {
        public static final int  notice_icon_size = 0x7f0702bc;
        public static final int  notice_icon_viewport_size = 0x7f0702bd;


        private dimen() {
        }
    }

    public static final class drawable {
        public static final int btn_policy_negative = 0x7f08010f;
        public static final int btn_policy_positive = 0x7f080110;
        public static final int ic_info = 0x7f080274;
        public static final int  ic_open_in_new = 0x7f0802ac;


        private drawable() {
        }
    }

    public static final class id {
        public static final int  alert_content = 0x7f0a005d;
        public static final int  alert_icon = 0x7f0a005e;
        public static final int  alert_negative = 0x7f0a005f;
        public static final int  alert_positive = 0x7f0a0060;
        public static final int  alert_title = 0x7f0a0061;
        public static final int buttonWidget = 0x7f0a00b2;
        public static final int  content = 0x7f0a0105;
        public static final int  delete_ll = 0x7f0a011d;


        private id() {
        }
    }

    public static final class layout {
        public static final int dialog_terms_privacy = 0x7f0d005e;
        public static final int  pref_settings_button = 0x7f0d00c8;


        private layout() {
        }
    }

    public static final class string {
        public static final int default_alert_negative = 0x7f110497;
        public static final int default_alert_positive = 0x7f110498;
        public static final int default_alert_title = 0x7f110499;
        public static final int  example_alert_content = 0x7f1104a7;
        public static final int  example_privacy_policy_link_text = 0x7f1104a8;
        public static final int  example_terms_supper_link_text = 0x7f1104a9;
        public static final int  example_user_agreement_link_text = 0x7f1104aa;
        public static final int talk_descrip_delete_btn = 0x7f110756;


        private string() {
        }
    }

    public static final class style {
        public static final int LightDialogTheme = 0x7f120119;
        public static final int  NTDialogButtonTextAppearance = 0x7f120133;
        public static final int  NTDialogContentTextAppearance = 0x7f120134;
        public static final int  NTDialogTitleTextAppearance = 0x7f120135;


        private style() {
        }
    }

    public static final class styleable {
        public static final int  IconEndPreference_icon_end = 0;
        public static final int[] IconEndPreference = {
                0x7f04024a
        };


        private styleable() {
        }
    }
}
