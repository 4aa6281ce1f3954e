/*
 * Binds conversation message rows from a cursor into chat bubbles and picks a right- or left-hand
 * layout from the row's type column. newView inflates the layout and stores its child views in a
 * ViewHolder. bindView fills those views; for rows whose messagetype is 1 it queries the part
 * table through loadParts, which hands image, video and audio parts to bindPartImage and vCard
 * parts to fetchPartContent for asynchronous loading. Each bind also leaves a Message2 in
 * messageCache keyed by local_id and forwards bubble taps and long presses to the
 * ItemClickListener with local_id as item id. Edit-mode selection is kept in selectedIds and
 * reapplied on every bind.
 */
package com.velrodex.sms;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrodex.app.hcsmspad.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public class MessageListAdapter extends CursorAdapter {
    /**
     * RIGHT and LEFT are the only values getItemViewType returns, which is why getViewTypeCount is
     * two; RIGHT is 0 and is the outgoing side.
     */
    private static final int LEFT = 1;
    protected static final String TAG = "com.velrodex.sms.hs";
    private static final int RIGHT = 0;
    /**
     * messagetype value that bindView treats as a multipart message, whose text and media come
     * from the part table instead of the row's own text.
     */
    private static final int DEFAULT_MESSAGE_TYPE = 1;
    protected String title;
    protected String summary;
    private ItemClickListener itemClickListener;

    /**
     * When false, bindView clears every row's highlight whatever selectedIds holds.
     */
    private boolean editMode;

    /**
     * Holds the parsed tag values of image views whose last load gave no bitmap; onBitmapLoaded
     * adds an entry on a null result and removes it on success.
     */
    private Hashtable<Integer, Integer> failedImagePositions = new Hashtable<Integer, Integer>();

    public boolean isEditMode() {
        return editMode;
    }

    public void setEditMode(boolean b) {
        editMode = b;
    }

    /**
     * Taken from the bubble's left padding of the most recently inflated layout; bindView doubles
     * it on the tail side, so with 10 a right bubble gets 10,10,20,10 and a left bubble
     * 20,10,10,10.
     */
    private int padding;
    private UserProfile avatarHolder = ProfileManager.getInstance();
    /**
     * Synchronized list of selected local_id values; getSelectedIds hands out this same list, so
     * callers see and change the live selection.
     */
    private List<Long> selectedIds = Collections.synchronizedList(new ArrayList<Long>());
    /**
     * The Message2 built by the latest bind of each local_id; a rebind replaces the entry, and
     * getMessage reads it.
     */
    private Hashtable<Long, Message2> messageCache = new Hashtable<Long, Message2>();

    public MessageListAdapter(Context context, Cursor c) {
        super(context, c, 0);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // getItemViewType moves the cursor to the position it is given, so passing the cursor's
        // own position keeps the later column reads on this row.
        final int cursorPosition = cursor.getPosition();
        cursor.getInt(cursor.getColumnIndex("read"));
        int messageType = cursor.getInt(cursor.getColumnIndex("messagetype"));
        int localId = cursor.getInt(cursor.getColumnIndex("local_id"));
        int conversationId = cursor.getInt(cursor.getColumnIndex("local_conversation_id"));
        int messageId = cursor.getInt(cursor.getColumnIndex("_id"));
        int status = cursor.getInt(cursor.getColumnIndex("status"));
        String phoneNumber = cursor.getString(cursor.getColumnIndex("phonenumber"));
        int mmsType = cursor.getInt(cursor.getColumnIndex("mms_type"));

        final Message2 message = new Message2();

        final ViewHolder holder = (ViewHolder) view.getTag();
        holder.itemView = view;
        holder.localId = localId;
        // Outgoing rows use the go bubble and the user's avatar, falling back to the default head
        // when that bitmap is null or recycled; incoming rows show the contact picture looked up
        // by phone number and conversation.
        if (getItemViewType(cursorPosition) == RIGHT) {

            holder.bubbleView.setBackgroundDrawable(AppHelper.getDrawableById(R.string.dr_xml_bubble_go));
            holder.bubbleView.setPadding(padding, padding, padding * 2, padding);

            if (avatarHolder.avatar != null && !avatarHolder.avatar.isRecycled()) {
                holder.headView.setImageBitmap(avatarHolder.avatar);
            } else {
                holder.headView.setImageDrawable(AppHelper.getDrawableById(R.string.dr_ic_head));
            }
        } else {
            holder.bubbleView.setBackgroundDrawable(AppHelper.getDrawableById(R.string.dr_xml_bubble_come));
            holder.bubbleView.setPadding(padding * 2, padding, padding, padding);
            holder.headView.setImageBitmap(ContactCache.getContactBitmap(phoneNumber, conversationId));

        }
        // Only outgoing rows can show send progress or the warning icon; every branch sets both
        // indicators because a recycled view may still carry another row's state.
        if (getItemViewType(cursorPosition) == RIGHT) {

            if (Message2.isSending(status)) {
                holder.statusIcon.setVisibility(View.GONE);
                holder.sendingView.setVisibility(View.VISIBLE);
            } else if (Message2.isCompleted(status)) {
                holder.statusIcon.setVisibility(View.GONE);
                holder.sendingView.setVisibility(View.GONE);
            } else if (Message2.isError(status)) {
                holder.statusIcon.setVisibility(View.VISIBLE);
                holder.statusIcon.setBackgroundDrawable(AppHelper.getDrawableById(R.string.dr_ic_warning));
                holder.sendingView.setVisibility(View.GONE);
            } else {
                holder.statusIcon.setVisibility(View.GONE);
                holder.sendingView.setVisibility(View.GONE);
            }
        } else {

            holder.statusIcon.setVisibility(View.GONE);
            holder.sendingView.setVisibility(View.GONE);

        }

        long timestamp = mCursor.getLong(cursor.getColumnIndex("date"));
        // values with fewer than 13 digits are in seconds
        if (String.valueOf(timestamp).length() < 13) {
            // A 10-digit value such as 1500000000 becomes 1500000000000, while a 13-digit
            // millisecond value is left as it is; the display format uses a 24-hour clock.
            timestamp = timestamp * 1000;
        }
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateString = formatter.format(new Date(timestamp));
        holder.dateView.setText(dateString);

        CharSequence messageText = Message2.getDataText(cursor, mContext);
        CharSequence subject = Message2.getSubjectText(cursor, mContext);


        message.setMessageType(messageType);
        message.setLocalId(localId);
        message.setId(messageId);
        message.setStatus(status);
        // Appending an empty string turns a null CharSequence into the text null instead of
        // throwing.
        message.setData(messageText + "");
        message.setSubject(subject + "");
        message.setMms_type(mmsType);
        // The cached message keeps the raw date column, not the millisecond value scaled above.
        message.setTimestamp(mCursor.getLong(cursor.getColumnIndex("date")));
        List<MessagePart> parts = null;
        // Multipart rows take their text and media from loadParts. Other rows show their own text:
        // as a vCard bubble when MessageContent parses it as a vCard, otherwise as plain text with
        // the vCard styling removed.
        if (messageType == DEFAULT_MESSAGE_TYPE) {
            ComposeParts compostInfo = null;
            compostInfo = loadParts(localId, holder, message);
            if (compostInfo != null) {
                parts = compostInfo.parts;
            }
        } else {
            holder.mmsView.setVisibility(View.GONE);
            holder.textView.setVisibility(View.VISIBLE);
            MessageContent content = new MessageContent(mContext, "" + messageText);
            content.parse();
            if (content.isVCard()) {
                showContentPart(holder, content);
            } else {
                holder.textView.setText(messageText);
                clearPartView(holder, null);
            }
        }
        message.setParts(parts);
        // Keyed by local_id, so binding the same message again replaces the earlier entry.
        messageCache.put(Long.valueOf(localId), message);
        // Position and id are captured now for the click listeners; getItemId returns local_id, so
        // that is the itemId the listener receives.
        final int itemPosition = mCursor.getPosition();
        final long itemId = getItemId(itemPosition);
        holder.bubbleView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (itemClickListener != null) {
                    return itemClickListener.onItemLongClick2(holder, itemPosition, itemId);
                }
                // Without a listener the long press is still reported as consumed.
                return true;
            }
        });
        holder.bubbleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick2(holder.itemView, itemPosition, itemId);
                }
            }
        });
        // The highlight is set or cleared on every bind because the row view may have been
        // recycled from a selected message.
        if (isEditMode()) {
            if (isSelected(localId)) {
                highlightSelected(view);
            } else {
                clearHighlight(view);
            }
        } else {
            clearHighlight(view);
        }
        // The bubble is reset to wrap content on each bind so sizes left by a previous row are not
        // kept.
        holder.bubbleView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Undoes the vCard styling from showTextPart by removing the text view's padding and
     * background.
     */
    private void clearPartView(ViewHolder holder, Drawable emptyDrawable) {
        holder.textView.setPadding(0, 0, 0, 0);
        holder.textView.setBackgroundDrawable(null);
    }

    /**
     * Shows text on the vCard bubble background and hides the media view; used for vCard content
     * both from plain rows and from parts.
     */
    private void showTextPart(ViewHolder holder, CharSequence text) {
        holder.textView.setVisibility(View.VISIBLE);
        holder.textView.setText(text);
        holder.textView.setBackgroundDrawable(AppHelper.getDrawableById(R.string.dr_bubble_btn_vcard));
        holder.mmsView.setVisibility(View.GONE);
    }

    private void showContentPart(ViewHolder holder, MessageContent content) {
        showTextPart(holder, content.getDisplayText());
    }

    class PartClickListener implements View.OnClickListener {
        private List<MessagePart> parts;
        private int position;
        private int flags;
        private MessageContent content;
        private int partIndex;

        public PartClickListener(List<MessagePart> parts, int position, int partIndex, int flags, MessageContent content) {
            this.parts = parts;
            this.position = position;
            this.partIndex = partIndex;
            this.content = content;
            this.flags = flags;
        }

        @Override
        public void onClick(View v) {
        }
    }

    /**
     * Reads the part rows whose local_mid equals this message's local_id, collects them into a
     * ComposeParts and fills the holder's text and media views. How far it reads depends on
     * mms_type: a slideshow (PPT) binds the first image and stops at a text that follows it, the
     * text type joins every text part, and any other type handles at most two parts and stops at a
     * vCard.
     */
    private ComposeParts loadParts(int localMid, ViewHolder holder, Message2 message) {
        ComposeParts c = new ComposeParts();
        c.mmsType = message.getMms_type();
        c.parts = new ArrayList<MessagePart>();
        // The media view is shown up front; bindPartImage fills it for any image, video or audio
        // part.
        holder.mmsView.setVisibility(View.VISIBLE);

        Cursor cursor = mContext.getContentResolver().query(ConversationDb.PartTable.CONTENT_URI, null, "local_mid = ?", new String[]{"" + localMid}, null);
        Drawable textDrawable = null;
        CharSequence text = null;
        // With no cursor or no rows, text stays null and the text view is hidden below.
        if (cursor != null && cursor.moveToFirst()) {
            boolean patchLoaded = false;
            int otherPartCount = 0;
            do {
                int seq = cursor.getInt(cursor.getColumnIndex("seq"));
                // parts with seq -1 are skipped
                if (seq == -1) {
                    // Inside a do-while, continue jumps to the moveToNext condition, so a skipped
                    // row still advances the cursor and does not count toward otherPartCount.
                    continue;
                }
                String ct = cursor.getString(cursor.getColumnIndex("ct"));
                String cl = cursor.getString(cursor.getColumnIndex("cl"));
                String data = cursor.getString(cursor.getColumnIndex("_data"));
                String datapath = cursor.getString(cursor.getColumnIndex("datapath"));
                int localId = cursor.getInt(cursor.getColumnIndex("local_id"));
                String partText = cursor.getString(cursor.getColumnIndex("text"));
                int mid = cursor.getInt(cursor.getColumnIndex("mid"));
                MessagePart part = new MessagePart();
                part.setMid(mid);
                part.setCl(cl);
                part.setCt(ct);
                part.setData(data);
                part.setLocalId(localId);
                part.setLocalMidId(localMid);
                part.setText(partText);
                // isDownload is the negation of isSaved: it is true when datapath is empty or
                // names no existing file, and it is passed to each loader's request factory.
                boolean isSaved = !TextUtils.isEmpty(datapath) && new File(datapath).exists();
                boolean isDownload = TextUtils.isEmpty(datapath) || !isSaved;
                int type = MessagePart.getPartType(ct);
                int mmType = message.getMms_type();
                // For slideshows only the first image is bound. Text can come before or after it,
                // but the loop breaks only on a text that follows the image, so for rows text,
                // image, text the second text replaces the first.
                if (mmType == Message2.MMS_TYPE_PPT) {
                    if (MessagePart.isImage(ct)) {
                        if (!patchLoaded) {
                            part.setMediaInfo(ct, cl, data);
                            part.setPartIds(localId, localMid);
                            c.parts.add(part);
                            bindPartImage(holder, part, isDownload, mmType);
                            patchLoaded = true;
                        }
                    } else if (type == MessagePart.TYPE_TEXT) {
                        text = MessagePart.getPartText(cursor, mContext);
                        c.parts.add(part);
                        // stop once both the image and the text are present
                        if (patchLoaded) {
                            break;
                        }
                    }

                } else if (mmType == Message2.MMS_TYPE_TEXT) {
                    // Each new part's text is placed in front of what was collected, so parts A
                    // then B give BA.
                    text = text != null ? "" + MessagePart.getPartText(cursor, mContext) + text : MessagePart.getPartText(cursor, mContext);
                    c.parts.add(part);
                } else {
                    // The check runs before the increment, so two parts are handled and the loop
                    // breaks on the third counted row.
                    if (otherPartCount >= 2) {
                        break;
                    }
                    otherPartCount++;
                    if (MessagePart.isImage(ct)) {
                        part.setMediaInfo(ct, cl, data);
                        part.setPartIds(localId, localMid);
                        c.parts.add(part);
                        bindPartImage(holder, part, isDownload, mmType);
                    } else if (type == MessagePart.TYPE_TEXT) {
                        text = MessagePart.getPartText(cursor, mContext);
                        c.parts.add(part);
                    } else if (type == MessagePart.TYPE_VIDEO) {
                        c.parts.add(part);
                        bindPartImage(holder, part, isDownload, mmType);
                    } else if (type == MessagePart.TYPE_AUDIO) {
                        c.parts.add(part);
                        bindPartImage(holder, part, isDownload, mmType);
                    } else if (type == MessagePart.TYPE_VCARD) {
                        c.parts.add(part);
                        textDrawable = AppHelper.getDrawableById(R.string.dr_bubble_btn_vcard);
                        MessageContent content = fetchPartContent(holder, part, isDownload);
                        c.content = content;
                        if (content != null) {
                            text = content.getDisplayText();
                        }
                        // A vCard ends the scan. Its display text, when present, replaces earlier
                        // text, and textDrawable switches the bubble to the vCard style below.
                        break;
                    }
                }
                holder.mmsView.setTag(localMid);

            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            // lastIndex counts every row the query returned, including skipped ones and rows after
            // an early break, so four part rows give 3.
            c.lastIndex = cursor.getCount() - 1;
            cursor.close();
        }
        if (!TextUtils.isEmpty(text)) {
            // A non-empty subject is put before the body through the mms_subject format string,
            // and emoji are applied to the joined text; without a subject the collected text is
            // shown as it is.
            if (!TextUtils.isEmpty(message.getSubject())) {
                String subject = mContext.getString(R.string.mms_subject, message.getSubject()) + text;
                text = EmojiPluginLoader.applyEmoji(subject, mContext);
            }
            holder.textView.setText(text);
            holder.textView.setVisibility(View.VISIBLE);
        } else {
            holder.textView.setVisibility(View.GONE);
        }
        // Only a vCard part sets textDrawable; any other result removes the vCard styling so a
        // recycled view does not keep it.
        if (textDrawable == null) {
            clearPartView(holder, null);
        } else {
            showTextPart(holder, text);
        }
        return c;
    }

    /**
     * Builds a cached VCardCache request keyed by the message's local_mid and tagged with the
     * part's saved path, and returns whatever loadVCard gives back. loadParts stores that as the
     * content and, when it is non-null, uses it as the display text. The callback can also deliver
     * content later.
     */
    private MessageContent fetchPartContent(final ViewHolder holder, final MessagePart part, final boolean isDownload) {

        final ProcessRequest q = (ProcessRequest) VCardCache.getInstance()
                .newRequest(isDownload)
                .setUrl(RemoteMmsHelper.buildDownloadUrl(part.getData()))
                .setCacheEnabled(true)
                .setKey(part.getLocalMidId() + "")
                .setTag(part.getRealSavedPath());
        q.setCallback(new RequestCallback() {
            @Override
            public void onResult(MessageContent content, ProcessRequest request) {
                // The result is applied only when its key, the message's local_mid, still matches
                // the message bound to the row.
                if (request.getKey().equals(String.valueOf(holder.localId))) {
                    if (content != null) {
                        showContentPart(holder, content);
                    }
                }
            }

            @Override
            public void onError(String message) {
                // The delete request for the part's mid is sent only when the request was a
                // download, and it uses the connection's current token.
                if (isDownload) {
                    ChatServiceLauncher.sendSmsDeleteRequest(mContext, ConnectionState.getInstance().getToken(), part.getMid() + "");
                }
            }

            @Override
            public String resolveKey(String key, ProcessRequest requestObject) {
                return key;
            }
        }).setTarget(new SaveCallback() {
            @Override
            public void onSaved(String data, String key) {
                // The saved path is written to every part row of the message, because the filter
                // is local_mid = key; bindPartImage instead updates the single part row by
                // local_id.
                ContentValues values = new ContentValues(1);
                values.put("datapath", data);
                int rows = mContext.getContentResolver().update(
                        ConversationDb.PartTable.CONTENT_URI,
                        values, "local_mid=" + key, null);
                Logger2.logMessage(TAG,
                        "downloadFinish update rows:" + rows
                                + ";savedAbsolutePath:" + data + "\nkey:"
                                + key);
            }
        });
        return VCardCache.getInstance().loadVCard(q);
    }

    /**
     * Loads one image, video or audio part into the holder's media view through a cached
     * BitmapLoader request keyed by the message's local_mid. The request carries loading and error
     * drawables and a save target that records the downloaded path in datapath. Failure drawables
     * are chosen from part type and mms_type, and the callback rounds image corners, turns saved
     * videos into a frame and sizes the view.
     */
    private void bindPartImage(final ViewHolder holder, final MessagePart part, final boolean isDownload, final int mmType) {
        final String data = part.getData();
        final String partId = part.getLocalId() + "";
        final String savedPath = part.getRealSavedPath();
        final String contentType = part.getCt();
        final String key = part.getLocalMidId() + "";

        final BitmapRequest q = (BitmapRequest) BitmapLoader.getInstance()
                .createRequest(isDownload)
                .setImageView(holder.mmsView.getImgView())
                .setLoadingDrawable(AppHelper.getDrawableById(R.string.dr_ic_pic_start))
                .setErrorDrawable(AppHelper.getDrawableById(R.string.dr_ic_pic_failure))
                .setUrl(RemoteMmsHelper.buildDownloadUrl(data))
                .setCacheEnabled(true)
                .setKey(key)
                .setTag(savedPath);
        q.setTarget(new SaveCallback() {
            @Override
            public void onSaved(String data, String key) {
                ContentValues values = new ContentValues(1);
                values.put("datapath", data);
                int rows = mContext.getContentResolver().update(
                        ConversationDb.PartTable.CONTENT_URI,
                        values, "local_id=" + partId, null);
                Logger2.logMessage(TAG,
                        "downloadFinish update rows:" + rows
                                + ";savedAbsolutePath:" + data + "\nkey:"
                                + key);
            }
        });
        int type = MessagePart.getPartType(contentType);

        // Video parts and every slideshow part show the play icon on failure. Audio shows a
        // selector for its side, where view type 0 is the outgoing side, and drops the loading,
        // error and placeholder drawables so only that selector appears.
        if (type == MessagePart.TYPE_VIDEO || mmType == Message2.MMS_TYPE_PPT) {
            q.setFailureDrawable(AppHelper.getDrawableById(R.string.dr_ic_play));
        } else if (type == MessagePart.TYPE_AUDIO) {
            if (getItemViewType(mCursor.getPosition()) == 0) {
                q.setFailureDrawable(AppHelper.getDrawableById(R.string.dr_xml_audio_right_selector));
            } else {
                q.setFailureDrawable(AppHelper.getDrawableById(R.string.dr_xml_audio_left_selector));
            }
            q.setErrorDrawable(null).setLoadingDrawable(null).setPlaceholder(null);
        }
        q.setBitmapCallback(new BitmapCallback() {
            @Override
            public Bitmap transform(Bitmap data) {

                // Images get rounded corners. A video whose saved file exists is replaced by a
                // frame grabbed from that file, scaled down when either side exceeds the media
                // view's max bounds. Anything else passes through unchanged.
                if (MessagePart.isImage(contentType)) {
                    return AppHelper.roundCorners(data);
                } else if (MessagePart.getPartType(contentType) == MessagePart.TYPE_VIDEO) {
                    if (AppHelper.fileExists(savedPath)) {
                        MediaMetadataRetriever media = new MediaMetadataRetriever();
                        media.setDataSource(savedPath);
                        Bitmap bmp = AppHelper.grabVideoFrame(media);
                        try {
                            media.release();
                        } catch (Exception e) {
                        }
                        int maxWidth = holder.mmsView.getMaxWidth();
                        int maxHeight = holder.mmsView.getMaxHeight();
                        if (bmp.getWidth() > maxWidth || bmp.getHeight() > maxHeight) {
                            // extractThumbnail scales and centre-crops to exactly the given size,
                            // so a 1920x1080 frame with 400x400 bounds becomes 400x400.
                            bmp = ThumbnailUtils.extractThumbnail(bmp, maxWidth,
                                    maxHeight);
                        }

                        return bmp;
                    }
                }
                return data;
            }

            @Override
            public void load(String questUrl, String saveAbsolutePath,
                             ImageView targetView) {
                Logger2.logMessage(TAG,
                        "loadBitmap imageLoadStart()~questUrl:" + questUrl
                                + ";saveAbsolutePath:" + saveAbsolutePath
                                + ";");
                // The target is first reset to wrap content; for video and slideshow parts it is
                // then sized to a bitmap already cached under the same key, if there is one.
                ViewGroup.LayoutParams params = targetView.getLayoutParams();
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

                if (MessagePart.getPartType(contentType) == MessagePart.TYPE_VIDEO || mmType == Message2.MMS_TYPE_PPT) {
                    q.setFailureDrawable(AppHelper.getDrawableById(R.string.dr_ic_play));
                    Bitmap bitmap = BitmapLoader.getInstance().getBitmap(
                            q.getKey());
                    if (bitmap != null) {
                        params.height = bitmap.getHeight();
                        params.width = bitmap.getWidth();
                    }
                }
            }

            @Override
            public void onBitmapLoaded(ImageView imageView, Bitmap data) {

                // The image view's tag is parsed as an int to key the failure map. Layout is
                // adjusted only when that value equals the request key, the message's local_mid,
                // so a view now showing another message is left alone.
                int position = Integer.parseInt((String) imageView.getTag());
                if (data == null) {
                    failedImagePositions.put(position, position);
                } else {
                    failedImagePositions.remove(position);
                }
                if (position == Integer.valueOf(q.getKey())) {
                    ViewGroup.LayoutParams params = imageView
                            .getLayoutParams();
                    params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    if ((MessagePart.getPartType(contentType) == MessagePart.TYPE_VIDEO || mmType == Message2.MMS_TYPE_PPT) && data != null) {
                        params.height = data.getHeight();
                        params.width = data.getWidth();

                    }

                }
                Logger2.logMessage(TAG, "loadBitmap~imageLoadFinish()");
            }

            @Override
            public void onError(String msg) {
                if (isDownload) {
                    ChatServiceLauncher.sendSmsDeleteRequest(mContext, ConnectionState.getInstance().getToken(), part.getMid() + "");
                }
            }
        });
        BitmapLoader.getInstance().loadImage(q);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View newView;


        // The layout follows getItemViewType, and views are reused only within one view type, so a
        // recycled view always matches its side.
        if (getItemViewType(cursor.getPosition()) == RIGHT) {
            newView = LayoutInflater.from(mContext).inflate(R.layout.item_compose_right, parent, false);

        } else {
            newView = LayoutInflater.from(mContext).inflate(R.layout.item_compose_left, parent, false);
        }

        ViewHolder holder = new ViewHolder();
        holder.bubbleView = newView.findViewById(R.id.ll_bubble);
        padding = holder.bubbleView.getPaddingLeft();
        holder.headView = (ImageView) newView.findViewById(R.id.compose_head);
        holder.mmsView = (ProgressImageView) newView
                .findViewById(R.id.compose_mms);
        holder.dateView = (TextView) newView.findViewById(R.id.compose_date);
        holder.textView = (TextView) newView.findViewById(R.id.compose_msg);
        holder.statusIcon = (ImageView) newView.findViewById(R.id.iv_msg_status);
        holder.sendingView = newView.findViewById(R.id.pb_msg_sending);
        newView.setTag(holder);
        return newView;
    }

    @Override
    public int getItemViewType(int position) {
        Cursor cursor = getCursor();
        // This moves the adapter's cursor to the position as a side effect. A type of 2 maps to
        // RIGHT and every other value to LEFT.
        cursor.moveToPosition(position);
        int type = cursor.getInt(cursor.getColumnIndex("type"));
        if (type == 2) {
            return RIGHT;
        }
        return LEFT;
    }

    public ItemClickListener getItemClickListener() {
        return itemClickListener;
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Child views are looked up once in newView and stored as the row view's tag; localId is
     * updated on each bind and is what asynchronous vCard results are checked against.
     */
    public class ViewHolder {
        public View bubbleView;
        public ImageView headView;
        public ProgressImageView mmsView;
        public TextView dateView;
        public TextView textView;
        public int localId;
        public View sendingView;
        public ImageView statusIcon;
        public View itemView;

    }

    @Override
    public long getItemId(int position) {
        // Returns the row's local_id, not _id, and returns 0 when there is no cursor or the
        // position is out of range; like getItemViewType, it moves the cursor.
        if (mCursor != null && mCursor.moveToPosition(position)) {
            int id = mCursor.getInt(mCursor
                    .getColumnIndex("local_id"));
            return id;

        }
        return 0;
    }

    public void selectItem(long localId) {
        // The id is added only when it is not already present; the long is boxed to Long for the
        // lookup.
        if (!selectedIds.contains(localId)) {
            selectedIds.add(Long.valueOf(localId));
        }
    }

    public void deselectItem(long localId) {
        // remove is given a Long so it removes by value; remove(int) would remove by index.
        selectedIds.remove(Long.valueOf(localId));
    }

    public boolean isSelected(long localId) {
        return selectedIds.contains(Long.valueOf(localId));
    }

    public int getSelectedCount() {
        return selectedIds.size();
    }

    public void clearSelection() {
        selectedIds.clear();
    }

    public List<Long> getSelectedIds() {
        return selectedIds;
    }

    /**
     * Receives bubble taps and long presses; itemId is the row's local_id, and the long-press
     * return value becomes the bubble listener's result.
     */
    public interface ItemClickListener {
        public void onItemClick2(View itemView, int position, long itemId);

        public boolean onItemLongClick2(ViewHolder v, int position, long itemId);
    }

    /**
     * Must stay at two to match the RIGHT and LEFT values from getItemViewType.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * The argument must be a local_id, the cache key; hasMessage instead converts its argument
     * with getLocalIdById before the lookup.
     */
    public Message2 getMessage(long id) {
        return messageCache.get(id);
    }

    public boolean hasMessage(long id) {
        return messageCache.containsKey(Message2.getLocalIdById(id));
    }

    /**
     * Result of loadParts: the parts it kept, the message's mms_type, the index of the last part
     * row the query returned, and the vCard content when one was found.
     */
    class ComposeParts {
        public List<MessagePart> parts;
        public int mmsType;
        public int lastIndex;
        public int partIndex;
        public MessageContent content;

        private ComposeParts() {
        }
    }


    /**
     * Row background used for selected items in edit mode; clearHighlight removes the row
     * background entirely.
     */
    public void highlightSelected(View view) {
        view.setBackgroundDrawable(AppHelper.getDrawableById(R.string.dr_ic_pitch_selected));
    }

    public void clearHighlight(View view) {
        view.setBackgroundDrawable(null);
    }

}
