package com.zalvirio.locate;

@SuppressWarnings("all")
public final class R {
    private R() { }
    public static final class color {
        private color() { }
        public static int accessibility_info_background = 0x7f05001b;
        public static int accessibility_info_border = 0x7f05001c;
        public static int bg_default = 0x7f050023;
        public static int bg_destination = 0x7f050024;
        public static int bg_pickup = 0x7f050025;
        public static int black = 0x7f050026;
        public static int destination_blue = 0x7f050066;
        public static int error_color = 0x7f05006b;
        public static int error_red = 0x7f05006e;
        public static int grey_200 = 0x7f050071;
        public static int grey_50 = 0x7f050072;
        public static int grey_500 = 0x7f050073;
        public static int grey_600 = 0x7f050074;
        public static int grey_700 = 0x7f050075;
        public static int info_background = 0x7f050078;
        public static int info_border = 0x7f050079;
        public static int pickup_green = 0x7f05030a;
        public static int primary_color = 0x7f05030b;
        public static int red_600 = 0x7f050314;
        public static int reject_red = 0x7f050315;
        public static int role_receiver = 0x7f050318;
        public static int role_sender = 0x7f050319;
        public static int status_default = 0x7f05031e;
        public static int status_destination = 0x7f05031f;
        public static int status_pickup = 0x7f050320;
        public static int success_green = 0x7f050321;
        public static int warning_orange = 0x7f05032a;
        public static int white = 0x7f05032b;
    }
    public static final class drawable {
        private drawable() { }
        public static int accessibility_info_background = 0x7f070078;
        public static int button_destination = 0x7f070083;
        public static int button_pickup = 0x7f070084;
        public static int button_reject = 0x7f070085;
        public static int card_background = 0x7f070086;
        public static int circle_background = 0x7f070087;
        public static int ic_accessibility = 0x7f0700a2;
        public static int ic_arrow_back = 0x7f0700a3;
        public static int ic_delete = 0x7f0700ad;
        public static int ic_download = 0x7f0700ae;
        public static int ic_drag_handle = 0x7f0700af;
        public static int ic_install = 0x7f0700b0;
        public static int ic_launcher_background = 0x7f0700b2;
        public static int ic_launcher_foreground = 0x7f0700b3;
        public static int ic_logout = 0x7f0700b4;
        public static int ic_map = 0x7f0700b8;
        public static int ic_person_24 = 0x7f0700bd;
        public static int info_background = 0x7f0700c0;
        public static int logo = 0x7f0700c1;
        public static int role_badge_background = 0x7f07010a;
        public static int rounded_button_background = 0x7f07010b;
        public static int rounded_button_destination = 0x7f07010c;
        public static int rounded_button_pickup = 0x7f07010d;
        public static int rounded_button_reject = 0x7f07010e;
        public static int status_background = 0x7f07010f;
    }
    public static final class id {
        private id() { }
        public static int acceptAsDestinationButton = 0x7f080010;
        public static int acceptAsPickupButton = 0x7f080011;
        public static int addressNameText = 0x7f08004a;
        public static int addressText = 0x7f08004b;
        public static int backButton = 0x7f08005f;
        public static int btn_force_exit = 0x7f08006c;
        public static int btn_force_update = 0x7f08006d;
        public static int btn_later = 0x7f08006e;
        public static int btn_skip = 0x7f08006f;
        public static int btn_update = 0x7f080070;
        public static int checkPermissionButton = 0x7f08007e;
        public static int clearAllButton = 0x7f080083;
        public static int connectButton = 0x7f08008c;
        public static int coordinatesText = 0x7f080093;
        public static int countdownText = 0x7f080096;
        public static int dataScrollView = 0x7f08009e;
        public static int dataText = 0x7f08009f;
        public static int deleteButton = 0x7f0800a5;
        public static int descriptionText = 0x7f0800a8;
        public static int disconnectButton = 0x7f0800b5;
        public static int dragHandle = 0x7f0800bb;
        public static int goToSettingsButton = 0x7f0800e6;
        public static int googleSignInButton = 0x7f0800e8;
        public static int loadingOverlay = 0x7f080113;
        public static int loadingText = 0x7f080114;
        public static int locationCard = 0x7f080115;
        public static int locationRecyclerView = 0x7f080116;
        public static int logoImage = 0x7f080117;
        public static int logoutLayout = 0x7f080118;
        public static int main = 0x7f08011a;
        public static int mainContainer = 0x7f08011b;
        public static int noticeCard = 0x7f080166;
        public static int noticeCloseButton = 0x7f080167;
        public static int noticeIcon = 0x7f080168;
        public static int noticeText = 0x7f080169;
        public static int noticeTitle = 0x7f08016a;
        public static int openMapButton = 0x7f080171;
        public static int progressBar = 0x7f080193;
        public static int receiverKakaoMapRadio = 0x7f080198;
        public static int receiverMapRadioGroup = 0x7f080199;
        public static int receiverNaverMapRadio = 0x7f08019a;
        public static int receiverRadio = 0x7f08019b;
        public static int rejectButton = 0x7f08019d;
        public static int retryButton = 0x7f08019f;
        public static int roleRadioGroup = 0x7f0801a5;
        public static int roleSelectionLabel = 0x7f0801a6;
        public static int roleText = 0x7f0801a7;
        public static int saveButton = 0x7f0801aa;
        public static int senderRadio = 0x7f0801c2;
        public static int settingsButton = 0x7f0801c3;
        public static int signOutButton = 0x7f0801ca;
        public static int statusIndicator = 0x7f0801e6;
        public static int statusText = 0x7f0801e7;
        public static int stepText = 0x7f0801e8;
        public static int subtitleText = 0x7f0801ed;
        public static int timestampText = 0x7f08020e;
        public static int titleText = 0x7f080211;
        public static int tv_force_notes = 0x7f080222;
        public static int tv_force_version = 0x7f080223;
        public static int tv_release_notes = 0x7f080224;
        public static int tv_update_title = 0x7f080225;
        public static int tv_update_version = 0x7f080226;
        public static int userEmailText = 0x7f08022c;
        public static int userInfoLayout = 0x7f08022d;
        public static int userNameText = 0x7f08022e;
        public static int userProfileImage = 0x7f08022f;
        public static int userText = 0x7f080230;
    }
    public static final class layout {
        private layout() { }
        public static int activity_accessibility_permission = 0x7f0b001c;
        public static int activity_force_update = 0x7f0b001d;
        public static int activity_location_confirmation = 0x7f0b001e;
        public static int activity_location_list = 0x7f0b001f;
        public static int activity_login = 0x7f0b0020;
        public static int activity_main = 0x7f0b0021;
        public static int activity_settings = 0x7f0b0022;
        public static int activity_websocket_connection = 0x7f0b0023;
        public static int dialog_update = 0x7f0b0034;
        public static int item_location = 0x7f0b0037;
    }
    public static final class mipmap {
        private mipmap() { }
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;
    }
    public static final class string {
        private string() { }
        public static int accessibility_service_description = 0x7f0f001b;
        public static int app_description = 0x7f0f001d;
        public static int app_name = 0x7f0f001e;
        public static int connect = 0x7f0f0043;
        public static int connected = 0x7f0f0044;
        public static int default_web_client_id = 0x7f0f0045;
        public static int disconnect = 0x7f0f0046;
        public static int disconnected = 0x7f0f0047;
        public static int download_complete = 0x7f0f0048;
        public static int downloading_update = 0x7f0f0049;
        public static int enable_accessibility_service = 0x7f0f004a;
        public static int gcm_defaultSenderId = 0x7f0f0050;
        public static int google_api_key = 0x7f0f0051;
        public static int google_app_id = 0x7f0f0052;
        public static int google_crash_reporting_api_key = 0x7f0f0053;
        public static int google_storage_bucket = 0x7f0f0054;
        public static int install_update = 0x7f0f0057;
        public static int location_data = 0x7f0f0059;
        public static int project_id = 0x7f0f00c3;
        public static int received_data = 0x7f0f00c4;
        public static int receiver_role = 0x7f0f00c5;
        public static int role_selection = 0x7f0f00c6;
        public static int sender_role = 0x7f0f00cb;
        public static int sign_out = 0x7f0f00ce;
        public static int skip_update = 0x7f0f00cf;
        public static int update_available = 0x7f0f00d1;
        public static int update_failed = 0x7f0f00d2;
        public static int update_later = 0x7f0f00d3;
        public static int update_now = 0x7f0f00d4;
        public static int welcome = 0x7f0f00d5;
    }
    public static final class style {
        private style() { }
        public static int AcceptButton = 0x7f100000;
        public static int Base_Theme_Locate = 0x7f10005a;
        public static int CircleImageView = 0x7f100124;
        public static int CircularImageView = 0x7f100125;
        public static int DestinationButton = 0x7f100126;
        public static int LocationConfirmationDialog = 0x7f100127;
        public static int PickupButton = 0x7f10013c;
        public static int RejectButton = 0x7f10014b;
        public static int RoundedButton = 0x7f10014c;
        public static int Theme_Locate = 0x7f100230;
    }
    public static final class xml {
        private xml() { }
        public static int accessibility_service_config = 0x7f120000;
        public static int backup_rules = 0x7f120001;
        public static int data_extraction_rules = 0x7f120002;
        public static int file_paths = 0x7f120003;
        public static int network_security_config = 0x7f120004;
    }
}
