/*
 * Reads and writes the app's settings in SharedPreferences through static methods, and holds the
 * key names, defaults and derived constants those settings use. Most getters go through
 * AppHelper.getPrefs. Per-account data (remote device list, sync state, sync time, device guide,
 * unread count) goes to files from AppHelper.getNamedPrefs named after the current username or
 * account name, so changing the stored username changes which file is read. Many appearance
 * settings are per skin: a skin-specific key is tried first, then the global key, then a fixed or
 * skin-supplied default. Setters write with commit(), which stores synchronously, and the skin
 * type and skin package name are also cached in static fields.
 */
package com.velrodex.sms;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Environment;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velrodex.app.hcsmspad.R;
import com.velrodex.hcsmspad.HcSmsPadApp;
import com.velrodex.nextsms.views.hcautz;

import java.util.List;

public class AppPreferences {
    /**
     * Public key names for the settings below. Many methods write the same names as inline string
     * literals rather than through these constants, so renaming a constant here does not change
     * the key a method actually stores under. Check both places before editing a key.
     */
    public static final String fullLayout12Key = "full12";
    public static final String convRefreshKey = "hc_conver_refreash";
    public static final String lastMessageTimePrefix = "last_message_time_";
    public static final String lastContactTimePrefix = "last_contact_time_";
    public static final String webVersionKey = "web_version";
    public static final String webVersionContentKey = "web_version_content";
    public static final String webForceVersionKey = "web_force_version";
    public static final String webVersionShowTimeKey = "web_version_show_time";
    public static final String lastJidSuffix = "_last_jid";
    public static final String xmppSuccessKey = "is_xmpp_success";
    public static final String debugModeKey = "pref_debug_mode";
    public static final String debugModeLastKey = "pref_debug_mode_last";
    public static final String logSuccessUsernameKey = "log_success_username";
    public static final String usernameKey = "hc_username";
    public static final String passwordKey = "hc_password";
    public static final String firstLoadDbSuffix = "_first_load_db";
    public static final String skinTypeKey = "skin_type";
    /**
     * In-process cache for getSkinType. It stays null until the first getSkinType call or a
     * successful setSkinType, and it is not refreshed if the "skin_type" preference changes by any
     * other route.
     */
    public static String currentSkinType;
    /**
     * Not final, unlike most keys here, so code that reassigns it changes the key used by both
     * setSkinPackageName and getSkinPackageName.
     */
    public static String skinPackageNameKey = "pref_skin_package_name";
    public static final int defaultFlag = 1;
    public static final String refreshConnectKey = "hc_refresh_connect";
    public static final String serviceHostKey = "hc_service_host";
    public static final String servicePortKey = "hc_service_port";
    public static final String appLanguageKey = "pref_app_language";
    public static final String noLanguageValue = "noLang";
    public static final String macKey = "hc_mac";
    public static final String arabicCode = "ar";
    public static final String passwordPrefix = "password_";
    public static final String rememberPwdPrefix = "remember_pwd_";
    public static final String hasConnectPrefix = "has_connect_";
    public static final int keyLength = 16;
    public static final String defaultLayout = "default";
    public static final String fullLayout24Key = "full24";
    public static final String bubbleValue = "bubble";
    public static final String colorfulBubbleTypeKey = "pref_colorful_bubble_type";
    public static final String withSkinValue = "withskin";
    public static final String fontPackKey = "pkey_font_pack";
    public static final String noneValue = "none";
    public static final String fontItemKey = "pref_font_item";
    public static final String fontValueKey = "pref_font_value";
    public static final String fontInitSizeKey = "pref_font_initsize";
    public static final String defaultFontKey = "pref_default_font";
    public static final String fontFileKey = "peky_font_file";
    /**
     * Because this default is null, getFontFile returns null whenever neither a per-skin nor a
     * global font file has been stored. Callers must handle that.
     */
    public static final String defaultFontFile = null;
    public static final String fontSizeKey = "pref_font_size";
    /**
     * Font size is kept as a string, not an int, so getFontSize returns "18" and parsing is left
     * to callers.
     */
    public static final String defaultFontSize = "18";
    public static final String outgoingFontKey = "pref_outgoing_font";
    public static final String conversationDateFontKey = "pref_conversation_date_font";
    public static final String themeStyleKey = "pkey_theme_style";
    public static final String showCloseDialogKey = "pref_key_show_close_dialog";
    /**
     * Values of the close-dialog preference. getCloseDialogMode compares them with
     * equalsIgnoreCase, so "BOTH" and "both" give the same mode.
     */
    public static String closeDialogBoth = "both";
    public static String closeDialogClose = "close";
    public static String closeDialogCancel = "cancel";
    public static final String useThemeColorKey = "pref_key_use_themecolor";
    public static final String backgroundColorKey = "pref_key_background_color";
    /**
     * As an ARGB int, -16777216 is 0xFF000000, fully opaque black. getBackgroundColor uses the
     * same literal rather than this field.
     */
    public static final int defaultBackgroundColor = -16777216;
    public static String convBackgroundColorKey = "conv_background_color";
    /**
     * -1 as an ARGB int is 0xFFFFFFFF, fully opaque white. The field is not final, so reassigning
     * it changes what getConvBackgroundColor returns when nothing is stored.
     */
    public static int defaultConvBackgroundColor = -1;
    public static final String backgroundLandKey = "hc_background_land";
    public static final String pngExtension = ".png";
    public static final String backgroundKey = "hc_background";
    public static final String convListBackgroundFile = "hc_convlist_background.png";
    public static final String convListBackgroundLandFile = "hc_convlist_background_land.png";
    public static final String recentSmileTagKey = "pref_recent_smile_tag";
    public static final String maxMmsSizeKey = "pref_max_mms_size_new";
    public static final String defaultMaxMmsSize = "default";
    public static final String sendFontColorKey = "pkey_send_font_color";
    public static final String recStartColorKey = "pkey_rec_start_color";
    public static final String recEndColorKey = "pkey_rec_end_color";
    public static final String sendStartColorKey = "pkey_send_start_color";
    public static final String sendEndColorKey = "pkey_send_end_color";
    public static final String usingRecentSmileKey = "pref_using_recent_smile";
    public static final boolean defaultUsingRecentSmile = true;
    public static final String smileysKey = "pref_smileyes";
    public static final String systemValue = "system";
    public static final String showFilePanelKey = "show_file_panel";
    public static final boolean defaultShowFilePanel = true;
    public static String enableSmileyKey = "pref_key_enable_smiley";
    /**
     * In-process cache for getSkinPackageName. It is also the name of the parameter in
     * setSkinPackageName, which is why that method qualifies it with the class name.
     */
    public static String mPackageName;
    public static final String useNewSkinConfigKey = "use_new_skin_config";
    public static final String showLoginGuideKey = "showloginguide";
    public static final String showUseHelpKey = "show_use_help";
    public static final String emojiEncodingKey = "pref_emoji_encoding";
    public static final String defaultEmojiEncoding = "iphone";
    public static final String voicePromptPrefix = "voice_prompt_";
    public static final String incomingFontKey = "pref_incoming_font";
    public static final String datetimeFontColorKey = "pkey_datetime_font_color";
    public static final String recBubbleColorKey = "pkey_rec_bubble_color";
    public static final String sendBubbleColorKey = "pkey_send_bubble_color";
    public static final String androidRecBackgroundColorKey = "pkey_android_rec_background_color";
    public static final String androidSendBackgroundColorKey = "pkey_android_send_background_color";
    public static final String androidRecFontColorKey = "pkey_android_rec_font_color";
    public static final String androidSendFontColorKey = "pkey_android_send_font_color";
    public static final String androidDatetimeFontColorKey = "pkey_android_datetime_font_color";
    public static final String bubbleShowDateKey = "pkey_bubble_showdate";
    public static String dispPicForConvKey = "disp_pic_for_conv";
    public static String defaultDispPicForConv = "large";
    public static final String incomingTextLinkColorKey = "pkey_incoming_textlink_color";
    public static final String outgoingTextLinkColorKey = "pkey_outgoing_textlink_color";
    /**
     * -14137089 as an ARGB int is 0xFF2848FF, an opaque blue. It is the fallback link colour for
     * both incoming and outgoing text, which use the literal directly.
     */
    public static final int defaultTextLinkColor = -14137089;
    public static final String bubbleTranspositionKey = "bubble_transposition";
    public static final boolean defaultBubbleTransposition = false;
    public static String progressIconKey = "progress_icon_ind";
    public static String defaultProgressIcon = "0";
    public static final String recFontColorKey = "pkey_rec_font_color";
    public static final String openNoticePrefix = "open_notice_";
    public static final String openDialogPrefix = "open_dialog_";
    public static final String showMobileKey = "show_mobile";
    public static final String connectivityChangeAction = "android.net.conn.CONNECTIVITY_CHANGE";
    public static final String anywhereValue = "anywhere";
    public static final String anywhereLastConnectKey = "anywhere_last_connect";
    public static final String deviceUploadKey = "device_upload";
    /**
     * Suffix for the per-user sync-time key. getSyncTimeKey appends the same text as a literal.
     * Example: username "user1" gives the key "user1sychronTime".
     */
    private static final String syncTimeSuffix = "sychronTime";
    private static final String syncTimePrefsName = "sp_sychronTime";
    public static final String deviceListKey = "device_list";
    public static final String syncKey = "sync";
    public static final String syncFinishKey = "sync_finish";
    private static final String deviceGuideKey = "device_guide";
    private static final String unreadMsgCountKey = "unRead_msgCount";
    /**
     * Never assigned here, so it starts as 0 and is the value getAwSync returns when no "sync"
     * entry exists. It is distinct from initialSyncValue (1) and noSyncValue (-1).
     */
    public static int defaultSyncState;
    public static int initialSyncValue = 1;
    public static int noSyncValue = -1;
    /**
     * Computed once at class load from the external storage root. A directory change after load is
     * not seen here.
     */
    public static final String appDirectory = Environment.getExternalStorageDirectory() + "/acmesms/";
    /**
     * These values come from hcautz.getInstance().processText at class load. If that call throws,
     * loading this class fails and every method here becomes unusable.
     */
    public static final String encryptedKeyA = hcautz.getInstance().processText("83A026AD1F1A6F8FF76014C354A05751");
    public static final String encryptedKeyB = hcautz.getInstance().processText("677FB967FB4A5F12392A546A51AEC488");
    public static final String mKey = hcautz.getInstance().processText("0E8E4D518D4E2835B6213B8F653282E7");
    public static final String SUFFIX = hcautz.getInstance().processText("745758DA35F2E83A");
    public static final String encryptedKeyC = hcautz.getInstance().processText("6278112D0EAC57DD");
    public static final String encryptedKeyD = hcautz.getInstance().processText("C900AC36EF7193F7");
    /**
     * String.getBytes() with no argument uses the platform default charset. The resulting array is
     * public, static and mutable, so any writer changes it for every reader.
     */
    public static byte[] cipherKeyBytes = hcautz.getInstance().processText("9FA4BF81E4E452786ED6113283403CEC").getBytes();
    /**
     * A boxed Boolean, so a caller that unboxes it after assigning null gets a
     * NullPointerException.
     */
    public static Boolean sessionFlag = false;
    public static String encryptedLoginSecret = hcautz.getInstance()
            .processText("4DB3B90C2D628F565306661529C7FC909A0D4075EA559B6F78252B0F118C4E8E3B1438489A37668A292A16A4D9133178");
    public static String encryptedSeedA = hcautz.getInstance().processText("B22DE1E1CEAD6BA4");
    public static String encryptedSeedB = hcautz.getInstance().processText("AA4D50CCC554254B");
    public static String defaultSkinType = hcautz.getInstance().processText("7D0C1632C51815F0");
    public static String encryptedSeedC = hcautz.getInstance().processText("646FCAFEEAF0B0AC");
    /**
     * The four background paths are computed once at class load from
     * StorageHelper.getFilesPath(HcSmsPadApp.getContext()). The app context must therefore be
     * available before anything touches this class.
     */
    public static final String backgroundLandPath = StorageHelper.getFilesPath(HcSmsPadApp.getContext()) + "/hc_background_land";
    public static final String backgroundPath = StorageHelper.getFilesPath(HcSmsPadApp.getContext()) + "/hc_background";
    public static final String convListBackgroundPath = StorageHelper.getFilesPath(HcSmsPadApp.getContext()) + "/hc_convlist_background.png";
    public static final String convListBackgroundLandPath = StorageHelper.getFilesPath(HcSmsPadApp.getContext()) + "/hc_convlist_background_land.png";
    public static final String encryptedTextA = hcautz.getInstance().processText("FDF62E637DFDA8D3");
    public static final String encryptedTextB = hcautz.getInstance().processText("4880ACE31B6D3AB5");
    public static final String encryptedTextC = hcautz.getInstance().processText("AB883D976C9A1F071CDA4A2B24FAFBDE");
    public static final String encryptedTextD = hcautz.getInstance().processText("275F0961AACEB511");
    public static final String encryptedTextE = hcautz.getInstance().processText("8CE1CD0D022907BF15AB4C59694F2382");
    public static final String encryptedTextF = hcautz.getInstance().processText("2BF38E57DDE3163C");
    public static final String encryptedTextG = hcautz.getInstance().processText("894A1B5779B789BD");
    public static final String encryptedTextH = hcautz.getInstance().processText("1D21FCECF48F8F46");
    public static final String encryptedTextI = hcautz.getInstance().processText("1F7F7AD1453EEB25EB617CF2E33065E3");
    public static final String encryptedTextJ = hcautz.getInstance().processText("194E51068B2E830594B2774B85EEB81A");
    public static final String encryptedTextK = hcautz.getInstance().processText("DE47C2BC583D9FB3");
    public static final String encryptedTextL = hcautz.getInstance().processText("40A642D588CA6B643E2A10732A1406C0");
    /**
     * Default fonts are built at class load by AppHelper.formatFont from a four-field
     * comma-separated spec. The message font uses size 18 and weight Normal; the date font uses
     * size 14 and Bold.
     */
    public static final String defaultMessageFont = AppHelper.formatFont("*system*,NORMAL,Normal,18");
    public static final String defaultDateFont = AppHelper.formatFont("*system*,NORMAL,Bold,14");
    /**
     * Color.rgb returns an opaque ARGB int. For example, rgb(206, 247, 239) is 0xFFCEF7EF, and
     * rgb(0, 0, 0) is 0xFF000000.
     */
    public static final int defaultAndroidRecBackgroundColor = Color.rgb(206, 247, 239);
    public static final int defaultAndroidSendBackgroundColor = Color.rgb(255, 255, 255);
    public static final int defaultAndroidRecFontColor = Color.rgb(0, 0, 0);
    public static final int defaultAndroidSendFontColor = Color.rgb(0, 0, 0);
    public static final int defaultAndroidDatetimeFontColor = Color.rgb(0, 0, 0);
    public static final Boolean defaultBubbleShowDate = false;
    /**
     * Parallel to progressIconResources: both hold 8 entries, and the stored progress-icon value,
     * parsed as an int, indexes both. "Default" sits at index 0 and "Red" at index 7.
     */
    public static String[] progressIconNames = {"Default", "Blue", "Black", "Green", "Orange", "Pink", "Purple", "Red"};
    public static int[] progressIconResources = {10999, R.drawable.yp_progress_16, R.drawable.yp_progress_black_16,
            R.drawable.yp_progress_green_16, R.drawable.yp_progress_orange_16, R.drawable.yp_progress_pink_16,
            R.drawable.yp_progress_purple_16, R.drawable.yp_progress_red_16};
    /**
     * The base key for the smiley-set preference read by getSmileysFor. It is resolved at class
     * load like the other processText values.
     */
    public static String smileyPrefKey = hcautz.getInstance()
            .processText("8E0FC5ED3BC19FD25FF630393992D08E221F8DB767FE5D21D8EB1AF2E6E7A9ED");
    public static Boolean defaultEnableSmiley = true;
    public static byte[] extraKeyBytes = hcautz.getInstance().processText("AD95EE28A34A42C1E9F344A85FB54564").getBytes();
    public static Boolean defaultDeviceUpload = false;

