package com.zenrelin.player;

public final class R {

    private R() {}

    public static final class color {
        public static int accent = 2131099673;
        public static int accent_dim = 2131099674;
        public static int badge_bg = 2131099683;
        public static int bg = 2131099684;
        public static int bg_soft = 2131099685;
        public static int btn_bg = 2131099692;
        public static int btn_text = 2131099693;
        public static int card = 2131099698;
        public static int chip_bg = 2131099699;
        public static int chip_focus = 2131099700;
        public static int chip_text = 2131099701;
        public static int danger = 2131099702;
        public static int ic_launcher_background = 2131099721;
        public static int input_bg = 2131099722;
        public static int poster_a = 2131099738;
        public static int poster_b = 2131099739;
        public static int stroke = 2131099754;
        public static int text = 2131099761;
        public static int text_dim = 2131099762;
        public static int topbar_a = 2131099765;

        private color() {}
    }

    public static final class drawable {
        public static int bg_badge = 2131230799;
        public static int bg_button = 2131230800;
        public static int bg_card = 2131230801;
        public static int bg_card_focus = 2131230802;
        public static int bg_chip = 2131230803;
        public static int bg_control_panel = 2131230804;
        public static int bg_control_panel_bottom = 2131230805;
        public static int bg_drawer = 2131230806;
        public static int bg_drawer_item = 2131230807;
        public static int bg_input = 2131230808;
        public static int bg_panel = 2131230809;
        public static int bg_pill_btn = 2131230810;
        public static int bg_poster = 2131230811;
        public static int bg_poster_shade = 2131230812;
        public static int bg_round_btn = 2131230813;
        public static int bg_search_pill = 2131230814;
        public static int bg_seek_hint = 2131230815;
        public static int bg_topbar = 2131230816;
        public static int ic_audio_only = 2131230904;
        public static int ic_back = 2131230905;
        public static int ic_close = 2131230912;
        public static int ic_episodes = 2131230913;
        public static int ic_ff10 = 2131230914;
        public static int ic_fs_enter = 2131230915;
        public static int ic_fs_exit = 2131230916;
        public static int ic_launcher_foreground = 2131230917;
        public static int ic_menu = 2131230918;
        public static int ic_next = 2131230919;
        public static int ic_pause = 2131230920;
        public static int ic_pip = 2131230921;
        public static int ic_play = 2131230922;
        public static int ic_prev = 2131230923;
        public static int ic_rew10 = 2131230924;
        public static int ic_search = 2131230925;
        public static int logo_drawer = 2131230926;
        public static int tv_banner = 2131230943;

        private drawable() {}
    }

