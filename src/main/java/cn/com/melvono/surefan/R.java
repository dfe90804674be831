package cn.com.melvono.surefan;

public final class R {

    public static final class anim {
        public static final int fade = 2130968576;
        public static final int push_left_in = 2130968577;
        public static final int push_left_out = 2130968578;
    }

    public static final class array {
        public static final int apply_resource = 2131034113;
        public static final int common_item = 2131034115;
        public static final int download_model = 2131034126;
        public static final int download_time_option = 2131034120;
        public static final int download_type_option = 2131034112;
        public static final int downloaded_list_type = 2131034121;
        public static final int downloading_item = 2131034114;
        public static final int file_opera = 2131034125;
        public static final int history_item = 2131034118;
        public static final int image_item = 2131034117;
        public static final int main_menu = 2131034123;
        public static final int no_exist_item = 2131034122;
        public static final int open_type_option = 2131034119;
        public static final int ring_item = 2131034116;
        public static final int zip_item = 2131034124;
    }

    public static final class attr {
        public static final int backgroundColor = 2130771968;
        public static final int backgroundTransparent = 2130771970;
        public static final int textColor = 2130771969;
    }

    public static final class color {
        public static final int android_black = 2131099649;
        public static final int android_dark_blue = 2131099653;
        public static final int android_download = 2131099652;
        public static final int android_gray = 2131099651;
        public static final int android_white = 2131099648;
        public static final int color_desc = 2131099650;
    }

    public static final class drawable {
        public static final int add_task = 2130837504;
        public static final int all_menu_selector = 2130837505;
        public static final int black_background = 2130837561;
        public static final int blank_title = 2130837506;
        public static final int color_gray_background = 2130837563;
        public static final int common_opera_bg = 2130837507;
        public static final int download_finish = 2130837508;
        public static final int downloaded = 2130837509;
        public static final int downloadhistory = 2130837510;
        public static final int downloadhistory_press = 2130837511;
        public static final int downloading = 2130837512;
        public static final int downloading_item = 2130837513;
        public static final int expand_backgroup = 2130837514;
        public static final int expand_selector = 2130837515;
        public static final int file_opera_back = 2130837516;
        public static final int flow_window = 2130837517;
        public static final int ftp_download = 2130837518;
        public static final int ftpdownload = 2130837519;
        public static final int icon = 2130837520;
        public static final int item_manage = 2130837521;
        public static final int keyboard_suggest_strip_divider = 2130837522;
        public static final int line = 2130837523;
        public static final int main_activity_bottom = 2130837524;
        public static final int main_bg_bg = 2130837525;
        public static final int main_menu_opera = 2130837526;
        public static final int manage = 2130837527;
        public static final int manage_file = 2130837528;
        public static final int manage_folder = 2130837529;
        public static final int menu_checked = 2130837530;
        public static final int menu_child_item = 2130837531;
        public static final int menu_child_item_last = 2130837532;
        public static final int menu_exit = 2130837533;
        public static final int menu_goto = 2130837534;
        public static final int menu_handler = 2130837535;
        public static final int menu_home = 2130837536;
        public static final int menu_info = 2130837537;
        public static final int menu_selector = 2130837538;
        public static final int no_task = 2130837539;
        public static final int opera_add_task = 2130837540;
        public static final int opera_cha = 2130837541;
        public static final int opera_effect = 2130837542;
        public static final int opera_flow_window = 2130837543;
        public static final int opera_gou = 2130837544;
        public static final int opera_remove_all = 2130837545;
        public static final int opera_search = 2130837546;
        public static final int play = 2130837547;
        public static final int remove_task = 2130837548;
        public static final int search_bar = 2130837549;
        public static final int setting = 2130837550;
        public static final int spin_button = 2130837551;
        public static final int state_empty = 2130837552;
        public static final int state_expanded = 2130837553;
        public static final int stop = 2130837554;
        public static final int top_bar_bg = 2130837555;
        public static final int top_title = 2130837556;
        public static final int translucent_background = 2130837562;
        public static final int translucent_blue_background = 2130837564;
        public static final int transparent_background = 2130837559;
        public static final int update = 2130837557;
        public static final int vert_divider = 2130837558;
        public static final int white_background = 2130837560;
    }

