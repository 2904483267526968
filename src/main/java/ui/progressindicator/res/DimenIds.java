/*
 * Holds integer identifiers for dimension and scalar resources, one public static final int per
 * name, read directly by callers with no methods or instance state. Every value is distinct, and
 * the values rise in step with the alphabetical order of the names. They are not contiguous, so no
 * id can be derived from another by adding an offset.
 */
package ui.progressindicator.res;

/**
 * A new constant needs a value no other field here uses, since callers tell resources apart only
 * by this int. Because the fields are compile-time constants, javac inlines their values and
 * callers must be recompiled after a change.
 */
public final class DimenIds {
    /**
     * The four download_bar fields take the consecutive values 2131099786 to 2131099789, below
     * every other group in the class.
     */
    public static final int download_bar_height = 2131099786;

    public static final int download_bar_item_icon_size = 2131099787;

    public static final int download_bar_item_min_text = 2131099788;

    public static final int download_bar_item_text = 2131099789;

    /**
     * The emui_corner_radius group runs from 2131099790 to 2131099816, 27 consecutive values, one
     * for each name in the group.
     */
    public static final int emui_corner_radius_badge = 2131099790;

    public static final int emui_corner_radius_banner = 2131099791;

    public static final int emui_corner_radius_bottomsheet = 2131099792;

    public static final int emui_corner_radius_button = 2131099793;

    public static final int emui_corner_radius_button_small = 2131099794;

    public static final int emui_corner_radius_card = 2131099795;

    public static final int emui_corner_radius_checkbox = 2131099796;

    public static final int emui_corner_radius_chips = 2131099797;

    public static final int emui_corner_radius_clicked = 2131099798;

    public static final int emui_corner_radius_dialog = 2131099799;

    public static final int emui_corner_radius_grid = 2131099800;

    public static final int emui_corner_radius_icon = 2131099801;

    public static final int emui_corner_radius_inputbox = 2131099802;

    public static final int emui_corner_radius_large = 2131099803;

    public static final int emui_corner_radius_mark = 2131099804;

    public static final int emui_corner_radius_mediums = 2131099805;

    public static final int emui_corner_radius_notification = 2131099806;

    public static final int emui_corner_radius_popwindow = 2131099807;

    public static final int emui_corner_radius_progressbar = 2131099808;

    public static final int emui_corner_radius_small = 2131099809;

    public static final int emui_corner_radius_subtab = 2131099810;

    public static final int emui_corner_radius_switchbar = 2131099811;

    public static final int emui_corner_radius_toast = 2131099812;

    public static final int emui_corner_radius_toggle = 2131099813;

    public static final int emui_corner_radius_tooltips = 2131099814;

    public static final int emui_corner_radius_xlarge = 2131099815;

    public static final int emui_corner_radius_xsmal = 2131099816;

    /**
     * The emui_dimens fields, 2131099817 to 2131099842, come in start and end sets, some with
     * middle, top or bottom, for contexts such as card, dialog and notification. Sorting by name
     * puts end before start, so their numeric order is not their layout order.
     */
    public static final int emui_dimens_card_end = 2131099817;

    public static final int emui_dimens_card_middle = 2131099818;

    public static final int emui_dimens_card_start = 2131099819;

    public static final int emui_dimens_default_bottom_fixed = 2131099820;

    public static final int emui_dimens_default_bottom_flexible = 2131099821;

    public static final int emui_dimens_default_end = 2131099822;

    public static final int emui_dimens_default_start = 2131099823;

    public static final int emui_dimens_default_top = 2131099824;

    public static final int emui_dimens_dialog_bottom = 2131099825;

    public static final int emui_dimens_dialog_end = 2131099826;

    public static final int emui_dimens_dialog_start = 2131099827;

    public static final int emui_dimens_element_horizontal_large = 2131099828;

    public static final int emui_dimens_element_horizontal_middle = 2131099829;

    public static final int emui_dimens_element_vertical_large = 2131099830;

    public static final int emui_dimens_element_vertical_middle = 2131099831;

    public static final int emui_dimens_max_end = 2131099832;

    public static final int emui_dimens_max_start = 2131099833;

    public static final int emui_dimens_notification_end = 2131099834;

    public static final int emui_dimens_notification_start = 2131099835;

    public static final int emui_dimens_text_horizontal = 2131099836;

    /**
     * The five text_margin ranks sort as fifth, fourth, primary, secondary, tertiary, so primary
     * gets 2131099839 rather than the lowest id in the set.
     */
    public static final int emui_dimens_text_margin_fifth = 2131099837;

    public static final int emui_dimens_text_margin_fourth = 2131099838;

