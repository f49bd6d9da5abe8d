package net.quatetia;

public final class R {
    // Prevent instances.
    private R() { }


    public static final class attr {
        // Prevent instances.
        private attr() { }

        public static int centered = 2130968766;
        public static int clipPadding = 2130968815;
        public static int fillColor = 2130969128;
        public static int footerColor = 2130969182;
        public static int footerIndicatorHeight = 2130969183;
        public static int footerIndicatorStyle = 2130969184;
        public static int footerIndicatorUnderlinePadding = 2130969185;
        public static int footerLineHeight = 2130969186;
        public static int footerPadding = 2130969187;
        public static int orientation = 2130969577;
        public static int radius = 2130969653;
        public static int selectedBold = 2130969694;
        public static int selectedColor = 2130969695;
        public static int snap = 2130969750;
        public static int strokeColor = 2130969789;
        public static int strokeWidth = 2130969790;
        public static int textColor = 2130969911;
        public static int textSize = 2130969929;
        public static int titlePadding = 2130969976;
        public static int topPadding = 2130969992;
        public static int vpiCirclePageIndicatorStyle = 2130970046;
        public static int vpiTabPageIndicatorStyle = 2130970047;
        public static int vpiTabTextStyle = 2130970048;
        public static int vpiTitlePageIndicatorStyle = 2130970049;
    }

    public static final class bool {
        // Prevent instances.
        private bool() { }

        public static int default_circle_indicator_centered = 2131034116;
        public static int default_circle_indicator_snap = 2131034117;
        public static int default_title_indicator_selected_bold = 2131034118;
    }

    public static final class color {
        // Prevent instances.
        private color() { }

        public static int default_circle_indicator_fill_color = 2131099718;
        public static int default_circle_indicator_stroke_color = 2131099719;
        public static int default_title_indicator_footer_color = 2131099720;
        public static int default_title_indicator_selected_color = 2131099721;
        public static int default_title_indicator_text_color = 2131099722;
        public static int vpi__background_holo_dark = 2131100638;
        public static int vpi__background_holo_light = 2131100639;
        public static int vpi__bright_foreground_disabled_holo_dark = 2131100640;
        public static int vpi__bright_foreground_disabled_holo_light = 2131100641;
        public static int vpi__bright_foreground_holo_dark = 2131100642;
        public static int vpi__bright_foreground_holo_light = 2131100643;
        public static int vpi__bright_foreground_inverse_holo_dark = 2131100644;
        public static int vpi__bright_foreground_inverse_holo_light = 2131100645;
        public static int vpi__dark_theme = 2131100646;
        public static int vpi__light_theme = 2131100647;
    }

    public static final class dimen {
        // Prevent instances.
        private dimen() { }

        public static int default_circle_indicator_radius = 2131165283;
        public static int default_circle_indicator_stroke_width = 2131165284;
        public static int default_title_indicator_clip_padding = 2131165287;
        public static int default_title_indicator_footer_indicator_height = 2131165288;
        public static int default_title_indicator_footer_indicator_underline_padding = 2131165289;
        public static int default_title_indicator_footer_line_height = 2131165290;
        public static int default_title_indicator_footer_padding = 2131165291;
        public static int default_title_indicator_text_size = 2131165292;
        public static int default_title_indicator_title_padding = 2131165293;
        public static int default_title_indicator_top_padding = 2131165294;
    }

    public static final class drawable {
        // Prevent instances.
        private drawable() { }


        public static int ic_menu_list = 2131230940;
        public static int ic_menu_random = 2131230944;
        public static int ic_menu_zoom_out = 2131230953;
        public static int ic_menu_shuffle = 2131230946;


        public static int list = 2131230961;
        public static int random = 2131231041;
        public static int back = 2131230846;

        public static int reload = 2131231042;
        public static int top = 2131231060;
        public static int undo = 2131231149;

        public static int vpi__tab_indicator = 2131231150;
        public static int vpi__tab_selected_focused_holo = 2131231151;
        public static int vpi__tab_selected_holo = 2131231152;
        public static int vpi__tab_selected_pressed_holo = 2131231153;
        public static int vpi__tab_unselected_focused_holo = 2131231154;
        public static int vpi__tab_unselected_holo = 2131231155;
        public static int vpi__tab_unselected_pressed_holo = 2131231156;


