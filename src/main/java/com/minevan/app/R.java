package com.minevan.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher = 2131165300;
        public static int ic_launcher_background = 2131165301;
        public static int ic_launcher_foreground = 2131165302;
        public static int ic_sample_barcode = 2131165303;
        public static int ic_sample_qr = 2131165304;
        public static int logo_stageon = 2131165306;
        public static int splash_background = 2131165320;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
        private mipmap() {}
    }

    public static final class xml {
        public static int file_paths = 2131755008;
        private xml() {}
    }

    public static final class string {
        public static int action_enter = 2131558427;
        public static int action_exit = 2131558428;
        public static int app_name = 2131558430;
        public static int available_stats = 2131558431;
        public static int back = 2131558432;
        public static int barcode_example = 2131558433;
        public static int barcode_label = 2131558434;
        public static int camera_permission_required = 2131558442;
        public static int change_email = 2131558443;
        public static int checked_at_label = 2131558444;
        public static int checking_ticket = 2131558445;
        public static int choose_event = 2131558446;
        public static int choose_mode = 2131558447;
        public static int clear_search = 2131558448;
        public static int client_label = 2131558449;
        public static int close = 2131558450;
        public static int code_label = 2131558453;
        public static int email_label = 2131558475;
        public static int event_label = 2131558476;
        public static int events_current = 2131558477;
        public static int events_past = 2131558478;
        public static int flashlight = 2131558479;
        public static int get_code = 2131558480;
        public static int grant_permission = 2131558481;
        public static int hall_stats = 2131558482;
        public static int history_empty = 2131558483;
        public static int history_enter = 2131558484;
        public static int history_exit = 2131558485;
        public static int history_not_synced = 2131558486;
        public static int history_return = 2131558487;
        public static int history_scanned_at = 2131558488;
        public static int history_scanned_by = 2131558489;
        public static int history_synced_at = 2131558490;
        public static int history_title = 2131558491;
        public static int last_scan_at = 2131558494;
        public static int login = 2131558495;
        public static int login_code_hint = 2131558496;
        public static int login_email_hint = 2131558497;
        public static int logout = 2131558498;
        public static int mode_offline = 2131558556;
        public static int mode_offline_status = 2131558557;
        public static int mode_online = 2131558558;
        public static int mode_online_status = 2131558559;
        public static int no_current_events = 2131558561;
        public static int no_events = 2131558562;
        public static int no_events_for_scan = 2131558563;
        public static int no_past_events = 2131558564;
        public static int no_tickets = 2131558565;
        public static int order_label = 2131558567;
        public static int pending_count = 2131558568;
        public static int profile_brand = 2131558569;
        public static int profile_email_caption = 2131558570;
        public static int profile_title = 2131558571;
        public static int profile_version = 2131558572;
        public static int qr_example = 2131558573;
        public static int resend_code = 2131558576;
        public static int scan_again = 2131558577;
        public static int scan_hint = 2131558578;
        public static int scan_or_barcode = 2131558579;
        public static int scan_qr_hint = 2131558580;
        public static int scan_tab = 2131558581;
        public static int scan_title = 2131558582;
        public static int scanned_stats = 2131558583;
        public static int search_tickets_hint = 2131558585;
        public static int seat_label = 2131558586;
        public static int seat_row_label = 2131558587;
        public static int sector_label = 2131558588;
        public static int send_scanned = 2131558590;
        public static int show_past_events = 2131558591;
        public static int stageon_url = 2131558592;
        public static int start = 2131558593;
        public static int status_inside = 2131558598;
        public static int status_label = 2131558599;
        public static int status_left = 2131558600;
        public static int status_outside = 2131558601;
        public static int status_redeemed = 2131558602;
        public static int sync_required = 2131558604;
        public static int synced_at = 2131558605;
        public static int synchronize = 2131558606;
        public static int syncing = 2131558607;
        public static int ticket_error = 2131558610;
        public static int ticket_not_found = 2131558611;
        public static int ticket_operations = 2131558612;
        public static int ticket_operations_empty = 2131558613;
        public static int ticket_title = 2131558614;
        public static int tickets_count = 2131558615;
        public static int tickets_only_count = 2131558616;
        public static int tickets_stats = 2131558617;
        public static int tickets_title = 2131558618;
        public static int update_action = 2131558621;
        public static int update_available_body = 2131558622;
        public static int update_available_title = 2131558623;
        public static int update_check = 2131558624;
        public static int update_downloading = 2131558625;
        public static int update_later = 2131558626;
        public static int update_ok = 2131558627;
        public static int update_title = 2131558628;
        private string() {}
    }

    public static final class style {
        public static int Theme_Scaner = 2131624214;
        public static int Theme_Scaner_Splash = 2131624215;
        private style() {}
    }

    public static final class color {
        public static int ic_launcher_background = 2131034176;
        private color() {}
    }
}