    /**
     * Reads the same literal key that setXmppSuccess writes (equal to xmppSuccessKey). The result
     * is false until a success has been recorded.
     */
    public static boolean isXmppSuccess(Context context) {
        return AppHelper.getPrefs(context).getBoolean("is_xmpp_success", false);
    }

    /**
     * commit() writes synchronously and returns whether the write succeeded. That result is
     * discarded here, as in most setters of this class.
     */
    public static void setXmppSuccess(Context context, boolean z) {
        SharedPreferences.Editor editor = AppHelper.getPrefs(context).edit();
        editor.putBoolean("is_xmpp_success", z);
        editor.commit();
    }

    /**
     * Stores the wall-clock time in milliseconds since the epoch. Callers can compare it against
     * System.currentTimeMillis() to measure the age of the connection data.
     */
    public static void updateRefreshConnectTime(Context context) {
        SharedPreferences.Editor editor = AppHelper.getPrefs(context).edit();
        editor.putLong("hc_refresh_connect", System.currentTimeMillis());
        editor.commit();
    }

    /**
     * Returns 0 when no refresh has been recorded, so any elapsed-time check against it treats the
     * data as very old.
     */
    public static long getRefreshConnectTime(Context context) {
        return AppHelper.getPrefs(context).getLong("hc_refresh_connect", 0L);
    }