    public static final int emui_dimens_text_margin_primary = 2131099839;

    public static final int emui_dimens_text_margin_secondary = 2131099840;

    public static final int emui_dimens_text_margin_tertiary = 2131099841;

    public static final int emui_dimens_text_vertical = 2131099842;

    /**
     * Alpha values come in triples of a base name plus _dark and _translucent, each triple
     * consecutive, e.g. emui_disabled_alpha 2131099843, _dark 2131099844, _translucent 2131099845.
     * Each variant is still read through its own field, not by adding to the base.
     */
    public static final int emui_disabled_alpha = 2131099843;

    public static final int emui_disabled_alpha_dark = 2131099844;

    public static final int emui_disabled_alpha_translucent = 2131099845;

    public static final int emui_divider_alpha = 2131099846;

    public static final int emui_divider_alpha_dark = 2131099847;

    public static final int emui_divider_alpha_translucent = 2131099848;

    /**
     * After emui_divider_alpha_translucent at 2131099848, the next value is 2131099852, a jump of
     * four.
     */
    public static final int emui_fourth_content_alpha = 2131099852;

    public static final int emui_fourth_content_alpha_dark = 2131099853;

    public static final int emui_fourth_content_alpha_translucent = 2131099854;

    public static final int emui_highlight_bg_alpha = 2131099855;

    public static final int emui_highlight_bg_alpha_dark = 2131099856;

    public static final int emui_highlight_bg_alpha_translucent = 2131099857;

    /**
     * Bolded sorts before plain, so the bolded divider height holds the lower id, 2131099858.
     */
    public static final int emui_horizontal_bolded_divider_height = 2131099858;

    public static final int emui_horizontal_divider_height = 2131099859;

    /**
     * The emui_master text set (body, caption, display 1 to 5, subtitle, title) at 2131099862 to
     * 2131099873 is matched name for name by the emui_primary set below. The primary content alpha
     * triple sorts into the middle of the primary set.
     */
    public static final int emui_master_body_1 = 2131099862;

    public static final int emui_master_body_2 = 2131099863;

    public static final int emui_master_caption_1 = 2131099864;

    public static final int emui_master_caption_2 = 2131099865;

    public static final int emui_master_display_1 = 2131099866;

    public static final int emui_master_display_2 = 2131099867;

    public static final int emui_master_display_3 = 2131099868;

    public static final int emui_master_display_4 = 2131099869;

    public static final int emui_master_display_5 = 2131099870;

    public static final int emui_master_subtitle = 2131099871;

    public static final int emui_master_title_1 = 2131099872;

    public static final int emui_master_title_2 = 2131099873;

    public static final int emui_normal_bg_alpha = 2131099874;

    public static final int emui_normal_bg_alpha_dark = 2131099875;

    public static final int emui_normal_bg_alpha_translucent = 2131099876;

    public static final int emui_primary_body_1 = 2131099877;

    public static final int emui_primary_body_2 = 2131099878;

    public static final int emui_primary_caption_1 = 2131099879;

    public static final int emui_primary_caption_2 = 2131099880;

    /**
     * This triple sits between the primary caption and display ids, at 2131099881 to 2131099883,
     * because its names sort there.
     */
    public static final int emui_primary_content_alpha = 2131099881;

    public static final int emui_primary_content_alpha_dark = 2131099882;

    public static final int emui_primary_content_alpha_translucent = 2131099883;

    public static final int emui_primary_display_1 = 2131099884;

    public static final int emui_primary_display_2 = 2131099885;

    public static final int emui_primary_display_3 = 2131099886;

    public static final int emui_primary_display_4 = 2131099887;

    public static final int emui_primary_display_5 = 2131099888;

    public static final int emui_primary_subtitle = 2131099889;

    public static final int emui_primary_title_1 = 2131099890;

    public static final int emui_primary_title_2 = 2131099891;

    /**
     * The three emui_scale_enlarge sizes sort large, medium, small, so large holds the lowest id,
     * 2131099892.
     */
    public static final int emui_scale_enlarge_large = 2131099892;

    public static final int emui_scale_enlarge_medium = 2131099893;

    public static final int emui_scale_enlarge_small = 2131099894;

    public static final int emui_secondary_content_alpha = 2131099895;

    public static final int emui_secondary_content_alpha_dark = 2131099896;

    public static final int emui_secondary_content_alpha_translucent = 2131099897;

    public static final int emui_tertiary_content_alpha = 2131099898;

    public static final int emui_tertiary_content_alpha_dark = 2131099899;

    public static final int emui_tertiary_content_alpha_translucent = 2131099900;