    public static final class id {
        public static int box_continue = 2131361859;
        public static int box_history = 2131361860;
        public static int box_status = 2131361861;
        public static int btn_back = 2131361862;
        public static int btn_clear_continue = 2131361863;
        public static int btn_drawer_close = 2131361864;
        public static int btn_menu = 2131361865;
        public static int btn_play = 2131361866;
        public static int btn_ratio = 2131361867;
        public static int btn_search = 2131361868;
        public static int btn_speed = 2131361869;
        public static int btn_status_retry = 2131361870;
        public static int buffering = 2131361871;
        public static int card_index = 2131361874;
        public static int card_letter = 2131361875;
        public static int card_name = 2131361876;
        public static int card_pic = 2131361877;
        public static int card_poster_box = 2131361878;
        public static int card_remark = 2131361879;
        public static int content = 2131361886;
        public static int controls_root = 2131361888;
        public static int cw_bar = 2131361891;
        public static int cw_box = 2131361892;
        public static int cw_letter = 2131361893;
        public static int cw_name = 2131361894;
        public static int cw_pic = 2131361895;
        public static int cw_sub = 2131361896;
        public static int drawer = 2131361901;
        public static int drawer_current = 2131361902;
        public static int drawer_global_search = 2131361903;
        public static int drawer_logo = 2131361904;
        public static int drawer_offline = 2131361905;
        public static int drawer_scrim = 2131361906;
        public static int drawer_settings = 2131361907;
        public static int drawer_sources = 2131361908;
        public static int drawer_sources_mgr = 2131361909;
        public static int et_search = 2131361914;
        public static int f_api = 2131361966;
        public static int f_ext = 2131361967;
        public static int f_name = 2131361968;
        public static int f_site = 2131361969;
        public static int f_type = 2131361970;
        public static int fullscreen_box = 2131361977;
        public static int gesture_layer = 2131361978;
        public static int grid = 2131361979;
        public static int gs_back = 2131361981;
        public static int gs_bar = 2131361982;
        public static int gs_count = 2131361983;
        public static int gs_empty = 2131361984;
        public static int gs_list = 2131361985;
        public static int gs_title = 2131361986;
        public static int hist_box = 2131361988;
        public static int hud = 2131361991;
        public static int i_delete = 2131361992;
        public static int i_edit = 2131361993;
        public static int i_info = 2131361994;
        public static int i_name = 2131361995;
        public static int i_refresh = 2131361996;
        public static int i_test = 2131361997;
        public static int info_box = 2131362003;
        public static int main_content = 2131362011;
        public static int of_action = 2131362023;
        public static int of_back = 2131362024;
        public static int of_bar = 2131362025;
        public static int of_clear = 2131362026;
        public static int of_empty = 2131362027;
        public static int of_ep = 2131362028;
        public static int of_letter = 2131362029;
        public static int of_list = 2131362030;
        public static int of_name = 2131362031;
        public static int of_pic = 2131362032;
        public static int of_status = 2131362033;
        public static int p_audio = 2131362037;
        public static int p_cache = 2131362038;
        public static int p_cache_all = 2131362039;
        public static int p_count = 2131362040;
        public static int p_dur = 2131362041;
        public static int p_ep_state = 2131362042;
        public static int p_eps = 2131362043;
        public static int p_fullscreen = 2131362044;
        public static int p_group_scroll = 2131362045;
        public static int p_groups = 2131362046;
        public static int p_meta = 2131362047;
        public static int p_msg = 2131362048;
        public static int p_name = 2131362049;
        public static int p_pip = 2131362050;
        public static int p_pos = 2131362051;
        public static int p_remarks = 2131362052;
        public static int p_resume = 2131362053;
        public static int p_seek = 2131362054;
        public static int p_title = 2131362055;
        public static int player_box = 2131362057;
        public static int player_root = 2131362058;
        public static int player_stage = 2131362059;
        public static int player_view = 2131362060;
        public static int progress = 2131362062;
        public static int root = 2131362068;
        public static int rv_continue = 2131362069;
        public static int s_add = 2131362070;
        public static int s_builtin = 2131362071;
        public static int s_check = 2131362072;
        public static int s_export = 2131362073;
        public static int s_file = 2131362074;
        public static int s_hint = 2131362075;
        public static int s_kids = 2131362076;
        public static int s_list = 2131362077;
        public static int s_logs = 2131362078;
        public static int s_paste = 2131362079;
        public static int s_selftest = 2131362080;
        public static int s_url = 2131362081;
        public static int scroll = 2131362083;
        public static int sr_letter = 2131362106;
        public static int sr_name = 2131362107;
        public static int sr_pic = 2131362108;
        public static int sr_remark = 2131362109;
        public static int sr_source = 2131362110;
        public static int st_back = 2131362114;
        public static int st_container = 2131362115;
        public static int t_input = 2131362120;
        public static int t_label = 2131362121;
        public static int tabs = 2131362123;
        public static int tv_footer = 2131362148;
        public static int tv_status = 2131362149;

        private id() {}
    }

    public static final class layout {
        public static int activity_global_search = 2131558428;
        public static int activity_main = 2131558429;
        public static int activity_offline = 2131558430;
        public static int activity_player = 2131558431;
        public static int activity_settings = 2131558432;
        public static int activity_sources = 2131558433;
        public static int dialog_source = 2131558435;
        public static int dialog_text = 2131558436;
        public static int item_card = 2131558449;
        public static int item_continue = 2131558450;
        public static int item_episode = 2131558451;
        public static int item_offline = 2131558452;
        public static int item_search_result = 2131558453;
        public static int item_source = 2131558454;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int search_hint = 2131755098;

        private string() {}
    }

    public static final class style {
        public static int CardSub = 2131820705;
        public static int CardTitle = 2131820706;
        public static int FieldInput = 2131820739;
        public static int FieldLabel = 2131820740;
        public static int PlayerToolBtn = 2131820751;
        public static int PlayerToolBtnSmall = 2131820752;
        public static int Theme_Xptv = 2131820853;
        public static int Theme_Xptv_Player = 2131820854;
        public static int ToolBtn = 2131820864;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 2131951616;

        private xml() {}
    }
}