    /**
     * Stores host, port and the refresh timestamp in one commit. setServiceHost and setServicePort
     * alone do not touch the timestamp.
     */
    public static void setServiceHostAndPort(Context context, String s, int i) {
        SharedPreferences.Editor editor = AppHelper.getPrefs(context).edit();
        editor.putString("hc_service_host", s);
        editor.putInt("hc_service_port", i);
        editor.putLong("hc_refresh_connect", System.currentTimeMillis());
        editor.commit();
    }

    public static void setServiceHost(Context context, String s) {
        SharedPreferences.Editor editor = AppHelper.getPrefs(context).edit();
        editor.putString("hc_service_host", s);
        editor.commit();
    }

    /**
     * Falls back to ServerDefaults.HOST when no host has been stored. getServicePort falls back to
     * ServerDefaults.PORT the same way.
     */
    public static String getServiceHost(Context context) {
        return AppHelper.getPrefs(context).getString("hc_service_host", ServerDefaults.HOST);
    }

    public static void setServicePort(Context context, int i) {
        SharedPreferences.Editor editor = AppHelper.getPrefs(context).edit();
        editor.putInt("hc_service_port", i);
        editor.commit();
    }

    public static int getServicePort(Context context) {
        return AppHelper.getPrefs(context).getInt("hc_service_port", ServerDefaults.PORT);
    }

    public static void setMac(Context context, String s) {
        SharedPreferences.Editor editor = AppHelper.getPrefs(context).edit();
        editor.putString("hc_mac", s);
        editor.commit();
    }

    /**
     * An empty string, not null, means no MAC is stored. resetConnection writes "" to clear it.
     */
    public static String getMac(Context context) {
        return AppHelper.getPrefs(context).getString("hc_mac", "");
    }

    public static void setLogSuccessUsername(Context context, String s) {
        SharedPreferences.Editor editor = AppHelper.getPrefs(context).edit();
        editor.putString("log_success_username", s);
        editor.commit();
    }

    public static String getLogSuccessUsername(Context context) {
        return AppHelper.getPrefs(context).getString("log_success_username", "");
    }

    public static void setUsername(Context context, String s) {
        SharedPreferences.Editor editor = AppHelper.getPrefs(context).edit();
        editor.putString("hc_username", s);
        editor.commit();
    }

    public static String getUsername(Context context) {
        return AppHelper.getPrefs(context).getString("hc_username", "");
    }

    /**
     * Writes username and password together, so hasCredentials sees both change in the same
     * commit.
     */
    public static void setUsernameAndPassword(Context context, String s, String s1) {
        SharedPreferences.Editor editor = AppHelper.getPrefs(context).edit();
        editor.putString("hc_username", s);
        editor.putString("hc_password", s1);
        editor.commit();
    }

    /**
     * True only when both the "hc_username" and "hc_password" entries are non-empty. A null or
     * empty value in either one, or a missing key, gives false.
     */
    public static boolean hasCredentials(Context context) {
        SharedPreferences preferences = AppHelper.getPrefs(context);
        return !TextUtils.isEmpty(preferences.getString("hc_username", ""))
                && !TextUtils.isEmpty(preferences.getString("hc_password", ""));
    }

    /**
     * The key is built from the username read through the application context, not the context
     * passed in. For example, username "user1" writes "user1_first_load_db"; an empty username
     * writes "_first_load_db".
     */
    public static void setFirstLoadDb(Context context, boolean z) {
        SharedPreferences.Editor editor = AppHelper.getPrefs(context).edit();
        editor.putBoolean(getUsername(HcSmsPadApp.getContext()) + "_first_load_db", z);
        editor.commit();
    }

    /**
     * Defaults to true, so each username that has never had setFirstLoadDb(false) called for it
     * reports a first load.
     */
    public static boolean isFirstLoadDb(Context context) {
        return AppHelper.getPrefs(context).getBoolean(getUsername(HcSmsPadApp.getContext()) + "_first_load_db", true);
    }

    /**
     * Builds the account name from the stored username plus AppHelper's password data and salt. If
     * the first attempt returns empty, it calls getUserLoginInfo2 once more with the same inputs.
     * The result can still be null or empty after the retry.
     */
    public static String getAccountName(Context context) {
        String userLoginInfo2 = hcautz.getInstance().getUserLoginInfo2(getUsername(context),
                AppHelper.getPasswordData(context), AppHelper.getPasswordSalt(context));
        if (TextUtils.isEmpty(userLoginInfo2)) {
            Logger2.logWarn("", "try again to get account name,try to fix get account name null bug...", null);
            userLoginInfo2 = hcautz.getInstance().getUserLoginInfo2(getUsername(context),
                    AppHelper.getPasswordData(context), AppHelper.getPasswordSalt(context));
        }
        return userLoginInfo2;
    }

    /**
     * Delegates to hcautz with the password data and salt from AppHelper. It reads no preference
     * directly.
     */
    public static String getEncryptPassword(Context context) {
        return hcautz.getInstance().getEncryptPassword(AppHelper.getPasswordData(context), AppHelper.getPasswordSalt(context));
    }

    public static void setConversationRefreshTime(Context context, long l) {
        SharedPreferences.Editor editor = AppHelper.getPrefs(context).edit();
        editor.putLong("hc_conver_refreash", l);
        editor.commit();
    }

    /**
     * The returned value is whatever setConversationRefreshTime stored, or 0 when nothing has been
     * stored.
     */
    public static long getConversationRefreshTime(Context context) {
        return AppHelper.getPrefs(context).getLong("hc_conver_refreash", 0L);
    }

    /**
     * Lazily fills the static cache on the first call. Later calls ignore the context and return
     * the cached value, so an external write to "skin_type" is not seen.
     */
    public static String getSkinType(Context context) {
        if (currentSkinType == null) {
            currentSkinType = AppHelper.getPrefs(context).getString("skin_type", defaultSkinType);
        }
        return currentSkinType;
    }