    /**
     * The emui_text_size fields cover 2131099901 to 2131099924. Headline runs from 1 to 9 at
     * 2131099910 to 2131099918, and the two space entries fall between overline and subtitle1.
     */
    public static final int emui_text_size_body1 = 2131099901;

    public static final int emui_text_size_body2 = 2131099902;

    public static final int emui_text_size_body3 = 2131099903;

    public static final int emui_text_size_button1 = 2131099904;

    public static final int emui_text_size_button2 = 2131099905;

    public static final int emui_text_size_button3 = 2131099906;

    public static final int emui_text_size_caption = 2131099907;

    public static final int emui_text_size_caption1 = 2131099908;

    public static final int emui_text_size_chart1 = 2131099909;

    public static final int emui_text_size_headline1 = 2131099910;

    public static final int emui_text_size_headline2 = 2131099911;

    public static final int emui_text_size_headline3 = 2131099912;

    public static final int emui_text_size_headline4 = 2131099913;

    public static final int emui_text_size_headline5 = 2131099914;

    public static final int emui_text_size_headline6 = 2131099915;

    public static final int emui_text_size_headline7 = 2131099916;

    public static final int emui_text_size_headline8 = 2131099917;

    public static final int emui_text_size_headline9 = 2131099918;

    public static final int emui_text_size_overline = 2131099919;

    public static final int emui_text_size_space_large = 2131099920;

    public static final int emui_text_size_space_short = 2131099921;

    public static final int emui_text_size_subtitle1 = 2131099922;

    public static final int emui_text_size_subtitle2 = 2131099923;

    public static final int emui_text_size_subtitle3 = 2131099924;

    /**
     * emui_tips_bg_alpha_translucent, at 2131099927, is the last emui id; the next field jumps to
     * 2131099980.
     */
    public static final int emui_tips_bg_alpha = 2131099925;

    public static final int emui_tips_bg_alpha_dark = 2131099926;

    public static final int emui_tips_bg_alpha_translucent = 2131099927;

    /**
     * The hwprogressindicator fields, 2131099980 to 2131099996, begin with three blur values that
     * carry no size word. Then come large, middle and small sets, each with bar_width, height,
     * padding and width. Only large adds blur_radius and blur_width, so it has six fields against
     * four.
     */
    public static final int hwprogressindicator_blur_alpha = 2131099980;

    public static final int hwprogressindicator_blur_offset_x = 2131099981;

    public static final int hwprogressindicator_blur_offset_y = 2131099982;

    /**
     * Within the large set, bar_width sorts first and width last, giving 2131099983 to 2131099988.
     */
    public static final int hwprogressindicator_large_bar_width = 2131099983;

    public static final int hwprogressindicator_large_blur_radius = 2131099984;

    public static final int hwprogressindicator_large_blur_width = 2131099985;

    public static final int hwprogressindicator_large_height = 2131099986;

    public static final int hwprogressindicator_large_padding = 2131099987;

    public static final int hwprogressindicator_large_width = 2131099988;

    public static final int hwprogressindicator_middle_bar_width = 2131099989;

    public static final int hwprogressindicator_middle_height = 2131099990;

    public static final int hwprogressindicator_middle_padding = 2131099991;

    public static final int hwprogressindicator_middle_width = 2131099992;

    public static final int hwprogressindicator_small_bar_width = 2131099993;

    public static final int hwprogressindicator_small_height = 2131099994;

    public static final int hwprogressindicator_small_padding = 2131099995;

    public static final int hwprogressindicator_small_width = 2131099996;

    /**
     * linespacing, margin and padding use l, m and s, and margin and padding add xl and xs. Since
     * xl sorts after s, margin_xl is 2131100013, above margin_s at 2131100012.
     */
    public static final int linespacing_l = 2131100007;

    public static final int linespacing_m = 2131100008;

    public static final int linespacing_s = 2131100009;

    public static final int margin_l = 2131100010;

    public static final int margin_m = 2131100011;

    public static final int margin_s = 2131100012;

    public static final int margin_xl = 2131100013;

    public static final int margin_xs = 2131100014;

    /**
     * padding_l is 2131100031, seventeen above margin_xs at 2131100014.
     */
    public static final int padding_l = 2131100031;

    public static final int padding_m = 2131100032;

    public static final int padding_s = 2131100033;

    public static final int padding_xl = 2131100034;

    public static final int padding_xs = 2131100035;

    /**
     * The three radius sizes close the class at 2131100042 to 2131100044.
     */
    public static final int radius_l = 2131100042;

    public static final int radius_m = 2131100043;

    public static final int radius_s = 2131100044;
}
