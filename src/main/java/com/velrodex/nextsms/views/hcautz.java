/*
 * Singleton wrapper over the hccommon native library. Each Java method turns its strings into
 * default-charset byte arrays, passes each array with its byte length after a data directory path,
 * and turns a returned byte array back into a String, mostly returning null when the native side
 * returns null. initialize must run once with a Context to set that path and run the native setup;
 * before then, the hard-coded default path is used. checkAppAUTZ(Context, String) combines device
 * identifiers with the stored AppPreferences.getMac value, and on success stores a fresh getMac
 * result.
 */
package com.velrodex.nextsms.views;

import android.content.Context;
import android.text.TextUtils;

import com.velrodex.sms.AppUtils;
import com.velrodex.sms.AppPreferences;
import com.velrodex.sms.AppHelper;
import com.velrodex.sms.Logger2;

public class hcautz {
    /**
     * Used until initialize replaces it with AppUtils.getDataPath.
     */
    private String dataPath = "/data/data/com.velrodex.hcsmspad";
    private boolean isInit = false;
    /**
     * Module identifiers passed as the module argument of checkAppAUTZ.
     */
    public static final String MOD_PAD_APP = "pad_app";  // Pad版本
    public static final String MOD_ADFREE = "1";  // 专业版
    public static final String MOD_SETTINGS = "2"; //SMS参数设置和导入导出文件
    public static final String MOD_MESSAGES="3";  //Hide/unHide Private Messages/Conversations;
    public static final String MOD_MMS_MESSAGES="4";// MMS Messages Wifi Forwarding;
    public static final String MOD_MY_THEMES="5";
    public static final String MOD_MY_TEXTS="6";
    public static final String MOD_MY_FAVOURITES="7";
    public static final String MOD_MY_MMSFILES="8";
    public static final String MOD_ECARDS="9";//send MMS
    public static String TEST_IMEI = "11111111111111111";
    public static String TEST_IMSI = "3";

    private boolean mCompressFlag = false;

    private static hcautz mInstance = null;

    /**
     * Loads the native library before the first instance exists; the check is not synchronized.
     */
    public static hcautz getInstance() {
        if (null == mInstance) {
            System.loadLibrary("hccommon");
            mInstance = new hcautz();
        }
        return mInstance;
    }

    public void initialize(Context context) {
        // isInit makes repeat calls no-ops, so the first Context fixes the data path and the
        // native setup.
        if (!isInit) {
            Logger2.init(context);
            dataPath = AppUtils.getDataPath(context);
            Hcsc(context);
            isInit = true;
        }
    }

    public String getUserLoginInfo(String mod, String ver, String imei, String imsi) {
        String sdcard_path = dataPath;
        // Removes the hc_ua file under the data path before the native call runs.
        AppHelper.deleteFileQuietly(dataPath + "//hc_ua");
        byte[] retb = abcdefg(sdcard_path.getBytes(), sdcard_path.getBytes().length, imei.getBytes(), imei.getBytes().length,
                imsi.getBytes(), imsi.getBytes().length, mod.getBytes(), mod.getBytes().length, ver.getBytes(), ver.getBytes().length
        );
        if (null == retb)
            return null;
        return new String(retb);
    }

    public String getUserLoginInfo2(String pass, String phoneNumber, String imei) {
        String sdcard_path = dataPath;
        // The pass argument is not used; the bytes go in the order data path, phoneNumber, imei.
        byte[] retb = cdefghi(sdcard_path.getBytes(), sdcard_path.getBytes().length,
                phoneNumber.getBytes(), phoneNumber.getBytes().length, imei.getBytes(), imei.getBytes().length
        );
        if (null == retb)
            return null;
        return new String(retb);
    }

    public String getUserSignInfo(String pass, String mod, String ver) {
        String sdcard_path = dataPath;
        // Arguments go in the order data path, mod, ver, pass.
        byte[] retb = bcdefgh(sdcard_path.getBytes(), sdcard_path.getBytes().length,
                mod.getBytes(), mod.getBytes().length, ver.getBytes(), ver.getBytes().length,
                pass.getBytes(), pass.getBytes().length
        );
        if (null == retb)
            return null;
        return new String(retb);
    }