        public static int ic_menu_world = 2131230951;
        public static int revert = 2131231043;
        public static int sl75 = 2131231046;
        public static int star_zero = 2131231055;
        public static int star_half = 2131231054;
        public static int star_full = 2131231053;
        public static int star2_zero = 2131231049;
        public static int star2_half = 2131231048;
        public static int star2_full = 2131231047;
        public static int star3_zero = 2131231052;
        public static int star3_half = 2131231051;
        public static int star3_full = 2131231050;

        public static int ic_menu_top = 2131230949;
        public static int ic_menu_top_bk = 2131230950;
        public static int ic_menu_zoom = 2131230952;

    }

    public static final class id {
        // Prevent instances.
        private id() { }

        public static int horizontal = 2131296515;
        public static int none = 2131296673;
        public static int triangle = 2131296876;
        public static int underline = 2131296878;
        public static int vertical = 2131296884;
    }

    public static final class integer {
        // Prevent instances.
        private integer() { }

        public static int default_circle_indicator_orientation = 2131361799;
        public static int default_title_indicator_footer_indicator_style = 2131361800;
    }

    public static final class layout {
        // Prevent instances.
        private layout() { }

        public static int vpi__tab = 2131493035;
    }

    public static final class style {
        // Prevent instances.
        private style() { }

        public static int TextAppearance_TabPageIndicator = 2131886718;
        public static int Theme_PageIndicatorDefaults = 2131886830;
        public static int Widget = 2131886951;
        public static int Widget_CirclePageIndicator = 2131887025;
        public static int Widget_TabPageIndicator = 2131887366;
        public static int Widget_TabPageIndicator_Text = 2131887367;
        public static int Widget_TitlePageIndicator = 2131887368;
    }

    public static final class styleable {
        // Prevent instances.
        private styleable() { }

        public static int[] CirclePageIndicator = {
                R.attr.centered, R.attr.fillColor, R.attr.orientation, R.attr.radius,
                R.attr.snap, R.attr.strokeColor, R.attr.strokeWidth
        };

        public static int CirclePageIndicator_centered = 0;
        public static int CirclePageIndicator_fillColor = 1;
        public static int CirclePageIndicator_orientation = 2;
        public static int CirclePageIndicator_radius = 3;
        public static int CirclePageIndicator_snap = 4;
        public static int CirclePageIndicator_strokeColor = 5;
        public static int CirclePageIndicator_strokeWidth = 6;

        public static int[] TitlePageIndicator = {
                R.attr.clipPadding, R.attr.footerColor, R.attr.footerIndicatorHeight,
                R.attr.footerIndicatorStyle, R.attr.footerIndicatorUnderlinePadding,
                R.attr.footerLineHeight, R.attr.footerPadding, R.attr.selectedBold,
                R.attr.selectedColor, R.attr.textColor, R.attr.textSize, R.attr.titlePadding,
                R.attr.topPadding
        };

        public static int TitlePageIndicator_clipPadding = 0;
        public static int TitlePageIndicator_footerColor = 1;
        public static int TitlePageIndicator_footerIndicatorHeight = 2;
        public static int TitlePageIndicator_footerIndicatorStyle = 3;
        public static int TitlePageIndicator_footerIndicatorUnderlinePadding = 4;
        public static int TitlePageIndicator_footerLineHeight = 5;
        public static int TitlePageIndicator_footerPadding = 6;
        public static int TitlePageIndicator_selectedBold = 7;
        public static int TitlePageIndicator_selectedColor = 8;
        public static int TitlePageIndicator_textColor = 9;
        public static int TitlePageIndicator_textSize = 10;
        public static int TitlePageIndicator_titlePadding = 11;
        public static int TitlePageIndicator_topPadding = 12;

        public static int[] ViewPagerIndicator = {
                R.attr.vpiCirclePageIndicatorStyle, R.attr.vpiTabPageIndicatorStyle,
                R.attr.vpiTabTextStyle, R.attr.vpiTitlePageIndicatorStyle
        };

        public static int ViewPagerIndicator_vpiCirclePageIndicatorStyle = 0;
        public static int ViewPagerIndicator_vpiTabPageIndicatorStyle = 1;
        public static int ViewPagerIndicator_vpiTabTextStyle = 2;
        public static int ViewPagerIndicator_vpiTitlePageIndicatorStyle = 3;
    }
}
