package net.cynerel.base;

public final class R {
    private R() {
    }

    public static final class anim {
        private anim() {
        }

        public static int item_enter_anim = 2130771997;
    }

    public static final class array {
        private array() {
        }

        public static int entries_list_history_size = 2130903040;
        public static int entries_list_preference_font_size = 2130903041;
        public static int entries_list_tab_position = 2130903042;
        public static int entryvalues_list_preference_font_size = 2130903043;
        public static int entryvalues_list_tab_position = 2130903044;
        public static int tab_title_font_size_array = 2130903045;
        public static int tab_title_font_size_array_values = 2130903046;
        public static int theme_array = 2130903047;
        public static int theme_array_values = 2130903048;
        public static int theme_system_array = 2130903049;
        public static int theme_system_array_values = 2130903050;
        public static int values_list_history_size = 2130903051;
    }

    public static final class attr {
        private attr() {
        }

        public static int articleTitleTextColor = 2130968646;
        public static int myCustomPrimaryColor = 2130969551;
        public static int notReadBackground = 2130969562;
        public static int notReadTextColor = 2130969563;
        public static int readBackground = 2130969662;
        public static int readTextColor = 2130969663;
    }

    public static final class bool {
        private bool() {
        }

        public static int check_site_list = 2131034114;
    }

    public static final class color {
        private color() {
        }

        public static int basic_blue1 = 2131099682;
        public static int basic_blue2 = 2131099683;
        public static int basic_blue3 = 2131099684;
        public static int basic_orange1 = 2131099685;
        public static int basic_orange2 = 2131099686;
        public static int basic_white1 = 2131099687;
        public static int basic_white2 = 2131099688;
        public static int ic_launcher_background = 2131099771;
        public static int primary_text_default_material_light = 2131100606;
        public static int vpi__dark_theme = 2131100646;
        public static int vpi__light_theme = 2131100647;
        public static int white = 2131100648;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int banner_height = 2131165268;
        public static int slidingmenu_offset_main = 2131166229;
        public static int slidingmenu_shadow_width = 2131166230;
        public static int tab_height = 2131166235;
        public static int width320 = 2131166244;
        public static int width50 = 2131166245;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int arrow_down = 2131230842;
        public static int arrow_up = 2131230843;
        public static int back = 2131230846;
        public static int background = 2131230847;
        public static int background_black = 2131230848;
        public static int background_blue = 2131230849;
        public static int clip = 2131230860;
        public static int cyan_pentagonal_background = 2131230880;
        public static int ic_action_add = 2131230888;
        public static int ic_action_arrow_back = 2131230889;
        public static int ic_action_arrow_back_dark = 2131230890;
        public static int ic_action_arrow_downward = 2131230891;
        public static int ic_action_arrow_forward = 2131230892;
        public static int ic_action_arrow_upward = 2131230893;
        public static int ic_action_bookmark_border = 2131230894;
        public static int ic_action_delete_sweep = 2131230895;
        public static int ic_action_help = 2131230896;
        public static int ic_action_history = 2131230897;
        public static int ic_action_menu = 2131230898;
        public static int ic_action_more_vert = 2131230899;
        public static int ic_action_not_interested = 2131230900;
        public static int ic_action_open_in_browser = 2131230901;
        public static int ic_action_playlist_add_check = 2131230902;
        public static int ic_action_plus_one = 2131230903;
        public static int ic_action_rate_review = 2131230904;
        public static int ic_action_refresh = 2131230905;
        public static int ic_action_refresh_dark = 2131230906;
        public static int ic_action_reorder = 2131230907;
        public static int ic_action_search = 2131230908;
        public static int ic_action_search_dark = 2131230909;
        public static int ic_action_settings_ethernet = 2131230910;
        public static int ic_action_sync = 2131230911;
        public static int ic_action_system_update = 2131230912;
        public static int ic_action_zoom_in = 2131230913;
        public static int ic_action_zoom_out = 2131230914;
        public static int ic_file_download = 2131230927;
        public static int ic_header_icon = 2131230928;
        public static int ic_menu_antena = 2131230933;
        public static int ic_menu_arrow_down = 2131230934;
        public static int ic_menu_arrow_up = 2131230935;
        public static int ic_menu_back = 2131230936;
        public static int ic_menu_check = 2131230937;
        public static int ic_menu_clip = 2131230938;
        public static int ic_menu_forward = 2131230939;
        public static int ic_menu_list = 2131230940;
        public static int ic_menu_manage = 2131230941;
        public static int ic_menu_move = 2131230942;
        public static int ic_menu_play_clip = 2131230943;
        public static int ic_menu_random = 2131230944;
        public static int ic_menu_refresh = 2131230945;
        public static int ic_menu_shuffle = 2131230946;
        public static int ic_menu_smile = 2131230947;
        public static int ic_menu_sort_popular = 2131230948;
        public static int ic_menu_top = 2131230949;
        public static int ic_menu_world = 2131230951;
        public static int ic_menu_zoom = 2131230952;
        public static int ic_menu_zoom_out = 2131230953;
        public static int ic_stat_file_download = 2131230960;
        public static int list = 2131230961;
        public static int move = 2131230984;
        public static int pictogram_12 = 2131231039;
        public static int random = 2131231041;
        public static int reload = 2131231042;
        public static int revert = 2131231043;
        public static int scrollbar_thumb = 2131231044;
        public static int setting = 2131231045;
        public static int tex2res4 = 2131231057;
        public static int top = 2131231060;
        public static int undo = 2131231149;
        public static int vpi__tab_indicator = 2131231150;
        public static int vpi__tab_selected_focused_holo = 2131231151;
        public static int vpi__tab_selected_holo = 2131231152;
        public static int vpi__tab_selected_pressed_holo = 2131231153;
        public static int vpi__tab_unselected_focused_holo = 2131231154;
        public static int vpi__tab_unselected_holo = 2131231155;
        public static int vpi__tab_unselected_pressed_holo = 2131231156;
    }

