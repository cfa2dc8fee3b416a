/*
 * Maps each drawable name to a fixed int identifier through static fields on a class that has no
 * methods and is never instantiated. Callers read a field by name, such as DrawableIds.lb_ic_play,
 * and pass the int on; nothing here resolves or checks it. Every field is public, static and
 * non-final, so the values are shared process-wide and any code can overwrite them; in the shown
 * code each field keeps its initializer. Values rise strictly in declaration order and are all
 * distinct, so a duplicate or misplaced entry shows up by comparing it with its neighbors.
 */
package app.resources;

/**
 * Declared abstract with only the implicit constructor, so `new DrawableIds()` does not compile
 * and the class serves only as a namespace for its static fields.
 */
public abstract class DrawableIds {
    /**
     * Not final, so this field is not a compile-time constant: each read loads the current value
     * at run time, and the field cannot appear as a switch case label; a reassignment anywhere
     * changes what every later reader sees.
     */
    public static int abc_ab_share_pack_mtrl_alpha = 2131230761;
    public static int abc_action_bar_item_background_material = 2131230762;
    public static int abc_btn_borderless_material = 2131230763;
    public static int abc_btn_check_material = 2131230764;
    /**
     * The step from the previous value is 2 here (2131230764 to 2131230766), so the numbering is
     * not contiguous; no field here holds 2131230765, and code must not compute an id by adding an
     * offset to a neighbor.
     */
    public static int abc_btn_check_to_on_mtrl_000 = 2131230766;
    public static int abc_btn_check_to_on_mtrl_015 = 2131230767;
    public static int abc_btn_colored_material = 2131230768;
    public static int abc_btn_default_mtrl_shape = 2131230769;
    public static int abc_btn_radio_material = 2131230770;
    /**
     * Same gap of 2 as in the check group: 2131230770 is followed by 2131230772.
     */
    public static int abc_btn_radio_to_on_mtrl_000 = 2131230772;
    public static int abc_btn_radio_to_on_mtrl_015 = 2131230773;
    /**
     * Field names can end in digits, as in the 00001 and 00012 suffixes; those digits are part of
     * the identifier and carry no meaning in this code.
     */
    public static int abc_btn_switch_to_on_mtrl_00001 = 2131230774;
    public static int abc_btn_switch_to_on_mtrl_00012 = 2131230775;
    public static int abc_cab_background_internal_bg = 2131230776;
    public static int abc_cab_background_top_material = 2131230777;
    public static int abc_cab_background_top_mtrl_alpha = 2131230778;
    public static int abc_control_background_material = 2131230779;
    public static int abc_dialog_material_background = 2131230780;
    public static int abc_edit_text_material = 2131230781;
    public static int abc_ic_ab_back_material = 2131230782;
    public static int abc_ic_arrow_drop_right_black_24dp = 2131230783;
    public static int abc_ic_clear_material = 2131230784;
    public static int abc_ic_commit_search_api_mtrl_alpha = 2131230785;
    public static int abc_ic_go_search_api_material = 2131230786;
    public static int abc_ic_menu_copy_mtrl_am_alpha = 2131230787;
    public static int abc_ic_menu_cut_mtrl_alpha = 2131230788;
    public static int abc_ic_menu_overflow_material = 2131230789;
    public static int abc_ic_menu_paste_mtrl_am_alpha = 2131230790;
    public static int abc_ic_menu_selectall_mtrl_alpha = 2131230791;
    public static int abc_ic_menu_share_mtrl_alpha = 2131230792;
    public static int abc_ic_search_api_material = 2131230793;
    public static int abc_ic_voice_search_api_material = 2131230794;
    public static int abc_item_background_holo_dark = 2131230795;
    public static int abc_item_background_holo_light = 2131230796;
    public static int abc_list_divider_material = 2131230797;
    public static int abc_list_divider_mtrl_alpha = 2131230798;
    public static int abc_list_focused_holo = 2131230799;
    public static int abc_list_longpressed_holo = 2131230800;
    public static int abc_list_pressed_holo_dark = 2131230801;
    public static int abc_list_pressed_holo_light = 2131230802;
    public static int abc_list_selector_background_transition_holo_dark = 2131230803;
    public static int abc_list_selector_background_transition_holo_light = 2131230804;
    public static int abc_list_selector_disabled_holo_dark = 2131230805;
    public static int abc_list_selector_disabled_holo_light = 2131230806;
    public static int abc_list_selector_holo_dark = 2131230807;
    public static int abc_list_selector_holo_light = 2131230808;
    public static int abc_menu_hardkey_panel_mtrl_mult = 2131230809;
    public static int abc_popup_background_mtrl_mult = 2131230810;
    public static int abc_ratingbar_indicator_material = 2131230811;
    public static int abc_ratingbar_material = 2131230812;
    public static int abc_ratingbar_small_material = 2131230813;
    public static int abc_scrubber_control_off_mtrl_alpha = 2131230814;
    public static int abc_scrubber_control_to_pressed_mtrl_000 = 2131230815;
    public static int abc_scrubber_control_to_pressed_mtrl_005 = 2131230816;
    public static int abc_scrubber_primary_mtrl_alpha = 2131230817;
    public static int abc_scrubber_track_mtrl_alpha = 2131230818;
    public static int abc_seekbar_thumb_material = 2131230819;
    public static int abc_seekbar_tick_mark_material = 2131230820;
    public static int abc_seekbar_track_material = 2131230821;
    public static int abc_spinner_mtrl_am_alpha = 2131230822;
    public static int abc_spinner_textfield_background_material = 2131230823;
    /**
     * Jumps by 3, from 2131230823 to 2131230826.
     */
    public static int abc_switch_thumb_material = 2131230826;
    public static int abc_switch_track_mtrl_alpha = 2131230827;
    public static int abc_tab_indicator_material = 2131230828;
    public static int abc_tab_indicator_mtrl_alpha = 2131230829;
    public static int abc_text_cursor_material = 2131230830;
    /**
     * Jumps by 4, from 2131230830 to 2131230834; a new entry placed between these two must take a
     * value in that range to keep the ascending order.
     */
    public static int abc_textfield_activated_mtrl_alpha = 2131230834;
    public static int abc_textfield_default_mtrl_alpha = 2131230835;
    public static int abc_textfield_search_activated_mtrl_alpha = 2131230836;
    public static int abc_textfield_search_default_mtrl_alpha = 2131230837;
    public static int abc_textfield_search_material = 2131230838;
    public static int abc_vector_test = 2131230839;
    /**
     * The lb_ group starts 222 above the last abc_ value (2131230839 to 2131231061) and then runs
     * without gaps through 2131231110 at lb_text_dot_two_small, fifty values in fifty fields.
     */
    public static int lb_action_bg = 2131231061;
    public static int lb_action_bg_focused = 2131231062;
    public static int lb_background = 2131231063;
    public static int lb_card_foreground = 2131231064;
    public static int lb_card_shadow_focused = 2131231065;
    public static int lb_card_shadow_normal = 2131231066;
    public static int lb_control_button_primary = 2131231067;
    public static int lb_control_button_secondary = 2131231068;
    public static int lb_headers_right_fading = 2131231069;
    public static int lb_ic_actions_right_arrow = 2131231070;
    public static int lb_ic_cc = 2131231071;
    public static int lb_ic_fast_forward = 2131231072;
    public static int lb_ic_fast_rewind = 2131231073;
    public static int lb_ic_guidedactions_item_chevron = 2131231074;
    public static int lb_ic_hq = 2131231075;
    public static int lb_ic_in_app_search = 2131231076;
    public static int lb_ic_loop = 2131231077;
    public static int lb_ic_loop_one = 2131231078;
    public static int lb_ic_more = 2131231079;
    public static int lb_ic_nav_arrow = 2131231080;
    public static int lb_ic_pause = 2131231081;
    public static int lb_ic_pip = 2131231082;
    public static int lb_ic_play = 2131231083;
    public static int lb_ic_play_fit = 2131231084;
    public static int lb_ic_playback_loop = 2131231085;
    public static int lb_ic_replay = 2131231086;
    public static int lb_ic_sad_cloud = 2131231087;
    public static int lb_ic_search_mic = 2131231088;
    public static int lb_ic_search_mic_out = 2131231089;
    public static int lb_ic_shuffle = 2131231090;
    public static int lb_ic_skip_next = 2131231091;
    public static int lb_ic_skip_previous = 2131231092;
    public static int lb_ic_stop = 2131231093;
    public static int lb_ic_thumb_down = 2131231094;
    public static int lb_ic_thumb_down_outline = 2131231095;
    public static int lb_ic_thumb_up = 2131231096;
    public static int lb_ic_thumb_up_outline = 2131231097;
    public static int lb_in_app_search_bg = 2131231098;
    public static int lb_in_app_search_shadow_focused = 2131231099;
    public static int lb_in_app_search_shadow_normal = 2131231100;
    public static int lb_onboarding_start_button_background = 2131231101;
    public static int lb_playback_now_playing_bar = 2131231102;
    public static int lb_playback_progress_bar = 2131231103;
    public static int lb_search_orb = 2131231104;
    public static int lb_selectable_item_rounded_rect = 2131231105;
    public static int lb_speech_orb = 2131231106;
    public static int lb_text_dot_one = 2131231107;
    public static int lb_text_dot_one_small = 2131231108;
    public static int lb_text_dot_two = 2131231109;
    public static int lb_text_dot_two_small = 2131231110;
    /**
     * The next group starts 67 above the previous one (2131231110 to 2131231177).
     */
    public static int notification_action_background = 2131231177;
    public static int notification_bg = 2131231178;
    public static int notification_bg_low = 2131231179;
    public static int notification_bg_low_normal = 2131231180;
    public static int notification_bg_low_pressed = 2131231181;
    public static int notification_bg_normal = 2131231182;
    public static int notification_bg_normal_pressed = 2131231183;
    public static int notification_icon_background = 2131231184;
    /**
     * Skips one value: 2131231184 is followed by 2131231186.
     */
    public static int notification_template_icon_bg = 2131231186;
    public static int notification_template_icon_low_bg = 2131231187;
    public static int notification_tile_bg = 2131231188;
    public static int notify_panel_notification_icon_bg = 2131231189;
    /**
     * Jumps 21, from 2131231189 to 2131231210; the two tooltip values are adjacent.
     */
    public static int tooltip_frame_dark = 2131231210;
    /**
     * Largest value in the class; a field appended after it keeps the ascending order only with a
     * value above 2131231211.
     */
    public static int tooltip_frame_light = 2131231211;
}
