package com.valtavo.app;

public final class R {

    private R() {}

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7F020004;
    }

    public static final class drawable {
        private drawable() {}
        public static int figma_arrow_down = 0x7F040001;
        public static int figma_arrow_up = 0x7F040002;
        public static int figma_flag_us = 0x7F040003;
        public static int figma_logo_vectorvpn = 0x7F040004;
        public static int figma_no_favourites = 0x7F040005;
        public static int figma_pill_bg = 0x7F040006;
        public static int figma_power_icon = 0x7F040007;
        public static int figma_power_ring = 0x7F040008;
        public static int figma_power_ring_connected = 0x7F040009;
        public static int figma_world_map = 0x7F04000A;
        public static int flag_us_circle = 0x7F04000B;
        public static int ic_arrow_down_circle = 0x7F04000C;
        public static int ic_arrow_up_circle = 0x7F04000D;
        public static int ic_checkbox_checked = 0x7F040014;
        public static int ic_checkbox_unchecked = 0x7F040015;
        public static int ic_chevron_right = 0x7F040016;
        public static int ic_figma_chevron = 0x7F040017;
        public static int ic_launcher_foreground = 0x7F040018;
        public static int ic_location_pin = 0x7F040019;
        public static int ic_tab_account = 0x7F04001A;
        public static int ic_tab_home = 0x7F04001B;
        public static int ic_tab_servers = 0x7F04001C;
        public static int v_logo = 0x7F04002A;
    }

    public static final class font {
        private font() {}
        public static int montserrat_bold = 0x7F050000;
        public static int montserrat_light = 0x7F050001;
        public static int montserrat_medium = 0x7F050002;
        public static int montserrat_regular = 0x7F050003;
        public static int montserrat_semibold = 0x7F050004;
        public static int museomoderno_semibold = 0x7F050005;
        public static int poppins_medium = 0x7F050006;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7F090000;
        public static int ic_launcher_round = 0x7F090001;
    }

    public static final class plurals {
        private plurals() {}
        public static int account_expiry_in_days = 0x7F0A0000;
        public static int home_expiry_in_days = 0x7F0A0001;
    }

    public static final class string {
        private string() {}
        public static int account_adaptive_dummy_traffic_description = 0x7F0B0000;
        public static int account_adaptive_dummy_traffic_title = 0x7F0B0001;
        public static int account_bypass_ru_description = 0x7F0B0002;
        public static int account_bypass_ru_title = 0x7F0B0003;
        public static int account_connection_protocol = 0x7F0B0004;
        public static int account_constant_frame_size_description = 0x7F0B0005;
        public static int account_constant_frame_size_title = 0x7F0B0006;
        public static int account_contact_support = 0x7F0B0007;
        public static int account_devices = 0x7F0B0008;
        public static int account_expiry_expired = 0x7F0B0009;
        public static int account_expiry_tomorrow = 0x7F0B000A;
        public static int account_kill_switch = 0x7F0B000B;
        public static int account_kill_switch_description = 0x7F0B000C;
        public static int account_kill_switch_title = 0x7F0B000D;
        public static int account_language = 0x7F0B000E;
        public static int account_language_english = 0x7F0B000F;
        public static int account_language_russian = 0x7F0B0010;
        public static int account_manage_subscription = 0x7F0B0011;
        public static int account_plan = 0x7F0B0012;
        public static int account_protocol_auto = 0x7F0B0013;
        public static int account_protocol_desc_auto = 0x7F0B0014;
        public static int account_protocol_desc_reality = 0x7F0B0015;
        public static int account_protocol_desc_speed = 0x7F0B0016;
        public static int account_protocol_desc_stealth = 0x7F0B0017;
        public static int account_protocol_reality = 0x7F0B0018;
        public static int account_protocol_speed = 0x7F0B0019;
        public static int account_protocol_stealth = 0x7F0B001A;
        public static int account_sign_out = 0x7F0B001B;
        public static int account_split_tunneling = 0x7F0B001C;
        public static int account_this_device = 0x7F0B001D;
        public static int account_title = 0x7F0B001E;
        public static int account_traffic_obfuscation = 0x7F0B001F;
        public static int account_unknown_device = 0x7F0B0020;
        public static int activation_code = 0x7F0B0021;
        public static int activation_enter_code = 0x7F0B0022;
        public static int activation_forgot_password = 0x7F0B0023;
        public static int activation_hello_again = 0x7F0B0024;
        public static int activation_no_account = 0x7F0B0025;
        public static int activation_sign_up = 0x7F0B0026;
        public static int app_name = 0x7F0B0028;
        public static int common_get_started = 0x7F0B0032;
        public static int common_retry = 0x7F0B0033;
        public static int common_try_again = 0x7F0B0034;
        public static int error_activation_failed = 0x7F0B0038;
        public static int error_activation_key_expired = 0x7F0B0039;
        public static int error_all_servers_down = 0x7F0B003A;
        public static int error_authentication_failed = 0x7F0B003B;
        public static int error_connection_failed = 0x7F0B003C;
        public static int error_device_activation_revoked = 0x7F0B003D;
        public static int error_failed_to_create_native_client = 0x7F0B003E;
        public static int error_failed_to_create_native_vpn_client = 0x7F0B003F;
        public static int error_failed_to_create_vpn_tunnel = 0x7F0B0040;
        public static int error_load_account = 0x7F0B0041;
        public static int error_load_servers = 0x7F0B0042;
        public static int error_no_internet_connection = 0x7F0B0043;
        public static int error_server_unavailable = 0x7F0B0044;
        public static int error_unauthorized = 0x7F0B0045;
        public static int error_unknown = 0x7F0B0046;
        public static int error_waiting_for_network = 0x7F0B0047;
        public static int home_auto_connect = 0x7F0B0048;
        public static int home_connected = 0x7F0B0049;
        public static int home_default_transport = 0x7F0B004A;
        public static int home_disconnected = 0x7F0B004B;
        public static int home_download = 0x7F0B004C;
        public static int home_expiry_expired = 0x7F0B004D;
        public static int home_expiry_tomorrow = 0x7F0B004E;
        public static int home_no_network_waiting = 0x7F0B004F;
        public static int home_power_button = 0x7F0B0050;
        public static int home_reconnecting_attempt = 0x7F0B0051;
        public static int home_select_server = 0x7F0B0052;
        public static int home_status_prefix = 0x7F0B0053;
        public static int home_switching_server = 0x7F0B0054;
        public static int home_tap_to_connect = 0x7F0B0055;
        public static int home_tap_to_disconnect = 0x7F0B0056;
        public static int home_upload = 0x7F0B0057;
        public static int home_welcome_to = 0x7F0B0058;
        public static int notification_channel_description = 0x7F0B0095;
        public static int notification_channel_name = 0x7F0B0096;
        public static int notification_status_checking_connection = 0x7F0B0097;
        public static int notification_status_connected = 0x7F0B0098;
        public static int notification_status_connected_vless = 0x7F0B0099;
        public static int notification_status_connecting = 0x7F0B009A;
        public static int notification_status_connection_issues = 0x7F0B009B;
        public static int notification_status_reconnecting = 0x7F0B009C;
        public static int notification_status_reconnecting_attempt = 0x7F0B009D;
        public static int notification_status_switching_protected = 0x7F0B009E;
        public static int notification_status_switching_standard = 0x7F0B009F;
        public static int notification_status_waiting_for_network = 0x7F0B00A0;
        public static int privacy_agree_prefix = 0x7F0B00A3;
        public static int privacy_policy = 0x7F0B00A4;
        public static int privacy_separator = 0x7F0B00A5;
        public static int privacy_terms = 0x7F0B00A6;
        public static int servers_add_to_favourites = 0x7F0B00AA;
        public static int servers_auto_connect_fastest = 0x7F0B00AB;
        public static int servers_no_favourites = 0x7F0B00AC;
        public static int servers_remove_from_favourites = 0x7F0B00AD;
        public static int servers_tab_favourites = 0x7F0B00AE;
        public static int servers_tab_location = 0x7F0B00AF;
        public static int servers_title = 0x7F0B00B0;
        public static int servers_wl_badge = 0x7F0B00B1;
        public static int servers_wl_mobile_only = 0x7F0B00B2;
        public static int servers_wl_mobile_only_toast = 0x7F0B00B3;
        public static int tab_account = 0x7F0B00B7;
        public static int tab_home = 0x7F0B00B8;
        public static int tab_servers = 0x7F0B00B9;
        public static int vpn_service_special_use_subtype = 0x7F0B00BD;
    }
}