    public static final class id {
        private id() {
        }

        public static int action_search = 2131296324;
        public static int adLinearLayout = 2131296328;
        public static int adView = 2131296329;
        public static int ad_pr = 2131296330;
        public static int ad_sub_title = 2131296331;
        public static int ad_title = 2131296332;
        public static int appBar = 2131296347;
        public static int articleList = 2131296349;
        public static int bookmark_drawer_layout = 2131296365;
        public static int bookmark_list = 2131296366;
        public static int bookmark_navigation_view = 2131296367;
        public static int bookmark_tool_bar = 2131296368;
        public static int bottom_control = 2131296370;
        public static int button_cancel = 2131296381;
        public static int button_left = 2131296382;
        public static int cardView = 2131296386;
        public static int content_frame = 2131296411;
        public static int drag_list_item_container = 2131296451;
        public static int drag_list_item_subTitle = 2131296452;
        public static int drag_list_item_title = 2131296453;
        public static int drag_list_list = 2131296454;
        public static int drag_list_menu_add_keyword = 2131296455;
        public static int drag_list_menu_help = 2131296456;
        public static int drag_list_toolbar = 2131296457;
        public static int footer_text = 2131296491;
        public static int history_drawer_layout = 2131296508;
        public static int history_list = 2131296509;
        public static int history_navigation_view = 2131296510;
        public static int history_tool_bar = 2131296511;
        public static int iconImageView = 2131296518;
        public static int item_bookmark = 2131296535;
        public static int item_container = 2131296536;
        public static int item_date = 2131296537;
        public static int item_not_read = 2131296538;
        public static int item_read = 2131296539;
        public static int item_site_container = 2131296540;
        public static int item_site_title = 2131296541;
        public static int item_title = 2131296542;
        public static int kaizen_editText = 2131296546;
        public static int layout_kaizen_root = 2131296549;
        public static int mainLayout = 2131296562;
        public static int main_drawer_layout = 2131296563;
        public static int main_navi_text = 2131296564;
        public static int main_navigation_view = 2131296565;
        public static int menu_delete_all = 2131296592;
        public static int menu_item1 = 2131296593;
        public static int menu_item2 = 2131296594;
        public static int menu_item3 = 2131296595;
        public static int menu_item_add = 2131296596;
        public static int menu_item_back = 2131296597;
        public static int menu_item_bookmark = 2131296598;
        public static int menu_item_check_site_list = 2131296599;
        public static int menu_item_delete_all = 2131296600;
        public static int menu_item_forward = 2131296601;
        public static int menu_item_history = 2131296602;
        public static int menu_item_move = 2131296603;
        public static int menu_item_ngwords = 2131296604;
        public static int menu_item_open_browser = 2131296605;
        public static int menu_item_reload = 2131296606;
        public static int menu_item_revert = 2131296607;
        public static int menu_item_review = 2131296608;
        public static int menu_item_search = 2131296609;
        public static int menu_item_settings = 2131296610;
        public static int menu_item_share = 2131296611;
        public static int menu_item_site_list_display_setting = 2131296612;
        public static int menu_item_site_list_order_setting = 2131296613;
        public static int menu_item_top = 2131296614;
        public static int menu_item_toplay = 2131296615;
        public static int menu_item_zoom_in = 2131296616;
        public static int menu_item_zoom_out = 2131296617;
        public static int menu_search = 2131296618;
        public static int ng_word = 2131296666;
        public static int ng_words_drawer_layout = 2131296667;
        public static int ng_words_list = 2131296668;
        public static int ng_words_navigation_view = 2131296669;
        public static int ng_words_tool_bar = 2131296670;
        public static int pref_toolbar = 2131296719;
        public static int pref_toolbar_relative = 2131296720;
        public static int progress = 2131296725;
        public static int progressbar_horizontal = 2131296728;
        public static int search_drawer_layout = 2131296757;
        public static int search_list = 2131296760;
        public static int search_navigation_view = 2131296762;
        public static int search_tool_bar = 2131296765;
        public static int site_list_list = 2131296779;
        public static int site_list_menu_down = 2131296780;
        public static int site_list_menu_search = 2131296781;
        public static int site_list_menu_up = 2131296782;
        public static int site_list_tool_bar = 2131296783;
        public static int slidingListView = 2131296787;
        public static int swipelayout = 2131296819;
        public static int tab_list = 2131296822;
        public static int tabs = 2131296823;
        public static int textview = 2131296855;
        public static int tool_bar = 2131296861;
        public static int user_icon = 2131296883;
        public static int viewpager = 2131296893;
        public static int webView1 = 2131296896;
        public static int webviewMainLayout = 2131296897;
        public static int webview_navigation_view = 2131296898;
    }

