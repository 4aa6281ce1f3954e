/*
 * Binds conversation rows from a cursor with phonenumber, local_id, date and read columns to list
 * items, using a ViewHolder cached on each view. A list of selected local ids switches a row's
 * head icon and background, and getDisplayName turns a ";"-joined number string into contact
 * names, which also decides whether a row is a group. When a SlideListView is attached, its swipe
 * button asks for confirmation and then starts a DeleteTask for that row's id. mCheckMode picks
 * the row layout only when newView inflates a view.
 */
package com.velrodex.sms;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrodex.app.hcsmspad.R;

import java.util.ArrayList;
import java.util.List;

public class ConversationAdapter extends CursorAdapter {

    /**
     * Passed to setShadowLayer on the user name: blur radius 3 with a 1,1 offset.
     */
    private static final float SHADOW_DX = 1.0f;
    private static final float SHADOW_DY = 1.0f;
    private static final float SHADOW_RADIUS = 3.0f;
    /**
     * Holds local_id values; selectItem skips duplicates, and every lookup is a linear scan.
     */
    private ArrayList<Long> mSelectedIds;
    private boolean mCheckMode = false;

    /**
     * Holds a string resource id, but bindView passes it to AppHelper.getDrawableById as the
     * delete button's background.
     */
    private int mDeleteButtonText;

    private SlideListView mSlideListView;
    public static final String SEPARATOR = ";";
    /**
     * newView fills a holder and stores it with setTag, and bindView reads it back; mDeleteButton
     * stays null for check-mode rows.
     */
    public class ViewHolder {
        TextView mUserName;
        TextView mCountView;
        TextView mContentView;
        TextView mUnreadView;
        TextView mTimeView;
        ImageView mFileView;
        FrameLayout mMediaView;
        public ImageView mHeadView;
        long mLocalId;
        public Button mDeleteButton;
    }

    /**
     * A flags value of 0 turns off CursorAdapter's auto-requery and content-observer registration,
     * so the list changes only when a new cursor is supplied.
     */
    public ConversationAdapter(Context context, Cursor c) {
        super(context, c, 0);
        mContext = context;
        mSelectedIds = new ArrayList<Long>();
        setDeleteButtonText(R.string.dr_btn_delete);
    }

    public void setDeleteButtonText(int strId) {
        mDeleteButtonText = strId;
    }

    public int getDeleteButtonText() {
        return this.mDeleteButtonText;
    }
    /**
     * Installs the swipe-button handler. It does nothing while ConnectionState is not online.
     */
    public void setSlideView(SlideListView slideListView) {
        this.mSlideListView = slideListView;
        this.mSlideListView.setSlideViewListener(new SlideListView.OnSlideClickListener() {

            @Override
            public void onSlideButtonClick(int position) {
                if(!ConnectionState.getInstance().isOnline()){
                    return;
                }

                // The list position counts header views and the adapter's does not; with one
                // header, list position 3 is adapter row 2, and anything outside 0..getCount()-1
                // is ignored.
                int pos = position - mSlideListView.getHeaderViewsCount();
                if (pos < 0 || pos >= getCount()) {
                    return;
                }
                // The id and number are read now and captured for the dialog, so the confirmation
                // acts on the row that was swiped even if the cursor moves later.
                final long id = getItemId(pos);
                final Cursor c = (Cursor) getItem(pos);
                final String number = c.getString(c.getColumnIndex("phonenumber"));
                new ThemedAlertDialog.ThemedAlertBuilder(mContext)
                        .setIconId(android.R.drawable.ic_dialog_alert)
                        .setTitle(getDisplayName(number))
                        .setMessage(getHostActivity().getString(R.string.delete_message_reason))
                        .setPositiveButtonId(R.string.yes,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        List<Long> ids = new ArrayList<Long>();
                                        ids.add(id);
                                        startDeleteTask(ids, new ExecuteCallback() {

                                            private LoadingDialog progressDialog;

                                            @Override
                                            public void onPreExecute() {
                                                progressDialog = AppHelper
                                                        .showLoadingDialog(mContext, null,
                                                                mContext.getString(R.string.deleting));
                                                progressDialog.setCancelable(false);
                                            }

                                            @Override
                                            public void onProgressUpdate(Integer status) {
                                                // This cast and getHostActivity's cast require the
                                                // adapter's context to be an Activity that also
                                                // implements ActionBarHost.
                                                if (((Activity) mContext).isFinishing()) {
                                                    return;
                                                }
                                                progressDialog.dismiss();

                                                // Only status 1 clears the selection; every status
                                                // dismisses the loading dialog.
                                                switch (status.intValue()) {
                                                    case 1:
                                                        clearSelection();
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                        });
                                    }

                                }).setNegativeButtonId(R.string.no, null).show();
            }
        });
    }

