package com.aldelin.lib.recycler.adapter;

public final class R {
    public static final class attr {
        public static final int font = 2130968754;
        public static final int fontProviderAuthority = 2130968756;
        public static final int fontProviderCerts = 2130968757;
        public static final int fontProviderFetchStrategy = 2130968758;
        public static final int fontProviderFetchTimeout = 2130968759;
        public static final int fontProviderPackage = 2130968760;
        public static final int fontProviderQuery = 2130968761;
        public static final int fontStyle = 2130968762;
        public static final int fontWeight = 2130968763;
        public static final int fastScrollEnabled = 2130968749;
        public static final int fastScrollHorizontalThumbDrawable = 2130968750;
        public static final int fastScrollHorizontalTrackDrawable = 2130968751;
        public static final int fastScrollVerticalThumbDrawable = 2130968752;
        public static final int fastScrollVerticalTrackDrawable = 2130968753;
        public static final int layoutManager = 2130968805;
        public static final int reverseLayout = 2130968964;
        public static final int spanCount = 2130968979;
        public static final int stackFromEnd = 2130969004;
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2131034112;
    }

    public static final class color {
        public static final int color_recycler_view_divider = 2131099765;
        public static final int notification_action_color_filter = 2131099834;
        public static final int notification_icon_bg_color = 2131099835;
        public static final int ripple_material_light = 2131099859;
        public static final int secondary_text_default_material_light = 2131099861;
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131165266;
        public static final int compat_button_inset_vertical_material = 2131165267;
        public static final int compat_button_padding_horizontal_material = 2131165268;
        public static final int compat_button_padding_vertical_material = 2131165269;
        public static final int compat_control_corner_material = 2131165270;
        public static final int def_height = 2131165271;
        public static final int dp_10 = 2131165334;
        public static final int dp_4 = 2131165335;
        public static final int dp_40 = 2131165336;
        public static final int dp_72 = 2131165337;
        public static final int fastscroll_default_thickness = 2131165339;
        public static final int fastscroll_margin = 2131165340;
        public static final int fastscroll_minimum_range = 2131165341;
        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131165353;
        public static final int item_touch_helper_swipe_escape_max_velocity = 2131165354;
        public static final int item_touch_helper_swipe_escape_velocity = 2131165355;
        public static final int notification_action_icon_size = 2131165377;
        public static final int notification_action_text_size = 2131165378;
        public static final int notification_big_circle_margin = 2131165379;
        public static final int notification_content_margin_start = 2131165380;
        public static final int notification_large_icon_height = 2131165381;
        public static final int notification_large_icon_width = 2131165382;
        public static final int notification_main_column_padding_top = 2131165383;
        public static final int notification_media_narrow_margin = 2131165384;
        public static final int notification_right_icon_size = 2131165385;
        public static final int notification_right_side_padding_top = 2131165386;
        public static final int notification_small_icon_background_padding = 2131165387;
        public static final int notification_small_icon_size_as_large = 2131165388;
        public static final int notification_subtext_size = 2131165389;
        public static final int notification_top_pad = 2131165390;
        public static final int notification_top_pad_large_text = 2131165391;
        public static final int recycler_view_divider_height = 2131165399;
        public static final int sp_12 = 2131165409;
        public static final int sp_14 = 2131165410;
        public static final int sp_16 = 2131165411;
    }

    public static final class string {
        public static final int app_name = 2131689686;
        public static final int brvah_load_end = 2131689700;
        public static final int brvah_load_failed = 2131689701;
        public static final int brvah_loading = 2131689702;
        public static final int status_bar_notification_info_overflow = 2131690343;
    }

    public static final class style {

        public static final int TextAppearance_Compat_Notification = 2131755272;
        public static final int TextAppearance_Compat_Notification_Info = 2131755273;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131755275;
        public static final int TextAppearance_Compat_Notification_Time = 2131755278;
        public static final int TextAppearance_Compat_Notification_Title = 2131755280;
        public static final int Widget_Compat_NotificationActionContainer = 2131755400;
        public static final int Widget_Compat_NotificationActionText = 2131755401;
    }