    public static final class integer {
        private integer() {
        }

        public static int bookmark_database_version = 2131361795;
    }

    public static final class layout {
        private layout() {
        }

        public static int article_list = 2131492894;
        public static int bookmark = 2131492895;
        public static int bookmark_navigation_header = 2131492896;
        public static int checkedtextview_list_item = 2131492899;
        public static int drag_list_activity = 2131492916;
        public static int drag_list_item_row = 2131492917;
        public static int footer = 2131492919;
        public static int history = 2131492920;
        public static int history_navigation_header = 2131492921;
        public static int item_row = 2131492925;
        public static int item_row_ad = 2131492926;
        public static int kaizen_dialog = 2131492927;
        public static int main = 2131492935;
        public static int main_navigation_header = 2131492936;
        public static int menu_checked_items = 2131492952;
        public static int menu_items = 2131492953;
        public static int ng_word_item_row = 2131492986;
        public static int ng_words = 2131492987;
        public static int ng_words_edit_dialog = 2131492988;
        public static int ng_words_footer = 2131492989;
        public static int ng_words_navigation_header = 2131492990;
        public static int no_item = 2131492991;
        public static int pref_with_toolbar = 2131493008;
        public static int progress_bar = 2131493025;
        public static int search = 2131493026;
        public static int search_navigation_header = 2131493027;
        public static int site_item_row = 2131493031;
        public static int site_list = 2131493032;
        public static int slidingmenu = 2131493033;
        public static int webview = 2131493036;
        public static int webview_navigation_header = 2131493037;
    }

    public static final class menu {
        private menu() {
        }

        public static int bookmark_menu = 2131623936;
        public static int bookmark_navigation_menu = 2131623937;
        public static int drag_list_menu = 2131623938;
        public static int history_menu = 2131623939;
        public static int history_navigation_menu = 2131623940;
        public static int main_menu = 2131623941;
        public static int main_navigation_menu = 2131623942;
        public static int ng_words_menu = 2131623943;
        public static int ng_words_navigation_menu = 2131623944;
        public static int search_menu = 2131623945;
        public static int search_navigation_menu = 2131623946;
        public static int site_list_menu = 2131623947;
        public static int webview_menu = 2131623948;
        public static int webview_navigation_menu = 2131623949;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131689472;
        public static int ic_launcher_foreground = 2131689473;
        public static int ic_launcher_round = 2131689474;
    }

    public static final class string {
        private string() {
        }