    public int userAUTZVerify(String imei, String imsi, String mod, String ver, String user, String pass) {
        String sdcard_path = dataPath;
        int ret = -1;
        // The -1 initial value is always replaced by the native result, which is returned as is.
        ret = defghij(sdcard_path.getBytes(), sdcard_path.getBytes().length,
                imei.getBytes(), imei.getBytes().length,
                imsi.getBytes(), imsi.getBytes().length,
                mod.getBytes(), mod.getBytes().length,
                ver.getBytes(), ver.getBytes().length,
                user.getBytes(), user.getBytes().length,
                pass.getBytes(), pass.getBytes().length
        );
        return ret;
    }


    /**
     * Hidden strings pass through unchanged.
     */
    public String a1(String s) {
        // Returns the input unchanged; processText below does the same.
        return s;
    }

    public String processText(String s) {
        return s;
    }

    public native int Hcsc(Context called);

    public native String HcgP(String a);

    public native int HciP(String a);

    public native byte[] abcdefg(byte[] sdcard_path, int len_sdcard_path,
                                  byte[] imei, int len_imei,
                                  byte[] imsi, int len_imsi,
                                  byte[] mod, int len_mod,
                                  byte[] ver, int len_ver
    );

    public native byte[] cdefghi(byte[] sdcard_path, int len_sdcard_path,
                                  byte[] pass, int len_pass,
                                  byte[] imei, int len_imei
    );

    public native byte[] bcdefgh(byte[] sdcard_path, int len_sdcard_path,
                                  byte[] imei, int len_imei,
                                  byte[] imsi, int len_imsi,
                                  byte[] mod, int len_mod

    );

    public native int defghij(byte[] sdcard_path, int len_sdcard_path,
                               byte[] imei, int len_imei,
                               byte[] imsi, int len_imsi,
                               byte[] mod, int len_mod,
                               byte[] ver, int len_ver,
                               byte[] user, int len_user,
                               byte[] smsc, int len_smsc
    );

    public native int efghijk(byte[] sdcard_path, int len_sdcard_path,
                               byte[] imei, int len_imei,
                               byte[] imsi, int len_imsi,
                               byte[] module, int len_module,
                               byte[] dataString, int len_dataString

    );

    public native byte[] fghijkl();

    /**
     * Succeeds only when the native check returns 0 for the device id, subscriber id, module and
     * stored preference value. Each success overwrites that stored value with getMac(), which may
     * be null.
     */
    public boolean checkAppAUTZ(Context context, String module) {
        //  check autz
        if (0 == checkAppAUTZ(
                AppHelper.getDeviceId(context),
                AppHelper.getSubscriberId2(context),
                module, AppPreferences.getMac(context)
        )
                ) {
            Logger2.logMessage("", "check autz success");
            String mac = getMac();
            AppPreferences.setMac(context, mac);
            return true;
        }
        Logger2.logMessage("", "check autz error");
        return false;
    }

    /**
     * The parameter named datadir goes into the native dataString slot, after dataPath, imei, imsi
     * and module; a null argument throws on getBytes.
     */
    public int checkAppAUTZ(String imei, String imsi, String module, String datadir) {
        return efghijk(dataPath.getBytes(), dataPath.getBytes().length,
                imei.getBytes(), imei.getBytes().length,
                imsi.getBytes(), imsi.getBytes().length,
                module.getBytes(), module.getBytes().length,
                datadir.getBytes(), datadir.getBytes().length
        );
    }

    public String getMac() {
        byte[] retb = fghijkl();
        if (null == retb)
            return null;
        return new String(retb);
    }

    public native byte[] ghijklm(byte[] pdata, int len_pdata);

    public native byte[] hijklmn(byte[] pdata, int len_pdata);