    /**
     * The cache is updated only when commit() succeeds. A failed write therefore leaves the old
     * cached skin in place instead of reporting a value that was not stored.
     */
    public static void setSkinType(Context context, String skinType) {
        SharedPreferences.Editor editor = AppHelper.getPrefs(context).edit();
        editor.putString("skin_type", skinType);
        if (editor.commit()) {
            AppPreferences.currentSkinType = skinType;
        }
    }

    /**
     * Like setSkinType, the static cache changes only after a successful commit, keeping the cache
     * and the stored value in step.
     */
    public static void setSkinPackageName(Context context, String mPackageName) {
        SharedPreferences.Editor editor = AppHelper.getPrefs(context).edit();
        editor.putString(skinPackageNameKey, mPackageName);
        if (editor.commit()) {
            AppPreferences.mPackageName = mPackageName;
        }
    }

    /**
     * When no package name is stored, the cache stays null, so each call reads preferences again
     * until a value appears.
     */
    public static String getSkinPackageName(Context context) {
        if (mPackageName == null) {
            mPackageName = AppHelper.getPrefs(context).getString(skinPackageNameKey, null);
        }
        return mPackageName;
    }

    // 0 = both, 1 = cancel, 2 = anything else
    public static int getCloseDialogMode(Context context) {
        // With nothing stored, the default "cancel" makes this return 1. A value such as "close"
        // or any other text returns 2.
        String string = AppHelper.getPrefs(context).getString("pref_key_show_close_dialog", closeDialogCancel);
        if (closeDialogBoth.equalsIgnoreCase(string)) {
            return 0;
        }
        if (closeDialogCancel.equalsIgnoreCase(string)) {
            return 1;
        }
        return 2;
    }

    /**
     * This shows the per-skin pattern used by most getters below. For a non-empty skin s, the key
     * is "pref_key_background_color_" plus AppHelper.getKeySuffix(...). If that key is absent, the
     * global "pref_key_background_color" is read, and if that is absent too, 0xFF000000. A null or
     * empty s reads only the global key.
     */
    public static int getBackgroundColor(Context context, String s) {
        SharedPreferences preferences = AppHelper.getPrefs(context);
        if (s != null && !"".equalsIgnoreCase(s)) {
            return preferences.getInt("pref_key_background_color_" + AppHelper.getKeySuffix(context, "pref_key_background_color", s),
                    preferences.getInt("pref_key_background_color", -16777216));
        }
        return preferences.getInt("pref_key_background_color", -16777216);
    }

    /**
     * Not per skin: it reads a single key and falls back to defaultConvBackgroundColor, which is
     * -1 unless reassigned.
     */
    public static int getConvBackgroundColor(Context context) {
        return AppHelper.getPrefs(context).getInt(convBackgroundColorKey, defaultConvBackgroundColor);
    }

    /**
     * Uses the per-skin then global fallback, and the final default is "withskin".
     */
    public static String getColorfulBubbleType(Context context, String s) {
        SharedPreferences preferences = AppHelper.getPrefs(context);
        if (s != null && !"".equalsIgnoreCase(s)) {
            return preferences.getString("pref_colorful_bubble_type_" + AppHelper.getKeySuffix(context, "pref_colorful_bubble_type", s),
                    preferences.getString("pref_colorful_bubble_type", "withskin"));
        }
        return preferences.getString("pref_colorful_bubble_type", "withskin");
    }

    /**
     * i must be 0 to 5, or the array lookup throws ArrayIndexOutOfBoundsException. The array order
     * must match getColorfulBubbleTypeIndex, so index 3 stores "cbt_iphone" and reads back as 3.
     */
    public static void setColorfulBubbleTypeIndex(Context context, String s, int i) {
        String[] ss = {"withskin", "cbt_default", "cbt_hcclassic", "cbt_iphone", "cbt_test1", "cbt_test2"};
        SharedPreferences.Editor editor = AppHelper.getPrefs(context).edit();
        if (s != null && !"".equalsIgnoreCase(s)) {
            editor.putString("pref_colorful_bubble_type_" + AppHelper.getKeySuffix(context, "pref_colorful_bubble_type", s), ss[i]);
        } else {
            editor.putString("pref_colorful_bubble_type", ss[i]);
        }
        editor.commit();
    }

    /**
     * Stores any string as given, without checking it. A value outside the six known names makes
     * getColorfulBubbleTypeIndex return -1.
     */
    public static void setColorfulBubbleType(Context context, String s, String s1) {
        SharedPreferences.Editor editor = AppHelper.getPrefs(context).edit();
        if (s != null && !"".equalsIgnoreCase(s)) {
            editor.putString("pref_colorful_bubble_type_" + AppHelper.getKeySuffix(context, "pref_colorful_bubble_type", s), s1);
        } else {
            editor.putString("pref_colorful_bubble_type", s1);
        }
        editor.commit();
    }

    /**
     * Linear search over the same six names as setColorfulBubbleTypeIndex. For example, a stored
     * "cbt_test1" returns 4, and an unknown value returns -1, which callers must not use as an
     * array index.
     */
    public static int getColorfulBubbleTypeIndex(Context context, String s) {
        String[] ss = new String[6];
        int i = 0;
        ss[0] = "withskin";
        ss[1] = "cbt_default";
        ss[2] = "cbt_hcclassic";
        ss[3] = "cbt_iphone";
        ss[4] = "cbt_test1";
        ss[5] = "cbt_test2";
        String s1 = getColorfulBubbleType(context, s);
        for (; i < ss.length; i++) {
            if (s1.equals(ss[i])) {
                return i;
            }
        }
        return -1;
    }

    public static boolean isConvListAndroid40Style() {
        // A case-insensitive match on the skin's "conversation_list_skin_style" string. Any other
        // value, or a missing one, gives false.
        if ("android40".equalsIgnoreCase(AppHelper.getSkinString("conversation_list_skin_style"))) {
            return true;
        }
        return false;
    }

    public static boolean isConversationAndroid40Style() {
        // The same check as isConvListAndroid40Style, but for the skin's "conversation_skin_style"
        // entry.
        if ("android40".equalsIgnoreCase(AppHelper.getSkinString("conversation_skin_style"))) {
            return true;
        }
        return false;
    }

    /**
     * The per-skin then global fallback. "none" is the final default, meaning no font pack is set.
     */
    public static String getFontPack(Context context, String s) {
        SharedPreferences preferences = AppHelper.getPrefs(context);
        if (s != null && !"".equalsIgnoreCase(s)) {
            return preferences.getString("pkey_font_pack_" + AppHelper.getKeySuffix(context, "pkey_font_pack", s),
                    preferences.getString("pkey_font_pack", "none"));
        }
        return preferences.getString("pkey_font_pack", "none");
    }

    /**
     * The final default is null (defaultFontFile), so callers must handle a missing font file.
     */
    public static String getFontFile(Context context, String s) {
        SharedPreferences preferences = AppHelper.getPrefs(context);
        if (s != null && !"".equalsIgnoreCase(s)) {
            return preferences.getString("peky_font_file_" + AppHelper.getKeySuffix(context, "peky_font_file", s),
                    preferences.getString("peky_font_file", defaultFontFile));
        }
        return preferences.getString("peky_font_file", defaultFontFile);
    }

    /**
     * Returns the size as a string. The final default is "18".
     */
    public static String getFontSize(Context context, String s) {
        SharedPreferences preferences = AppHelper.getPrefs(context);
        if (s != null && !"".equalsIgnoreCase(s)) {
            return preferences.getString("pref_font_size_" + AppHelper.getKeySuffix(context, "pref_font_size", s),
                    preferences.getString("pref_font_size", "18"));
        }
        return preferences.getString("pref_font_size", "18");
    }

