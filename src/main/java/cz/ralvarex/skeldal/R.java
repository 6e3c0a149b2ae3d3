package cz.ralvarex.skeldal;

public final class R {
    private R() {}

    public static final class array {
        public static int crt_labels = 0x7f010000;
        public static int enemy_lives_labels = 0x7f010001;
        public static int game_speed_labels = 0x7f010002;
        public static int language_labels = 0x7f010003;
        public static int overlay_dim_labels = 0x7f010004;
        public static int scaling_labels = 0x7f010005;
        public static int touch_mode_labels = 0x7f010006;
        private array() {}
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f020000;
        public static int launcher_button_text = 0x7f020001;
        private color() {}
    }

    public static final class drawable {
        public static int focus_frame = 0x7f030004;
        public static int ic_launcher_bg = 0x7f030005;
        public static int ic_launcher_fg = 0x7f030006;
        public static int launcher_button = 0x7f030007;
        private drawable() {}
    }

    public static final class id {
        public static int btn_back = 0x7f040000;
        public static int btn_controller_mapping = 0x7f040001;
        public static int btn_exit = 0x7f040002;
        public static int btn_export_log = 0x7f040003;
        public static int btn_files = 0x7f040004;
        public static int btn_import = 0x7f040005;
        public static int btn_import_zip = 0x7f040006;
        public static int btn_info = 0x7f040007;
        public static int btn_manual = 0x7f040008;
        public static int btn_reset = 0x7f040009;
        public static int btn_saves = 0x7f04000a;
        public static int btn_saves_close = 0x7f04000b;
        public static int btn_saves_delete = 0x7f04000c;
        public static int btn_saves_export = 0x7f04000d;
        public static int btn_saves_import = 0x7f04000e;
        public static int btn_saves_list = 0x7f04000f;
        public static int btn_saves_restore = 0x7f040010;
        public static int btn_settings = 0x7f040011;
        public static int btn_start = 0x7f040012;
        public static int btn_sync_choose = 0x7f040013;
        public static int btn_sync_notice = 0x7f040014;
        public static int btn_sync_run = 0x7f040015;
        public static int btn_touch_layout = 0x7f040016;
        public static int label_controller_info = 0x7f040017;
        public static int label_language_hint = 0x7f040018;
        public static int label_picture_scale = 0x7f040019;
        public static int label_touch_opacity = 0x7f04001a;
        public static int label_touch_size = 0x7f04001b;
        public static int optional_buttons = 0x7f04001c;
        public static int progress = 0x7f04001d;
        public static int saves_info = 0x7f04001e;
        public static int saves_progress = 0x7f04001f;
        public static int seek_picture_scale = 0x7f040020;
        public static int seek_touch_opacity = 0x7f040021;
        public static int seek_touch_size = 0x7f040022;
        public static int spinner_crt = 0x7f040023;
        public static int spinner_enemy_lives = 0x7f040024;
        public static int spinner_game_speed = 0x7f040025;
        public static int spinner_language = 0x7f040026;
        public static int spinner_overlay_dim = 0x7f040027;
        public static int spinner_scaling = 0x7f040028;
        public static int spinner_touch_mode = 0x7f040029;
        public static int status = 0x7f04002a;
        public static int switch_allow_portrait = 0x7f04002b;
        public static int switch_always_minimap = 0x7f04002c;
        public static int switch_auto_pickup = 0x7f04002d;
        public static int switch_autosave_bg = 0x7f04002e;
        public static int switch_autosave_quit = 0x7f04002f;
        public static int switch_btn_action = 0x7f040030;
        public static int switch_btn_battle = 0x7f040031;
        public static int switch_btn_map = 0x7f040032;
        public static int switch_btn_menu = 0x7f040033;
        public static int switch_centered = 0x7f040034;
        public static int switch_controller = 0x7f040035;
        public static int switch_dpad = 0x7f040036;
        public static int switch_fullscreen = 0x7f040037;
        public static int switch_left_handed = 0x7f040038;
        public static int switch_lives_battle = 0x7f040039;
        public static int switch_longpress = 0x7f04003a;
        public static int switch_overlay_enemies = 0x7f04003b;
        public static int switch_save_refresh = 0x7f04003c;
        public static int switch_smooth = 0x7f04003d;
        public static int switch_swap_sticks = 0x7f04003e;
        public static int switch_sync_auto = 0x7f04003f;
        public static int switch_sync_auto_down = 0x7f040040;
        public static int switch_video_scanlines = 0x7f040041;
        public static int switch_vsync = 0x7f040042;
        public static int sync_info = 0x7f040043;
        public static int title = 0x7f040044;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f050000;
        public static int activity_saves = 0x7f050001;
        public static int activity_settings = 0x7f050002;
        public static int settings_switch = 0x7f050003;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f060000;
        private mipmap() {}
    }

