package com.velrodex.sms;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteMmsHelper {

    public static final int MODE_SINGLE = 1;
    public static final int MODE_MULTI = 2;
    public static final int MODE_ALL = 3;
    public static final int MODE_FINAL = MODE_ALL;
    public static final int MODE_LIMIT = 5;

    public static final int STATE_IDLE = 0;
    public static final int STATE_RUNNING = 1;
    public static final int STATE_DONE = 2;
    public static final int RESULT_FAILED = 0;
    public static final int RESULT_OK = 1;
    public static final String REQUEST_TYPE = "rt";

    public static final String REMOTE_SMS_KEY = "remote_sms_123456789abcdef";
    private static final String REMOTE_SMS_DIR = "/smsapp/cached/AndroidPad/.remotesms";
    public static final String REMOTE_SMS_PATH = AppHelper.getSdCardPath() + REMOTE_SMS_DIR + "/";
    public static final String MMS_JSON_FILE = "mms.json";
    public static String WEB_SMS_MSG_URL = FileUtil.p1Url + "/websmsg/";
    public static String WEB_SMS_UPLOAD_URL = FileUtil.p1Url + "/websmsu";
    public static String DEVICE_REPORT_URL = FileUtil.p1Url +"/devr";
    public static String CONTACT_URL = FileUtil.p1Url +"/contact2";

    public static final int STATUS_COMPLETED = 0;
    public static final int STATUS_SENDING = 64;
    public static final int STATUS_DELIVERED = 256;
    public static final int STATUS_ERROR = 128;

    public static final String ID = "id";
    public static final String STATUS = "s";
    public static final String MSG_TYPE = "mt";
    public static final String TYPE = "t";
    public static final String DATE = "d";
    public static final String READ = "r";
    public static final String LOCKED = "l";

    public static final String DELIVERY_DATE = "dd";
    public static final String SENT_TIME = "st";
    public static final String LAST_TIME = "lt";
    public static final String CONTENT = "c";
    public static final String PAGE = "p";
    public static final String PHONE_NUMBER = "pn";
    public static final String NOTE = "nt";
    public static final String DATE_LONG = "date";

    public static final String DETAIL = "d";

    public static final String DATA = "data";
    public static final String CONTENT_TYPE = "c";
    public static final String SUBJECT = "sub";
    public static final String SUBJECT_CHARSET = "sub_cs";
    public static final String MESSAGE_TYPE = "m_type";
    public static final String PARTS = "parts";

    /**
     * Requests a message from the server; a reply of "mms" means a zip was saved
     * and is unpacked, any other reply is parsed as message json.
     */
    public static Message2 downloadMessage(Context context, String mid) throws IOException {
        Message2 msg = null;

        if (!TextUtils.isDigitsOnly(mid) || !mid.equals("0")) {
            String url = WEB_SMS_MSG_URL + mid + "?rt=2&ms=true";
            String fileSaveName = "mms_" + System.currentTimeMillis() + ".z";

            String msgStr = FileUtil.downloadFileWithType(url, REMOTE_SMS_PATH + fileSaveName, AppPreferences.getAccountName(context), AppPreferences.getUsername(context), null);
            Logger2.logNotice("", "get msg as json:" + msgStr.toString());

            if (TextUtils.equals(msgStr, "mms")) {
                msg = unzipMessage(fileSaveName);
            } else {
                msg = parseMessage(msgStr);
            }
        } else {
            Logger2.logMessage("", "mid can not equals 0!");
        }

        return msg;
    }

    /**
     * download mms zip, return zip name
     */
    public static String downloadMmsZip(Context context, String mid) {
        String fileSaveName = "";
        if (!TextUtils.isDigitsOnly(mid) || !mid.equals("0")) {
            String url = WEB_SMS_MSG_URL + mid + "?rt=2";
            fileSaveName = "mms_" + System.currentTimeMillis() + ".z";
            String zipFile = REMOTE_SMS_PATH + fileSaveName;
            FileUtil.downloadFileNoProgress(url, zipFile, AppPreferences.getAccountName(context), AppPreferences.getUsername(context));
            Logger2.logNotice("", "download mms zip:" + zipFile);
        } else {
            Logger2.logMessage("", "mid can not equals 0!");
        }
        return fileSaveName;
    }

    /**
     * Downloads the mms zip of the given message and unpacks it into a message.
     */
    public static Message2 fetchMessage(Context context, String mid) throws IOException {

        Message2 msg = null;
        if (TextUtils.isDigitsOnly(mid) && mid.equals("0")) {
            Logger2.logMessage("", "mid can not equals 0!");
        } else {
            String fileSaveName = downloadMmsZip(context, mid);// build url->download zip file->return zip file name
            msg = unzipMessage(fileSaveName);
        }
        return msg;
    }

    public static Message2 parseMessage(String msgStr) {
        Message2 msg;
        if (TextUtils.isEmpty(msgStr)) {
            Logger2.logNotice("", "message json is empty!");
            msg = null;
        } else {
            Gson gson = new Gson();
            msg = gson.fromJson(msgStr, Message2.class);
        }
        return msg;
    }

    /**
     * Unpacks the downloaded zip, reads mms.json, copies the part files to their
     * saved paths and deletes the zip and its unpacked folder.
     */
    public static Message2 unzipMessage(String fileSaveName) throws IOException {
        Message2 msg;
        if (TextUtils.isEmpty(fileSaveName)) {
            msg = null;
            Logger2.logMessage("", "zipName is null!");
        } else {
            String zipFile = REMOTE_SMS_PATH + fileSaveName;
            String zipDir = REMOTE_SMS_PATH + AppHelper.stripExt(fileSaveName);
            Logger2.logNotice("", "unzip mms zip to:" + zipDir);
            ZipUtil.unzip(zipFile, zipDir);
            Logger2.logNotice("", "unzip mms zip ok!");

            String json = zipDir + "/" + MMS_JSON_FILE;
            Logger2.logNotice("", "mms.json path:" + json);
            String messageJson = FileUtil.readStreamToString(new FileInputStream(json));
            Logger2.logNotice("", "mms.json convert to json string:" + messageJson.toString());

            msg = parseMessage(messageJson);

            for (MessagePart part : msg.getParts()) {
                int type = MessagePart.getPartType(part.getCt());
                if (MessagePart.isImage(part.getCt())) {
                    String localPath = zipDir + "/" + AppHelper.getFileNameFromPath(part.getData(), true);
                    AppHelper.copyFileTo(localPath, part.getRealSavedPath());
                } else if (type == MessagePart.TYPE_VIDEO) {
                    String localPath = zipDir + "/" + AppHelper.getFileNameFromPath(part.getData(), true);
                    AppHelper.copyFileTo(localPath, part.getRealSavedPath());
                } else if (type == MessagePart.TYPE_AUDIO) {
                    String localPath = zipDir + "/" + AppHelper.getFileNameFromPath(part.getData(), true);
                    AppHelper.copyFileTo(localPath, part.getRealSavedPath());
                } else if (type == MessagePart.TYPE_VCARD) {
                    String localPath = zipDir + "/" + AppHelper.getFileNameFromPath(part.getData(), true);
                    AppHelper.copyFileTo(localPath, part.getRealSavedPath());
                }
            }

            AppHelper.deleteFileQuietly(zipFile);
            AppHelper.deleteRecursively(zipDir);
        }
        return msg;
    }

    /**
     * build single sms download url
     */
    public static String buildDownloadUrl(String mid) {
        return new StringBuilder(WebSmsClient.webSmsMsgUrl).append("/0?rt=5&p=").append(mid).toString();
    }

    @SuppressLint("NewApi")
    public static void uploadPadDeviceInfo(Context context) {
        try {
            if (AppPreferences.isDeviceUploaded(context)) {
                Logger2.logMessage("", "pad device info has uploaded");
                return;
            }

            Map<String, Object> info = queryDeviceInfo(context);
            if (info == null || info.isEmpty()) {
                Logger2.logNotice("", "pad device uploading...");

                uploadDeviceInfo(context);

                Logger2.logNotice("", "pad device uploaded");
                AppPreferences.setDeviceUploaded(context, true);
            } else {
                Logger2.logMessage("", "pad device info has uploaded");
                AppPreferences.setDeviceUploaded(context, true);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("NewApi")
    public static Map<String, Object> queryDeviceInfo(Context context) throws JSONException {
        String url = DEVICE_REPORT_URL +"?rt=3"
                + "&uuid=" + AppHelper.getDeviceUuid(context)
                + "&ostype=5";

        String result = FileUtil.getWithDigestAuth(url, AppPreferences.getAccountName(context), AppPreferences.getUsername(context));

        if (TextUtils.isEmpty(result)) {
            Logger2.logMessage("", "device not exist");
            return null;
        }

        JSONObject jsonObject = new JSONObject(result);
        Map<String, Object> info = null;
        if (jsonObject != null && jsonObject.length() > 0) {
            info = new HashMap<String, Object>();
            info.put("name", jsonObject.get("name"));
        }
        return info;
    }

    @SuppressLint("NewApi")
    public static boolean uploadDeviceInfo(Context context) {
        String url = DEVICE_REPORT_URL;

        HashMap<String, String> property = new HashMap<String, String>();
        String serial = "";
        String bootloader = "";
        String fingerprint = Build.FINGERPRINT;
        String radio = Build.RADIO;
        String tags = Build.TAGS;

        try {
            serial = Build.SERIAL;
        } catch (Exception ex) {
        }

        try {
            bootloader = Build.BOOTLOADER;
        } catch (Exception ex) {
        }

        try {
            fingerprint = Build.FINGERPRINT;
        } catch (Exception ex) {
        }

        try {
            radio = Build.RADIO;
        } catch (Exception ex) {
        }

        try {
            tags = Build.TAGS;
        } catch (Exception ex) {
        }

        property.put("rt", "1");
        property.put("name", Build.MODEL);
        property.put("board", Build.BOARD);
        property.put("bootloader", bootloader);
        property.put("brand", Build.BRAND);
        property.put("cpu_abi", Build.CPU_ABI);
        property.put("cpu_abi2", Build.CPU_ABI2);
        property.put("device", Build.DEVICE);
        property.put("display", Build.DISPLAY);
        property.put("fingerprint", fingerprint);
        property.put("hardware", Build.HARDWARE);
        property.put("manufacturer", Build.MANUFACTURER);
        property.put("model", Build.MODEL);
        property.put("product", Build.PRODUCT);
        property.put("radio", radio);
        property.put("serial", serial);
        property.put("tags", tags);

        property.put("imsi", AppHelper.getSubscriberId2(context));
        property.put("imei", AppHelper.getDeviceId2(context));
        property.put("meid", "");
        property.put("isControl", "1");
        property.put("phoneNumber",AppHelper.getLine1Number2(context));
        property.put("OSType", "5");
        property.put("uuid", AppHelper.getDeviceUuid(context));
        property.put("open", "1");
        property.put("token", "");

        FileUtil.postFormWithDigest(url, AppPreferences.getAccountName(context), AppPreferences.getUsername(context), property);

        return true;
    }
}