    /**
     * The final default is defaultMessageFont, the formatted string built at class load.
     * getIncomingFont shares that default.
     */
    public static String getOutgoingFont(Context context, String s) {
        SharedPreferences preferences = AppHelper.getPrefs(context);
        if (s != null && !"".equalsIgnoreCase(s)) {
            return preferences.getString("pref_outgoing_font_" + AppHelper.getKeySuffix(context, "pref_outgoing_font", s),
                    preferences.getString("pref_outgoing_font", defaultMessageFont));
        }
        return preferences.getString("pref_outgoing_font", defaultMessageFont);
    }

    public static String getConversationDateFont(Context context, String s) {
        SharedPreferences preferences = AppHelper.getPrefs(context);
        if (s != null && !"".equalsIgnoreCase(s)) {
            return preferences.getString("pref_conversation_date_font_"
                    + AppHelper.getKeySuffix(context, "pref_conversation_date_font", s),
                    preferences.getString("pref_conversation_date_font", defaultDateFont));
        }
        return preferences.getString("pref_conversation_date_font", defaultDateFont);
    }

    /**
     * The final default is read from the skin's "conversation_style" on every call, before the
     * preference lookup. A skin change therefore changes the result when nothing is stored.
     */
    public static String getThemeStyle(Context context, String s) {
        String s1 = AppHelper.getSkinString("conversation_style");
        SharedPreferences preferences = AppHelper.getPrefs(context);
        if (s != null && !"".equalsIgnoreCase(s)) {
            return preferences.getString("pkey_theme_style_" + AppHelper.getKeySuffix(context, "pkey_theme_style", s),
                    preferences.getString("pkey_theme_style", s1));
        }
        return preferences.getString("pkey_theme_style", s1);
    }

    public static String getIncomingFont(Context context, String s) {
        SharedPreferences preferences = AppHelper.getPrefs(context);
        if (s != null && !"".equalsIgnoreCase(s)) {
            return preferences.getString("pref_incoming_font_" + AppHelper.getKeySuffix(context, "pref_incoming_font", s),
                    preferences.getString("pref_incoming_font", defaultMessageFont));
        }
        return preferences.getString("pref_incoming_font", defaultMessageFont);
    }

    /**
     * The final default is the skin's "conversation_date_text_color", looked up on each call, so
     * unset values follow the active skin.
     */
    public static int getDatetimeFontColor(Context context, String s) {
        SharedPreferences preferences = AppHelper.getPrefs(context);
        int y = AppHelper.getSkinColor("conversation_date_text_color");
        if (s != null && !"".equalsIgnoreCase(s)) {
            return preferences.getInt("pkey_datetime_font_color_" + AppHelper.getKeySuffix(context, "pkey_datetime_font_color", s),
                    preferences.getInt("pkey_datetime_font_color", y));
        }
        return preferences.getInt("pkey_datetime_font_color", y);
    }

    /**
     * As with the date colour, an unset incoming bubble colour follows the skin's
     * "conversation_incoming_bubble_color".
     */
    public static int getRecBubbleColor(Context context, String s) {
        SharedPreferences preferences = AppHelper.getPrefs(context);
        int y = AppHelper.getSkinColor("conversation_incoming_bubble_color");
        if (s != null && !"".equalsIgnoreCase(s)) {
            return preferences.getInt("pkey_rec_bubble_color_" + AppHelper.getKeySuffix(context, "pkey_rec_bubble_color", s),
                    preferences.getInt("pkey_rec_bubble_color", y));
        }
        return preferences.getInt("pkey_rec_bubble_color", y);
    }

    /**
     * An unset outgoing bubble colour follows the skin's "conversation_outgoing_bubble_color".
     */
    public static int getSendBubbleColor(Context context, String s) {
        SharedPreferences preferences = AppHelper.getPrefs(context);
        int y = AppHelper.getSkinColor("conversation_outgoing_bubble_color");
        if (s != null && !"".equalsIgnoreCase(s)) {
            return preferences.getInt("pkey_send_bubble_color_" + AppHelper.getKeySuffix(context, "pkey_send_bubble_color", s),
                    preferences.getInt("pkey_send_bubble_color", y));
        }
        return preferences.getInt("pkey_send_bubble_color", y);
    }

    /**
     * The per-skin then global fallback. The final default is defaultAndroidRecBackgroundColor,
     * opaque 0xFFCEF7EF.
     */
    public static int getAndroidRecBackgroundColor(Context context, String s) {
        SharedPreferences preferences = AppHelper.getPrefs(context);
        if (s != null && !"".equalsIgnoreCase(s)) {
            return preferences.getInt("pkey_android_rec_background_color_"
                    + AppHelper.getKeySuffix(context, "pkey_android_rec_background_color", s),
                    preferences.getInt("pkey_android_rec_background_color", defaultAndroidRecBackgroundColor));
        }
        return preferences.getInt("pkey_android_rec_background_color", defaultAndroidRecBackgroundColor);
    }

    /**
     * The final default is opaque white (defaultAndroidSendBackgroundColor).
     */
    public static int getAndroidSendBackgroundColor(Context context, String s) {
        SharedPreferences preferences = AppHelper.getPrefs(context);
        if (s != null && !"".equalsIgnoreCase(s)) {
            return preferences.getInt("pkey_android_send_background_color_"
                    + AppHelper.getKeySuffix(context, "pkey_android_send_background_color", s),
                    preferences.getInt("pkey_android_send_background_color", defaultAndroidSendBackgroundColor));
        }
        return preferences.getInt("pkey_android_send_background_color", defaultAndroidSendBackgroundColor);
    }

    /**
     * The final default is opaque black (defaultAndroidRecFontColor).
     */
    public static int getAndroidRecFontColor(Context context, String s) {
        SharedPreferences preferences = AppHelper.getPrefs(context);
        if (s != null && !"".equalsIgnoreCase(s)) {
            return preferences.getInt("pkey_android_rec_font_color_" + AppHelper.getKeySuffix(context, "pkey_android_rec_font_color", s),
                    preferences.getInt("pkey_android_rec_font_color", defaultAndroidRecFontColor));
        }
        return preferences.getInt("pkey_android_rec_font_color", defaultAndroidRecFontColor);
    }

    public static int getAndroidSendFontColor(Context context, String s) {
        SharedPreferences preferences = AppHelper.getPrefs(context);
        if (s != null && !"".equalsIgnoreCase(s)) {
            return preferences.getInt("pkey_android_send_font_color_" + AppHelper.getKeySuffix(context, "pkey_android_send_font_color", s),
                    preferences.getInt("pkey_android_send_font_color", defaultAndroidSendFontColor));
        }
        return preferences.getInt("pkey_android_send_font_color", defaultAndroidSendFontColor);
    }

    public static int getAndroidDatetimeFontColor(Context context, String s) {
        SharedPreferences preferences = AppHelper.getPrefs(context);
        if (s != null && !"".equalsIgnoreCase(s)) {
            return preferences.getInt("pkey_android_datetime_font_color_"
                    + AppHelper.getKeySuffix(context, "pkey_android_datetime_font_color", s),
                    preferences.getInt("pkey_android_datetime_font_color", defaultAndroidSendFontColor));
        }
        return preferences.getInt("pkey_android_datetime_font_color", defaultAndroidDatetimeFontColor);
    }

    /**
     * Defaults to false through the boxed defaultBubbleShowDate, which is unboxed here.
     */
    public static boolean isBubbleShowDate(Context context, String s) {
        SharedPreferences preferences = AppHelper.getPrefs(context);
        if (s != null && !"".equalsIgnoreCase(s)) {
            return preferences.getBoolean("pkey_bubble_showdate_" + AppHelper.getKeySuffix(context, "pkey_bubble_showdate", s),
                    preferences.getBoolean("pkey_bubble_showdate", defaultBubbleShowDate));
        }
        return preferences.getBoolean("pkey_bubble_showdate", defaultBubbleShowDate);
    }

