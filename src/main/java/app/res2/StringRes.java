/*
 * Holds a fixed table of named int codes as public static final fields of a final class, with no
 * methods, no instance data and nothing mutable, so callers only read fields and no call order
 * exists. Each initializer is a constant expression, so the compiler copies the literal into every
 * class that reads a field, and a changed value reaches a reader only after that reader is
 * recompiled. Fields appear in ascending character-code order of their names, and their values
 * rise strictly in that same order, from 2131820544 to 2131821104, so no two fields share a value.
 */
package app.res2;

/**
 * Because every value is a compile-time constant, a field can serve as a switch case label or
 * inside another constant expression; for example StringRes.ad_skip - StringRes.ad_label is itself
 * a constant equal to 1, which the compiler works out without running this class's initialization.
 */
public final class StringRes {
    /**
     * The abc_ run is contiguous: 27 fields on consecutive values from 2131820544 to 2131820570,
     * since 2131820570 - 2131820544 = 26. No unused integer lies inside the run, so a new abc_
     * name sorted between two neighbours can't keep both the alphabetical order and the rising
     * value order unless later fields are renumbered.
     */
    public static final int abc_action_bar_home_description = 2131820544;
    public static final int abc_action_bar_up_description = 2131820545;
    public static final int abc_action_menu_overflow_description = 2131820546;
    public static final int abc_action_mode_done = 2131820547;
    public static final int abc_activity_chooser_view_see_all = 2131820548;
    public static final int abc_activitychooserview_choose_application = 2131820549;
    public static final int abc_capital_off = 2131820550;
    public static final int abc_capital_on = 2131820551;
    public static final int abc_menu_alt_shortcut_label = 2131820552;
    public static final int abc_menu_ctrl_shortcut_label = 2131820553;
    public static final int abc_menu_delete_shortcut_label = 2131820554;
    public static final int abc_menu_enter_shortcut_label = 2131820555;
    public static final int abc_menu_function_shortcut_label = 2131820556;
    public static final int abc_menu_meta_shortcut_label = 2131820557;
    public static final int abc_menu_shift_shortcut_label = 2131820558;
    public static final int abc_menu_space_shortcut_label = 2131820559;
    public static final int abc_menu_sym_shortcut_label = 2131820560;
    public static final int abc_prepend_shortcut_label = 2131820561;
    public static final int abc_search_hint = 2131820562;
    public static final int abc_searchview_description_clear = 2131820563;
    public static final int abc_searchview_description_query = 2131820564;
    public static final int abc_searchview_description_search = 2131820565;
    public static final int abc_searchview_description_submit = 2131820566;
    public static final int abc_searchview_description_voice = 2131820567;
    public static final int abc_shareactionprovider_share_with = 2131820568;
    public static final int abc_shareactionprovider_share_with_application = 2131820569;
    public static final int abc_toolbar_collapse_description = 2131820570;
    /**
     * Values here skip integers: abc_toolbar_collapse_description ends at 2131820570 and ad_label
     * starts at 2131820572, so 2131820571 belongs to no field in this class. The three ad_ fields
     * then run consecutively through 2131820574.
     */
    public static final int ad_label = 2131820572;
    public static final int ad_skip = 2131820573;
    public static final int ad_skip_duration = 2131820574;
    /**
     * Between ad_skip_duration at 2131820574 and androidx_startup at 2131820577, the two integers
     * 2131820575 and 2131820576 are unused here, so code must not assume a field sits at a value
     * one more than the field declared before it.
     */
    public static final int androidx_startup = 2131820577;
    public static final int appbar_scrolling_view_behavior = 2131820579;
    /**
     * bottom_sheet_behavior sorts before bottomsheet_action_expand_halfway because the underscore
     * has a lower character code than the letter s, and the values follow the same order,
     * 2131820584 then 2131820585.
     */
    public static final int bottom_sheet_behavior = 2131820584;
    public static final int bottomsheet_action_expand_halfway = 2131820585;
    /**
     * The two broadcast_ fields differ by 1, at 2131820587 and 2131820588; since every value in
     * the class is distinct, both can appear as separate case labels in one switch without a
     * duplicate-label compile error.
     */
    public static final int broadcast_event_login = 2131820587;
    public static final int broadcast_event_logout = 2131820588;
    /**
     * The 45 cast_ fields run from 2131820591 to 2131820635 with no gaps, since 2131820635 -
     * 2131820591 = 44. A name that extends another, as cast_forward_10 and cast_forward_30 extend
     * cast_forward, sorts after it, so the shorter name always gets the lower value, here
     * 2131820606 before 2131820607 and 2131820608.
     */
    public static final int cast_ad_label = 2131820591;
    public static final int cast_casting_to_device = 2131820592;
    public static final int cast_closed_captions = 2131820593;
    public static final int cast_closed_captions_unavailable = 2131820594;
    public static final int cast_connecting_to_device = 2131820595;
    public static final int cast_disconnect = 2131820596;
    public static final int cast_dynamic_group_name_format = 2131820597;
    public static final int cast_expanded_controller_ad_image_description = 2131820598;
    public static final int cast_expanded_controller_ad_in_progress = 2131820599;
    public static final int cast_expanded_controller_background_image = 2131820600;
    public static final int cast_expanded_controller_live_head_description = 2131820601;
    public static final int cast_expanded_controller_live_stream_indicator = 2131820602;
    public static final int cast_expanded_controller_loading = 2131820603;
    public static final int cast_expanded_controller_skip_ad_label = 2131820604;
    public static final int cast_expanded_controller_skip_ad_text = 2131820605;
    public static final int cast_forward = 2131820606;
    public static final int cast_forward_10 = 2131820607;
    public static final int cast_forward_30 = 2131820608;
    public static final int cast_intro_overlay_button_text = 2131820609;
    public static final int cast_invalid_stream_duration_text = 2131820610;
    public static final int cast_invalid_stream_position_text = 2131820611;
    public static final int cast_live_label = 2131820612;
    public static final int cast_mute = 2131820613;
    public static final int cast_notification_connected_message = 2131820614;
    public static final int cast_notification_connecting_message = 2131820615;
    public static final int cast_notification_default_channel_name = 2131820616;
    public static final int cast_notification_disconnect = 2131820617;
    public static final int cast_pause = 2131820618;
    public static final int cast_play = 2131820619;
    public static final int cast_rewind = 2131820620;
    public static final int cast_rewind_10 = 2131820621;
    public static final int cast_rewind_30 = 2131820622;
    public static final int cast_seek_bar = 2131820623;
    public static final int cast_skip_next = 2131820624;
    public static final int cast_skip_prev = 2131820625;
    public static final int cast_stop = 2131820626;
    public static final int cast_stop_live_stream = 2131820627;
    public static final int cast_tracks_chooser_dialog_audio = 2131820628;
    public static final int cast_tracks_chooser_dialog_cancel = 2131820629;
    public static final int cast_tracks_chooser_dialog_closed_captions = 2131820630;
    public static final int cast_tracks_chooser_dialog_default_track_name = 2131820631;
    public static final int cast_tracks_chooser_dialog_none = 2131820632;
    public static final int cast_tracks_chooser_dialog_ok = 2131820633;
    public static final int cast_tracks_chooser_dialog_subtitles = 2131820634;
    public static final int cast_unmute = 2131820635;
    /**
     * The character_counter_ fields take 2131820638 to 2131820640; the next two fields continue
     * without a gap to 2131820642, then 2131820643 is skipped before the cnc_ run.
     */
    public static final int character_counter_content_description = 2131820638;
    public static final int character_counter_overflowed_content_description = 2131820639;
    public static final int character_counter_pattern = 2131820640;
    public static final int chip_text = 2131820641;
    public static final int clear_text_end_icon_content_description = 2131820642;
    /**
     * Eight cnc_ fields hold consecutive values 2131820644 through 2131820651. Among them
     * cnc_terms_of_service precedes cnc_terms_of_use because s comes before u, and both precede
     * cnc_terms_paid_content because o comes before p, matching their values 2131820648,
     * 2131820649 and 2131820650.
     */
    public static final int cnc_copyright = 2131820644;
    public static final int cnc_login_please_wait = 2131820645;
    public static final int cnc_privacy_policy = 2131820646;
    public static final int cnc_support_email = 2131820647;
    public static final int cnc_terms_of_service = 2131820648;
    public static final int cnc_terms_of_use = 2131820649;
    public static final int cnc_terms_paid_content = 2131820650;
    public static final int cnc_terms_subscription = 2131820651;
    /**
     * The common_ run jumps from 2131820651 to 2131820676, leaving 24 unused integers, then takes
     * 18 consecutive values up to 2131820693.
     */
    public static final int common_google_play_services_enable_button = 2131820676;
    public static final int common_google_play_services_enable_text = 2131820677;
    public static final int common_google_play_services_enable_title = 2131820678;
    public static final int common_google_play_services_install_button = 2131820679;
    public static final int common_google_play_services_install_text = 2131820680;
    public static final int common_google_play_services_install_title = 2131820681;
    public static final int common_google_play_services_notification_channel_name = 2131820682;
    public static final int common_google_play_services_notification_ticker = 2131820683;
    public static final int common_google_play_services_unknown_issue = 2131820684;
    public static final int common_google_play_services_unsupported_text = 2131820685;
    public static final int common_google_play_services_update_button = 2131820686;
    public static final int common_google_play_services_update_text = 2131820687;
    public static final int common_google_play_services_update_title = 2131820688;
    public static final int common_google_play_services_updating_text = 2131820689;
    public static final int common_google_play_services_wear_update_text = 2131820690;
    public static final int common_open_on_phone = 2131820691;
    public static final int common_signin_button_text = 2131820692;
    public static final int common_signin_button_text_long = 2131820693;
    /**
     * copy and copy_toast_msg follow the common_ run directly at 2131820694 and 2131820695; copy
     * sorts first because it is a prefix of the longer name.
     */
    public static final int copy = 2131820694;
    public static final int copy_toast_msg = 2131820695;
    /**
     * Unlike most prefixed groups, the error fields are not contiguous: error sits at 2131820706,
     * error_code at 2131820709 and error_icon_content_description at 2131820713, and the fifteen
     * fields span 2131820706 to 2131820730. Only the stretch from error_login_text at 2131820715
     * to error_no_email_client_installed at 2131820722 is unbroken, so stepping from one of these
     * constants to the next with + 1 can land on a value no field here holds.
     */
    public static final int error = 2131820706;
    public static final int error_code = 2131820709;
    public static final int error_icon_content_description = 2131820713;
    public static final int error_login_text = 2131820715;
    public static final int error_login_title = 2131820716;
    public static final int error_no_connection = 2131820717;
    public static final int error_no_connection_login_text = 2131820718;
    public static final int error_no_connection_login_title = 2131820719;
    public static final int error_no_connection_logout_text = 2131820720;
    public static final int error_no_connection_logout_title = 2131820721;
    public static final int error_no_email_client_installed = 2131820722;
    public static final int error_parsing_failed = 2131820726;
    public static final int error_server_code = 2131820728;
    public static final int error_unknown = 2131820729;
    public static final int error_with_code = 2131820730;
    /**
     * The exo_ run is the largest: 53 fields on consecutive values from 2131820733 to 2131820785,
     * since 2131820785 - 2131820733 = 52. exo_controls_play_description precedes
     * exo_controls_playback_speed because the underscore after play has a lower character code
     * than the letter b.
     */
    public static final int exo_controls_cc_disabled_description = 2131820733;
    public static final int exo_controls_cc_enabled_description = 2131820734;
    public static final int exo_controls_custom_playback_speed = 2131820735;
    public static final int exo_controls_fastforward_description = 2131820736;
    public static final int exo_controls_fullscreen_enter_description = 2131820737;
    public static final int exo_controls_fullscreen_exit_description = 2131820738;
    public static final int exo_controls_hide = 2131820739;
    public static final int exo_controls_next_description = 2131820740;
    public static final int exo_controls_overflow_hide_description = 2131820741;
    public static final int exo_controls_overflow_show_description = 2131820742;
    public static final int exo_controls_pause_description = 2131820743;
    public static final int exo_controls_play_description = 2131820744;
    public static final int exo_controls_playback_speed = 2131820745;
    public static final int exo_controls_previous_description = 2131820746;
    public static final int exo_controls_repeat_all_description = 2131820747;
    public static final int exo_controls_repeat_off_description = 2131820748;
    public static final int exo_controls_repeat_one_description = 2131820749;
    public static final int exo_controls_rewind_description = 2131820750;
    public static final int exo_controls_seek_bar_description = 2131820751;
    public static final int exo_controls_settings_description = 2131820752;
    public static final int exo_controls_show = 2131820753;
    public static final int exo_controls_shuffle_off_description = 2131820754;
    public static final int exo_controls_shuffle_on_description = 2131820755;
    public static final int exo_controls_stop_description = 2131820756;
    public static final int exo_controls_time_placeholder = 2131820757;
    public static final int exo_controls_vr_description = 2131820758;
    public static final int exo_download_completed = 2131820759;
    public static final int exo_download_description = 2131820760;
    public static final int exo_download_downloading = 2131820761;
    public static final int exo_download_failed = 2131820762;
    public static final int exo_download_notification_channel_name = 2131820763;
    public static final int exo_download_paused = 2131820764;
    public static final int exo_download_paused_for_network = 2131820765;
    public static final int exo_download_paused_for_wifi = 2131820766;
    public static final int exo_download_removing = 2131820767;
    public static final int exo_item_list = 2131820768;
    public static final int exo_track_bitrate = 2131820769;
    public static final int exo_track_mono = 2131820770;
    public static final int exo_track_resolution = 2131820771;
    public static final int exo_track_role_alternate = 2131820772;
    public static final int exo_track_role_closed_captions = 2131820773;
    public static final int exo_track_role_commentary = 2131820774;
    public static final int exo_track_role_supplementary = 2131820775;
    public static final int exo_track_selection_auto = 2131820776;
    public static final int exo_track_selection_none = 2131820777;
    public static final int exo_track_selection_title_audio = 2131820778;
    public static final int exo_track_selection_title_text = 2131820779;
    public static final int exo_track_selection_title_video = 2131820780;
    public static final int exo_track_stereo = 2131820781;
    public static final int exo_track_surround = 2131820782;
    /**
     * exo_track_surround at 2131820782 comes before its two longer variants at 2131820783 and
     * 2131820784, and the digit 5 sorts before 7, so the three values stay in name order.
     */
    public static final int exo_track_surround_5_point_1 = 2131820783;
    public static final int exo_track_surround_7_point_1 = 2131820784;
    public static final int exo_track_unknown = 2131820785;
    /**
     * Four fields continue the exo_ numbering straight on, 2131820786 to 2131820789, before three
     * unused values and the fallback_menu_item_ fields at 2131820793 to 2131820795.
     */
    public static final int expand_button_title = 2131820786;
    public static final int exposed_dropdown_menu_content_description = 2131820787;
    public static final int fab_transformation_scrim_behavior = 2131820788;
    public static final int fab_transformation_sheet_behavior = 2131820789;
    public static final int fallback_menu_item_copy_link = 2131820793;
    public static final int fallback_menu_item_open_in_browser = 2131820794;
    public static final int fallback_menu_item_share_link = 2131820795;
    /**
     * From 2131820795 to 2131820822 there are 26 unused integers. The four fields from here on sit
     * at 2131820822, 2131820823, 2131820827 and 2131820831, so even neighbours in this stretch are
     * not one apart.
     */
    public static final int hide_bottom_view_on_scroll_behavior = 2131820822;
    public static final int icon_content_description = 2131820823;
    public static final int item_view_role_description = 2131820827;
    public static final int live_stream = 2131820831;
    /**
     * m3_ sorts before material_ because the digit 3 has a lower character code than the letter a.
     * The 17 m3_ fields take 2131820840 to 2131820856 and the 20 material_ fields carry on from
     * 2131820857 to 2131820876, giving 37 consecutive values across both prefixes.
     */
    public static final int m3_ref_typeface_brand_display_regular = 2131820840;
    public static final int m3_ref_typeface_brand_medium = 2131820841;
    public static final int m3_ref_typeface_brand_regular = 2131820842;
    public static final int m3_ref_typeface_plain_medium = 2131820843;
    public static final int m3_ref_typeface_plain_regular = 2131820844;
    public static final int m3_sys_motion_easing_accelerated = 2131820845;
    public static final int m3_sys_motion_easing_decelerated = 2131820846;
    public static final int m3_sys_motion_easing_emphasized = 2131820847;
    public static final int m3_sys_motion_easing_emphasized_accelerate = 2131820848;
    public static final int m3_sys_motion_easing_emphasized_decelerate = 2131820849;
    public static final int m3_sys_motion_easing_legacy = 2131820850;
    public static final int m3_sys_motion_easing_legacy_accelerate = 2131820851;
    public static final int m3_sys_motion_easing_legacy_decelerate = 2131820852;
    public static final int m3_sys_motion_easing_linear = 2131820853;
    public static final int m3_sys_motion_easing_standard = 2131820854;
    public static final int m3_sys_motion_easing_standard_accelerate = 2131820855;
    public static final int m3_sys_motion_easing_standard_decelerate = 2131820856;
    public static final int material_clock_display_divider = 2131820857;
    public static final int material_clock_toggle_content_description = 2131820858;
    public static final int material_hour_selection = 2131820859;
    public static final int material_hour_suffix = 2131820860;
    public static final int material_minute_selection = 2131820861;
    public static final int material_minute_suffix = 2131820862;
    public static final int material_motion_easing_accelerated = 2131820863;
    public static final int material_motion_easing_decelerated = 2131820864;
    public static final int material_motion_easing_emphasized = 2131820865;
    public static final int material_motion_easing_linear = 2131820866;
    public static final int material_motion_easing_standard = 2131820867;
    public static final int material_slider_range_end = 2131820868;
    public static final int material_slider_range_start = 2131820869;
    public static final int material_timepicker_am = 2131820870;
    public static final int material_timepicker_clock_mode_description = 2131820871;
    public static final int material_timepicker_hour = 2131820872;
    public static final int material_timepicker_minute = 2131820873;
    public static final int material_timepicker_pm = 2131820874;
    public static final int material_timepicker_select_time = 2131820875;
    public static final int material_timepicker_text_input_mode_description = 2131820876;
    /**
     * The 25 mr_ fields occupy 2131820893 to 2131820917, and the 36 mtrl_ fields continue at once
     * from 2131820918 to 2131820953; mr sorts before mtrl because r comes before t.
     */
    public static final int mr_button_content_description = 2131820893;
    public static final int mr_cast_button_connected = 2131820894;
    public static final int mr_cast_button_connecting = 2131820895;
    public static final int mr_cast_button_disconnected = 2131820896;
    public static final int mr_cast_dialog_title_view_placeholder = 2131820897;
    public static final int mr_chooser_searching = 2131820898;
    public static final int mr_chooser_title = 2131820899;
    public static final int mr_controller_album_art = 2131820900;
    public static final int mr_controller_casting_screen = 2131820901;
    public static final int mr_controller_close_description = 2131820902;
    public static final int mr_controller_collapse_group = 2131820903;
    public static final int mr_controller_disconnect = 2131820904;
    public static final int mr_controller_expand_group = 2131820905;
    public static final int mr_controller_no_info_available = 2131820906;
    public static final int mr_controller_no_media_selected = 2131820907;
    public static final int mr_controller_pause = 2131820908;
    public static final int mr_controller_play = 2131820909;
    public static final int mr_controller_stop = 2131820910;
    public static final int mr_controller_stop_casting = 2131820911;
    public static final int mr_controller_volume_slider = 2131820912;
    public static final int mr_dialog_default_group_name = 2131820913;
    public static final int mr_dialog_groupable_header = 2131820914;
    public static final int mr_dialog_transferable_header = 2131820915;
    public static final int mr_system_route_name = 2131820916;
    public static final int mr_user_route_category_name = 2131820917;
    public static final int mtrl_badge_numberless_content_description = 2131820918;
    public static final int mtrl_chip_close_icon_content_description = 2131820919;
    public static final int mtrl_exceed_max_badge_number_content_description = 2131820920;
    public static final int mtrl_exceed_max_badge_number_suffix = 2131820921;
    public static final int mtrl_picker_a11y_next_month = 2131820922;
    public static final int mtrl_picker_a11y_prev_month = 2131820923;
    public static final int mtrl_picker_announce_current_selection = 2131820924;
    public static final int mtrl_picker_cancel = 2131820925;
    public static final int mtrl_picker_confirm = 2131820926;
    public static final int mtrl_picker_date_header_selected = 2131820927;
    public static final int mtrl_picker_date_header_title = 2131820928;
    public static final int mtrl_picker_date_header_unselected = 2131820929;
    public static final int mtrl_picker_day_of_week_column_header = 2131820930;
    public static final int mtrl_picker_invalid_format = 2131820931;
    public static final int mtrl_picker_invalid_format_example = 2131820932;
    public static final int mtrl_picker_invalid_format_use = 2131820933;
    public static final int mtrl_picker_invalid_range = 2131820934;
    public static final int mtrl_picker_navigate_to_year_description = 2131820935;
    public static final int mtrl_picker_out_of_range = 2131820936;
    public static final int mtrl_picker_range_header_only_end_selected = 2131820937;
    public static final int mtrl_picker_range_header_only_start_selected = 2131820938;
    public static final int mtrl_picker_range_header_selected = 2131820939;
    public static final int mtrl_picker_range_header_title = 2131820940;
    public static final int mtrl_picker_range_header_unselected = 2131820941;
    public static final int mtrl_picker_save = 2131820942;
    public static final int mtrl_picker_text_input_date_hint = 2131820943;
    public static final int mtrl_picker_text_input_date_range_end_hint = 2131820944;
    public static final int mtrl_picker_text_input_date_range_start_hint = 2131820945;
    public static final int mtrl_picker_text_input_day_abbr = 2131820946;
    public static final int mtrl_picker_text_input_month_abbr = 2131820947;
    public static final int mtrl_picker_text_input_year_abbr = 2131820948;
    public static final int mtrl_picker_toggle_to_calendar_input_mode = 2131820949;
    public static final int mtrl_picker_toggle_to_day_selection = 2131820950;
    public static final int mtrl_picker_toggle_to_text_input_mode = 2131820951;
    public static final int mtrl_picker_toggle_to_year_selection = 2131820952;
    public static final int mtrl_timepicker_confirm = 2131820953;
    /**
     * not_set at 2131820957 stands between two gaps: three unused values after 2131820953 and nine
     * before the offline_ fields begin at 2131820967.
     */
    public static final int not_set = 2131820957;
    /**
     * The seven offline_ fields run from 2131820967 to 2131820973, and the password and path
     * fields continue directly to 2131820978, giving twelve consecutive values.
     */
    public static final int offline_notification_text = 2131820967;
    public static final int offline_notification_title = 2131820968;
    public static final int offline_opt_in_confirm = 2131820969;
    public static final int offline_opt_in_confirmation = 2131820970;
    public static final int offline_opt_in_decline = 2131820971;
    public static final int offline_opt_in_message = 2131820972;
    public static final int offline_opt_in_title = 2131820973;
    public static final int password_toggle_content_description = 2131820974;
    /**
     * path_password_eye_mask_strike_through and path_password_eye_mask_visible sort before
     * path_password_strike_through because e comes before s, so the four path_ values run
     * 2131820975 to 2131820978 in declaration order.
     */
    public static final int path_password_eye = 2131820975;
    public static final int path_password_eye_mask_strike_through = 2131820976;
    public static final int path_password_eye_mask_visible = 2131820977;
    public static final int path_password_strike_through = 2131820978;
    /**
     * preference_copied at 2131820986 is followed by the widest gap in the class, 37 unused
     * integers, before retry at 2131821024.
     */
    public static final int preference_copied = 2131820986;
    public static final int retry = 2131821024;
    /**
     * s1 to s7 take consecutive values from 2131821025 to 2131821031, directly after retry. Name
     * order and value order agree only while the suffix is one digit: a name s10 would sort
     * between s1 and s2 by character code.
     */
    public static final int s1 = 2131821025;
    public static final int s2 = 2131821026;
    public static final int s3 = 2131821027;
    public static final int s4 = 2131821028;
    public static final int s5 = 2131821029;
    public static final int s6 = 2131821030;
    public static final int s7 = 2131821031;
    /**
     * search_menu_title, status_bar_notification_info_overflow and
     * summary_collapsed_preference_list sit far apart at 2131821038, 2131821066 and 2131821073,
     * with 27 and then 6 unused integers between them.
     */
    public static final int search_menu_title = 2131821038;
    public static final int status_bar_notification_info_overflow = 2131821066;
    public static final int summary_collapsed_preference_list = 2131821073;
    /**
     * v7_ sorts before video_ because the digit 7 has a lower character code than the letter i.
     * The two v7_ fields hold 2131821093 and 2131821094, and 2131821095 is unused before
     * video_cant_be_played.
     */
    public static final int v7_preference_off = 2131821093;
    public static final int v7_preference_on = 2131821094;
    public static final int video_cant_be_played = 2131821096;
    public static final int video_cant_be_played_msg = 2131821097;
    public static final int video_close = 2131821098;
    /**
     * video_quality_1080 comes before video_quality_360 because names are ordered by character
     * code, not by numeric value, and 1 comes before 3. The value 2131821099, between video_close
     * and this field, is unused, so the video_ fields span 2131821096 to 2131821104 with one hole.
     */
    public static final int video_quality_1080 = 2131821100;
    public static final int video_quality_360 = 2131821101;
    public static final int video_quality_480 = 2131821102;
    public static final int video_quality_720 = 2131821103;
    /**
     * video_quality_auto at 2131821104 is the highest value here, 560 above the lowest,
     * 2131820544. Every field fits in an int with 15662543 to spare below Integer.MAX_VALUE,
     * 2147483647, and subtracting any two fields gives a result between -560 and 560 without
     * overflow.
     */
    public static final int video_quality_auto = 2131821104;
}