    public native int ijklmno(byte[] pin, int lin,
                               byte[] pout, int lout,
                               byte[] pkey, int keylen,
                               boolean mode);

    /**
     * Passes 16 as the key length whatever AppPreferences.mKey's byte length is. mCompressFlag is
     * private and never changed in this class, so the mode argument is always false.
     */
    public int deCompressfile(String pinfile, String poutfile) {
        Logger2.logMessage("", "inpath length:" + pinfile.getBytes().length);
        Logger2.logMessage("", "outpath length:" + poutfile.getBytes().length);
        return ijklmno(pinfile.getBytes(), pinfile.getBytes().length,
                poutfile.getBytes(), poutfile.getBytes().length,
                AppPreferences.mKey.getBytes(), 16, mCompressFlag);
    }

    public native int jklmnop(byte[] pin, int lin,
                               byte[] pout, int lout,
                               byte[] pkey, int keylen,
                               boolean mode);

    public int compressFile(String pinfile, String poutfile) {
        Logger2.logMessage("", "inpath length:" + pinfile.getBytes().length);
        Logger2.logMessage("", "outpath length:" + poutfile.getBytes().length);
        // Same argument layout as deCompressfile, but calls jklmnop.
        return jklmnop(pinfile.getBytes(), pinfile.getBytes().length,
                poutfile.getBytes(), poutfile.getBytes().length,
                AppPreferences.mKey.getBytes(), 16, mCompressFlag);
    }

    /**
     * True if either module check passes; because of short-circuiting, MOD_MMS_MESSAGES is checked
     * only when MOD_ADFREE fails.
     */
    public boolean isVipMember(Context context) {
        return checkAppAUTZ(context, MOD_ADFREE) || checkAppAUTZ(context, MOD_MMS_MESSAGES);
    }

    /**
     * Needs both checks to pass; MOD_MY_MMSFILES is checked only after MOD_ADFREE passes.
     */
    public boolean isGoldenVipMember(Context context){
        return checkAppAUTZ(context, MOD_ADFREE) && checkAppAUTZ(context, MOD_MY_MMSFILES);
    }