    protected ActionBarHost getHostActivity() {
        return (ActionBarHost) mContext;
    }

    public SlideListView getSlideView() {

        return mSlideListView;
    }


    /**
     * When the cursor has been closed, null is returned and no row is built. Otherwise
     * CursorAdapter moves the cursor and calls newView or bindView.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if(mCursor.isClosed()){
            return null;
        }

        return super.getView(position, convertView, parent);
    }

    @Override

    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();



        String number = cursor
                .getString(cursor.getColumnIndex("phonenumber"));

        long localId = cursor.getLong(cursor.getColumnIndex("local_id"));
        long longDate = cursor.getLong(cursor.getColumnIndex("date"));

        String date = formatDate(longDate);

        CharSequence displayName = getDisplayName(number);

        String name = "" + displayName;

        holder.mUserName.setText(name);
        holder.mUserName.setShadowLayer(SHADOW_RADIUS, SHADOW_DX, SHADOW_DY,
                AppHelper.getColorFromStringRes(R.string.col_conversation_shadow_name));
        holder.mTimeView.setText(date);

        // A display name with two or more ";"-separated parts is a group. For example, "x;y"
        // splits into 2 parts and gets the group icon. Because getDisplayName falls back to the
        // raw number, an unresolved "111;222" also counts as a group.
        String[] array = name.split(SEPARATOR);
        boolean isGroup = array != null && array.length > 1;

        // Selected rows get the email icon and the highlight whatever their group state. The else
        // branch clears the background because recycled views may still carry the highlight.
        if (isSelected(localId)) {
            holder.mHeadView.setImageDrawable(AppHelper.getDrawableById(R.string.dr_ic_email));
            setSelectedBackground(view);
        } else {
            if (isGroup) {
                holder.mHeadView.setImageDrawable(AppHelper.getDrawableById(R.string.dr_ic_group));
            } else {

                holder.mHeadView.setImageBitmap(ContactCache.getContactBitmap(number, localId));
            }
            clearBackground(view);
        }
        holder.mLocalId = localId;

        int read = cursor.getInt(cursor.getColumnIndex("read"));

        // read == 0 marks an unread conversation; the two-space text gives the marker view
        // something to size around.
        if (read == 0) {
            holder.mUnreadView.setText("  ");
            holder.mUnreadView.setVisibility(View.VISIBLE);
        } else {
            holder.mUnreadView.setVisibility(View.GONE);
        }

        CharSequence content = Message2.getDataText(cursor, context);

        if (!TextUtils.isEmpty(content)) {
            holder.mContentView.setText(content);
        } else {
            holder.mContentView.setText(R.string.no_subject);
        }

        // Only normal-mode rows have a delete button. The slide view gets the button id and the
        // row's local id so it can restore that row's swipe animation state when views are
        // recycled.
        if(getSlideView()!=null&&holder.mDeleteButton!=null){
            holder.mDeleteButton.setBackgroundDrawable(AppHelper.getDrawableById(mDeleteButtonText));
            holder.mDeleteButton.setTextColor(AppHelper.getColorFromStringRes(R.string.col_conversation_list_date_text_color));

            getSlideView().setAniViewId(holder.mDeleteButton.getId());
            getSlideView().updatePositionAnimation(getItemId(cursor.getPosition()),cursor.getPosition(),holder.mDeleteButton);
        }

    }

    @Override
    public View newView(Context context,Cursor cursor,ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        View view = null;

        if (!mCheckMode) {
            view = LayoutInflater.from(context).inflate(R.layout.item_conversation_normal, null);
            holder.mDeleteButton = (Button)view.findViewById(R.id.del_conversion);

        }else{
            view = LayoutInflater.from(context).inflate(R.layout.item_conversation_check, null);

        }

        holder.mUserName = (TextView) view.findViewById(R.id.conversion_user);
        holder.mCountView = (TextView) view.findViewById(R.id.conversion_count);
        holder.mContentView = (TextView) view.findViewById(R.id.conversion_content);
        holder.mUnreadView = (TextView) view.findViewById(R.id.conversion_unread);
        holder.mFileView = (ImageView) view.findViewById(R.id.conversion_file);
        holder.mMediaView = (FrameLayout) view.findViewById(R.id.conversion_media);
        holder.mTimeView = (TextView) view.findViewById(R.id.conversion_time);
        holder.mHeadView = (ImageView) view.findViewById(R.id.conversion_head);
        view.setTag(holder);
        return view;
    }

    /**
     * Returns the local_id column instead of CursorAdapter's _id, or 0 when getItem returns null.
     * getItem moves the shared cursor to location.
     */
    @Override
    public long getItemId(int location){

        Cursor cursor = (Cursor) getItem(location);
        if(cursor!=null){
            return cursor.getLong(cursor.getColumnIndex("local_id"));
        }
        return 0;
    }



