/*
 * Holds one int identifier for each string resource, as public static final fields that code can
 * pass to Android resource lookups in place of literal text. Some fields get their value in the
 * declaration itself. That makes them compile-time constants, which Java copies into every class
 * that reads them. The rest are blank finals that the static initializer fills in once, when the
 * class is first initialized, so readers fetch those at run time. Every value shown starts with
 * 0x7f10, and no two fields hold the same number.
 */
package com.google.android.material;

/**
 * Declared final and holding only static fields, with no methods. The fields are final, so once
 * class initialization finishes their values cannot change.
 */
public final class R$string {

    /**
     * Fields written with an inline value, like this one, are constant expressions. A class
     * compiled against them embeds 0x7f100009 directly, so a changed value here does not reach
     * that class until it is recompiled too.
     */
    public static final int abc_action_bar_home_description = 0x7f100009;
    public static final int abc_action_bar_up_description = 0x7f10000a;
    public static final int abc_action_menu_overflow_description = 0x7f10000b;
    public static final int abc_action_mode_done = 0x7f10000c;
    public static final int abc_activity_chooser_view_see_all = 0x7f10000d;
    public static final int abc_activitychooserview_choose_application = 0x7f10000e;
    public static final int abc_capital_off = 0x7f10000f;
    public static final int abc_capital_on = 0x7f100010;
    public static final int abc_menu_alt_shortcut_label = 0x7f100011;
    public static final int abc_menu_ctrl_shortcut_label = 0x7f100012;
    public static final int abc_menu_delete_shortcut_label = 0x7f100013;
    public static final int abc_menu_enter_shortcut_label = 0x7f100014;
    public static final int abc_menu_function_shortcut_label = 0x7f100015;
    public static final int abc_menu_meta_shortcut_label = 0x7f100016;
    public static final int abc_menu_shift_shortcut_label = 0x7f100017;
    public static final int abc_menu_space_shortcut_label = 0x7f100018;
    public static final int abc_menu_sym_shortcut_label = 0x7f100019;
    public static final int abc_prepend_shortcut_label = 0x7f10001a;
    public static final int abc_search_hint = 0x7f10001b;
    public static final int abc_searchview_description_clear = 0x7f10001c;
    public static final int abc_searchview_description_query = 0x7f10001d;
    public static final int abc_searchview_description_search = 0x7f10001e;
    public static final int abc_searchview_description_submit = 0x7f10001f;
    public static final int abc_searchview_description_voice = 0x7f100020;
    public static final int abc_shareactionprovider_share_with = 0x7f100021;
    public static final int abc_shareactionprovider_share_with_application = 0x7f100022;
    public static final int abc_toolbar_collapse_description = 0x7f100023;
    public static final int appbar_scrolling_view_behavior = 0x7f100036;
    public static final int bottom_sheet_behavior = 0x7f100046;
    /**
     * A blank final like this one must be assigned exactly once, in the static block below;
     * leaving out that assignment is a compile error. It is not a constant expression, so another
     * class that reads it goes through class initialization and gets the current value, but cannot
     * use it as a switch case label.
     */
    public static final int character_counter_content_description;
    public static final int character_counter_overflowed_content_description;
    public static final int character_counter_pattern;
    public static final int chip_text = 0x7f10005d;
    public static final int clear_text_end_icon_content_description;
    public static final int error_icon_content_description;
    public static final int exposed_dropdown_menu_content_description;
    public static final int fab_transformation_scrim_behavior = 0x7f1000cb;
    public static final int fab_transformation_sheet_behavior = 0x7f1000cc;
    public static final int hide_bottom_view_on_scroll_behavior = 0x7f1000ec;
    public static final int icon_content_description = 0x7f1000ed;
    public static final int item_view_role_description;
    public static final int material_slider_range_end;
    public static final int material_slider_range_start;
    public static final int mtrl_badge_numberless_content_description;
    public static final int mtrl_chip_close_icon_content_description;
    public static final int mtrl_exceed_max_badge_number_content_description;
    public static final int mtrl_exceed_max_badge_number_suffix;
    public static final int mtrl_picker_a11y_next_month = 0x7f100121;
    public static final int mtrl_picker_a11y_prev_month = 0x7f100122;
    /**
     * Declaration order is alphabetical, and the numbers mostly rise with it. This field gets
     * 0x7f100123, between its neighbours 0x7f100122 above and 0x7f100124 below.
     */
    public static final int mtrl_picker_announce_current_selection;
    public static final int mtrl_picker_cancel = 0x7f100124;
    public static final int mtrl_picker_confirm = 0x7f100125;
    public static final int mtrl_picker_date_header_selected;
    public static final int mtrl_picker_date_header_title = 0x7f100127;
    public static final int mtrl_picker_date_header_unselected;
    public static final int mtrl_picker_day_of_week_column_header;
    public static final int mtrl_picker_invalid_format;
    public static final int mtrl_picker_invalid_format_example;
    public static final int mtrl_picker_invalid_format_use;
    public static final int mtrl_picker_invalid_range;
    public static final int mtrl_picker_navigate_to_year_description;
    public static final int mtrl_picker_out_of_range;
    public static final int mtrl_picker_range_header_only_end_selected;
    public static final int mtrl_picker_range_header_only_start_selected;
    public static final int mtrl_picker_range_header_selected;
    public static final int mtrl_picker_range_header_title = 0x7f100133;
    public static final int mtrl_picker_range_header_unselected;
    public static final int mtrl_picker_save = 0x7f100135;
    public static final int mtrl_picker_text_input_date_hint = 0x7f100136;
    public static final int mtrl_picker_text_input_date_range_end_hint = 0x7f100137;
    public static final int mtrl_picker_text_input_date_range_start_hint = 0x7f100138;
    public static final int mtrl_picker_text_input_day_abbr;
    public static final int mtrl_picker_text_input_month_abbr;
    public static final int mtrl_picker_text_input_year_abbr;
    public static final int mtrl_picker_toggle_to_calendar_input_mode;
    public static final int mtrl_picker_toggle_to_day_selection;
    public static final int mtrl_picker_toggle_to_text_input_mode;
    public static final int mtrl_picker_toggle_to_year_selection;
    public static final int password_toggle_content_description;
    /**
     * Like the three fields after it, this keeps its value inline, so the four numbers run
     * 0x7f10016d through 0x7f100170 in a row.
     */
    public static final int path_password_eye = 0x7f10016d;
    public static final int path_password_eye_mask_strike_through = 0x7f10016e;
    public static final int path_password_eye_mask_visible = 0x7f10016f;
    public static final int path_password_strike_through = 0x7f100170;
    public static final int search_menu_title = 0x7f100192;
    /**
     * Last inline-valued field. Every field below this point in the declarations gets its value
     * from the static block instead.
     */
    public static final int status_bar_notification_info_overflow = 0x7f1001a8;

