/*
 * Holds one SMS or MMS message and its numeric codes, plus static helpers that move message data
 * between server JSON, ContentValues and the local message table. fetchMessages parses the "list"
 * array of a history response into Message2 objects with Gson. saveMessages then turns each one
 * into a message row, a conversation row and MMS part rows and passes them to MessageStore in a
 * single call. The query helpers read one value from ConversationDb.MsgTable and return 0 when no
 * row matches. The display helpers re-decode subjects whose sub_cs is SUB_UTF8 and pass the result
 * through EmojiPluginLoader.
 */
package com.velrodex.sms;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velrodex.annotation.KM;
import com.velrodex.app.hcsmspad.R;
import com.velrodex.hcsmspad.HcSmsPadApp;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@KM
public class Message2 implements Serializable {

    public static final int TYPE_SEND = 2;
    public static final int TYPE_RECEIVE = 1;

    /**
     * Written to the is_receive_ok column: toContentValues stores one of these two values, and
     * markReceiveOk stores 1.
     */
    public static final int IS_RECEIVE_OK = 1;
    public static final int IS_RECEIVE_FAIL = 0;


    /**
     * LOCKED and UNREAD share the value 0; getUnreadCount filters on read=0 and markAsRead writes
     * 1, which equals READED.
     */
    public static final int LOCKED = 0;
    public static final int UNREAD = 0;
    public static final int READED = 1;

    /**
     * isCompleted treats both 0 and 256 as finished, isSending matches 64, and isError matches
     * 128.
     */
    public static final int STATUS_COMPLETED = 0;
    public static final int STATUS_SENDING = 64;
    public static final int STATUS_ERROR = 128;
    public static final int STATUS_DELIVERED = 256;

    public static final int MSG_SMS = 0;
    public static final int MSG_MMS = 1;

    public static final int FROM_TRADITION = 0;
    public static final int FROM_TALK = 1;

    public static final int CONTROL_UNKNOWN = 0; // 未知
    public static final int CONTROL_WEB = 1; // web手机
    public static final int CONTROL_ANDROID_PAD = 2; // 安卓PAD
    public static final int CONTROL_IPAD = 3; // iphone or ipad


    /**
     * When sub_cs equals this value, the subject helpers re-decode the subject as UTF-8 and
     * getDisplayText shows the subject rather than the body.
     */
    public static final int SUB_UTF8 = 106;
    /**
     * ISO-8859-1 maps each char from 0 to 255 to exactly one byte, so getBytes recovers the
     * original bytes before they are decoded again as UTF-8.
     */
    static final String CHARTST_NAME = "ISO-8859-1";

    public static final int MMS_MTYPE_SEND = 0x80;
    public static final int MMS_MTYPE_RECEIVE = 0x84;


    //彩信新增类型
    public static final int MMS_TYPE_TEXT = 1;
    /**
     * getTextContent compares mms_type against these codes to decide which text parts to collect.
     */
    public static final int MMS_TYPE_IMAGE = 2;
    public static final int MMS_TYPE_AUDIO = 3;
    public static final int MMS_TYPE_VIDEO = 4;
    public static final int MMS_TYPE_PPT = 5;
    public static final int MMS_TYPE_VCARD = 6;
    private int mms_type;
    /**
     * Read by saveMessages only when messageType is MSG_MMS. getTextContent iterates it without a
     * null check, so it must be set for the MMS types that method handles.
     */
    private List<MessagePart> parts;
    /**
     * Boxed fields may be null, for example when Gson finds no matching JSON key. Comparisons such
     * as getMessageType() == MSG_MMS unbox them, so callers need messageType and type set.
     */
    private Integer id;

    private Integer conversationid;

    private Integer messageType;

    private Integer type;

    private Integer status;

    private Integer read;

    private Integer locked;
    // text类信息
    private String data;

    private String subject;
    private int sub_cs;

    private String phoneNumber;
    private int m_type;

    private String hash;
    private Integer networkType;
    private Integer deviceId;

    private Integer control;

    private long delivered = 0;

    //Local id
    private Integer localId;

    private Integer localCid;
    /**
     * Stored in, and read back from, the "date" column.
     */
    private long timestamp;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public Integer getConversationid() {
        return conversationid;
    }

    public void setConversationid(Integer conversationid) {
        this.conversationid = conversationid;
    }

