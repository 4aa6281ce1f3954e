package com.velrodex.sms;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.File;
import java.io.Serializable;

/**
 * One MMS part: a row of ConversationDb.PartTable, or an entry of the server's "parts" list, which
 * Gson fills by field name. A part's file is kept under RemoteMmsHelper.REMOTE_SMS_PATH with the
 * file name of its _data path.
 */
public class MessagePart implements Serializable {

    /**
     * Part types from getPartType; -1 for any other content type.
     */
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_VCARD = 1;
    public static final int TYPE_JPEG = 2;
    public static final int TYPE_GIF = 3;
    public static final int TYPE_IMAGE = 4;
    public static final int TYPE_VIDEO = 5;
    public static final int TYPE_AUDIO = 6;

    public static final String CT_TEXT = "text/plain";

    private Integer id;
    private int mid;
    private int seq;
    private String ct;
    private String name;
    private int chset;
    private String cd;
    private String fn;
    private String cid;
    private String cl;
    private int ctt_s;
    private String ctt_t;
    private String data;
    private String text;

    private int localId;
    private int localMidId;
    private String dataPath;

    public int getMid() {
        return mid;
    }

    public void setMid(int mid) {
        this.mid = mid;
    }

    public int getSeq() {
        return seq;
    }

    public String getCt() {
        return ct;
    }

    public void setCt(String ct) {
        this.ct = ct;
    }

    public void setChset(int chset) {
        this.chset = chset;
    }

    public String getCid() {
        return cid;
    }

    public String getCl() {
        return cl;
    }

    public void setCl(String cl) {
        this.cl = cl;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Makes this the text/plain part at position seq.
     */
    public void setText(String text, int seq) {
        this.ct = CT_TEXT;
        this.text = text;
        this.seq = seq;
    }

    public int getLocalId() {
        return localId;
    }

    public void setLocalId(int localId) {
        this.localId = localId;
    }

    public int getLocalMidId() {
        return localMidId;
    }

    public void setLocalMidId(int localMidId) {
        this.localMidId = localMidId;
    }

    public String getDataPath() {
        return dataPath;
    }

    public void setDataPath(String dataPath) {
        this.dataPath = dataPath;
    }

    public void setMediaInfo(String ct, String cl, String data) {
        this.ct = ct;
        this.cl = cl;
        this.data = data;
    }

    public void setPartIds(int localId, int localMidId) {
        this.localId = localId;
        this.localMidId = localMidId;
    }

    /**
     * Makes this the part of a picked image: its type and file name come from the image, and the
     * file name is also the data, so getRealSavedPath is where the image is copied for sending.
     */
    public void setUriImage(ImageResizer image) {
        this.ct = image.getContentType();
        this.cl = image.getFileName();
        this.data = image.getFileName();
    }

    /**
     * The local file of this part, or null when the part has no data.
     */
    public String getRealSavedPath() {
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        return RemoteMmsHelper.REMOTE_SMS_PATH + new File(data).getName();
    }

    /**
     * A new file path, named by the current time, for a picture taken to be attached. It is next
     * to, not inside, the parts directory, so copying it to its part's path is a real copy.
     */
    public static String getTimeSavePath() {
        return new File(RemoteMmsHelper.REMOTE_SMS_PATH).getParent() + "/" + System.currentTimeMillis() + ".jpg";
    }

    public static int getPartType(String ct) {
        if (ct == null) {
            return -1;
        }
        ct = ct.toLowerCase();
        if (ct.equals("text/x-vcard") || ct.equals("text/vcard")) {
            return TYPE_VCARD;
        } else if (ct.startsWith("text/")) {
            return TYPE_TEXT;
        } else if (ct.equals("image/jpeg") || ct.equals("image/jpg")) {
            return TYPE_JPEG;
        } else if (ct.equals("image/gif")) {
            return TYPE_GIF;
        } else if (ct.startsWith("image/")) {
            return TYPE_IMAGE;
        } else if (ct.startsWith("video/")) {
            return TYPE_VIDEO;
        } else if (ct.startsWith("audio/")) {
            return TYPE_AUDIO;
        }
        return -1;
    }

    public static boolean isImage(String ct) {
        int type = getPartType(ct);
        return type == TYPE_JPEG || type == TYPE_GIF || type == TYPE_IMAGE;
    }

    /**
     * Every part but a text part is sent as a file.
     */
    public static boolean isFileContentType(String ct) {
        return getPartType(ct) != TYPE_TEXT;
    }

    /**
     * The text column of the part row under the cursor, with emoji applied.
     */
    public static CharSequence getPartText(Cursor cursor, Context context) {
        return EmojiPluginLoader.applyEmoji(cursor.getString(cursor.getColumnIndex("text")), context);
    }

    /**
     * Maps the part to its PartTable columns. local_id and local_mid are left to the insert and
     * to MessageStore.
     */
    public static ContentValues toContentValues(MessagePart part) {
        ContentValues values = new ContentValues();
        values.put("_id", part.id);
        values.put("mid", part.mid);
        values.put("seq", part.seq);
        values.put("ct", part.ct);
        values.put("name", part.name);
        values.put("chset", part.chset);
        values.put("cd", part.cd);
        values.put("fn", part.fn);
        values.put("cid", part.cid);
        values.put("cl", part.cl);
        values.put("ctt_s", part.ctt_s);
        values.put("ctt_t", part.ctt_t);
        values.put("_data", part.data);
        values.put("text", part.text);
        return values;
    }
}