    private String formatDate(long longDate) {
        return AppHelper.formatTimestamp(mContext,longDate, "default");
    }

    /**
     * The name is resolved part by part only when ContactCache knows the whole number string;
     * otherwise the builder stays empty and the number is returned unchanged. For example, if the
     * full string resolves and its two parts map to nameA and nameB, the result is "nameA;nameB".
     */
    private CharSequence getDisplayName(String number) {
        CharSequence displayName = number;
        Contact c = null;
        StringBuilder builder = new StringBuilder();
        if ((c = ContactCache.getContactByNumber(number)) != null) {
            String[] array = number.split(SEPARATOR);
            for (int i = 0; i < array.length; i++) {
                c = ContactCache.getContactByNumber(array[i]);
                builder.append(c.name).append(i == array.length - 1 ? "" : SEPARATOR);
            }

        }
        displayName = builder.toString();
        return TextUtils.isEmpty(displayName) ? number : displayName;
    }

    public void setCheckMode(boolean isCheckMode) {
        mCheckMode = isCheckMode;
    }

    /**
     * Moves mCursor directly. If moveToPosition fails, an empty number and localId 0 go to
     * ContactCache. The group icon must be a BitmapDrawable for the cast to work.
     */
    public Bitmap getHeadBitmap(int position) {
        String name = "";
        String number = "";
        long localId = 0l;
        String[] array = new String[0];
        Cursor cursor = mCursor;
        if (cursor.moveToPosition(position)) {
            number = cursor
                    .getString(cursor.getColumnIndex("phonenumber"));
            localId = cursor.getLong(cursor.getColumnIndex("local_id"));
            CharSequence displayName = getDisplayName(number);
            name = "" + displayName;
            array = name.split(SEPARATOR);
        }
        boolean isGroup = array != null && array.length > 1;
        if (isGroup) {
            return ((BitmapDrawable) AppHelper.getDrawableById(R.string.dr_ic_group)).getBitmap();
        } else {

            return ContactCache.getContactBitmap(number, localId);
        }
    }

    public void selectItem(long id) {
        if (!mSelectedIds.contains(id)) {
            mSelectedIds.add(Long.valueOf(id));
        }
    }

    /**
     * Long.valueOf selects List.remove(Object), so the id is removed by value and never treated as
     * an index.
     */
    public void unselectItem(long id) {
        mSelectedIds.remove(Long.valueOf(id));
    }

    public boolean isSelected(long id) {
        return mSelectedIds.contains(Long.valueOf(id));
    }

    public int getSelectedCount() {
        return mSelectedIds.size();
    }

    public void clearSelection() {
        mSelectedIds.clear();
    }

    /**
     * Returns the live list, so a caller's edits change the selection.
     */
    public List<Long> getSelectedIds() {
        return mSelectedIds;
    }

    public View getHeadView(View convertView) {

        return convertView.findViewById(R.id.conversion_head);
    }

    /**
     * DeleteTask gets 1 as its first argument along with the ids, and is started with an empty
     * String array; results come back through callback.
     */
    public void startDeleteTask(List<Long> ids,ExecuteCallback callback){
        DeleteTask deleteTask = new DeleteTask(1, ids,callback);
        deleteTask.execute(new String[0]);
    }


    public void setSelectedBackground(View itemView) {
        Drawable bg = AppHelper.getDrawableById(R.string.dr_ic_list_selected);

        itemView.setBackgroundDrawable(bg);

    }

    public void clearBackground(View itemView) {
        itemView.setBackgroundDrawable(null);

    }
}
