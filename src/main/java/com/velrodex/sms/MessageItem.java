/*
 * Holds one message's display state in public fields and adds helpers that interpret it.
 * parseVCard splits a leading vCard off the body. extractMmsLink pulls a link key and secret out
 * of bracketed tokens in the body; buildMmsLink and findDownloadedFile then use that key and
 * secret. The thumbnail helpers find cached images under a path keyed by an MD5 hex of fileUrl.
 * The four-argument constructor fills in sample preview values, while the cursor constructor only
 * records the box type and whether the cursor is at row 0.
 */
package com.velrodex.sms;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import com.velrodex.app.hcsmspad.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessageItem {
    private static String TAG = MessageItem.class.getSimpleName();

    public enum MessageStatus {
        NONE,
        INFO,
        FAILED,
        PENDING,
        RECEIVED,
        READED, DELETE_WITHOUT_READ
    }

    public Uri messageUri;
    public Context mContext;
    public String type;
    public long id;
    public String address;
    public int boxId;
    public String body;
    public boolean hasVCard = false;
    public String contactName;
    public String dateText;
    public String sentDateText;
    public String receivedDateText;
    public boolean read;
    public MessageStatus status;

    public int boxType;
    public int networkType = 0;
    public int deliveryState = -1;
    public boolean first = false;

    public long startTime = 0;
    public long endTime = 0;
    public int downloadState = 0;
    public int serverState = 0;
    public int downloadProgress = -1;
    public SlideList sendState;
    public String fileName;
    public String fileUrl;
    public String fileInfo;
    public boolean hidden = false;
    public String subject;
    public MediaModel mediaSlide;
    public int attachmentCount;
    public int errorCode;
    public int sendPosition;
    public boolean selected = false;
    public boolean checked = false;
    public int groupIndex = 0;
    public boolean locked;
    public boolean deliveryReport;
    public boolean readReport;
    public boolean android40Style;
    public String suffix;
    public int mErrorType;
    private int fragmentType = 0;

    VCardParser vCardParser = null;

    public MessageItem(Context context, String type, int msgBoxId, String address) {
        mContext = context;
        this.type = type;
        id = 0;
        boxId = msgBoxId;
        read = false;
        this.address = address;
        // boxId 1 picks one preview variant and any other value picks the second; the two bodies
        // differ only in the emoticon suffix.
        if (boxId == 1) {
            body = context.getString(R.string.bubble_preview_text) + ":-)";
            contactName = "Jack";
        } else {
            body = context.getString(R.string.bubble_preview_text) + ";-)";
            contactName = "Alen";
        }
        dateText = "2010-5-17 08:00:05";
        sentDateText = "2010-5-17 08:00:05";
        receivedDateText = "2010-5-17 08:00:05";

        startTime = 0;
        endTime = 120001; // make the delaytime as 120001 make sure delay
                          // happens.
        fragmentType = 1;
    }

    public MessageItem(Context context, String type, Cursor cursor, int msgBoxId) {
        mContext = context;
        boxType = msgBoxId;
        // Only the cursor's position is read; the type argument and the row's columns are not
        // stored here.
        if (cursor.getPosition() == 0) {
            first = true;
        }

    }

    public boolean isLongDelayed() {
        // The gap must be strictly greater than 120000. The preview constructor's 0 to 120001
        // passes by one, while a gap of exactly 120000 does not.
        return endTime - startTime > 120000L;
    }

    public String getAddress() {
        return address;
    }

    public boolean isMms() {
        // The comparison is exact and case-sensitive, so "MMS" does not count.
        return type.equals("mms");
    }

    public boolean isSms() {
        return type.equals("sms");
    }

    public boolean isVelrodex() {
        return type.equals("hc");
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean hasAttachment() {
        return attachmentCount > 0;
    }

    public boolean isSpecial() {
        return boxId == 2;
    }

    public int getFragmentType() {
        return fragmentType;
    }

    public void setFragmentType(int type) {
        fragmentType = type;
    }

    public boolean parseVCard() {
        if (body != null) {
            if (body.contains("BEGIN:VCARD") && body.contains("END:VCARD")) {
                int index;
                // The original body is kept so it can be restored if the parser throws, leaving
                // the item unchanged on failure.
                String backup = body;
                try {
                    vCardParser = new VCardParser(mContext, body);
                    index = body.indexOf("END:VCARD");
                    // Skips the 9 characters of "END:VCARD" plus two more, normally a line break,
                    // counting from the first end marker. For "...END:VCARD\r\nhi" the body
                    // becomes "hi"; if nothing follows, the body becomes empty.
                    index = index + 11;
                    if (index >= body.length()) {
                        body = "";
                    } else {
                        body = body.substring(index);
                    }

                    hasVCard = true;
                    return true;
                } catch (Exception e) {
                    body = backup;
                }
            }

        }
        return false;

    }

    public String getVCardName() {
        if (vCardParser != null) {
            return vCardParser.getName();
        }
        return "";
    }

    public String getVCardData() {

        if (vCardParser != null) {

            return vCardParser.getData();
        }
        return "";
    }

    public int getNetworkType() {
        return networkType;
    }

    private String mmsLinkKey;
    private String mmsLinkSecret;

    public String getMmsLinkKey() {
        return mmsLinkKey;
    }

    public String buildMmsLink() {
        // Both parts are set only after extractMmsLink found a valid link token followed by a
        // second token, so otherwise the result is empty.
        if (!TextUtils.isEmpty(mmsLinkKey) && !TextUtils.isEmpty(mmsLinkSecret)) {
            return FileUtil.resourcesUrl + "/d" + "?l=" + mmsLinkKey + ":"
                    + mmsLinkSecret;
        }
        return "";
    }

    public boolean extractMmsLink() {

        if (!TextUtils.isEmpty(body)) {
            // Matches 6 to 100 characters from the bracketed class (letters, digits, ':', '/',
            // '.', '=', '?' and the literal commas) enclosed in parentheses. The second pattern is
            // the same with square brackets.
            String REG_UBBVALUE = "\\(([a-z,A-Z,:,/,.,=,?,0-9]{6,100})\\)";
            Pattern pattern = Pattern.compile(REG_UBBVALUE);

            REG_UBBVALUE = "\\[([a-z,A-Z,:,/,.,=,?,0-9]{6,100})\\]";
            Pattern pattern2 = Pattern.compile(REG_UBBVALUE);

            Matcher m1 = pattern.matcher(body);
            Matcher m2 = pattern2.matcher(body);

            // Parenthesised tokens take precedence, and square brackets are tried only when no
            // parenthesised token exists. The first token must be the link and the next token of
            // the same style is the secret. If there is no second token the method returns false,
            // but mmsLinkKey has already been set.
            if (m1.find()) {
                Matcher m = m1;
                String urlLine = m.group();
                // Drops the opening and closing bracket characters.
                urlLine = urlLine.substring(1, urlLine.length() - 1);
                if (urlLine.indexOf("http://my.messenger.example/files?link=") != 0) {
                    return false;
                }
                // Exactly one "?link=" must appear. For a prefix followed by "abc123", the two
                // parts give the key "abc123".
                String[] vals = urlLine.split("\\?link=");
                if (vals == null || vals.length != 2) {
                    return false;
                }
                mmsLinkKey = vals[1];
                if (m1.find()) {
                    m = m1;
                    mmsLinkSecret = m.group();
                    mmsLinkSecret = mmsLinkSecret.substring(1, mmsLinkSecret.length() - 1);
                    return true;
                }

            } else if (m2.find()) {
                String urlLine = m2.group();
                urlLine = urlLine.substring(1, urlLine.length() - 1);
                if (urlLine.indexOf("http://my.messenger.example/files?link=") != 0) {
                    return false;
                }
                String[] vals = urlLine.split("\\?link=");
                if (vals == null || vals.length != 2) {
                    return false;
                }
                mmsLinkKey = vals[1];
                if (m2.find()) {
                    mmsLinkSecret = m2.group();
                    mmsLinkSecret = mmsLinkSecret.substring(1, mmsLinkSecret.length() - 1);
                    return true;
                }
            }
        }
        return false;
    }

    public File findDownloadedFile() {
        File file = new File(
                AppHelper.getSdCardPath() + "/messenger/hcmms/");

        if (file.isDirectory()) {
            // Accepts any file whose name starts with the key and returns the first one listed.
            // The listing order is not specified, so with several matches the choice is arbitrary.
            File[] files = file.listFiles(new FilenameFilter() {

                @Override
                public boolean accept(File dir, String filename) {
                    if (!TextUtils.isEmpty(filename)) {
                        return filename.startsWith(mmsLinkKey);
                    }
                    return false;
                }

            });
            if (files != null && files.length > 0) {
                return files[0];
            }

        }
        return null;
    }

    public boolean hasMedia() {

        return attachmentCount > 0;
    }

    public boolean isLocalUrl() {
        if (fileUrl == null) {
            return false;
        }

        // Any URL not starting with "http" counts as local, and "https" URLs also start with
        // "http", so they count as remote.
        return !fileUrl.startsWith("http");

    }

    public boolean needsDownload() {
        // serverState 9 always needs a download; otherwise a download is needed only while
        // downloadState lags serverState.
        if (serverState == 9) {
            return true;
        }
        return downloadState == serverState ? false : true;
    }

    public boolean hasThumbnail() {
        if (!isLocalUrl()) {

            // hasThumbnail and loadThumbnail build the same path, so a true result here predicts
            // that loadThumbnail can find a file.
            String thumb_path = AppHelper.getSdCardPath()
                    + "/messenger/xmms/.thumb/"
                    + AppHelper.md5Hex(fileUrl);
            Logger2.logMessage("", "thumb path:" + thumb_path);

            File thumbFile = new File(thumb_path);
            return thumbFile.exists();

        }

        return false;
    }

    public Bitmap loadThumbnail() {
        if (!isLocalUrl()) {

            String thumb_path = AppHelper.getSdCardPath()
                    + "/messenger/xmms/.thumb/"
                    + AppHelper.md5Hex(fileUrl);
            Logger2.logMessage("", "thumb path:" + thumb_path);

            // Returns null when the file is missing or cannot be decoded.
            return BitmapFactory.decodeFile(thumb_path);

        }

        return null;
    }

    public boolean isVisible() {
        return true;
    }
}