    /**
     * Starts from "large". If the skin lookup throws, the exception is dropped and "large" stays
     * as the default; otherwise the skin's "contact_picture_in_message_item" value replaces it.
     * The per-skin key is dispPicForConvKey + "_" + suffix.
     */
    public static String getDispPicForConv(Context context, String s) {
        SharedPreferences preferences = AppHelper.getPrefs(context);
        String defaultValue = AppPreferences.defaultDispPicForConv;
        try {
            defaultValue = AppHelper.getSkinString("contact_picture_in_message_item");
        } catch (Exception e) {}
        if (s != null && !"".equalsIgnoreCase(s)) {
            String s1 = AppHelper.getKeySuffix(context, dispPicForConvKey, s);
            return preferences.getString(dispPicForConvKey + "_" + s1, preferences.getString(dispPicForConvKey, defaultValue));
        }
        return preferences.getString(dispPicForConvKey, defaultValue);
    }

    /**
     * The per-skin then global fallback, ending in 0xFF2848FF. getOutgoingTextLinkColor has the
     * same shape under its own keys.
     */
    public static int getIncomingTextLinkColor(Context context, String s) {
        SharedPreferences preferences = AppHelper.getPrefs(context);
        if (s != null && !"".equalsIgnoreCase(s)) {
            return preferences.getInt("pkey_incoming_textlink_color_" + AppHelper.getKeySuffix(context, "pkey_incoming_textlink_color", s),
                    preferences.getInt("pkey_incoming_textlink_color", -14137089));
        }
        return preferences.getInt("pkey_incoming_textlink_color", -14137089);
    }

    public static int getOutgoingTextLinkColor(Context context, String s) {
        SharedPreferences preferences = AppHelper.getPrefs(context);
        if (s != null && !"".equalsIgnoreCase(s)) {
            return preferences.getInt("pkey_outgoing_textlink_color_" + AppHelper.getKeySuffix(context, "pkey_outgoing_textlink_color", s),
                    preferences.getInt("pkey_outgoing_textlink_color", -14137089));
        }
        return preferences.getInt("pkey_outgoing_textlink_color", -14137089);
    }

    /**
     * A single global boolean, not per skin, defaulting to false.
     */
    public static boolean isBubbleTransposition(Context context) {
        return AppHelper.getPrefs(context).getBoolean("bubble_transposition", false);
    }

    /**
     * Reads only the global key and parses it as an int, so a stored non-numeric string throws
     * NumberFormatException. With nothing stored, "0" gives 0.
     */
    public static int getProgressIcon(Context context) {
        return Integer.parseInt(AppHelper.getPrefs(context).getString(progressIconKey, defaultProgressIcon));
    }

    /**
     * Per skin, using progressIconKey + "_" + suffix. It returns the raw string, and "0" is the
     * final default.
     */
    public static String getProgressIconValue(Context context, String s) {
        SharedPreferences preferences = AppHelper.getPrefs(context);
        if (s != null && !"".equalsIgnoreCase(s)) {
            String s1 = AppHelper.getKeySuffix(context, progressIconKey, s);
            return preferences.getString(progressIconKey + "_" + s1, preferences.getString(progressIconKey, defaultProgressIcon));
        }
        return preferences.getString(progressIconKey, defaultProgressIcon);
    }

    /**
     * Parses the per-skin value, so the same NumberFormatException applies. The result is meant as
     * an index into progressIconNames and progressIconResources.
     */
    public static int getProgressIconIndex(Context context, String s) {
        return Integer.parseInt(getProgressIconValue(context, s));
    }

    /**
     * The caller supplies the final default i, which is returned only when neither the per-skin
     * nor the global key is stored.
     */
    public static int getRecFontColor(Context context, String s, int i) {
        SharedPreferences preferences = AppHelper.getPrefs(context);
        if (s != null && !"".equalsIgnoreCase(s)) {
            return preferences.getInt("pkey_rec_font_color_" + AppHelper.getKeySuffix(context, "pkey_rec_font_color", s),
                    preferences.getInt("pkey_rec_font_color", i));
        }
        return preferences.getInt("pkey_rec_font_color", i);
    }

    /**
     * The same fallback chain as getRecFontColor, under "pkey_send_font_color". The start and end
     * gradient colours below follow it too.
     */
    public static int getSendFontColor(Context context, String s, int i) {
        SharedPreferences preferences = AppHelper.getPrefs(context);
        if (s != null && !"".equalsIgnoreCase(s)) {
            return preferences.getInt("pkey_send_font_color_" + AppHelper.getKeySuffix(context, "pkey_send_font_color", s),
                    preferences.getInt("pkey_send_font_color", i));
        }
        return preferences.getInt("pkey_send_font_color", i);
    }

    public static int getRecStartColor(Context context, String s, int i) {
        SharedPreferences preferences = AppHelper.getPrefs(context);
        if (s != null && !"".equalsIgnoreCase(s)) {
            return preferences.getInt("pkey_rec_start_color_" + AppHelper.getKeySuffix(context, "pkey_rec_start_color", s),
                    preferences.getInt("pkey_rec_start_color", i));
        }
        return preferences.getInt("pkey_rec_start_color", i);
    }

    public static int getRecEndColor(Context context, String s, int i) {
        SharedPreferences preferences = AppHelper.getPrefs(context);
        if (s != null && !"".equalsIgnoreCase(s)) {
            return preferences.getInt("pkey_rec_end_color_" + AppHelper.getKeySuffix(context, "pkey_rec_end_color", s),
                    preferences.getInt("pkey_rec_end_color", i));
        }
        return preferences.getInt("pkey_rec_end_color", i);
    }

    public static int getSendStartColor(Context context, String s, int i) {
        SharedPreferences preferences = AppHelper.getPrefs(context);
        if (s != null && !"".equalsIgnoreCase(s)) {
            return preferences.getInt("pkey_send_start_color_" + AppHelper.getKeySuffix(context, "pkey_send_start_color", s),
                    preferences.getInt("pkey_send_start_color", i));
        }
        return preferences.getInt("pkey_send_start_color", i);
    }

    public static int getSendEndColor(Context context, String s, int i) {
        SharedPreferences preferences = AppHelper.getPrefs(context);
        if (s != null && !"".equalsIgnoreCase(s)) {
            return preferences.getInt("pkey_send_end_color_" + AppHelper.getKeySuffix(context, "pkey_send_end_color", s),
                    preferences.getInt("pkey_send_end_color", i));
        }
        return preferences.getInt("pkey_send_end_color", i);
    }

    /**
     * i must be 0 to 7, matching progressIconNames. Any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int getProgressIconResource(int i) {
        return progressIconResources[i];
    }

    public static boolean isConstantItemBackground() {
        // True only when the skin's "conversation_item_background_mode" is "constant", compared
        // case-insensitively.
        if ("constant".equalsIgnoreCase(AppHelper.getSkinString("conversation_item_background_mode"))) {
            return true;
        }
        return false;
    }

    /**
     * In constant-background mode, every colour counts as the default. Otherwise only an exact
     * match with the skin's incoming bubble colour does. For example, a skin colour of 0xFFFFFFFF
     * and i == -1 gives true.
     */
    public static boolean isDefaultIncomingBubbleColor(int i) {
        if (isConstantItemBackground()) {
            return true;
        }
        return i == AppHelper.getSkinColor("conversation_incoming_bubble_color");
    }

    /**
     * Mirrors isDefaultIncomingBubbleColor, using the skin's outgoing bubble colour.
     */
    public static boolean isDefaultOutgoingBubbleColor(int i) {
        if (isConstantItemBackground()) {
            return true;
        }
        return i == AppHelper.getSkinColor("conversation_outgoing_bubble_color");
    }

    /**
     * A global setting, true when unset.
     */
    public static boolean isUsingRecentSmile(Context context) {
        return AppHelper.getPrefs(context).getBoolean("pref_using_recent_smile", true);
    }

