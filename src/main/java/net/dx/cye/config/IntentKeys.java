/*
 * Collects the string keys used for intent extras so that the sender and the receiver of an extra
 * name it identically. It also holds six page-type numbers from 0 to 5 and a default hotspot IP
 * literal. Every field is a compile-time constant, so its value is inlined into the code that uses
 * it.
 */
package net.dx.cye.config;

public class IntentKeys {
    public static final String KEY_ID = "key_id";
    public static final String KEY_NICKNAME = "key_nickname";
    public static final String KEY_SIGNATURE = "key_signature";
    public static final String KEY_PICTURE = "key_picture";
    public static final String KEY_MSG = "key_msg";
    public static final String KEY_FROM_SHORTCUT = "key_from_shortcut";
    public static final String KEY_PICTURE_CHANCE_COUNT = "key_picture_chance_count";
    public static final String KEY_FLAG_RES_ID = "key_flag_resid";

    public static final String KEY_DOWNLOADED_TITLE_RES_ID = "key_downloaded_file_title_resid";

    public static final String KEY_DOWNLOADED_EMPTY_RES_ID = "key_downloaded_file_empty_resid";

    public static final String KEY_DOWNLOADED_DIRECTORY = "key_downloaded_file_directory";

    public static final String KEY_DOWNLOADED_FILTER_RES_ID = "key_downloaded_file_filter_resid";

    public static final String KEY_DOWNLOADED_SPKEY = "key_downloaded_file_spkey";

    public static final String KEY_BOTTOM_RIGHT_BUTTON_RES_ID = "key_bottom_right_button_resid";

    public static final String KEY_CURRENT_PAGE = "key_current_page";

    public static final String KEY_FROM_FILLINFO = "key_from_fillinfo";

    /**
     * Plain ints whose names carry only their own value; nothing in this class ties them to any
     * key above.
     */
    public static final int PAGE_TYPE_0 = 0;
    public static final int PAGE_TYPE_1 = 1;
    public static final int PAGE_TYPE_2 = 2;
    public static final int PAGE_TYPE_3 = 3;
    public static final int PAGE_TYPE_4 = 4;
    public static final int PAGE_TYPE_5 = 5;

    public static final String KEY_INVITE_FREE_FLOW_SSID = "key_invite_free_flow_ssid";

    public static final String KEY_INVITE_FREE_FLOW_IP = "key_invite_free_flow_ip";

    public static final String KEY_INVITE_FREE_FLOW_IS_LOCK = "key_invite_free_flow_is_lock";

    /**
     * Kept as text rather than an InetAddress, so it is never parsed or checked here.
     */
    public static final String HOTSPOT_DEFAULT_IP = "192.168.43.1";
}