    public static final class id {
        public static final int ImageView01 = 2131361793;
        public static final int ImageView02 = 2131361803;
        public static final int ImageView04 = 2131361801;
        public static final int ad = 2131361840;
        public static final int add = 2131361831;
        public static final int add_dir = 2131361816;
        public static final int add_new = 2131361849;
        public static final int back = 2131361815;
        public static final int back_to_sdcard = 2131361814;
        public static final int back_to_top = 2131361827;
        public static final int bottom_menu = 2131361842;
        public static final int browser_ftp_server = 2131361820;
        public static final int browser_text = 2131361797;
        public static final int common_setting = 2131361802;
        public static final int dir_list = 2131361817;
        public static final int down_progress = 2131361839;
        public static final int downloaded = 2131361845;
        public static final int downloadhistory = 2131361846;
        public static final int downloading = 2131361843;
        public static final int downloading_list = 2131361807;
        public static final int downloadmanage = 2131361847;
        public static final int exit = 2131361828;
        public static final int file = 2131361819;
        public static final int ftp_clear = 2131361826;
        public static final int ftp_confirm = 2131361825;
        public static final int ftp_file = 2131361830;
        public static final int ftp_host = 2131361821;
        public static final int ftp_password = 2131361824;
        public static final int ftp_port = 2131361822;
        public static final int ftp_user = 2131361823;
        public static final int ftpdownload = 2131361844;
        public static final int goto_op = 2131361832;
        public static final int icon = 2131361818;
        public static final int info = 2131361834;
        public static final int main_frame = 2131361841;
        public static final int monitor_clipbroad = 2131361836;
        public static final int no_task = 2131361838;
        public static final int open_flowwindow = 2131361837;
        public static final int opera_file = 2131361835;
        public static final int oprater = 2131361813;
        public static final int password = 2131361800;
        public static final int path = 2131361829;
        public static final int pay_text2 = 2131361848;
        public static final int progress = 2131361811;
        public static final int search = 2131361833;
        public static final int setting = 2131361794;
        public static final int size = 2131361810;
        public static final int speed = 2131361812;
        public static final int task_cancel = 2131361806;
        public static final int task_confirm = 2131361804;
        public static final int task_name = 2131361796;
        public static final int task_path = 2131361798;
        public static final int task_title = 2131361792;
        public static final int task_url = 2131361795;
        public static final int time = 2131361809;
        public static final int title = 2131361808;
        public static final int update = 2131361850;
        public static final int user = 2131361799;
        public static final int wait_confirm = 2131361805;
    }

    public static final class layout {
        public static final int activity_add_task = 2130903040;
        public static final int activity_downloaded_history = 2130903041;
        public static final int activity_downloaded_recycler = 2130903042;
        public static final int activity_downloaded_time = 2130903043;
        public static final int activity_downloaded_type = 2130903044;
        public static final int activity_downloaded_type_item = 2130903045;
        public static final int activity_downloading = 2130903046;
        public static final int activity_downloading_item = 2130903047;
        public static final int activity_file_operator = 2130903048;
        public static final int activity_ftp_item = 2130903049;
        public static final int activity_ftp_server = 2130903050;
        public static final int activity_out_file_operator = 2130903051;
        public static final int activity_out_item = 2130903052;
        public static final int activity_setting = 2130903053;
        public static final int flow_window_item = 2130903054;
        public static final int main = 2130903055;
        public static final int wait_view = 2130903056;
    }

    public static final class menu {
        public static final int mainmenu = 2131296256;
    }