    static {
        // Assigns the blank finals in the same order they are declared. The numbers do not rise
        // steadily with that order: this field gets 0x7f100000, the lowest value in the class,
        // while its neighbours get 0x7f100054 and 0x7f1000c5. Code must therefore not assume the
        // identifiers are sorted by name.
        character_counter_content_description = 0x7f100052;
        character_counter_overflowed_content_description = 0x7f100053;
        character_counter_pattern = 0x7f100054;
        clear_text_end_icon_content_description = 0x7f100000;
        error_icon_content_description = 0x7f1000c5;
        exposed_dropdown_menu_content_description = 0x7f1000ca;
        item_view_role_description = 0x7f100100;
        material_slider_range_end = 0x7f100113;
        material_slider_range_start = 0x7f100114;
        mtrl_badge_numberless_content_description = 0x7f10011d;
        mtrl_chip_close_icon_content_description = 0x7f10011e;
        mtrl_exceed_max_badge_number_content_description = 0x7f10011f;
        mtrl_exceed_max_badge_number_suffix = 0x7f100120;
        mtrl_picker_announce_current_selection = 0x7f100123;
        mtrl_picker_date_header_selected = 0x7f100126;
        mtrl_picker_date_header_unselected = 0x7f100128;
        mtrl_picker_day_of_week_column_header = 0x7f100129;
        mtrl_picker_invalid_format = 0x7f10012a;
        mtrl_picker_invalid_format_example = 0x7f10012b;
        mtrl_picker_invalid_format_use = 0x7f10012c;
        mtrl_picker_invalid_range = 0x7f10012d;
        mtrl_picker_navigate_to_year_description = 0x7f10012e;
        mtrl_picker_out_of_range = 0x7f10012f;
        mtrl_picker_range_header_only_end_selected = 0x7f100130;
        mtrl_picker_range_header_only_start_selected = 0x7f100131;
        mtrl_picker_range_header_selected = 0x7f100132;
        // This value, 0x7f100134, fills the single gap between the inline values 0x7f100133 and
        // 0x7f100135. Inline and block-assigned fields share one range of numbers, so a new value
        // must not collide with either kind.
        mtrl_picker_range_header_unselected = 0x7f100134;
        mtrl_picker_text_input_day_abbr = 0x7f100139;
        mtrl_picker_text_input_month_abbr = 0x7f10013a;
        mtrl_picker_text_input_year_abbr = 0x7f10013b;
        mtrl_picker_toggle_to_calendar_input_mode = 0x7f10013c;
        mtrl_picker_toggle_to_day_selection = 0x7f10013d;
        // Another break in the order: this field and the next take 0x7f100001 and 0x7f100002,
        // although they come right after 0x7f10013d and sort near the end by name.
        mtrl_picker_toggle_to_text_input_mode = 0x7f100001;
        mtrl_picker_toggle_to_year_selection = 0x7f100002;
        // Last blank final to be set. No static code here reads any field, so the order of these
        // assignments does not change the values other classes see.
        password_toggle_content_description = 0x7f10016b;
    }

}