    public static final class raw {
        public static int third_party_notices = 0x7f070000;
        private raw() {}
    }

    public static final class string {
        public static int app_name = 0x7f080000;
        public static int btn_close = 0x7f080001;
        public static int btn_delete_data = 0x7f080002;
        public static int btn_exit = 0x7f080003;
        public static int btn_import_game = 0x7f080004;
        public static int btn_import_zip = 0x7f080005;
        public static int btn_info = 0x7f080006;
        public static int btn_licenses = 0x7f080007;
        public static int btn_manage_files = 0x7f080008;
        public static int btn_manual = 0x7f080009;
        public static int btn_saves = 0x7f08000a;
        public static int btn_settings = 0x7f08000b;
        public static int btn_start_anyway = 0x7f08000c;
        public static int btn_start_game = 0x7f08000d;
        public static int btn_verify = 0x7f08000e;
        public static int campaign_open = 0x7f08000f;
        public static int campaign_text = 0x7f080010;
        public static int campaign_title = 0x7f080011;
        public static int crash_message = 0x7f080012;
        public static int crash_open_log = 0x7f080013;
        public static int crash_restart = 0x7f080014;
        public static int delete_confirm = 0x7f080015;
        public static int delete_done = 0x7f080016;
        public static int error_access_denied = 0x7f080017;
        public static int error_config = 0x7f080018;
        public static int error_import_generic = 0x7f080019;
        public static int error_with_details = 0x7f08001a;
        public static int import_done = 0x7f08001b;
        public static int incomplete_start_warning = 0x7f08001c;
        public static int info_author = 0x7f08001d;
        public static int info_campaign = 0x7f08001e;
        public static int info_engine = 0x7f08001f;
        public static int info_sdl = 0x7f080020;
        public static int info_steam = 0x7f080021;
        public static int info_support_title = 0x7f080022;
        public static int info_text = 0x7f080023;
        public static int info_text_full = 0x7f080024;
        public static int layout_bigger = 0x7f080025;
        public static int layout_hint = 0x7f080026;
        public static int layout_pad = 0x7f080027;
        public static int layout_reset = 0x7f080028;
        public static int layout_save = 0x7f080029;
        public static int layout_select = 0x7f08002a;
        public static int layout_size = 0x7f08002b;
        public static int layout_smaller = 0x7f08002c;
        public static int log_empty = 0x7f08002d;
        public static int log_title = 0x7f08002e;
        public static int manage_date = 0x7f08002f;
        public static int manage_files = 0x7f080030;
        public static int manage_languages = 0x7f080031;
        public static int manage_missing = 0x7f080032;
        public static int manage_music = 0x7f080033;
        public static int manage_no_metadata = 0x7f080034;
        public static int manage_source = 0x7f080035;
        public static int manage_type = 0x7f080036;
        public static int manage_video_no = 0x7f080037;
        public static int manage_video_yes = 0x7f080038;
        public static int manual_title = 0x7f080039;
        public static int mapping_extra_add = 0x7f08003a;
        public static int mapping_extra_added = 0x7f08003b;
        public static int mapping_extra_full = 0x7f08003c;
        public static int mapping_extra_hint = 0x7f08003d;
        public static int mapping_extra_press = 0x7f08003e;
        public static int mapping_extra_remove = 0x7f08003f;
        public static int mapping_extra_standard = 0x7f080040;
        public static int mapping_extra_title = 0x7f080041;
        public static int mapping_header = 0x7f080042;
        public static int mapping_reset = 0x7f080043;
        public static int mapping_slow_hint = 0x7f080044;
        public static int mapping_slow_with_mod = 0x7f080045;
        public static int mapping_title = 0x7f080046;
        public static int savelist_autosave = 0x7f080047;
        public static int savelist_campaign = 0x7f080048;
        public static int savelist_delete = 0x7f080049;
        public static int savelist_delete_campaign = 0x7f08004a;
        public static int savelist_delete_many = 0x7f08004b;
        public static int savelist_delete_note = 0x7f08004c;
        public static int savelist_delete_one = 0x7f08004d;
        public static int savelist_detail = 0x7f08004e;
        public static int savelist_export = 0x7f08004f;
        public static int savelist_export_campaign = 0x7f080050;
        public static int savelist_hint = 0x7f080051;
        public static int savelist_noname = 0x7f080052;
        public static int savelist_open = 0x7f080053;
        public static int savelist_rename = 0x7f080054;
        public static int savelist_title = 0x7f080055;
        public static int saves_backup_made = 0x7f080056;
        public static int saves_delete = 0x7f080057;
        public static int saves_delete_confirm = 0x7f080058;
        public static int saves_delete_do = 0x7f080059;
        public static int saves_delete_title = 0x7f08005a;
        public static int saves_deleted = 0x7f08005b;
        public static int saves_export = 0x7f08005c;
        public static int saves_exported = 0x7f08005d;
        public static int saves_failed = 0x7f08005e;
        public static int saves_hint = 0x7f08005f;
        public static int saves_import = 0x7f080060;
        public static int saves_imported = 0x7f080061;
        public static int saves_none = 0x7f080062;
        public static int saves_restore = 0x7f080063;
        public static int saves_restore_confirm = 0x7f080064;
        public static int saves_restore_do = 0x7f080065;
        public static int saves_restore_title = 0x7f080066;
        public static int saves_restored = 0x7f080067;
        public static int saves_summary = 0x7f080068;
        public static int saves_title = 0x7f080069;
        public static int settings_allow_portrait = 0x7f08006a;
        public static int settings_always_minimap = 0x7f08006b;
        public static int settings_apply_hint = 0x7f08006c;
        public static int settings_auto_pickup = 0x7f08006d;
        public static int settings_auto_pickup_hint = 0x7f08006e;
        public static int settings_autosave_bg = 0x7f08006f;
        public static int settings_autosave_bg_hint = 0x7f080070;
        public static int settings_autosave_quit = 0x7f080071;
        public static int settings_btn_action = 0x7f080072;
        public static int settings_btn_battle = 0x7f080073;
        public static int settings_btn_map = 0x7f080074;
        public static int settings_btn_menu = 0x7f080075;
        public static int settings_centered = 0x7f080076;
        public static int settings_console_hint = 0x7f080077;
        public static int settings_controller_enabled = 0x7f080078;
        public static int settings_controller_found = 0x7f080079;
        public static int settings_controller_hint = 0x7f08007a;
        public static int settings_controller_mapping = 0x7f08007b;
        public static int settings_controller_none = 0x7f08007c;
        public static int settings_crt = 0x7f08007d;
        public static int settings_crt_hint = 0x7f08007e;
        public static int settings_dpad = 0x7f08007f;
        public static int settings_enemy_lives = 0x7f080080;
        public static int settings_export_log = 0x7f080081;
        public static int settings_export_log_done = 0x7f080082;
        public static int settings_export_log_hint = 0x7f080083;
        public static int settings_fullscreen = 0x7f080084;
        public static int settings_game_speed = 0x7f080085;
        public static int settings_game_speed_hint = 0x7f080086;
        public static int settings_language = 0x7f080087;
        public static int settings_language_missing = 0x7f080088;
        public static int settings_language_ok = 0x7f080089;
        public static int settings_left_handed = 0x7f08008a;
        public static int settings_lives_battle = 0x7f08008b;
        public static int settings_lives_hint = 0x7f08008c;
        public static int settings_longpress = 0x7f08008d;
        public static int settings_mods_hint = 0x7f08008e;
        public static int settings_optional_buttons = 0x7f08008f;
        public static int settings_overlay_dim = 0x7f080090;
        public static int settings_overlay_enemies = 0x7f080091;
        public static int settings_overlay_hint = 0x7f080092;
        public static int settings_picture_scale = 0x7f080093;
        public static int settings_picture_scale_hint = 0x7f080094;
        public static int settings_reset = 0x7f080095;
        public static int settings_save_refresh = 0x7f080096;
        public static int settings_save_refresh_hint = 0x7f080097;
        public static int settings_scaling = 0x7f080098;
        public static int settings_scaling_hint = 0x7f080099;
        public static int settings_section_controller = 0x7f08009a;
        public static int settings_section_data = 0x7f08009b;
        public static int settings_section_display = 0x7f08009c;
        public static int settings_section_game = 0x7f08009d;
        public static int settings_section_mods = 0x7f08009e;
        public static int settings_section_touch = 0x7f08009f;
        public static int settings_smooth = 0x7f0800a0;
        public static int settings_swap_sticks = 0x7f0800a1;
        public static int settings_title = 0x7f0800a2;
        public static int settings_touch_hint = 0x7f0800a3;
        public static int settings_touch_layout = 0x7f0800a4;
        public static int settings_touch_mode = 0x7f0800a5;
        public static int settings_touch_opacity = 0x7f0800a6;
        public static int settings_touch_size = 0x7f0800a7;
        public static int settings_video_scanlines = 0x7f0800a8;
        public static int settings_vsync = 0x7f0800a9;
        public static int state_importing = 0x7f0800aa;
        public static int state_importing_percent = 0x7f0800ab;
        public static int state_incomplete = 0x7f0800ac;
        public static int state_invalid = 0x7f0800ad;
        public static int state_no_installation = 0x7f0800ae;
        public static int state_ready = 0x7f0800af;
        public static int state_validating = 0x7f0800b0;
        public static int status_data_ready = 0x7f0800b1;
        public static int status_no_data = 0x7f0800b2;
        public static int sync_auto = 0x7f0800b3;
        public static int sync_auto_done = 0x7f0800b4;
        public static int sync_auto_down = 0x7f0800b5;
        public static int sync_auto_down_done = 0x7f0800b6;
        public static int sync_auto_down_failed = 0x7f0800b7;
        public static int sync_auto_down_hint = 0x7f0800b8;
        public static int sync_auto_failed = 0x7f0800b9;
        public static int sync_auto_hint = 0x7f0800ba;
        public static int sync_choose = 0x7f0800bb;
        public static int sync_choose_existing = 0x7f0800bc;
        public static int sync_choose_new = 0x7f0800bd;
        public static int sync_choose_title = 0x7f0800be;
        public static int sync_device_line = 0x7f0800bf;
        public static int sync_dialog_title = 0x7f0800c0;
        public static int sync_done_both = 0x7f0800c1;
        public static int sync_done_download = 0x7f0800c2;
        public static int sync_done_upload = 0x7f0800c3;
        public static int sync_game_running = 0x7f0800c4;
        public static int sync_hint = 0x7f0800c5;
        public static int sync_loading = 0x7f0800c6;
        public static int sync_no_devices = 0x7f0800c7;
        public static int sync_not_set = 0x7f0800c8;
        public static int sync_nothing = 0x7f0800c9;
        public static int sync_notice = 0x7f0800ca;
        public static int sync_opt_both = 0x7f0800cb;
        public static int sync_opt_download = 0x7f0800cc;
        public static int sync_opt_upload = 0x7f0800cd;
        public static int sync_read_failed = 0x7f0800ce;
        public static int sync_run = 0x7f0800cf;
        public static int sync_status = 0x7f0800d0;
        public static int sync_status_empty = 0x7f0800d1;
        public static int sync_this_device = 0x7f0800d2;
        public static int sync_title = 0x7f0800d3;
        public static int touch_keyboard = 0x7f0800d4;
        public static int verify_no_data = 0x7f0800d5;
        public static int verify_ok = 0x7f0800d6;
        private string() {}
    }

    public static final class style {
        public static int LauncherButton = 0x7f090000;
        public static int SettingsHeader = 0x7f090001;
        public static int SettingsHint = 0x7f090002;
        public static int SettingsLabel = 0x7f090003;
        public static int SettingsSection = 0x7f090004;
        public static int SettingsSwitch = 0x7f090005;
        public static int Theme_Skeldal = 0x7f090006;
        public static int Theme_Skeldal_Game = 0x7f090007;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f0a0000;
        public static int data_extraction_rules = 0x7f0a0001;
        private xml() {}
    }

}