    public static String getSmileys(Context context) {
        // With a null skin, getSmileysFor reads only the global smiley key.
        return getSmileysFor(context, null);
    }

    /**
     * Smiley theme for the skin s: "velrodex" (the built-in yo_* set), "system" or "custom"; the
     * stored smiley set (getSmileysFor), "velrodex" when none is stored.
     */
    public static String getBrandName(Context context, String s) {
        String name = getSmileysFor(context, s);
        return name != null ? name : "velrodex";
    }

    /**
     * Package of the custom smiley set for the skin s, under smileysKey; null when none is stored.
     */
    public static String getRecentSmileValue(Context context, String s) {
        SharedPreferences preferences = AppHelper.getPrefs(context);
        if (s != null && !"".equalsIgnoreCase(s)) {
            return preferences.getString(smileysKey + "_" + AppHelper.getKeySuffix(context, smileysKey, s), preferences.getString(smileysKey, null));
        }
        return preferences.getString(smileysKey, null);
    }

    /**
     * Unlike the other per-skin getters, an empty (non-null) s still takes the per-skin branch,
     * and the suffix comes from AppHelper.getSmileyKeySuffix rather than getKeySuffix. The final
     * default is null.
     */
    public static String getSmileysFor(Context context, String s) {
        SharedPreferences preferences = AppHelper.getPrefs(context);
        if (s == null) {
            return preferences.getString(smileyPrefKey, null);
        }
        return preferences.getString(smileyPrefKey + "_" + AppHelper.getSmileyKeySuffix(context, s), preferences.getString(smileyPrefKey, null));
    }

    /**
     * Returns the commit result, so callers can tell whether the change was stored.
     */
    public static boolean setShowFilePanel(Context context, boolean z) {
        SharedPreferences.Editor editor = AppHelper.getPrefs(context).edit();
        editor.putBoolean("show_file_panel", z);
        return editor.commit();
    }

    public static boolean isShowFilePanel(Context context) {
        return AppHelper.getPrefs(context).getBoolean("show_file_panel", true);
    }

    /**
     * Per-skin key enableSmileyKey + "_" + suffix, then the global key, then true. The boxed
     * default is unboxed for getBoolean, and the result is boxed again on return.
     */
    public static Boolean isSmileyEnabled(Context context, String s) {
        SharedPreferences preferences = AppHelper.getPrefs(context);
        if (s != null && !"".equalsIgnoreCase(s)) {
            String s1 = AppHelper.getKeySuffix(context, enableSmileyKey, s);
            return preferences.getBoolean(enableSmileyKey + "_" + s1, preferences.getBoolean(enableSmileyKey, defaultEnableSmiley));
        }
        return preferences.getBoolean(enableSmileyKey, defaultEnableSmiley);
    }

    /**
     * Writes the per-skin key for a non-empty s, otherwise the global key. The global value then
     * serves as the fallback for skins without their own value.
     */
    public static void setSmileyEnabled(Context context, String s, boolean z) {
        SharedPreferences.Editor editor = AppHelper.getPrefs(context).edit();
        if (s != null && !"".equalsIgnoreCase(s)) {
            String s1 = AppHelper.getKeySuffix(context, enableSmileyKey, s);
            editor.putBoolean(enableSmileyKey + "_" + s1, z);
        } else {
            editor.putBoolean(enableSmileyKey, z);
        }
        editor.commit();
    }

    public static boolean setUseNewSkinConfig(Context context, boolean z) {
        SharedPreferences.Editor editor = AppHelper.getPrefs(context).edit();
        editor.putBoolean("use_new_skin_config", z);
        return editor.commit();
    }

    public static boolean isUseNewSkinConfig(Context context) {
        return AppHelper.getPrefs(context).getBoolean("use_new_skin_config", false);
    }

    /**
     * Stored as an int: 1 (the default) or 0, as written by setShowLoginGuide. Any other stored
     * int passes through unchanged.
     */
    public static int getShowLoginGuide(Context context) {
        return AppHelper.getPrefs(context).getInt("showloginguide", 1);
    }

    public static boolean setShowLoginGuide(Context context, boolean z) {
        SharedPreferences.Editor editor = AppHelper.getPrefs(context).edit();
        editor.putInt("showloginguide", z ? 1 : 0);
        return editor.commit();
    }

    public static boolean isShowUseHelp(Context context) {
        return AppHelper.getPrefs(context).getBoolean("show_use_help", true);
    }

    public static boolean setShowUseHelp(Context context, boolean z) {
        SharedPreferences.Editor editor = AppHelper.getPrefs(context).edit();
        editor.putBoolean("show_use_help", z);
        return editor.commit();
    }

    /**
     * The per-skin then global fallback, with "iphone" as the final default.
     */
    public static String getEmojiEncoding(Context context, String s) {
        SharedPreferences preferences = AppHelper.getPrefs(context);
        if (s != null && !"".equalsIgnoreCase(s)) {
            return preferences.getString("pref_emoji_encoding_" + AppHelper.getKeySuffix(context, "pref_emoji_encoding", s),
                    preferences.getString("pref_emoji_encoding", "iphone"));
        }
        return preferences.getString("pref_emoji_encoding", "iphone");
    }

    /**
     * The resource is "1_AndroidPad_" followed by AppHelper's device id, so it stays the same
     * across calls on one device. It is logged at debug level on each call.
     */
    public static String getXmppResource() {
        String s = "1_AndroidPad_" + AppHelper.getDeviceId(HcSmsPadApp.getContext());
        Logger2.logDebug("", "xmpp resource:" + s);
        return s;
    }

    /**
     * Builds username@domain/resource. For example, user "user1" and device id "abc" give "user1@"
     * + domain + "/1_AndroidPad_abc". An empty username yields a JID that starts with "@".
     */
    public static String getXmppJid() {
        String s = getXmppResource();
        String s1 = getUsername(HcSmsPadApp.getContext()) + "@" + getXmppDomain(HcSmsPadApp.getContext());
        if (s != null) {
            s1 = s1 + "/" + s;
        }
        Logger2.logDebug("", "xmpp jid:" + s1);
        return s1;
    }

    /**
     * Same bare JID as getXmppJid, but with a caller-chosen resource. Passing null returns the JID
     * without a "/resource" part.
     */
    public static String getXmppJidWithResource(String s) {
        String s1 = getUsername(HcSmsPadApp.getContext()) + "@" + getXmppDomain(HcSmsPadApp.getContext());
        if (s != null) {
            s1 = s1 + "/" + s;
        }
        Logger2.logDebug("", "xmpp jid:" + s1);
        return s1;
    }

    /**
     * These values live in a separate preferences file named "anywhere_" plus the current
     * username. Each account keeps its own last-connect value, and an empty username shares the
     * file "anywhere_".
     */
    public static void setAnywhereLastConnect(Context context, String s) {
        SharedPreferences.Editor editor = AppHelper.getNamedPrefs(context, "anywhere_" + getUsername(context)).edit();
        editor.putString("anywhere_last_connect", s);
        editor.commit();
    }

    public static String getAnywhereLastConnect(Context context) {
        return AppHelper.getNamedPrefs(context, "anywhere_" + getUsername(context)).getString("anywhere_last_connect", "");
    }

    /**
     * Reads from the per-user "anywhere_" file. The result is false when unset, through the boxed
     * defaultDeviceUpload.
     */
    public static boolean isDeviceUploaded(Context context) {
        return AppHelper.getNamedPrefs(context, "anywhere_" + getUsername(context)).getBoolean("device_upload", defaultDeviceUpload);
    }

    public static void setDeviceUploaded(Context context, boolean z) {
        SharedPreferences.Editor editor = AppHelper.getNamedPrefs(context, "anywhere_" + getUsername(context)).edit();
        editor.putBoolean("device_upload", z);
        editor.commit();
    }

