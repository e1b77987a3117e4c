package one.aml.securekeyboard;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int aml_on_primary = 0x7f05001b;
        public static int aml_primary = 0x7f05001c;
        public static int ic_launcher_background = 0x7f050037;
    }

    public static final class drawable {
        private drawable() {}
        public static int aml_icon_background = 0x7f07004f;
        public static int aml_icon_foreground = 0x7f070050;
        public static int app_icon_dark = 0x7f070051;
        public static int app_icon_light = 0x7f070052;
        public static int ic_launcher = 0x7f070061;
        public static int ic_space_bird = 0x7f070062;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001c;
        public static int appearance_gray = 0x7f0d001d;
        public static int appearance_light_gray = 0x7f0d001e;
        public static int appearance_mint = 0x7f0d001f;
        public static int appearance_pearl = 0x7f0d0020;
        public static int appearance_purple = 0x7f0d0021;
        public static int appearance_white = 0x7f0d0022;
        public static int auto_capitalize = 0x7f0d0023;
        public static int auto_capitalize_sub = 0x7f0d0024;
        public static int border_black = 0x7f0d0025;
        public static int border_color = 0x7f0d0026;
        public static int border_gray = 0x7f0d0027;
        public static int border_light_gray = 0x7f0d0028;
        public static int border_mint = 0x7f0d0029;
        public static int border_pearl = 0x7f0d002a;
        public static int border_white = 0x7f0d002b;
        public static int border_width = 0x7f0d002c;
        public static int digit_hints = 0x7f0d0038;
        public static int digit_hints_sub = 0x7f0d0039;
        public static int enable_keyboard = 0x7f0d003b;
        public static int footer_brand = 0x7f0d003c;
        public static int haptics = 0x7f0d003d;
        public static int haptics_sub = 0x7f0d003e;
        public static int ime_name = 0x7f0d003f;
        public static int key_border = 0x7f0d0042;
        public static int key_border_sub = 0x7f0d0043;
        public static int keyboard_size = 0x7f0d0044;
        public static int keyboard_size_preview = 0x7f0d0045;
        public static int keyboard_size_sub = 0x7f0d0046;
        public static int layout_azerty = 0x7f0d0047;
        public static int layout_qwerty = 0x7f0d0048;
        public static int response_fast = 0x7f0d0086;
        public static int response_fastest = 0x7f0d0087;
        public static int response_normal = 0x7f0d0088;
        public static int response_speed = 0x7f0d0089;
        public static int return_to_letters = 0x7f0d008a;
        public static int return_to_letters_sub = 0x7f0d008b;
        public static int section_appearance = 0x7f0d008d;
        public static int section_appearance_sub = 0x7f0d008e;
        public static int section_feedback = 0x7f0d008f;
        public static int section_feedback_sub = 0x7f0d0090;
        public static int section_layout = 0x7f0d0091;
        public static int section_layout_sub = 0x7f0d0092;
        public static int section_updates = 0x7f0d0093;
        public static int section_updates_sub = 0x7f0d0094;
        public static int select_keyboard = 0x7f0d0095;
        public static int settings_brand_of = 0x7f0d0097;
        public static int settings_tagline = 0x7f0d0098;
        public static int settings_title = 0x7f0d0099;
        public static int setup_hint = 0x7f0d009a;
        public static int setup_title = 0x7f0d009b;
        public static int size_compact = 0x7f0d009c;
        public static int size_mini = 0x7f0d009d;
        public static int size_mini_round = 0x7f0d009e;
        public static int size_normal = 0x7f0d009f;
        public static int subtype_azerty = 0x7f0d00a4;
        public static int subtype_qwerty = 0x7f0d00a5;
        public static int top_border_color = 0x7f0d00ab;
        public static int top_border_color_sub = 0x7f0d00ac;
        public static int top_border_current = 0x7f0d00ad;
        public static int top_border_gray = 0x7f0d00ae;
        public static int top_border_light_gray = 0x7f0d00af;
        public static int top_border_white = 0x7f0d00b0;
        public static int update_indicator = 0x7f0d00b1;
        public static int update_indicator_sub = 0x7f0d00b2;
        public static int updates_available = 0x7f0d00b3;
        public static int updates_check = 0x7f0d00b4;
        public static int updates_checking = 0x7f0d00b5;
        public static int updates_download = 0x7f0d00b6;
        public static int updates_downloading = 0x7f0d00b7;
        public static int updates_error = 0x7f0d00b8;
        public static int updates_install = 0x7f0d00b9;
        public static int updates_installed = 0x7f0d00ba;
        public static int updates_open_page = 0x7f0d00bb;
        public static int updates_open_page_sub = 0x7f0d00bc;
        public static int updates_ready = 0x7f0d00bd;
        public static int updates_up_to_date = 0x7f0d00be;
        public static int width_thick = 0x7f0d00bf;
        public static int width_thin = 0x7f0d00c0;
        public static int xd_key = 0x7f0d00c1;
        public static int xd_key_sub = 0x7f0d00c2;
    }

    public static final class style {
        private style() {}
        public static int Theme_AmlSecureKeyboard = 0x7f0e00f9;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f100000;
        public static int method = 0x7f100001;
    }
}