    public String chitoSimpleFirst(String chito) {

        try {
            // Encodes the text as GBK, not the default charset; any exception, such as an
            // unsupported encoding, gives "-1".
            byte[] bt = chito.getBytes("GBK");
            return ChitoSimple(bt, bt.length, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "-1";
    }

    public String chitoSimpleFull(String chito) {

        try {
            byte[] bt = chito.getBytes("GBK");
            // Same as chitoSimpleFirst, except that simple is set to false.
            return ChitoSimple(bt, bt.length, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "-1";
    }

    public boolean userInfoVerify(String user, String pass) {
        String sdcard_path = dataPath;

        // Only the user name is logged; the password is masked.
        Logger2.logMessage("", "user:" + user + " pwd:***");
        // An empty or null user or password returns false without calling native code.
        if (TextUtils.isEmpty(user) || TextUtils.isEmpty(pass))
            return false;
        int ret = klmnopq(sdcard_path.getBytes(), sdcard_path.getBytes().length,
                user.getBytes(), user.getBytes().length,
                pass.getBytes(), pass.getBytes().length
        );
        // A native result of 0 means verified; any other value is logged and gives false.
        if (ret == 0)
            return true;
        Logger2.logMessage("", "ret:" + ret);
        return false;
    }

    public String convertText(String a) {
        // Passes a.length(), the char count, which equals the byte array length only when each
        // char encodes to one byte; a null native result makes new String throw.
        return new String(qrjhou1(a.getBytes(), a.length()));
    }

    public native byte[] qrjhou1(byte[] pa, int len_pa);

    public int compressFileByKey(String key, String pinfile, String poutfile) {
        Logger2.logMessage("", "inpath length:" + pinfile.getBytes().length);
        Logger2.logMessage("", "outpath length:" + poutfile.getBytes().length);
        // The key is md5Hex of the caller's key plus AppPreferences.SUFFIX, and its actual byte
        // length is passed, unlike the fixed 16 used in compressFile.
        String md5Key = AppHelper.md5Hex(key + AppPreferences.SUFFIX);
        return jklmnop(pinfile.getBytes(), pinfile.getBytes().length,
                poutfile.getBytes(), poutfile.getBytes().length,
                md5Key.getBytes(), md5Key.getBytes().length, mCompressFlag);
    }

    public int deCompressFileByKey(String key, String pinfile, String poutfile) {
        Logger2.logMessage("", "inpath length:" + pinfile.getBytes().length);
        Logger2.logMessage("", "outpath length:" + poutfile.getBytes().length);
        // Derives the key the same way as compressFileByKey, but calls ijklmno.
        String md5Key = AppHelper.md5Hex(key + AppPreferences.SUFFIX);
        return ijklmno(pinfile.getBytes(), pinfile.getBytes().length,
                poutfile.getBytes(), poutfile.getBytes().length,
                md5Key.getBytes(), md5Key.getBytes().length, mCompressFlag);
    }

    public native int klmnopq(byte[] sdcard_path, int len_sdcard_path,
                               byte[] user, int len_user,
                               byte[] pass, int len_pass

    );

    /**
     * encrpyt and decrpyt call duanwujie0 and duanwujie1 with AppPreferences.encryptedKeyB;
     * encrpytUrl calls duanwujie0 with encryptedKeyA instead.
     */
    public String encrpyt(String str) {
        return new String(
                duanwujie0(str.getBytes(), str.getBytes().length, AppPreferences.encryptedKeyB.getBytes(), AppPreferences.encryptedKeyB.getBytes().length));
    }

    public String decrpyt(String str) {
        return new String(
                duanwujie1(str.getBytes(), str.getBytes().length, AppPreferences.encryptedKeyB.getBytes(), AppPreferences.encryptedKeyB.getBytes().length));
    }

    public String encrpytUrl(String str) {
        return new String(
                duanwujie0(str.getBytes(),
                        str.getBytes().length, AppPreferences.encryptedKeyA.getBytes(), AppPreferences.encryptedKeyA.getBytes().length));
    }


    public native byte[] lpsr0(byte[] datain, int dlen, byte[] uin, int ulen);

    public native byte[] dwqian0(byte[] datain, int dlen);

    public native byte[] dwqian1(byte[] datain, int dlen);

    public native byte[] duanwujie0(byte[] datain, int dlen, byte[] s_box, int s_box_len);

    public native byte[] duanwujie1(byte[] datain, int dlen, byte[] s_box, int s_box_len);

    public native String ChitoSimple(byte[] buf, int lbuf, boolean simple);

    public native String ChitoSimpleIncludeCode(byte[] buf, int lbuf, boolean simple);

    public String chitoSimpleIncludeCode(String chito, boolean simple) {
        try {
            byte[] bt = chito.getBytes("GBK");
            // The simple argument is ignored; false is always passed to the native call.
            return ChitoSimpleIncludeCode(bt, bt.length, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "-1";
    }

    public String getEncryptPassword(String userName, String password) {
        String sdcard_path = dataPath;
        // A null native result makes new String throw NullPointerException, because the result is
        // not checked before conversion.
        byte[] pfin = binxingjg(sdcard_path.getBytes(), sdcard_path.getBytes().length, userName.getBytes(), userName.getBytes().length, password.getBytes(), password.getBytes().length);
        return new String(pfin);
    }

    public native byte[] binxingjg(byte[] sdcard_path, int len_sdcard_path,
                                   byte[] userName, int len_user,
                                   byte[] userPassWord, int len_pass);
    //应用密码加密和解密
    public String encryptByKey(String str, byte[] key) {
        // Same native pair as encrpyt and decrpyt, but with a caller-supplied key whose full
        // length is passed.
        return new String(
                duanwujie0(str.getBytes(), str.getBytes().length, key, key.length));
    }

    public String decrpytByKey(String str, byte[] key) {
        return new String(
                duanwujie1(str.getBytes(), str.getBytes().length, key, key.length));
    }




}