    /**
     * Returns null, not an empty list, when nothing is stored or the stored string is empty.
     * Malformed JSON makes Gson throw JsonSyntaxException.
     */
    public static List<ClientInfo> getAwDeviceList(Context context) {
        // The stored device list is logged in full below.
        String string = AppHelper.getNamedPrefs(context, "anywhere_" + getUsername(context)).getString("device_list", null);
        Logger2.logDebug("", "json is " + string + " at getAwDeviceList");
        if (TextUtils.isEmpty(string)) {
            return null;
        }
        // The empty anonymous subclass records List<ClientInfo> as its generic supertype, so getType()
        // can give Gson the element type at runtime.
        return new Gson().fromJson(string, new TypeToken<List<ClientInfo>>() {}.getType());
    }

    /**
     * Only a non-empty list is serialised and stored. A null or empty list leaves any previously
     * stored list in place, so getAwDeviceList keeps returning it. The first element is logged
     * before saving.
     */
    public static void setAwDeviceList(Context context, List<ClientInfo> list) {
        Logger2.logDebug("sam", "do commonconfig setAwDeviceList");
        if (list != null && list.size() > 0) {
            Logger2.logDebug("sam",
                    "commonconfig setAwDeviceList: res=" + list.get(0).getRes() + " ,name:" + list.get(0).getName()
                    + ",info:" + list.get(0).getInfo());
        } else {
            Logger2.logDebug("sam", "commonconfig setAwDeviceList size is zero or null");
        }
        if (list != null && list.size() > 0) {
            String s = new Gson().toJson(list);
            Logger2.logDebug("sam", "save commconfig.setAwDeviceList() gson to json string=" + s);
            SharedPreferences.Editor editor = AppHelper.getNamedPrefs(context, "anywhere_" + getUsername(context)).edit();
            editor.putString("device_list", s);
            editor.commit();
        }
    }

    /**
     * Returns defaultSyncState (0) when no sync state has been stored for the current user.
     */
    public static int getAwSync(Context context) {
        return AppHelper.getNamedPrefs(context, "anywhere_" + getUsername(context)).getInt("sync", defaultSyncState);
    }

    /**
     * Logs the new value at warn level before committing it to the per-user "anywhere_" file.
     */
    public static void setAwSync(Context context, int i) {
        SharedPreferences.Editor editor = AppHelper.getNamedPrefs(context, "anywhere_" + getUsername(context)).edit();
        editor.putInt("sync", i);
        Logger2.logWarn("", "set awsync=" + i, null);
        editor.commit();
    }

    /**
     * Uses a file named just by the username, different from the "anywhere_" file, keyed by
     * username + "sychronTime". It returns 0 when unset.
     */
    public static long getSyncTime(Context context) {
        return AppHelper.getNamedPrefs(context, getUsername(context)).getLong(getSyncTimeKey(context), 0L);
    }

    private static String getSyncTimeKey(Context context) {
        return getUsername(context) + "sychronTime";
    }

    // Only stores the time if it is newer than the saved one
    public static void setSyncTime(Context context, long l) {
        // Stores l only when it is greater than the saved time. For example, with 1000 saved, 900
        // is ignored and 1200 is stored. After clearSyncTime, any l above 0 is stored.
        if (l - getSyncTime(context) > 0L) {
            AppHelper.getNamedPrefs(context, getUsername(context)).edit().putLong(getSyncTimeKey(context), l).commit();
        }
    }

    /**
     * Removes the key, so getSyncTime returns 0 and the next positive setSyncTime value is
     * accepted.
     */
    public static void clearSyncTime(Context context) {
        AppHelper.getNamedPrefs(context, getUsername(context)).edit().remove(getSyncTimeKey(context)).commit();
    }

    public static void resetConnection() {
        // The connection is stopped and the engine shut down before the saved MAC and the XMPP
        // success flag are cleared, so the cleared values are never seen alongside a live
        // connection.
        XmppManager.getInstance().stopService(true);
        XmppService.shutdownEngine(2);
        setMac(HcSmsPadApp.getContext(), "");
        setXmppSuccess(HcSmsPadApp.getContext(), false);
    }

    public static boolean isShowDeviceGuide() {
        // This file is named by getAccountName, not the username, so each call recomputes the
        // account name through hcautz. If the account name cannot be resolved, the lookup targets
        // a different file. The default is true.
        return AppHelper.getNamedPrefs(HcSmsPadApp.getContext(), getAccountName(HcSmsPadApp.getContext())).getBoolean("device_guide", true);
    }

    public static boolean disableDeviceGuide() {
        // Writes false to the account-named file and returns the commit result. isShowDeviceGuide
        // reads it back through the same account name.
        return AppHelper.getNamedPrefs(HcSmsPadApp.getContext(), getAccountName(HcSmsPadApp.getContext())).edit().putBoolean("device_guide", false)
                .commit();
    }

    /**
     * Stored per account name in the same file as the device-guide flag. getUnreadMsgCount returns
     * 0 when it is unset.
     */
    public static void setUnreadMsgCount(int i) {
        AppHelper.getNamedPrefs(HcSmsPadApp.getContext(), getAccountName(HcSmsPadApp.getContext())).edit().putInt("unRead_msgCount", i).commit();
    }

    public static int getUnreadMsgCount() {
        return AppHelper.getNamedPrefs(HcSmsPadApp.getContext(), getAccountName(HcSmsPadApp.getContext())).getInt("unRead_msgCount", 0);
    }

    /**
     * The timestamp is written only when enabling. Turning debug mode off keeps the last enable
     * time.
     */
    public static void setDebugMode(Context context, boolean z) {
        SharedPreferences.Editor editor = AppHelper.getPrefs(context).edit();
        editor.putBoolean("pref_debug_mode", z);
        if (z) {
            editor.putLong("pref_debug_mode_last", System.currentTimeMillis());
        }
        editor.commit();
    }

    public static boolean isFeatureEnabled(Context context) {
        // The debug-log switch written by setDebugMode.
        return AppHelper.getPrefs(context).getBoolean("pref_debug_mode", false);
    }

    /**
     * Host (optionally ":port") of the HTTP service, FileUtil's urls are built from it.
     */
    public static String getHttpHost(Context context) {
        // Falls back to FileUtil.HOST when no HTTP host has been stored.
        return AppHelper.getPrefs(context).getString("hc_http_host", FileUtil.HOST);
    }

    /**
     * After storing, this pushes the host into FileUtil.setHost, so URLs built by FileUtil use it
     * without rereading preferences. The push happens even if commit() fails.
     */
    public static void setHttpHost(Context context, String host) {
        SharedPreferences.Editor editor = AppHelper.getPrefs(context).edit();
        editor.putString("hc_http_host", host);
        editor.commit();
        FileUtil.setHost(host);
    }

    /**
     * Host:port of the remote configuration service.
     */
    public static String getConfigHost(Context context) {
        // Falls back to a built-in host:port when no config host has been stored. setConfigHost
        // only stores a new value and notifies nothing.
        return AppHelper.getPrefs(context).getString("hc_config_host", "203.0.113.10:8183");
    }

    public static void setConfigHost(Context context, String host) {
        SharedPreferences.Editor editor = AppHelper.getPrefs(context).edit();
        editor.putString("hc_config_host", host);
        editor.commit();
    }

    /**
     * The XMPP domain: service name and the domain part of every JID.
     */
    public static String getXmppDomain(Context context) {
        // A built-in default domain applies until "hc_xmpp_domain" is stored. getXmppJid and
        // getXmppJidWithResource read it on every call.
        return AppHelper.getPrefs(context).getString("hc_xmpp_domain", "my.service.example");
    }

    public static String getAppName(Context context, String s) {
        // Ignores both arguments and returns a fixed name.
        return "acmesms";
    }

    public static boolean isAvailable(Context context) {
        // Returns true for any context.
        return true;
    }
}