    public Integer getMessageType() {
        return messageType;
    }

    public void setMessageType(Integer messageType) {
        this.messageType = messageType;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Integer getRead() {
        return read;
    }

    public void setRead(Integer read) {
        this.read = read;
    }

    public Integer getLocked() {
        return locked;
    }

    public void setLocked(Integer locked) {
        this.locked = locked;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public int getSub_cs() {
        return sub_cs;
    }

    public void setSub_cs(int sub_cs) {
        this.sub_cs = sub_cs;
    }

    public int getM_type() {
        return m_type;
    }

    public void setM_type(int m_type) {
        this.m_type = m_type;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public Integer getNetworkType() {
        return networkType;
    }

    public void setNetworkType(Integer networkType) {
        this.networkType = networkType;
    }

    public Integer getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(Integer deviceId) {
        this.deviceId = deviceId;
    }

    public Integer getControl() {
        return control;
    }

    public void setControl(Integer control) {
        this.control = control;
    }

    public long getDelivered() {
        return delivered;
    }

    public void setDelivered(long delivered) {
        this.delivered = delivered;
    }

    public List<MessagePart> getParts() {
        return parts;
    }

    public void setParts(List<MessagePart> parts) {
        this.parts = parts;
    }

    public Integer getLocalId() {
        return localId;
    }

    public void setLocalId(Integer localId) {
        this.localId = localId;
    }

    public Integer getLocalCid() {
        return localCid;
    }

    public void setLocalCid(Integer localCid) {
        this.localCid = localCid;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Column names differ from field names, for example messageType goes to "messagetype" and
     * timestamp to "date". The server id is written as "_id". localId and localCid are not
     * written. A null boxed field is stored as a null value, and isReceiveOk false becomes
     * is_receive_ok 0.
     */
    public static ContentValues toContentValues(Message2 message2, boolean isReceiveOk) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("network_type", message2.getNetworkType());
        contentValues.put("conversationid", message2.getConversationid());
        contentValues.put("hash", message2.getHash());
        contentValues.put("status", message2.getStatus());
        contentValues.put("subject", message2.getSubject());
        contentValues.put("data", message2.getData());
        contentValues.put("type", message2.getType());
        contentValues.put("messagetype", message2.getMessageType());
        contentValues.put("m_type", message2.getM_type());
        contentValues.put("mms_type", message2.getMms_type());
        contentValues.put("sub_cs", message2.getSub_cs());
        contentValues.put("_id", message2.getId());
        contentValues.put("date", message2.getTimestamp());
        contentValues.put("phonenumber", message2.getPhoneNumber());
        contentValues.put("read", message2.getRead());
        contentValues.put("locked", message2.getLocked());
        contentValues.put("control", message2.getControl());
        contentValues.put("delivered", message2.getDelivered());
        contentValues.put("deviceid", message2.getDeviceId());
        contentValues.put("is_receive_ok", isReceiveOk ? IS_RECEIVE_OK : IS_RECEIVE_FAIL);
        return contentValues;
    }


    public int getMms_type() {
        return mms_type;
    }

    public void setMms_type(int mms_type) {
        this.mms_type = mms_type;
    }

    /**
     * Reads the row the cursor is currently on, so the caller must position the cursor first.
     */
    public static CharSequence getDataText(Cursor cursor, Context context) {
        int dateIndex = cursor.getColumnIndex("data");
        String data = cursor.getString(dateIndex);
        return EmojiPluginLoader.applyEmoji(data, context);
    }

    /**
     * The subject column is read as a blob, decoded with the platform default charset and trimmed.
     * When sub_cs is 106 it is decoded again, so the two chars 'Ã' and '©' (bytes C3 A9) become
     * 'é'.
     */
    public static CharSequence getSubjectText(Cursor cursor, Context context) {
        int subjectIndex = cursor.getColumnIndex("subject");
        byte[] subjectBinary = cursor.getBlob(subjectIndex);

        String subject = null;
        if (subjectBinary != null) {
            subject = new String(subjectBinary).trim();
        }
        int subject_csIndex = cursor.getColumnIndex("sub_cs");
        int subject_cs = cursor.getInt(subject_csIndex);
        if (subject != null && subject_cs == SUB_UTF8) {
            try {
                subject = new String((subject.getBytes(CHARTST_NAME)),
                        "UTF-8");

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return EmojiPluginLoader.applyEmoji(subject, context);
    }

    /**
     * Does the same re-decoding as getSubjectText but takes the values from the object; only a
     * non-null subject is trimmed and converted.
     */
    public static CharSequence getSubjectDisplay(Context context, Message2 msg) {
        int subject_cs = msg.getSub_cs();
        String subject = msg.getSubject();
        if (subject != null) {
            subject = subject.trim();
            if (subject_cs == SUB_UTF8) {
                try {
                    subject = new String((subject.getBytes(CHARTST_NAME)),
                            "UTF-8");

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        return EmojiPluginLoader.applyEmoji(subject, context);
    }

    /**
     * Picks what to show: with sub_cs 106 it shows the subject, or the no_subject string when the
     * subject is empty; with any other sub_cs, such as 0, it shows the body data even if a subject
     * is set.
     */
    public static CharSequence getDisplayText(Context context, Message2 msg) {
        int subject_cs = msg.getSub_cs();
        CharSequence display = null;
        if (subject_cs == SUB_UTF8) {
            if (TextUtils.isEmpty(msg.getSubject())) {
                display = context.getString(R.string.no_subject);
            } else {
                display = getSubjectDisplay(context, msg);
            }
        } else {
            display = msg.getData();
        }
        return EmojiPluginLoader.applyEmoji(display, context);
    }

    /**
     * Counts rows with read=0 and projects only _id. It returns 0 when the query returns null, and
     * closes the cursor even if counting throws.
     */
    public static int getUnreadCount(Context context) {
        int count = 0;
        Cursor c = null;
        try {
            c = context.getContentResolver().query(ConversationDb.MsgTable.CONTENT_URI,
                    new String[]{"_id"}, "read=0", null, null);
            if (c != null) {
                count = c.getCount();
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return count;
    }

    /**
     * Sets read to 1 on the row whose _id equals id and returns the number of rows changed. A null
     * id produces "_id=null", which matches no row.
     */
    public static int markAsRead(Integer id, Context context) {
        ContentValues mContentValues = new ContentValues(1);
        mContentValues.put("read", 1);
        return context.getContentResolver().update(ConversationDb.MsgTable.CONTENT_URI,
                mContentValues, "_id=" + id, null);
    }

    /**
     * Always returns a new object. Its fields are filled only from the first row of
     * queryLatestMessageCursor and stay null or 0 when there is no row.
     */
    public static Message2 getLatestDraft(Context context) {
        Message2 draft = new Message2();
        Cursor c = null;
        try {
            c = MessageStore.queryLatestMessageCursor(context);
            if (c != null && c.moveToFirst()) {
                draft.setData(c.getString(c.getColumnIndex("data")));
                draft.setLocalCid(c.getInt(c.getColumnIndex("local_conversation_id")));
                draft.setPhoneNumber(c.getString(c.getColumnIndex("phonenumber")));
                draft.setSub_cs(c.getInt(c.getColumnIndex("sub_cs")));
                draft.setSubject(c.getString(c.getColumnIndex("subject")));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return draft;
    }

    /**
     * The task is created and queued only when DownloadPolicy allows it; otherwise the request is
     * dropped without notice.
     */
    public static void enqueueDownloadTask(String downloadUrl, String filePath, Context context) {
        if (DownloadPolicy.getInstance().isAllowed()) {
            TaskQueue.Task2 task = TaskQueue.getInstance().createTask(filePath, downloadUrl);
            TaskQueue.getInstance().addTask(task);
        }
    }

    /**
     * Returns whatever WebSmsClient.checkMessageExists reports for the fixed first argument "0",
     * the receiver and the text; nothing else is done here.
     */
    public static boolean sendMessage(Context context, String receiver, String text) {
        return WebSmsClient.checkMessageExists(context, "0", receiver, text);
    }

    public static String getTextContent(Message2 message) {
        StringBuilder sb = new StringBuilder();
        // Because of how || groups, MMS_TYPE_IMAGE qualifies whatever messageType is, while PPT
        // and TEXT qualify only for MSG_MMS messages.
        if ((message.getMessageType() == MSG_MMS && (message.getMms_type() == MMS_TYPE_PPT || message.getMms_type() ==
                MMS_TYPE_TEXT)) || message.getMms_type() == MMS_TYPE_IMAGE) {
            for (MessagePart p : message.getParts()) {
                if (MessagePart.getPartType(p.getCt()) == MessagePart.TYPE_TEXT) {
                    if (p.getText() != null) {
                        sb.append(p.getText());
                    }
                    // TEXT and IMAGE keep only the first text part, while PPT joins every text
                    // part with no separator. For example, parts "a" and "b" give "a" for TEXT and
                    // "ab" for PPT.
                    if (message.getMms_type() == MMS_TYPE_TEXT || message.getMms_type() == MMS_TYPE_IMAGE) {
                        break;
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * A null response returns null, while an empty response or a JSONException returns an empty
     * list. Otherwise Gson maps each element of "list" onto fields by their exact names, such as
     * conversationid and messageType.
     */
    public static List<Message2> fetchMessages(int requestCount, long conversationId, long tempId) {
        Gson gson = new Gson();
        String getMessageUrl = WebSmsClient.getHistoryMessages(HcSmsPadApp.getContext(),
                conversationId, 1, requestCount, tempId);
        if (getMessageUrl != null) {
            try {
                if (!TextUtils.isEmpty(getMessageUrl)) {
                    JSONObject result = new JSONObject(getMessageUrl);
                    JSONArray array = result.getJSONArray("list");
                    List<Message2> messages = gson.fromJson(array.toString(), new TypeToken<List<Message2>>() {
                    }.getType());

                    return messages;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            return null;
        }
        return new ArrayList<>();
    }

    /**
     * Looks up local_id by server _id and returns 0 when no row matches.
     */
    public static long getLocalIdById(long id) {
        ContentResolver resolver = HcSmsPadApp.getContext().getContentResolver();
        Cursor cursor = null;
        long localId = 0;
        try {
            cursor = resolver.query(ConversationDb.MsgTable.CONTENT_URI, new String[]{"local_id"},
                    "_id = " + id, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                localId = cursor.getLong(cursor.getColumnIndex("local_id"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return localId;
    }

    /**
     * Matches on conversationid and takes local_conversation_id from the first returned row, or 0
     * when there is none.
     */
    public static long getLocalConversationId(String id) {
        ContentResolver contentResolver = HcSmsPadApp.getContext().getContentResolver();
        Cursor cursor = null;
        long localConversationId = 0;
        try {
            cursor = contentResolver.query(ConversationDb.MsgTable.CONTENT_URI, new String[]{"local_conversation_id"},
                    "conversationid = " + id, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                localConversationId = cursor.getLong(cursor.getColumnIndex("local_conversation_id"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return localConversationId;
    }

    public static long getMinDate(String cid) {
        ContentResolver contentResolver = HcSmsPadApp.getContext().getContentResolver();
        Cursor cursor = null;
        long minDate = 0;
        try {
            // The aggregate MIN returns one row even when nothing matches. cid is bound through ?,
            // and the condition from MessageSender.midNotEqualsSql is appended after _id.
            cursor = contentResolver.query(ConversationDb.MsgTable.CONTENT_URI,
                    new String[]{"MIN(date) AS " + "minDate", "_id"},
                    "conversationid = ? And _id" + MessageSender
                            .midNotEqualsSql(), new String[]{cid}, null);

            if (cursor != null && cursor.moveToFirst()) {
                minDate = cursor.getLong(cursor.getColumnIndex("minDate"));
                cursor.getLong(cursor.getColumnIndex("_id"));

            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return minDate;
    }

    /**
     * Boxes the result of getMinDate, so the value is never null.
     */
    public static Long getMinDateValue(String id) {
        return getMinDate(id);
    }

    public static long getMaxDate(String cid) {
        ContentResolver contentResolver = HcSmsPadApp.getContext().getContentResolver();
        Cursor cursor = null;
        long maxDate = 0;
        try {
            // Mirrors getMinDate with MAX(date) and the same _id condition, and returns 0 when the
            // cursor has no first row.
            cursor = contentResolver.query(ConversationDb.MsgTable.CONTENT_URI,
                    new String[]{"max(date) as " + "maxDate"}, "conversationid = " + "?And _id" + MessageSender.midNotEqualsSql(), new String[]{cid}, null);
            if (cursor != null && cursor.moveToFirst()) {
                maxDate = cursor.getLong(cursor.getColumnIndex("maxDate"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return maxDate;
    }

    /**
     * Looks up by row _id rather than by conversationid; updateStatus relies on this to find the
     * conversation to resync.
     */
    public static long getLocalConversationIdById(String id) {
        ContentResolver resolver = HcSmsPadApp.getContext().getContentResolver();
        Cursor cursor = null;
        long conversationId = 0;
        try {
            cursor = resolver.query(ConversationDb.MsgTable.CONTENT_URI, new String[]{"local_conversation_id"},
                    "_id = " + id, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                conversationId = cursor.getLong(cursor.getColumnIndex("local_conversation_id"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return conversationId;
    }

    /**
     * Sets is_receive_ok to 1 on the row with that _id and returns the number of rows updated.
     */
    public static int markReceiveOk(String messageId) {
        ContentValues values = new ContentValues();
        values.put("is_receive_ok", 1);
        ContentResolver resolver = HcSmsPadApp.getContext().getContentResolver();
        return resolver.update(ConversationDb.MsgTable.CONTENT_URI, values, "_id=" +
                messageId, null);
    }

    /**
     * Each message is saved in its own call with is_receive_ok 1. The conversation values get the
     * incoming flag when type is TYPE_RECEIVE, and part rows are built only for MSG_MMS messages
     * that have parts. A null list saves nothing.
     */
    public static void saveMessages(List<Message2> messages) {
        if (messages != null) {
            for (int i = 0; i < messages.size(); i++) {
                Message2 messageApi = messages.get(i);
                ContentValues msgValues = Message2.toContentValues(messageApi, true);
                ContentValues conversationValues = MessageStore.getInstance().buildConversationValues(messageApi.getConversationid
                                (),
                        messageApi.getData(), messageApi.getPhoneNumber(), 0, messageApi.getTimestamp(), messageApi.getType() == Message2
                                .TYPE_RECEIVE);

                ArrayList<ContentValues> list = new ArrayList<>();
                if (messageApi.getMessageType() == MSG_MMS) {
                    if (messageApi.getParts() != null) {
                        for (MessagePart part : messageApi.getParts()) {
                            ContentValues values = MessagePart.toContentValues(part);
                            list.add(values);
                        }
                    }
                }

                MessageStore.getInstance().saveMessageWithConversation(HcSmsPadApp.getContext(),
                        conversationValues, msgValues, list);
            }
        }
    }

    /**
     * Counts rows of conversation cid that satisfy the _id condition from MessageSender; it
     * returns 0 when the query returns null.
     */
    public static int countMessages(long cid) {
        ContentResolver resolver = HcSmsPadApp.getContext().getContentResolver();
        int count = 0;
        Cursor cursor = resolver.query(ConversationDb.MsgTable.CONTENT_URI,
                new String[]{"local_id"},
                "conversationid=" + cid + " AND _id" +
                        MessageSender.midNotEqualsSql(), null, null);

        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    /**
     * Only non-null arguments are written, and no update runs when both are null. For example,
     * updateStatus("5", null, 128) changes status only and leaves the conversation untouched.
     */
    public static void updateStatus(String id, Long date, Integer status) {
        ContentValues values = new ContentValues();
        if (status != null) {
            values.put("status", status);
        }

        if (date != null) {
            values.put("date", date);
        }

        if (values.size() > 0) {
            HcSmsPadApp.getContext().getContentResolver().update(ConversationDb.MsgTable.CONTENT_URI, values,
                    "_id = ?", new String[]{id});
        }

        // A new date can change which message is latest, so the conversation is resynced. A result
        // of 0 means no row was found and the resync is skipped.
        if (date != null) {
            long conversationId = getLocalConversationIdById(id);
            if (conversationId > 0) {
                MessageStore.syncConversationLatestMessage(HcSmsPadApp.getContext(), conversationId);
            }
        }
    }

    /**
     * A status of 0 or 256 counts as completed; any value other than 0, 64, 128 or 256 returns
     * false from all three checks.
     */
    public static boolean isCompleted(int status) {
        return status == STATUS_COMPLETED || status == STATUS_DELIVERED;
    }

    public static boolean isSending(int status) {
        return status == STATUS_SENDING;
    }

    public static boolean isError(int status) {
        return status == STATUS_ERROR;
    }
}
