/*
 * Names one public static final int per string resource, each holding that resource's numeric id,
 * so code can refer to a string by name rather than by number. The class has no methods and no
 * mutable state. Every member is a compile-time constant, so javac copies each value into any
 * class that reads it, and a changed value only reaches such a class after that class is
 * recompiled. Constants are listed in ASCII order of their names, and their values rise in that
 * same order, though not always by one.
 */
package com.belrazo.qrscanner;

/**
 * String resource identifier constants, mapping resource names to their numeric ids.
 */
public final class R$string {
    /**
     * The 26 abc_ constants take every value from 0x7f140b00 to 0x7f140b19 in turn, since 0x19 is
     * 25 and 25 + 1 = 26; they are the lowest ids in the class. Being constant expressions, these
     * and every other field here may serve as case labels in a switch over an int id.
     */
    public static final int abc_action_bar_up_description = 0x7f140b00;
    public static final int abc_action_menu_overflow_description = 0x7f140b01;
    public static final int abc_action_mode_done = 0x7f140b02;
    public static final int abc_activity_chooser_view_see_all = 0x7f140b03;
    public static final int abc_activitychooserview_choose_application = 0x7f140b04;
    public static final int abc_capital_off = 0x7f140b05;
    public static final int abc_capital_on = 0x7f140b06;
    public static final int abc_menu_alt_shortcut_label = 0x7f140b07;
    public static final int abc_menu_ctrl_shortcut_label = 0x7f140b08;
    public static final int abc_menu_delete_shortcut_label = 0x7f140b09;
    public static final int abc_menu_enter_shortcut_label = 0x7f140b0a;
    public static final int abc_menu_function_shortcut_label = 0x7f140b0b;
    public static final int abc_menu_meta_shortcut_label = 0x7f140b0c;
    public static final int abc_menu_shift_shortcut_label = 0x7f140b0d;
    public static final int abc_menu_space_shortcut_label = 0x7f140b0e;
    public static final int abc_menu_sym_shortcut_label = 0x7f140b0f;
    public static final int abc_prepend_shortcut_label = 0x7f140b10;
    public static final int abc_search_hint = 0x7f140b11;
    public static final int abc_searchview_description_clear = 0x7f140b12;
    public static final int abc_searchview_description_query = 0x7f140b13;
    public static final int abc_searchview_description_search = 0x7f140b14;
    public static final int abc_searchview_description_submit = 0x7f140b15;
    public static final int abc_searchview_description_voice = 0x7f140b16;
    public static final int abc_shareactionprovider_share_with = 0x7f140b17;
    public static final int abc_shareactionprovider_share_with_application = 0x7f140b18;
    public static final int abc_toolbar_collapse_description = 0x7f140b19;
    /**
     * Continues straight after abc_toolbar_collapse_description, 0x7f140b19 + 1 = 0x7f140b1a,
     * because "abc" sorts before "acc" at the second character, 'b' ahead of 'c'.
     */
    public static final int account_settings = 0x7f140b1a;
    /**
     * The 20 action_ constants run without a skip from 0x7f140b1b to 0x7f140b2e, since 0x2e - 0x1b
     * = 19, plus one.
     */
    public static final int action_assigned_to_user = 0x7f140b1b;
    public static final int action_assigned_to_user_and_number_others = 0x7f140b1c;
    public static final int action_assigned_to_user_and_one_other = 0x7f140b1d;
    public static final int action_assigned_to_you = 0x7f140b1e;
    public static final int action_awaiting_the_review_ = 0x7f140b1f;
    public static final int action_awaiting_your_review_ = 0x7f140b20;
    public static final int action_awaits_preparation = 0x7f140b21;
    public static final int action_awaits_your_preparation = 0x7f140b22;
    public static final int action_canceled_ = 0x7f140b23;
    public static final int action_cannot_be_deleted = 0x7f140b24;
    public static final int action_completed_ = 0x7f140b25;
    public static final int action_due_on_date_ = 0x7f140b26;
    public static final int action_due_soon = 0x7f140b27;
    /**
     * action_due_today (0x7f140b28) and action_due_today_ (0x7f140b29) differ only by the trailing
     * underscore yet are separate ids, so a rename that drops the underscore would clash with the
     * other name; the shorter name sorts first because it is a prefix of the longer.
     */
    public static final int action_due_today = 0x7f140b28;
    public static final int action_due_today_ = 0x7f140b29;
    public static final int action_limit_reached = 0x7f140b2a;
    public static final int action_overdue = 0x7f140b2b;
    public static final int action_ready_for_review_ = 0x7f140b2c;
    public static final int action_removed_by_user = 0x7f140b2d;
    public static final int action_updated = 0x7f140b2e;
    /**
     * add_PDF_form_details gets the lower id 0x7f140b2f and add_approval_details the next,
     * 0x7f140b30, because ordering goes by character code: 'P' is 0x50 and 'a' is 0x61, so an
     * uppercase letter comes before any lowercase letter at the same position.
     */
    public static final int add_PDF_form_details = 0x7f140b2f;
    public static final int add_approval_details = 0x7f140b30;
    public static final int add_attachment = 0x7f140b31;
    public static final int add_details = 0x7f140b32;
    public static final int add_form_details = 0x7f140b33;
    public static final int add_format = 0x7f140b34;
    public static final int add_jumio_details = 0x7f140b35;
    public static final int add_new_stamp_msg = 0x7f140b36;
    public static final int add_roles = 0x7f140b37;
    public static final int add_roles_prompt = 0x7f140b38;
    public static final int add_roles_to_workspace = 0x7f140b39;
    public static final int add_viewers = 0x7f140b3a;
    /**
     * Nine added_ constants fill 0x7f140b3b to 0x7f140b43. added_a_whiteboard precedes
     * added_an_annotation because at the eighth character '_' (0x5f) is compared with 'n' (0x6e).
     */
    public static final int added_a_file = 0x7f140b3b;
    public static final int added_a_link = 0x7f140b3c;
    public static final int added_a_note = 0x7f140b3d;
    public static final int added_a_photo = 0x7f140b3e;
    public static final int added_a_video = 0x7f140b3f;
    public static final int added_a_whiteboard = 0x7f140b40;
    public static final int added_an_annotation = 0x7f140b41;
    public static final int added_an_attachment = 0x7f140b42;
    public static final int added_an_audio = 0x7f140b43;
    public static final int ai_server_connection_error = 0x7f140b44;
    public static final int ai_server_timeout = 0x7f140b45;
    public static final int alert_ab_main_branch_undeletable = 0x7f140b46;
    public static final int alert_editing_skipped_step = 0x7f140b47;
    public static final int alert_msg_remove_from_workspace = 0x7f140b48;
    public static final int all_rules_match = 0x7f140b49;
    public static final int all_templates_folder = 0x7f140b4a;
    public static final int already_attached_the_maximum_number_of_files = 0x7f140b4b;
    public static final int already_completed_or_deleted_while_editing = 0x7f140b4c;
    public static final int and_others_are_typing = 0x7f140b4d;
    public static final int androidx_startup = 0x7f140b4e;
    public static final int any_rules_match = 0x7f140b4f;
    public static final int app_name = 0x7f140b50;
    public static final int appbar_scrolling_view_behavior = 0x7f140b51;
    public static final int archive_for_all_internal_users = 0x7f140b52;
    public static final int archiving_workspace = 0x7f140b53;
    public static final int are_typing = 0x7f140b54;
    /**
     * article_a (0x7f140b55) sorts before article_an (0x7f140b56) because a name that is a prefix
     * of another comes first; the same rule puts greater_than ahead of its longer variants further
     * down.
     */
    public static final int article_a = 0x7f140b55;
    public static final int article_an = 0x7f140b56;
    public static final int ask_ai = 0x7f140b57;
    public static final int asking_follow_account = 0x7f140b58;
    public static final int assign_client_groups = 0x7f140b59;
    public static final int assign_roles = 0x7f140b5a;
    public static final int assigned_to = 0x7f140b5b;
    public static final int at_least_one_role = 0x7f140b5c;
    public static final int attaching_files = 0x7f140b5d;
    public static final int attachment_limit_reached = 0x7f140b5e;
    public static final int attachments_uploading = 0x7f140b5f;
    public static final int authentication_required = 0x7f140b60;
    public static final int automations = 0x7f140b61;
    public static final int before_you = 0x7f140b62;
    /**
     * The id jumps by four here, from 0x7f140b62 for before_you to 0x7f140b66, the widest step in
     * the class; values 0x7f140b63 to 0x7f140b65 belong to no constant in this class, so code must
     * not compute one id from its neighbour by adding one.
     */
    public static final int blank_workspace = 0x7f140b66;
    public static final int bottom_sheet_behavior = 0x7f140b67;
    public static final int bottomsheet_action_collapse = 0x7f140b68;
    public static final int bottomsheet_action_expand = 0x7f140b69;
    public static final int bottomsheet_action_expand_halfway = 0x7f140b6a;
    public static final int bottomsheet_drag_handle_clicked = 0x7f140b6b;
    public static final int bottomsheet_drag_handle_content_description = 0x7f140b6c;
    public static final int btn_text_add_role = 0x7f140b6d;
    /**
     * by_whom is 0x7f140b6f, two above btn_text_add_role at 0x7f140b6d; 0x7f140b6e is assigned to
     * no constant here.
     */
    public static final int by_whom = 0x7f140b6f;
    public static final int calendar = 0x7f140b70;
    public static final int call_notification_answer_action = 0x7f140b71;
    public static final int call_notification_answer_video_action = 0x7f140b72;
    public static final int call_notification_decline_action = 0x7f140b73;
    public static final int call_notification_hang_up_action = 0x7f140b74;
    public static final int call_notification_incoming_text = 0x7f140b75;
    public static final int call_notification_ongoing_text = 0x7f140b76;
    public static final int call_notification_screening_text = 0x7f140b77;
    public static final int cancel_meet = 0x7f140b78;
    /**
     * cancel_meet (0x7f140b78) precedes canceled_Meet (0x7f140b79) because at the seventh
     * character '_' (0x5f) ranks below 'e' (0x65). canceled_Meet then precedes canceled_the_meet
     * because 'M' (0x4d) ranks below 't' (0x74).
     */
    public static final int canceled_Meet = 0x7f140b79;
    public static final int canceled_the_meet = 0x7f140b7a;
    public static final int canceled_x = 0x7f140b7b;
    public static final int cannot_create_new_workspace = 0x7f140b7c;
    public static final int cannot_reactivate_workspace = 0x7f140b7d;
    /**
     * Another single step of two: cannot_reactivate_workspace is 0x7f140b7d and this constant is
     * 0x7f140b7f.
     */
    public static final int character_counter_content_description = 0x7f140b7f;
    public static final int character_counter_overflowed_content_description = 0x7f140b80;
    public static final int character_counter_pattern = 0x7f140b81;
    public static final int choose_how_many_assignees_finish_file_request = 0x7f140b82;
    public static final int choose_how_many_assignees_finish_todo = 0x7f140b83;
    public static final int cif_error_message = 0x7f140b84;
    public static final int clear_text_end_icon_content_description = 0x7f140b85;
    public static final int closed_x = 0x7f140b86;
    public static final int cms = 0x7f140b87;
    public static final int collapse = 0x7f140b88;
    public static final int commented = 0x7f140b89;
    /**
     * The 15 common_google_play_services_ constants occupy 0x7f140b8a to 0x7f140b98 in a row,
     * since 0x98 - 0x8a = 14, plus one. They sort after commented because 'o' follows 'e' at the
     * fifth character.
     */
    public static final int common_google_play_services_enable_button = 0x7f140b8a;
    public static final int common_google_play_services_enable_text = 0x7f140b8b;
    public static final int common_google_play_services_enable_title = 0x7f140b8c;
    public static final int common_google_play_services_install_button = 0x7f140b8d;
    public static final int common_google_play_services_install_text = 0x7f140b8e;
    public static final int common_google_play_services_install_title = 0x7f140b8f;
    public static final int common_google_play_services_notification_channel_name = 0x7f140b90;
    public static final int common_google_play_services_notification_ticker = 0x7f140b91;
    public static final int common_google_play_services_unknown_issue = 0x7f140b92;
    public static final int common_google_play_services_unsupported_text = 0x7f140b93;
    public static final int common_google_play_services_update_button = 0x7f140b94;
    public static final int common_google_play_services_update_text = 0x7f140b95;
    public static final int common_google_play_services_update_title = 0x7f140b96;
    public static final int common_google_play_services_updating_text = 0x7f140b97;
    public static final int common_google_play_services_wear_update_text = 0x7f140b98;
    public static final int common_open_on_phone = 0x7f140b99;
    public static final int common_signin_button_text = 0x7f140b9a;
    public static final int common_signin_button_text_long = 0x7f140b9b;
    public static final int complete_step_manually = 0x7f140b9c;
    public static final int completed_this_to_do = 0x7f140b9d;
    public static final int confirm_delete_position_comment = 0x7f140b9e;
    public static final int connect_with_zoom = 0x7f140b9f;
    public static final int connected = 0x7f140ba0;
    public static final int connected_successfully = 0x7f140ba1;
    public static final int contact_support_or_try_again_during_office_hours = 0x7f140ba2;
    /**
     * contact_your_RM at 0x7f140ba4 sits two above the previous id and one below
     * contact_your_team, since 'R' (0x52) ranks below 't' (0x74).
     */
    public static final int contact_your_RM = 0x7f140ba4;
    public static final int contact_your_team = 0x7f140ba5;
    public static final int contain = 0x7f140ba6;
    public static final int continue_to_sign_up = 0x7f140ba7;
    public static final int conversation_topic = 0x7f140ba8;
    public static final int copy_address = 0x7f140ba9;
    public static final int copy_toast_msg = 0x7f140baa;
    /**
     * count_more is 0x7f140bac while copy_toast_msg is 0x7f140baa, so 0x7f140bab belongs to no
     * constant here.
     */
    public static final int count_more = 0x7f140bac;
    public static final int create_acknowledgement = 0x7f140bad;
    public static final int create_approval = 0x7f140bae;
    public static final int created_a_folder_ = 0x7f140baf;
    public static final int created_this_to_do = 0x7f140bb0;
    public static final int creator_error_msg_for_detail = 0x7f140bb1;
    public static final int creator_error_msg_for_detail_2 = 0x7f140bb2;
    /**
     * The five crop__ names keep their double underscore as part of the name. They hold 0x7f140bb3
     * to 0x7f140bb7 and sort ahead of current_location because 'r' precedes 'u' at the second
     * character.
     */
    public static final int crop__cancel = 0x7f140bb3;
    public static final int crop__done = 0x7f140bb4;
    public static final int crop__pick_error = 0x7f140bb5;
    public static final int crop__saving = 0x7f140bb6;
    public static final int crop__wait = 0x7f140bb7;
    public static final int current_location = 0x7f140bb8;
    public static final int currently_closed_try_again = 0x7f140bb9;
    public static final int custom_due_date = 0x7f140bba;
    public static final int custom_due_in = 0x7f140bbb;
    public static final int custom_url_scheme = 0x7f140bbc;
    /**
     * days (0x7f140bbd) comes directly before days_ago (0x7f140bbe) by the prefix rule; the two
     * are distinct ids.
     */
    public static final int days = 0x7f140bbd;
    public static final int days_ago = 0x7f140bbe;
    public static final int declined_to_join = 0x7f140bbf;
    public static final int default_flow_welcome_msg = 0x7f140bc0;
    public static final int default_notification_channel_name = 0x7f140bc1;
    public static final int default_role_name = 0x7f140bc2;
    public static final int delete_action_object_msg = 0x7f140bc3;
    public static final int delete_milestone = 0x7f140bc4;
    public static final int deleted = 0x7f140bc5;
    public static final int deleted_a_file = 0x7f140bc6;
    public static final int deleted_a_folder_ = 0x7f140bc7;
    public static final int deleted_a_message_ = 0x7f140bc8;
    public static final int deleted_an_attachment = 0x7f140bc9;
    public static final int deleted_n_files = 0x7f140bca;
    public static final int deleted_this_to_do = 0x7f140bcb;
    /**
     * dencode_qrcode sorts after deleted_this_to_do because "del" ranks below "den" ('l' 0x6c
     * before 'n' 0x6e). The similarly named encode_qrcode lies later at 0x7f140c19, 0x4d higher,
     * so neither id can be derived from the other.
     */
    public static final int dencode_qrcode = 0x7f140bcc;
    public static final int description_delete_button = 0x7f140bcd;
    public static final int description_image_button_plus = 0x7f140bce;
    public static final int description_voicemail_button = 0x7f140bcf;
    /**
     * dial_number is 0x7f140bd1, two above description_voicemail_button at 0x7f140bcf. It precedes
     * the dialpad_ names because '_' (0x5f) ranks below 'p' (0x70).
     */
    public static final int dial_number = 0x7f140bd1;
    /**
     * Digit dialpad_ constants run in digit order, so for digit d the id is 0x7f140bd2 + d; for
     * example, dialpad_7_letters is 0x7f140bd2 + 7 = 0x7f140bd9. The pound pair follows at
     * 0x7f140bdc and the star pair at 0x7f140bde because 'p' sorts before 's', and in each pair
     * _letters precedes _number.
     */
    public static final int dialpad_0_letters = 0x7f140bd2;
    public static final int dialpad_1_letters = 0x7f140bd3;
    public static final int dialpad_2_letters = 0x7f140bd4;
    public static final int dialpad_3_letters = 0x7f140bd5;
    public static final int dialpad_4_letters = 0x7f140bd6;
    public static final int dialpad_5_letters = 0x7f140bd7;
    public static final int dialpad_6_letters = 0x7f140bd8;
    public static final int dialpad_7_letters = 0x7f140bd9;
    public static final int dialpad_8_letters = 0x7f140bda;
    public static final int dialpad_9_letters = 0x7f140bdb;
    public static final int dialpad_pound_letters = 0x7f140bdc;
    public static final int dialpad_pound_number = 0x7f140bdd;
    public static final int dialpad_star_letters = 0x7f140bde;
    public static final int dialpad_star_number = 0x7f140bdf;
    public static final int disabled = 0x7f140be0;
    /**
     * discard_changes_confirm is 0x7f140be2, two above disabled at 0x7f140be0.
     */
    public static final int discard_changes_confirm = 0x7f140be2;
    public static final int do_you_want_to_join_this_meet = 0x7f140be3;
    public static final int do_you_want_to_jump_to_the_destination_binder = 0x7f140be4;
    public static final int docusign_account_message = 0x7f140be5;
    public static final int docusign_disconnected = 0x7f140be6;
    public static final int dont_save = 0x7f140be7;
    /**
     * dont_show_again is 0x7f140be9, two above dont_save at 0x7f140be7.
     */
    public static final int dont_show_again = 0x7f140be9;
    /**
     * dot_In_x follows dont_show_again because at the third character 'n' (0x6e) ranks below 't'
     * (0x74).
     */
    public static final int dot_In_x = 0x7f140bea;
    public static final int double_quotation = 0x7f140beb;
    public static final int ds_error_message = 0x7f140bec;
    public static final int ds_id_verification_client_error = 0x7f140bed;
    public static final int ds_invalid_identity_verification_found_error = 0x7f140bee;
    public static final int ds_login_required_message = 0x7f140bef;
    public static final int ds_signer_without_eamil_message = 0x7f140bf0;
    public static final int due_date = 0x7f140bf1;
    public static final int due_date_was_removed = 0x7f140bf2;
    public static final int due_x = 0x7f140bf3;
    public static final int edit_acknowledgement = 0x7f140bf4;
    public static final int edit_action_message = 0x7f140bf5;
    public static final int edit_approval = 0x7f140bf6;
    public static final int edit_content = 0x7f140bf7;
    public static final int edit_docu_sign = 0x7f140bf8;
    public static final int edit_docusign_message = 0x7f140bf9;
    public static final int edit_file_request = 0x7f140bfa;
    public static final int edit_form = 0x7f140bfb;
    public static final int edit_jumio = 0x7f140bfc;
    public static final int edit_meeting_request = 0x7f140bfd;
    public static final int edit_milestone = 0x7f140bfe;
    public static final int edit_pdf_form = 0x7f140bff;
    /**
     * edit_to_do shows the id carrying over: edit_pdf_form is 0x7f140bff, and adding one gives
     * 0x7f140c00, so the two lowest hex digits wrap to 00 while the next digit rises from b to c.
     */
    public static final int edit_to_do = 0x7f140c00;
    public static final int edit_type = 0x7f140c01;
    /**
     * The 22 emoji_ constants fill 0x7f140c02 to 0x7f140c17 without a skip, since 0x17 - 0x02 =
     * 21, plus one. Among the six emoji_skin_tone_ entries, medium precedes medium_dark by the
     * prefix rule, and medium_dark precedes medium_light since 'd' precedes 'l'.
     */
    public static final int emoji_bidirectional_switcher_clicked_desc = 0x7f140c02;
    public static final int emoji_bidirectional_switcher_content_desc = 0x7f140c03;
    public static final int emoji_category_activity = 0x7f140c04;
    public static final int emoji_category_animals_nature = 0x7f140c05;
    public static final int emoji_category_emotions = 0x7f140c06;
    public static final int emoji_category_flags = 0x7f140c07;
    public static final int emoji_category_food_drink = 0x7f140c08;
    public static final int emoji_category_objects = 0x7f140c09;
    public static final int emoji_category_people = 0x7f140c0a;
    public static final int emoji_category_recent = 0x7f140c0b;
    public static final int emoji_category_symbols = 0x7f140c0c;
    public static final int emoji_category_travel_places = 0x7f140c0d;
    public static final int emoji_empty_non_recent_category = 0x7f140c0e;
    public static final int emoji_empty_recent_category = 0x7f140c0f;
    public static final int emoji_skin_tone_dark_content_desc = 0x7f140c10;
    public static final int emoji_skin_tone_light_content_desc = 0x7f140c11;
    public static final int emoji_skin_tone_medium_content_desc = 0x7f140c12;
    public static final int emoji_skin_tone_medium_dark_content_desc = 0x7f140c13;
    public static final int emoji_skin_tone_medium_light_content_desc = 0x7f140c14;
    public static final int emoji_skin_tone_shadow_content_desc = 0x7f140c15;
    public static final int emoji_variant_content_desc_template = 0x7f140c16;
    public static final int emoji_variant_selector_content_desc = 0x7f140c17;
    public static final int empty_workspace_message_for_external = 0x7f140c18;
    public static final int encode_qrcode = 0x7f140c19;
    public static final int end_chat = 0x7f140c1a;
    public static final int ended_the_meet = 0x7f140c1b;
    public static final int enter_phone_number_message = 0x7f140c1c;
    /**
     * The 16 error_ constants run from 0x7f140c1d to 0x7f140c2c in sequence. error_client_assigned
     * (0x7f140c1e) precedes error_client_assigned_msg (0x7f140c1f) by the prefix rule, as
     * error_user_deactivated does with its _msg entry.
     */
    public static final int error_a11y_label = 0x7f140c1d;
    public static final int error_client_assigned = 0x7f140c1e;
    public static final int error_client_assigned_msg = 0x7f140c1f;
    public static final int error_drm_not_supported = 0x7f140c20;
    public static final int error_drm_unknown = 0x7f140c21;
    public static final int error_drm_unsupported_scheme = 0x7f140c22;
    public static final int error_email_exists_with_diff_name = 0x7f140c23;
    public static final int error_icon_content_description = 0x7f140c24;
    public static final int error_instantiating_decoder = 0x7f140c25;
    public static final int error_no_decoder = 0x7f140c26;
    public static final int error_no_secure_decoder = 0x7f140c27;
    public static final int error_phone_number_exists_with_diff_name = 0x7f140c28;
    public static final int error_querying_decoders = 0x7f140c29;
    public static final int error_user_deactivated = 0x7f140c2a;
    public static final int error_user_deactivated_msg = 0x7f140c2b;
    public static final int error_user_exists = 0x7f140c2c;
    public static final int exclude_weekends = 0x7f140c2d;
    public static final int execution_order = 0x7f140c2e;
    /**
     * The exo_ block is the longest run here: 54 constants from 0x7f140c2f to 0x7f140c64, since
     * 0x64 - 0x2f = 53, plus one. It covers 26 exo_controls_ names, 9 exo_download_ names,
     * exo_item_list and 18 exo_track_ names.
     */
    public static final int exo_controls_cc_disabled_description = 0x7f140c2f;
    public static final int exo_controls_cc_enabled_description = 0x7f140c30;
    public static final int exo_controls_custom_playback_speed = 0x7f140c31;
    public static final int exo_controls_fastforward_description = 0x7f140c32;
    public static final int exo_controls_fullscreen_enter_description = 0x7f140c33;
    public static final int exo_controls_fullscreen_exit_description = 0x7f140c34;
    public static final int exo_controls_hide = 0x7f140c35;
    public static final int exo_controls_next_description = 0x7f140c36;
    public static final int exo_controls_overflow_hide_description = 0x7f140c37;
    public static final int exo_controls_overflow_show_description = 0x7f140c38;
    public static final int exo_controls_pause_description = 0x7f140c39;
    public static final int exo_controls_play_description = 0x7f140c3a;
    public static final int exo_controls_playback_speed = 0x7f140c3b;
    public static final int exo_controls_previous_description = 0x7f140c3c;
    public static final int exo_controls_repeat_all_description = 0x7f140c3d;
    public static final int exo_controls_repeat_off_description = 0x7f140c3e;
    public static final int exo_controls_repeat_one_description = 0x7f140c3f;
    public static final int exo_controls_rewind_description = 0x7f140c40;
    public static final int exo_controls_seek_bar_description = 0x7f140c41;
    public static final int exo_controls_settings_description = 0x7f140c42;
    public static final int exo_controls_show = 0x7f140c43;
    public static final int exo_controls_shuffle_off_description = 0x7f140c44;
    public static final int exo_controls_shuffle_on_description = 0x7f140c45;
    public static final int exo_controls_stop_description = 0x7f140c46;
    public static final int exo_controls_time_placeholder = 0x7f140c47;
    public static final int exo_controls_vr_description = 0x7f140c48;
    public static final int exo_download_completed = 0x7f140c49;
    public static final int exo_download_description = 0x7f140c4a;
    public static final int exo_download_downloading = 0x7f140c4b;
    public static final int exo_download_failed = 0x7f140c4c;
    public static final int exo_download_notification_channel_name = 0x7f140c4d;
    public static final int exo_download_paused = 0x7f140c4e;
    public static final int exo_download_paused_for_network = 0x7f140c4f;
    public static final int exo_download_paused_for_wifi = 0x7f140c50;
    public static final int exo_download_removing = 0x7f140c51;
    public static final int exo_item_list = 0x7f140c52;
    public static final int exo_track_bitrate = 0x7f140c53;
    public static final int exo_track_mono = 0x7f140c54;
    public static final int exo_track_resolution = 0x7f140c55;
    public static final int exo_track_role_alternate = 0x7f140c56;
    public static final int exo_track_role_closed_captions = 0x7f140c57;
    public static final int exo_track_role_commentary = 0x7f140c58;
    public static final int exo_track_role_supplementary = 0x7f140c59;
    public static final int exo_track_selection_auto = 0x7f140c5a;
    public static final int exo_track_selection_none = 0x7f140c5b;
    public static final int exo_track_selection_title_audio = 0x7f140c5c;
    public static final int exo_track_selection_title_text = 0x7f140c5d;
    public static final int exo_track_selection_title_video = 0x7f140c5e;
    /**
     * exo_track_stereo (0x7f140c5f) sorts before exo_track_surround because 't' precedes 'u'.
     * exo_track_surround precedes its _5_point_1 and _7_point_1 variants, which order by their
     * digit, '5' before '7'.
     */
    public static final int exo_track_stereo = 0x7f140c5f;
    public static final int exo_track_surround = 0x7f140c60;
    public static final int exo_track_surround_5_point_1 = 0x7f140c61;
    public static final int exo_track_surround_7_point_1 = 0x7f140c62;
    public static final int exo_track_unknown = 0x7f140c63;
    public static final int exo_track_unknown_name = 0x7f140c64;
    public static final int expand = 0x7f140c65;
    public static final int exposed_dropdown_menu_content_description = 0x7f140c66;
    public static final int extension = 0x7f140c67;
    public static final int external_error_msg_for_detail = 0x7f140c68;
    public static final int fab_transformation_scrim_behavior = 0x7f140c69;
    public static final int fab_transformation_sheet_behavior = 0x7f140c6a;
    public static final int failed_to_generate_preview_page_for_this_file = 0x7f140c6b;
    public static final int failed_to_generate_preview_pages = 0x7f140c6c;
    /**
     * The three fallback_menu_item_ constants take 0x7f140c6d to 0x7f140c6f in the order copy,
     * open, share, following the first letter after the prefix.
     */
    public static final int fallback_menu_item_copy_link = 0x7f140c6d;
    public static final int fallback_menu_item_open_in_browser = 0x7f140c6e;
    public static final int fallback_menu_item_share_link = 0x7f140c6f;
    public static final int favourites_folder = 0x7f140c70;
    public static final int feature_unavailable = 0x7f140c71;
    public static final int feature_unavailable_detail_msg = 0x7f140c72;
    public static final int feed_board_comment_voice_message = 0x7f140c73;
    public static final int feed_bot_create = 0x7f140c74;
    public static final int feed_bot_delete = 0x7f140c75;
    public static final int feed_integration_create = 0x7f140c76;
    public static final int feed_integration_delete = 0x7f140c77;
    public static final int feed_relationship_remove_bot = 0x7f140c78;
    public static final int file_has_deleted = 0x7f140c79;
    public static final int file_name_conflict = 0x7f140c7a;
    public static final int file_not_support = 0x7f140c7b;
    public static final int file_size_limit_reached = 0x7f140c7c;
    public static final int file_size_not_allowed = 0x7f140c7d;
    public static final int file_type_not_allowed = 0x7f140c7e;
    public static final int files_were_not_attached = 0x7f140c7f;
    public static final int fill_out_form = 0x7f140c80;
    /**
     * flow_add_viewers is 0x7f140c82, two above fill_out_form at 0x7f140c80. It is a different id
     * from add_viewers at 0x7f140b3a, so the two are not interchangeable.
     */
    public static final int flow_add_viewers = 0x7f140c82;
    public static final int flow_available_recording_for = 0x7f140c83;
    public static final int flow_conversation_topic = 0x7f140c84;
    public static final int flow_cover_clicking_magic_link = 0x7f140c85;
    public static final int flow_cover_clicking_open_flow = 0x7f140c86;
    public static final int flow_cover_subtitle_create_account = 0x7f140c87;
    public static final int flow_cover_title_create_account = 0x7f140c88;
    public static final int flow_exceed_max_board_users = 0x7f140c89;
    public static final int flow_illustration_hint_msg = 0x7f140c8a;
    public static final int flow_illustration_subtitle_1 = 0x7f140c8b;
    public static final int flow_illustration_subtitle_2 = 0x7f140c8c;
    public static final int flow_illustration_subtitle_3 = 0x7f140c8d;
    public static final int flow_illustration_title = 0x7f140c8e;
    public static final int flow_preview_create = 0x7f140c8f;
    public static final int flow_welcome_page_viewer_info = 0x7f140c90;
    public static final int form_preview = 0x7f140c91;
    public static final int form_response = 0x7f140c92;
    public static final int form_select_assignee_warning = 0x7f140c93;
    public static final int general_feed_author = 0x7f140c94;
    public static final int get_started = 0x7f140c95;
    /**
     * greater_than, greater_than_or_equal_to and greater_than_x take 0x7f140c96 to 0x7f140c98: the
     * bare prefix sorts first, then '_o' before '_x'.
     */
    public static final int greater_than = 0x7f140c96;
    public static final int greater_than_or_equal_to = 0x7f140c97;
    public static final int greater_than_x = 0x7f140c98;
    public static final int group_managers_maximum_message = 0x7f140c99;
    public static final int group_member_maximum_message = 0x7f140c9a;
    public static final int help_center_link = 0x7f140c9b;
    public static final int help_center_link_freemium = 0x7f140c9c;
    public static final int helper_text_for_description_field = 0x7f140c9d;
    /**
     * Last and highest id in the class. Between 0x7f140b00 and 0x7f140c9e there are 0x19e + 1 =
     * 415 values; the 404 constants here take 404 of them, and the 11 values at the steps of two
     * or more noted above belong to none. A check that an int lies in this range is therefore not
     * the same as a check that it equals one of these constants.
     */
    public static final int hide_bottom_view_on_scroll_behavior = 0x7f140c9e;
}