    public static final class id {
        public static final int action_container = 2131296276;
        public static final int action_divider = 2131296278;
        public static final int action_image = 2131296279;
        public static final int action_text = 2131296286;
        public static final int actions = 2131296287;
        public static final int async = 2131296301;
        public static final int blocking = 2131296337;
        public static final int chronometer = 2131296379;
        public static final int forever = 2131296491;
        public static final int icon = 2131296535;
        public static final int icon_group = 2131296536;
        public static final int info = 2131296561;
        public static final int italic = 2131296694;
        public static final int item_touch_helper_previous_elevation = 2131296697;
        public static final int line1 = 2131296749;
        public static final int line3 = 2131296750;
        public static final int load_more_load_end_view = 2131296791;
        public static final int load_more_load_fail_view = 2131296792;
        public static final int load_more_loading_view = 2131296793;
        public static final int loading_progress = 2131296794;
        public static final int loading_text = 2131296795;
        public static final int normal = 2131296944;
        public static final int notification_background = 2131296945;
        public static final int notification_main_column = 2131296946;
        public static final int notification_main_column_container = 2131296947;
        public static final int right_icon = 2131297045;
        public static final int right_side = 2131297046;
        public static final int text = 2131297224;
        public static final int text2 = 2131297225;
        public static final int time = 2131297234;
        public static final int title = 2131297237;
        public static final int tv_prompt = 2131297322;
    }

    public static final class drawable {
        public static final int brvah_sample_footer_loading = 2131230868;
        public static final int brvah_sample_footer_loading_progress = 2131230869;
        public static final int notification_action_background = 2131231213;
        public static final int notification_bg = 2131231214;
        public static final int notification_bg_low = 2131231215;
        public static final int notification_bg_low_normal = 2131231216;
        public static final int notification_bg_low_pressed = 2131231217;
        public static final int notification_bg_normal = 2131231218;
        public static final int notification_bg_normal_pressed = 2131231219;
        public static final int notification_icon_background = 2131231220;
        public static final int notification_template_icon_bg = 2131231221;
        public static final int notification_template_icon_low_bg = 2131231222;
        public static final int notification_tile_bg = 2131231223;
        public static final int notify_panel_notification_icon_bg = 2131231224;
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131361811;
    }

    public static final class layout {
        public static final int brvah_quick_view_load_more = 2131427417;
        public static final int notification_action = 2131427565;
        public static final int notification_action_tombstone = 2131427566;
        public static final int notification_template_custom_big = 2131427573;
        public static final int notification_template_icon_group = 2131427574;
        public static final int notification_template_part_chronometer = 2131427578;
        public static final int notification_template_part_time = 2131427579;
    }

    public static final class styleable {
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] FontFamily = {
                2130968756, 2130968757, 2130968758, 2130968759,
                2130968760, 2130968761
        };
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
        public static final int[] FontFamilyFont = {
                android.R.attr.font, android.R.attr.fontWeight, android.R.attr.fontStyle,
                2130968754, 2130968762, 2130968763
        };
        public static final int RecyclerView_android_descendantFocusability = 1;
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_fastScrollEnabled = 2;
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 3;
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 4;
        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 5;
        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 6;
        public static final int RecyclerView_layoutManager = 7;
        public static final int RecyclerView_reverseLayout = 8;
        public static final int RecyclerView_spanCount = 9;
        public static final int RecyclerView_stackFromEnd = 10;
        public static final int[] RecyclerView = {
                android.R.attr.orientation, android.R.attr.descendantFocusability, 2130968749,
                2130968750, 2130968751, 2130968752,
                2130968753, 2130968805, 2130968964,
                2130968979, 2130969004
        };
    }
}