        public static int ADMOB_APP_IDname = 2131820544;
        public static int ApsAppKey = 2131820545;
        public static int TIME_TO_AD = 2131820546;
        public static int a8_amazon_tag = 2131820547;
        public static int a8mat = 2131820548;
        public static int adUrl = 2131820576;
        public static int add = 2131820577;
        public static int addBookmark = 2131820578;
        public static int add_keyword = 2131820579;
        public static int app_name = 2131820581;
        public static int articleDescr = 2131820584;
        public static int articleTitle = 2131820585;
        public static int authority = 2131820586;
        public static int bookmark = 2131820587;
        public static int check_site_list = 2131820603;
        public static int close = 2131820605;
        public static int csvSeparator = 2131820626;
        public static int delete_all = 2131820627;
        public static int displaySetting = 2131820628;
        public static int download_complete = 2131820629;
        public static int drag_list_activity_title = 2131820630;
        public static int drag_list_help = 2131820631;
        public static int drawer_close = 2131820632;
        public static int drawer_open = 2131820633;
        public static int etc = 2131820636;
        public static int failed_to_save = 2131820650;
        public static int goBack = 2131820654;
        public static int goForward = 2131820655;
        public static int google_news_url = 2131820656;
        public static int history = 2131820658;
        public static int lineFiveAdAppId = 2131820661;
        public static int listFileEncode = 2131820662;
        public static int listFileName = 2131820663;
        public static int listFileUrl = 2131820664;
        public static int list_IMOBILE_NATIVE_MID = 2131820665;
        public static int list_IMOBILE_NATIVE_PID = 2131820666;
        public static int list_IMOBILE_NATIVE_SID = 2131820667;
        public static int mainApsSlotUUID = 2131820685;
        public static int main_IMOBILE_BANNER_MID = 2131820686;
        public static int main_IMOBILE_BANNER_PID = 2131820687;
        public static int main_IMOBILE_BANNER_SID = 2131820688;
        public static int main_admob_unit_id = 2131820689;
        public static int market_url = 2131820690;
        public static int maxAdMainUnitId = 2131820713;
        public static int maxAdWebviewUnitId = 2131820714;
        public static int menu = 2131820715;
        public static int menu_header = 2131820716;
        public static int move = 2131820717;
        public static int move_random = 2131820718;
        public static int move_top = 2131820719;
        public static int msg_share_file = 2131820720;
        public static int newList = 2131820792;
        public static int ng_words = 2131820793;
        public static int noItem = 2131820794;
        public static int openBrowser = 2131820807;
        public static int package_name = 2131820808;
        public static int policy_url = 2131820814;
        public static int preferences = 2131820816;
        public static int reload = 2131820817;
        public static int revert = 2131820818;
        public static int review = 2131820819;
        public static int saved = 2131820827;
        public static int search = 2131820828;
        public static int searchMoreUrl = 2131820829;
        public static int search_hint = 2131820830;
        public static int search_label = 2131820831;
        public static int setting = 2131820836;
        public static int settingUrl = 2131820837;
        public static int settings = 2131820838;
        public static int share = 2131820839;
        public static int share_app = 2131820840;
        public static int share_tag = 2131820841;
        public static int siteList = 2131820844;
        public static int siteSetting = 2131820845;
        public static int site_list_display_setting = 2131820846;
        public static int site_list_order_setting = 2131820847;
        public static int tap_to_display = 2131820850;
        public static int to_play = 2131820851;
        public static int toolbar_title = 2131820852;
        public static int webviewApsSlotUUID = 2131820982;
        public static int webview_IMOBILE_BANNER_MID = 2131820983;
        public static int webview_IMOBILE_BANNER_PID = 2131820984;
        public static int webview_IMOBILE_BANNER_SID = 2131820985;
        public static int webview_admob_unit_id = 2131820986;
        public static int zoomIn = 2131820987;
        public static int zoomOut = 2131820988;
    }

    public static final class style {
        private style() {
        }

        public static int MyCustomTheme_Dark = 2131886402;
        public static int MyCustomTheme_Green = 2131886403;
        public static int MyCustomTheme_Indigo = 2131886404;
        public static int MyCustomTheme_Light = 2131886405;
        public static int MyCustomTheme_Orange = 2131886406;
        public static int MyCustomTheme_Pink = 2131886407;
        public static int MyCustomTheme_Purple = 2131886408;
        public static int MyCustomTheme_Red = 2131886409;
        public static int MyCustomTheme_Toolbar = 2131886410;
        public static int MyCustomTheme_Yellow = 2131886411;
        public static int My_Dark = 2131886400;
        public static int My_Light = 2131886401;
    }

    public static final class styleable {
        private styleable() {
        }

        public static int[] MyCustomTheme = new int[]{2130968646, 2130969551, 2130969562, 2130969563, 2130969662, 2130969663};
        public static int MyCustomTheme_articleTitleTextColor;
        public static int MyCustomTheme_myCustomPrimaryColor = 1;
        public static int MyCustomTheme_notReadBackground = 2;
        public static int MyCustomTheme_notReadTextColor = 3;
        public static int MyCustomTheme_readBackground = 4;
        public static int MyCustomTheme_readTextColor = 5;
    }

    public static final class xml {
        private xml() {
        }

        public static int network_security_config = 2132017157;
        public static int preferences = 2132017158;
        public static int searchable = 2132017159;
    }
}
