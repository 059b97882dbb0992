package com.belrozo.tv;

/** Implementation detail: resource identifiers. */
public final class R {
    private R() {}

    public static final class drawable {
        public static int app_icon = 0x7f08004f;
        public static int tv_banner = 0x7f0800bf;

        private drawable() {}
    }

    public static final class layout {
        public static int player_view = 0x7f0d002f;

        private layout() {}
    }

    public static final class string {
        public static int activate_continue = 0x7f0f001b;
        public static int activate_device = 0x7f0f001c;
        public static int activate_portal = 0x7f0f001d;
        public static int add_favorite = 0x7f0f001e;
        public static int add_playlist = 0x7f0f001f;
        public static int all_movies = 0x7f0f0020;
        public static int all_series = 0x7f0f0021;
        public static int allow_install = 0x7f0f0022;
        public static int app_name = 0x7f0f0026;
        public static int app_update = 0x7f0f0027;
        public static int automatic_location = 0x7f0f0028;
        public static int automatic_location_active = 0x7f0f0029;
        public static int automatic_location_hint = 0x7f0f002a;
        public static int available_count = 0x7f0f002b;
        public static int back = 0x7f0f002c;
        public static int being_loaded = 0x7f0f002d;
        public static int catalog_error = 0x7f0f0035;
        public static int catalog_retry = 0x7f0f0036;
        public static int change_place = 0x7f0f0037;
        public static int check_playlist = 0x7f0f0038;
        public static int check_updates = 0x7f0f0039;
        public static int checking = 0x7f0f003a;
        public static int choose_place = 0x7f0f003b;
        public static int choose_preview = 0x7f0f003c;
        public static int choose_watch = 0x7f0f003d;
        public static int clear_night = 0x7f0f003e;
        public static int cloudy = 0x7f0f0041;
        public static int connection_checking = 0x7f0f0042;
        public static int connection_error = 0x7f0f0043;
        public static int copied = 0x7f0f0044;
        public static int copy_hint = 0x7f0f0045;
        public static int credential_copy = 0x7f0f0046;
        public static int credential_pending = 0x7f0f0047;
        public static int device = 0x7f0f004a;
        public static int device_activated = 0x7f0f004b;
        public static int device_clock_details = 0x7f0f004c;
        public static int device_clock_hint = 0x7f0f004d;
        public static int device_key = 0x7f0f004e;
        public static int device_language = 0x7f0f004f;
        public static int device_unregistered = 0x7f0f0050;
        public static int download_http_error = 0x7f0f0051;
        public static int download_install = 0x7f0f0052;
        public static int enter_device_details = 0x7f0f0054;
        public static int episode = 0x7f0f0055;
        public static int episodes_loading = 0x7f0f0056;
        public static int favorite = 0x7f0f008b;
        public static int favorites = 0x7f0f008c;
        public static int fetching = 0x7f0f008d;
        public static int fog = 0x7f0f008e;
        public static int forecast_details = 0x7f0f008f;
        public static int fullscreen_hint = 0x7f0f0090;
        public static int guide_loading = 0x7f0f0091;
        public static int guide_unavailable = 0x7f0f0092;
        public static int hidden_categories = 0x7f0f0093;
        public static int hidden_categories_empty = 0x7f0f0094;
        public static int hidden_categories_hint = 0x7f0f0095;
        public static int hide_adult_hint = 0x7f0f0096;
        public static int hide_release_notes = 0x7f0f0097;
        public static int image_loading = 0x7f0f0098;
        public static int image_unavailable = 0x7f0f0099;
        public static int install = 0x7f0f009c;
        public static int install_confirmation = 0x7f0f009d;
        public static int install_permission_hint = 0x7f0f009e;
        public static int installed_release_notes = 0x7f0f009f;
        public static int installer_error = 0x7f0f00a0;
        public static int language = 0x7f0f00a1;
        public static int language_hint = 0x7f0f00a2;
        public static int library = 0x7f0f00a3;
        public static int library_appears = 0x7f0f00a4;
        public static int library_loading = 0x7f0f00a5;
        public static int link_playlist = 0x7f0f00a6;
        public static int live_tv = 0x7f0f00a7;
        public static int load_more = 0x7f0f00a8;
        public static int loading = 0x7f0f00a9;
        public static int locating = 0x7f0f00aa;
        public static int mac_address = 0x7f0f00ab;
        public static int manage_playlist = 0x7f0f00ac;
        public static int manual_place = 0x7f0f00ad;
        public static int map_source = 0x7f0f00ae;
        public static int movies = 0x7f0f00af;
        public static int new_content = 0x7f0f00b1;
        public static int no_description = 0x7f0f00b2;
        public static int no_favorite_channels = 0x7f0f00b3;
        public static int no_favorites = 0x7f0f00b4;
        public static int no_image = 0x7f0f00b5;
        public static int no_matching_titles = 0x7f0f00b6;
        public static int no_places = 0x7f0f00b7;
        public static int no_recent_channels = 0x7f0f00b8;
        public static int open_fullscreen = 0x7f0f00ba;
        public static int open_portal = 0x7f0f00bb;
        public static int other = 0x7f0f00bc;
        public static int partial_load_error = 0x7f0f00bd;
        public static int partly_cloudy = 0x7f0f00be;
        public static int pin_cancel = 0x7f0f00bf;
        public static int pin_change = 0x7f0f00c0;
        public static int pin_confirm = 0x7f0f00c1;
        public static int pin_enter = 0x7f0f00c2;
        public static int pin_locked = 0x7f0f00c3;
        public static int pin_mismatch = 0x7f0f00c4;
        public static int pin_new = 0x7f0f00c5;
        public static int pin_remove = 0x7f0f00c6;
        public static int pin_set = 0x7f0f00c7;
        public static int pin_wrong = 0x7f0f00c8;
        public static int place_placeholder = 0x7f0f00c9;
        public static int place_search = 0x7f0f00ca;
        public static int place_search_error = 0x7f0f00cb;
        public static int playlist_connected = 0x7f0f00cc;
        public static int playlist_error = 0x7f0f00cd;
        public static int playlist_linked = 0x7f0f00ce;
        public static int playlist_linked_wait = 0x7f0f00cf;
        public static int playlist_loading = 0x7f0f00d0;
        public static int playlist_updating = 0x7f0f00d1;
        public static int playlists = 0x7f0f00d2;
        public static int playlists_active = 0x7f0f00d3;
        public static int playlists_empty = 0x7f0f00d4;
        public static int playlists_hint = 0x7f0f00d5;
        public static int playlists_load_error = 0x7f0f00d6;
        public static int playlists_switch_error = 0x7f0f00d7;
        public static int please_wait = 0x7f0f00d8;
        public static int portal_loading = 0x7f0f00d9;
        public static int portal_unavailable = 0x7f0f00da;
        public static int portal_unavailable_refresh = 0x7f0f00db;
        public static int previous_releases = 0x7f0f00dc;
        public static int rain = 0x7f0f00dd;
        public static int recently_viewed = 0x7f0f00e0;
        public static int refresh = 0x7f0f00e1;
        public static int refreshing = 0x7f0f00e2;
        public static int release_notes_010 = 0x7f0f00e3;
        public static int release_notes_011 = 0x7f0f00e4;
        public static int release_notes_012 = 0x7f0f00e5;
        public static int release_notes_013 = 0x7f0f00e6;
        public static int release_notes_014 = 0x7f0f00e7;
        public static int release_notes_015 = 0x7f0f00e8;
        public static int release_notes_016 = 0x7f0f00e9;
        public static int release_notes_017 = 0x7f0f00ea;
        public static int release_notes_018 = 0x7f0f00eb;
        public static int release_notes_019 = 0x7f0f00ec;
        public static int release_notes_020 = 0x7f0f00ed;
        public static int release_notes_021 = 0x7f0f00ee;
        public static int release_notes_023 = 0x7f0f00ef;
        public static int release_notes_025 = 0x7f0f00f0;
        public static int release_notes_026 = 0x7f0f00f1;
        public static int release_notes_027 = 0x7f0f00f2;
        public static int release_notes_028 = 0x7f0f00f3;
        public static int release_notes_029 = 0x7f0f00f4;
        public static int release_notes_0301 = 0x7f0f00f5;
        public static int release_notes_0302 = 0x7f0f00f6;
        public static int release_notes_0303 = 0x7f0f00f7;
        public static int release_notes_0304 = 0x7f0f00f8;
        public static int release_notes_031 = 0x7f0f00f9;
        public static int release_notes_032 = 0x7f0f00fa;
        public static int release_notes_033 = 0x7f0f00fb;
        public static int release_notes_034 = 0x7f0f00fc;
        public static int release_notes_current = 0x7f0f00fd;
        public static int remove_favorite = 0x7f0f00fe;
        public static int resume_episode = 0x7f0f00ff;
        public static int resume_from = 0x7f0f0100;
        public static int resume_playback = 0x7f0f0101;
        public static int search = 0x7f0f0102;
        public static int search_channels = 0x7f0f0103;
        public static int search_movies = 0x7f0f0105;
        public static int search_series = 0x7f0f0106;
        public static int searching = 0x7f0f0107;
        public static int season = 0x7f0f0108;
        public static int seek_back_feedback = 0x7f0f0109;
        public static int seek_forward_feedback = 0x7f0f010a;
        public static int select_movie = 0x7f0f010b;
        public static int select_series = 0x7f0f010c;
        public static int series = 0x7f0f010e;
        public static int series_error = 0x7f0f010f;
        public static int settings = 0x7f0f0110;
        public static int settings_parental = 0x7f0f0111;
        public static int show_adult = 0x7f0f0112;
        public static int sleet = 0x7f0f0113;
        public static int snow = 0x7f0f0115;
        public static int start_over = 0x7f0f0116;
        public static int stream_error = 0x7f0f011b;
        public static int subscription_checking = 0x7f0f011c;
        public static int subscription_days = 0x7f0f011d;
        public static int subscription_expired = 0x7f0f011e;
        public static int subscription_last_day = 0x7f0f011f;
        public static int subscription_no_end = 0x7f0f0120;
        public static int subscription_one_day = 0x7f0f0121;
        public static int subscription_summary = 0x7f0f0122;
        public static int subscription_unknown = 0x7f0f0123;
        public static int subscription_until = 0x7f0f0124;
        public static int sunny = 0x7f0f0125;
        public static int thunder = 0x7f0f0129;
        public static int trial_active = 0x7f0f012c;
        public static int trial_expired = 0x7f0f012d;
        public static int trial_expired_body = 0x7f0f012e;
        public static int trial_until = 0x7f0f012f;
        public static int unknown_programme = 0x7f0f0130;
        public static int unnamed = 0x7f0f0131;
        public static int update_available = 0x7f0f0132;
        public static int update_check_error = 0x7f0f0133;
        public static int update_checking = 0x7f0f0134;
        public static int update_checksum_error = 0x7f0f0135;
        public static int update_current = 0x7f0f0136;
        public static int update_download_error = 0x7f0f0137;
        public static int update_downloading = 0x7f0f0138;
        public static int update_explanation = 0x7f0f0139;
        public static int update_invalid = 0x7f0f013a;
        public static int update_not_found = 0x7f0f013b;
        public static int update_not_published = 0x7f0f013c;
        public static int update_ready_check = 0x7f0f013d;
        public static int update_ready_install = 0x7f0f013e;
        public static int version = 0x7f0f013f;
        public static int waiting_playlist = 0x7f0f0140;
        public static int weather_credits = 0x7f0f0141;
        public static int weather_error = 0x7f0f0142;
        public static int weather_location = 0x7f0f0143;
        public static int weather_report = 0x7f0f0144;
        public static int weather_source = 0x7f0f0145;
        public static int weather_summary = 0x7f0f0146;
        public static int weather_unavailable = 0x7f0f0147;
        public static int welcome = 0x7f0f0148;
        public static int welcome_body = 0x7f0f0149;
        public static int welcome_title = 0x7f0f014a;
        public static int whats_new = 0x7f0f014b;

        private string() {}
    }

    public static final class style {
        public static int Theme_Belrozo = 0x7f10012c;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f120000;
        public static int locales_config = 0x7f120001;

        private xml() {}
    }
}