    public static final class string {
        public static final int add_dir = 2131165206;
        public static final int add_dir_fail_exist = 2131165235;
        public static final int add_dir_fail_name = 2131165236;
        public static final int add_fail_exist = 2131165232;
        public static final int add_fail_name = 2131165233;
        public static final int add_fail_url = 2131165234;
        public static final int add_new = 2131165293;
        public static final int add_task = 2131165186;
        public static final int app_name = 2131165185;
        public static final int avail_space = 2131165273;
        public static final int back_last = 2131165205;
        public static final int back_sdcard = 2131165204;
        public static final int browser_file = 2131165194;
        public static final int close_shake_effect = 2131165292;
        public static final int common_cancel = 2131165189;
        public static final int common_confirm = 2131165188;
        public static final int computing = 2131165288;
        public static final int connecting = 2131165289;
        public static final int copy_confirm = 2131165262;
        public static final int copying = 2131165264;
        public static final int curr_location = 2131165270;
        public static final int cut_confirm = 2131165263;
        public static final int cuting = 2131165265;
        public static final int deleteing = 2131165266;
        public static final int dir_name = 2131165192;
        public static final int download_manul = 2131165252;
        public static final int download_now = 2131165251;
        public static final int download_status_bestop = 2131165228;
        public static final int download_status_connect = 2131165219;
        public static final int download_status_download = 2131165220;
        public static final int download_status_file_error = 2131165230;
        public static final int download_status_get_error = 2131165231;
        public static final int download_status_length_error = 2131165229;
        public static final int download_status_no_space = 2131165226;
        public static final int download_status_pause = 2131165223;
        public static final int download_status_ready = 2131165217;
        public static final int download_status_reconnect = 2131165221;
        public static final int download_status_reconnect_fail = 2131165225;
        public static final int download_status_start = 2131165218;
        public static final int download_status_success = 2131165222;
        public static final int download_status_timeout = 2131165224;
        public static final int download_status_unknown_error = 2131165227;
        public static final int download_url = 2131165190;
        public static final int downloaded_item_name = 2131165212;
        public static final int downloaded_item_progress = 2131165216;
        public static final int downloaded_item_size = 2131165214;
        public static final int downloaded_item_speed = 2131165255;
        public static final int downloaded_item_state = 2131165215;
        public static final int downloaded_item_time = 2131165213;
        public static final int downloaded_type_list = 2131165246;
        public static final int downloaded_view = 2131165291;
        public static final int extract_fail = 2131165261;
        public static final int extract_success = 2131165260;
        public static final int file_name = 2131165191;
        public static final int file_no_exist = 2131165249;
        public static final int finish_download = 2131165202;
        public static final int ftp_clear = 2131165287;
        public static final int ftp_connect_fail = 2131165278;
        public static final int ftp_get_error = 2131165280;
        public static final int ftp_host = 2131165281;
        public static final int ftp_login = 2131165286;
        public static final int ftp_login_fail = 2131165279;
        public static final int ftp_password = 2131165285;
        public static final int ftp_port = 2131165283;
        public static final int ftp_select = 2131165282;
        public static final int ftp_server_refuse = 2131165277;
        public static final int ftp_user = 2131165284;
        public static final int hello = 2131165184;
        public static final int history = 2131165294;
        public static final int history_redownload = 2131165247;
        public static final int history_redownload_notify = 2131165248;
        public static final int input_name = 2131165275;
        public static final int input_path = 2131165274;
        public static final int invalid_dir = 2131165276;
        public static final int lasted_download = 2131165203;
        public static final int logining = 2131165290;
        public static final int main_menu = 2131165196;
        public static final int main_menu_downloaded = 2131165198;
        public static final int main_menu_downloading = 2131165197;
        public static final int main_menu_ftp = 2131165200;
        public static final int main_menu_history = 2131165199;
        public static final int main_menu_manage = 2131165201;
        public static final int need_auth = 2131165250;
        public static final int no_download_task = 2131165244;
        public static final int open_fail = 2131165237;
        public static final int opera_choose = 2131165253;
        public static final int password = 2131165258;
        public static final int remove_all = 2131165187;
        public static final int rename = 2131165245;
        public static final int save_path = 2131165193;
        public static final int search = 2131165295;
        public static final int searching = 2131165267;
        public static final int set_ring_fail = 2131165239;
        public static final int set_ring_success = 2131165238;
        public static final int set_wallpaper_fail = 2131165241;
        public static final int set_wallpaper_success = 2131165240;
        public static final int setting = 2131165296;
        public static final int setting_download_model = 2131165254;
        public static final int settiong_monite_clipboard = 2131165242;
        public static final int settiong_open_flowwindow = 2131165243;
        public static final int task_more = 2131165256;
        public static final int tip = 2131165268;
        public static final int tip_url_blank = 2131165195;
        public static final int total_space = 2131165272;
        public static final int transfer_fail = 2131165269;
        public static final int type_application = 2131165207;
        public static final int type_audio = 2131165208;
        public static final int type_image = 2131165210;
        public static final int type_other = 2131165211;
        public static final int type_video = 2131165209;
        public static final int update = 2131165297;
        public static final int use_space = 2131165271;
        public static final int user = 2131165257;
        public static final int waiting_string = 2131165259;
    }

    public static final class style {
        public static final int Theme_CustomDialog = 2131230720;
    }

    public static final class styleable {
        public static final int net_youmi_android_AdView_backgroundColor = 0;
        public static final int net_youmi_android_AdView_backgroundTransparent = 2;
        public static final int net_youmi_android_AdView_textColor = 1;
        public static final int[] net_youmi_android_AdView = {R.attr.backgroundColor, R.attr.textColor, R.attr.backgroundTransparent};
    }
}
