/*
 * Shows a searchable contact list grouped by company inside a drawer. In view mode a tap opens a
 * conversation with the contact. In pick mode the user ticks several numbers, which go to a
 * SelectionCallback. Each search reads ContactCache and builds a deduplicated list, the section
 * index used by the side ruler, and a fresh ContactAdapter. Row clicks query the contact provider
 * for that person's numbers. Pull-to-refresh runs at most one ContactSyncTask at a time; it syncs
 * with the server and reloads the local contact database before redrawing. onCreateView binds the
 * views before onActivityCreated reads the mode and chooses between the list and the empty upload
 * screen.
 */
package com.velrodex.sms;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velrodex.app.hcsmspad.R;
import com.velrodex.hcsmspad.HcSmsPadApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ContactSelectFragment extends DrawerFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Adapter over one filtered snapshot of contacts that also holds the pick-mode selection
     * state. Each search builds a new adapter, so each new query starts with empty selections.
     */
    class ContactAdapter extends BaseAdapter {
        /**
         * Rows in display order. getView compares neighbouring rows to place company headers, so
         * each company's contacts must sit next to each other to get a single header.
         */
        ArrayList<Contact> contacts = new ArrayList();
        /**
         * Numbers picked across all rows. Only the key set matters, since every stored value is
         * true. Its size drives the count line, and the complete button reads it when building the
         * result.
         */
        public HashMap<String, Boolean> selectedNumbers = new HashMap();
        /**
         * Ticked rows, keyed by index into contacts. getView restores each checkbox from this map
         * because a recycled row would otherwise keep the tick state of the row it last showed.
         */
        public HashMap<Integer, Boolean> selectedPositions = new HashMap();

        /**
         * Copies the given list into the adapter's own list, so later changes to the caller's list
         * do not alter the rows shown.
         */
        public ContactAdapter(ArrayList<Contact> contactslist) {
            // On a new instance the list is still empty, so this loop does nothing and addAll
            // below fills the rows.
            while (contacts.size() != 0) {
                contacts.remove(0);
            }
            contacts.addAll(contactslist);
        }

        @Override
        public int getCount() {
            return contacts.size();
        }

        /**
         * Returns null for every row; the click handlers and getView read contacts directly
         * instead.
         */
        @Override
        public Object getItem(int i) {
            return null;
        }

        /**
         * Every row reports id 0, so ids cannot tell rows apart.
         */
        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * Builds or recycles a row and fills it from contacts at position. It also installs a
         * click handler that captures this row's contact, position and holder, so the dialogs
         * opened later update the right row.
         */
        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            ContactViewHolder contactViewHolder;
            View contentView;

            // New rows are inflated and their child views cached in a ContactViewHolder tag.
            // Recycled rows read the tag back and skip the lookups.
            if (view == null) {
                contentView = getActivity().getLayoutInflater().inflate(R.layout.contact_list_item, null);
                contentView.setBackgroundResource(R.drawable.contact_listitem_bg);
                TextView groupTV = (TextView) contentView.findViewById(R.id.group_tv);
                CheckedTextView checkedTextView = (CheckedTextView) contentView.findViewById(R.id.contact_chktxt);

                // Checkboxes show only when onActivityCreated put the list in multiple choice,
                // which it does in pick mode. This is decided once, when the row is first
                // inflated.
                if (listView.getChoiceMode() == AbsListView.CHOICE_MODE_MULTIPLE) {
                    checkedTextView.setVisibility(View.VISIBLE);
                } else {
                    checkedTextView.setVisibility(View.GONE);
                }

                ImageView avatarView = (ImageView) contentView.findViewById(R.id.img);
                TextView nameTV = (TextView) contentView.findViewById(R.id.contact_name);
                TextView numberTV = (TextView) contentView.findViewById(R.id.contact_numbers);
                // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the dimension resources are applied as
                // raw pixels.
                nameTV.setTextSize(0, getResources().getDimension(R.dimen.textsize3));
                numberTV.setTextSize(0, getResources().getDimension(R.dimen.textsize2));
                groupTV.setTextSize(0, getResources().getDimension(R.dimen.textsize2));

                contactViewHolder = new ContactViewHolder( groupTV,  nameTV,  numberTV,  avatarView,checkedTextView);
                contentView.setTag(contactViewHolder);
            } else {
                contactViewHolder = (ContactViewHolder) view.getTag();
                contentView = view;
            }

            final Contact contact = contacts.get(position);

            if (contact != null) {
                contactViewHolder.nameView.setText(contact.name);
                contactViewHolder.numberView.setText(contact.phoneNumber);

                // always hide then show
                contactViewHolder.groupView.setVisibility(View.GONE);
                // The header text is the contact's company. Its visibility is reset first because
                // a recycled row may have shown a header before.
                contactViewHolder.groupView.setText(contact.company);
                AppHelper.setBackgroundKeepPadding(contactViewHolder.groupView,getDrawable(R.string.dr_contacts_index_bg));

                // A header shows at row 0 and wherever the company differs from the previous row.
                // For example, companies A, A, B give headers at rows 0 and 2. TextUtils.equals
                // treats two null companies as equal.
                if (position > 0) {
                    if (!TextUtils.equals(contacts.get(position - 1).company, contacts.get(position).company)) {
                        contactViewHolder.groupView.setVisibility(View.VISIBLE);
                    }
                }
                if (position == 0) {
                    contactViewHolder.groupView.setVisibility(View.VISIBLE);
                }

                // Uses the contact's own bitmap when present. Otherwise it shows a default avatar
                // that AppHelper picks from the pid.
                Bitmap avatar = contact.getBitmap();
                if (avatar != null) {
                    contactViewHolder.avatarView.setImageBitmap(avatar);
                } else {
                    int resourceId = AppHelper.getAvatarResId(contact.pid);
                    contactViewHolder.avatarView.setImageDrawable(AppHelper.getDrawableById((resourceId)));
                }

                // Only the presence of the position key matters for the tick.
                if (selectedPositions.get(position) == null) {
                    contactViewHolder.checkBox.setChecked(false);
                } else {
                    contactViewHolder.checkBox.setChecked(true);
                }

                final ContactViewHolder finalContactViewHolder = contactViewHolder;
                contentView.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The contact's fields are copied into finals so the dialog
                                // callbacks below can use them after this method returns.
                                final String phoneNumber = contact.phoneNumber;
                                final String pid = "" + contact.pid;
                                final String name = contact.name;

                                // Selects the phone rows of this person by pid. With the per-user
                                // show_mobile preference on, only rows of type 2 are kept,
                                // matching the mobile-only filter used in search.
                                String where = "person" + " = " + pid;
                                if (AppHelper.getBoolPrefDefaultFalse(getActivity(), "show_mobile" + AppPreferences.getUsername(getActivity()))) {
                                    where += " and type = 2";
                                }

                                final ArrayList<String> itemList = new ArrayList();
                                final ArrayList<String> numberList = new ArrayList();
                                // Rows come back ordered by type. numberList and itemList stay
                                // index-aligned: itemList holds the dialog label, such as
                                // "123(Mobile)", and numberList the bare number. The dialog
                                // reports ticks by that shared index.
                                Cursor cursor = getActivity().getContentResolver().query(Uri.parse("content://com.velrodex.hcsmspad.provider.contactprovider/phones/"), new String[]{"type", "unumber"}, where, null, "type");
                                if (cursor != null && cursor.moveToFirst()) {
                                    do {
                                        String number = cursor.getString(cursor.getColumnIndex("unumber"));
                                        String type = cursor.getString(cursor.getColumnIndex("type"));
                                        numberList.add(number);
                                        itemList.add(number + "(" + getPhoneTypeName(type) + ")");

                                    } while (cursor.moveToNext());
                                }
                                cursor.close();

                                // Copies the labels into the array the dialog builder needs. state
                                // starts all false, so no number is preticked.
                                String[] items = new String[itemList.size()];
                                for (int i = 0; i < itemList.size(); i++) {
                                    items[i] = itemList.get(i);
                                }

                                boolean[] state = new boolean[itemList.size()];
                                for (int i = 0; i < state.length; i++) {
                                    state[i] = false;
                                }

                                // In pick mode a tap toggles the row. A person with several
                                // numbers gets a chooser dialog; with one number or none, the
                                // contact's listed phoneNumber is toggled directly.
                                if (mode == MODE_PICK) {
                                    if (itemList.size() > 1) {
                                        // The tick is flipped first and then read back, so the
                                        // next branch handles a tap that just unticked the row.
                                        boolean checked = finalContactViewHolder.checkBox.isChecked();
                                        finalContactViewHolder.checkBox.setChecked(!checked);

                                        // Unticking drops every number of this person from the
                                        // selection and forgets the row position. It then
                                        // refreshes the count line and returns without a dialog.
                                        if (!finalContactViewHolder.checkBox.isChecked()) {
                                            for (String text : numberList) {
                                                if(contactAdapter.selectedNumbers.containsKey(text)) {
                                                    contactAdapter.selectedNumbers.remove(text);
                                                }
                                            }
                                            if (selectedPositions.containsKey(position)) {
                                                selectedPositions.remove(position);
                                            }

                                            if (selectedNumbers.size() > 0) {
                                                selectCountView.setVisibility(View.VISIBLE);
                                                // The count line is prompt1 + count + prompt2 from
                                                // string resources, and it is hidden when the count
                                                // is zero.
                                                selectCountView.setText(getString(R.string.select_contact_prompt1) + selectedNumbers.size() + getString(R.string.select_contact_prompt2));
                                            } else {
                                                selectCountView.setVisibility(View.GONE);
                                            }
                                            return;
                                        }
                                        // Ticking opens the number chooser. Its title is the
                                        // contact name between two resource strings.
                                        ThemedAlertDialog.ThemedAlertBuilder alertBuilder = new ThemedAlertDialog.ThemedAlertBuilder(getActivity());
                                        alertBuilder.setTitle(getString(R.string.select_contact_dialog_pt1) + name + getString(R.string.select_contact_dialog_pt2));
                                        final ContactChoiceListener choiceListener = new ContactChoiceListener(numberList);
                                        alertBuilder.setMultiChoiceItems2(items, state, choiceListener);
                                        // On OK, each of this person's numbers is checked in turn.
                                        // If at least one was chosen, chosen numbers are added and
                                        // unchosen ones removed. If none was chosen, all are
                                        // removed and the row is unticked. For example, numbers X
                                        // and Y with only Y chosen leave Y selected and X removed.
                                        alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // This local list shares its name with the adapter
                                                // field. The adapter's map is reached here through
                                                // contactAdapter and ContactAdapter.this instead.
                                                ArrayList<String> selectedNumbers = choiceListener.getSelectedNumbers();
                                                for (String text : choiceListener.choiceItems) {
                                                    if (selectedNumbers.size() > 0) {
                                                        if (selectedNumbers.contains(text)) {
                                                            if (!contactAdapter.selectedNumbers.containsKey(text)) {
                                                                contactAdapter.selectedNumbers.put(text, true);
                                                            }
                                                        } else {
                                                            if (contactAdapter.selectedNumbers.containsKey(text)) {
                                                                contactAdapter.selectedNumbers.remove(text);
                                                            }
                                                        }
                                                    } else {
                                                        contactAdapter.selectedNumbers.remove(text);
                                                        finalContactViewHolder.checkBox.setChecked(false);
                                                    }
                                                }
                                                // The position map follows the final tick state, so
                                                // getView redraws this row the same way after
                                                // scrolling.
                                                if (finalContactViewHolder.checkBox.isChecked()) {
                                                    selectedPositions.put(position, true);
                                                } else {
                                                    if (selectedPositions.containsKey(position)) {
                                                        selectedPositions.remove(position);
                                                    }
                                                }

                                                if (ContactAdapter.this.selectedNumbers.size() > 0) {
                                                    selectCountView.setVisibility(View.VISIBLE);
                                                    selectCountView.setText(getString(R.string.select_contact_prompt1) + ContactAdapter.this.selectedNumbers.size() + getString(R.string.select_contact_prompt2));
                                                } else {
                                                    selectCountView.setVisibility(View.GONE);
                                                }
                                                dialog.dismiss();

                                            }
                                        });
                                        // Cancelling unticks the row, forgets its position and
                                        // refreshes the count line. selectedNumbers is not changed
                                        // here.
                                        alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialogInterface) {
                                                finalContactViewHolder.checkBox.setChecked(false);
                                                if (selectedPositions.containsKey(position)) {
                                                    selectedPositions.remove(position);
                                                }
                                                if (selectedNumbers.size() > 0) {
                                                    selectCountView.setVisibility(View.VISIBLE);
                                                    selectCountView.setText(getString(R.string.select_contact_prompt1) + selectedNumbers.size() + getString(R.string.select_contact_prompt2));
                                                } else {
                                                    selectCountView.setVisibility(View.GONE);
                                                }

                                                dialogInterface.dismiss();
                                            }
                                        });
                                        alertBuilder.show();
                                    } else {
                                        // Single-number path: the contact's phoneNumber and the
                                        // position are added together when ticked. When unticked,
                                        // both are removed, but only if the number was recorded.
                                        boolean checked = finalContactViewHolder.checkBox.isChecked();
                                        finalContactViewHolder.checkBox.setChecked(!checked);

                                        if (finalContactViewHolder.checkBox.isChecked()) {
                                            selectedNumbers.put(phoneNumber, true);
                                            selectedPositions.put(position, true);
                                        } else {
                                            if (selectedNumbers.containsKey(phoneNumber)) {
                                                selectedNumbers.remove(phoneNumber);
                                                selectedPositions.remove(position);
                                            }
                                        }
                                        if (selectedNumbers.size() > 0) {
                                            selectCountView.setVisibility(View.VISIBLE);
                                            selectCountView.setText(getString(R.string.select_contact_prompt1) + selectedNumbers.size() + getString(R.string.select_contact_prompt2));
                                        } else {
                                            selectCountView.setVisibility(View.GONE);
                                        }
                                    }

                                } else {
                                    // View mode with several numbers shows a chooser. OK joins the
                                    // chosen numbers and opens either the matching conversation or
                                    // a page for the new numbers.
                                    if (numberList.size() > 1) {
                                        ThemedAlertDialog.ThemedAlertBuilder builder = new ThemedAlertDialog.ThemedAlertBuilder(getActivity());
                                        builder.setTitle(name);

                                        final ContactChoiceListener choiceListener = new ContactChoiceListener(numberList);
                                        builder.setMultiChoiceItems2(items, state, choiceListener);

                                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                // null means no number was ticked, so the dialog
                                                // just closes without navigating.
                                                String resultString = choiceListener.getSelectedNumbersText();

                                                if (resultString == null) {
                                                    dialogInterface.dismiss();
                                                    return;
                                                }
                                                // The conversation page receives local_id parsed as
                                                // a long under "conversionId". The fallback page
                                                // receives the comma-separated numbers under
                                                // "phone_number".
                                                String sortedKey = findConversationIdByNumbers(resultString);
                                                if (sortedKey != null) {
                                                    Bundle args = new Bundle();
                                                    args.putLong("conversionId", Long.parseLong(sortedKey));
                                                    switchContent(ContactConstants.TYPE_CONVERSATION, args, null);
                                                } else {
                                                    Bundle args = new Bundle();
                                                    args.putString("phone_number", resultString);
                                                    switchContent(ContactConstants.TYPE_PHONE_NUMBER, args, null);
                                                }
                                                dialogInterface.dismiss();
                                            }
                                        });
                                        // Cancelling leaves everything unchanged; the dialog
                                        // simply closes.
                                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialogInterface) {
                                            }
                                        });
                                        builder.show();
                                    } else {
                                        // With one number or none, the contact's listed
                                        // phoneNumber goes straight to the conversation lookup
                                        // without a dialog.
                                        String sortedKey = findConversationIdByNumbers(phoneNumber);
                                        if (sortedKey != null) {
                                            Bundle args = new Bundle();
                                            args.putLong("conversionId", Long.parseLong(sortedKey));
                                            switchContent(ContactConstants.TYPE_CONVERSATION, args, null);
                                        } else {
                                            Bundle args = new Bundle();
                                            args.putString("phone_number", phoneNumber);
                                            switchContent(ContactConstants.TYPE_PHONE_NUMBER, args,null);
                                        }

                                    }
                                }

                            }
                        }
                );
            }
            return contentView;
        }
    }

    /**
     * Background contact sync started by onRefresh. Because syncTask is only replaced when it is
     * null, at most one instance runs from this fragment at a time.
     */
    public class ContactSyncTask extends AsyncTask<Void, Void, Boolean> {
        public ContactSyncTask() {
        }

        @Override
        protected void onPreExecute() {
            // Starts the spinner on whichever refresh layout is on screen: the list layout when
            // contentContainer is visible, otherwise the one on the empty upload screen.
            if (contentContainer.getVisibility() == View.VISIBLE) {
                refreshLayout.setRefreshing(true);
            } else {
                emptyRefreshLayout.setRefreshing(true);
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return syncContacts(voids);
        }

        @Override
        protected void onPostExecute(Boolean done) {
            handleSyncResult(done);
        }


        /**
         * Returns false without calling the server when offline or when ConnectionState has no
         * resource name. The type sent is the resource name minus as many leading characters as
         * the literal prefix has, so a shorter name makes substring throw.
         */
        protected Boolean syncContacts(Void... voids) {
            if (AppHelper.isNetworkAvailable(getActivity())) {
                String xmppResourceName = ConnectionState.getInstance().getResource();
                if (TextUtils.isEmpty(xmppResourceName)) {
                    return false;
                }

                String type = xmppResourceName.substring("0_android_".length());
                // ContactDb's max date is passed through to WebSmsClient.syncContacts together
                // with the type, with 0 and false as the remaining arguments.
                long maxDate = ContactDb.getMaxDate();
                Logger2.logNotice("huang", "max date=" + maxDate);
                boolean result = WebSmsClient.syncContacts(HcSmsPadApp.getContext(), 0, type, maxDate, false);
                return result;

            } else {
                return false;
            }

        }

        /**
         * Runs on the UI thread once the sync ends. On success it reopens the per-user database
         * "contact_db2_" + username, reloads contacts into memory, and redraws the list if the
         * fragment is still attached. In every case it clears syncTask so a later pull can start a
         * new sync, and it stops whichever spinner is turning.
         */
        protected void handleSyncResult(Boolean result) {
            if (result) {
                ContactDb.initContactDb(HcSmsPadApp.getContext(), "contact_db2_"
                        + AppPreferences.getUsername(HcSmsPadApp.getContext()));
                WebSmsClient.loadLocalContacts(HcSmsPadApp.getContext());
                if (ContactSelectFragment.this.getActivity() != null)
                    showContactList();
            }
            syncTask.cancel(true);
            syncTask = null;
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            } else if (emptyRefreshLayout.isRefreshing()) {
                emptyRefreshLayout.setRefreshing(false);
            }

            super.onPostExecute(result);

        }

    }

    /**
     * Tracks which dialog rows are ticked, mapping each row index to the number at that index in
     * choiceItems. The list given to the constructor must match the dialog's items index for
     * index.
     */
    class ContactChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
        public HashMap<Integer, String> selectedItems = new HashMap();
        public ArrayList<String> choiceItems = new ArrayList();

        ContactChoiceListener(ArrayList<String> choiceItems) {
            this.choiceItems.addAll(choiceItems);
        }


        @Override
        public void onClick(DialogInterface dialogInterface, int i, boolean b) {
            // Ticking stores the number for that index. Unticking removes it, and unticking an
            // index that was never recorded changes nothing.
            if (b) {
                selectedItems.put(i, choiceItems.get(i));
            } else {
                if (selectedItems.containsKey(i)) {
                    selectedItems.remove(i);
                }
            }
        }

        /**
         * Joins the ticked numbers with commas, or returns null when none are ticked. The order
         * follows HashMap iteration, not dialog order: ticking rows 0 and 2 of [X, Y, Z] yields
         * both numbers, but their order is not guaranteed.
         */
        public String getSelectedNumbersText() {
            String result = null;
            for (Map.Entry<Integer, String> entry : selectedItems.entrySet()) {
                if (result == null) {
                    result = "" + entry.getValue();
                } else {
                    result += "," + entry.getValue();
                }
            }
            return result;
        }

        /**
         * Returns the same selection as a list, empty rather than null when nothing is ticked.
         */
        public ArrayList<String> getSelectedNumbers() {
            ArrayList<String> result = new ArrayList();
            for (Map.Entry<Integer, String> entry : selectedItems.entrySet()) {
                result.add("" + entry.getValue());
            }
            return result;
        }
    }

    /**
     * Page ids passed to switchContent. TYPE_CONVERSATION is paired with a long under
     * "conversionId", and TYPE_PHONE_NUMBER with a number string under "phone_number".
     */
    public final class ContactConstants {

        public static final int TYPE_CONVERSATION = 0;
        public static final int TYPE_PHONE_NUMBER = 1;

    }

    /**
     * Holds one row's child views so recycled rows and the click handler can reach them without
     * lookups.
     */
    public class ContactViewHolder {
        public TextView groupView;
        public TextView nameView;
        public TextView numberView;
        public ImageView avatarView;
        public CheckedTextView checkBox;

        public ContactViewHolder(TextView groupView, TextView nameView, TextView numberView, ImageView avatarView,CheckedTextView checkBox) {
            this.groupView = groupView;
            this.nameView = nameView;
            this.numberView = numberView;
            this.avatarView = avatarView;
            this.checkBox = checkBox;
        }
    }

    /**
     * Receives the picked numbers when complete is tapped on the list screen. They arrive as a
     * comma-separated string, which is empty when nothing was picked.
     */
    public interface SelectionCallback {

        public void onContactsSelected(String numbers);
    }

    private SelectionCallback selectionCallback;

    /**
     * A null argument is ignored, so this method cannot clear a callback once one has been set.
     */
    public void setSelectionCallback(SelectionCallback selectionCallback) {
        if (selectionCallback != null) {
            this.selectionCallback = selectionCallback;
        }
    }

    private boolean initialized = false;

    /**
     * Mode values read from the MODE argument in onActivityCreated. Without that argument the
     * fragment stays in MODE_VIEW.
     */
    public static final int MODE_VIEW = 0;
    public static final int MODE_PICK = 1;

    public static final String MODE = "mode";
    public int mode = MODE_VIEW;
    private LinearLayout emptyView;
    private SwipeRefreshLayout refreshLayout;
    private SearchBarView searchBar;
    private ScrollListView listView;
    private TextView completeView;
    private TextView titleView;
    private TextView selectCountView;
    private TextView cancelView;
    private ContactAdapter contactAdapter;
    private SwipeRefreshLayout emptyRefreshLayout;
    private TextView howUseText;
    /**
     * Side index whose letter taps are resolved through sectionLetters and sectionPositions.
     */
    public SideIndexView ruler;
    /**
     * Popup attached to the activity window's decor view. It shows the section letter the ruler
     * jumped to.
     */
    private TransientTextPopup drawerHelper;
    private RelativeLayout uploadView;
    private FrameLayout contentContainer;
    private View titleBar;
    private View mainView;

    /**
     * Called by either refresh layout. When online and no sync is running, it starts one; a second
     * pull during a sync does nothing. When offline, it stops the spinner and shows a toast.
     */
    @Override
    public void onRefresh() {
        if (AppHelper.isNetworkAvailable(getActivity())) {
            if (syncTask == null) {
                syncTask = new ContactSyncTask();
                syncTask.execute();
            }
        } else {
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            } else if (emptyRefreshLayout.isRefreshing()) {
                emptyRefreshLayout.setRefreshing(false);
            }
            Toast.makeText(getActivity(), getString(R.string.no_network), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Non-null while a sync is in progress; handleSyncResult sets it back to null.
     */
    private ContactSyncTask syncTask;
    public static final String CONTACT_CHANGE_ACTION = "contact_change_action";

    @Override
    public void onReceiveBroadcast(Context context, Intent intent) {
        super.onReceiveBroadcast(context, intent);
        String action = intent.getAction();

        // For this action with extra "cs" set to true, it resets the per-user contact_status
        // preference to false, starts a refresh and shows a toast. All of this is skipped when the
        // fragment is detached.
        if ("com.velrodex.contact".equals(action)) {
            boolean test = intent.getBooleanExtra("cs", false);
            if (test) {
                if (getActivity() != null) {
                    AppHelper.putBooleanPref(getActivity(), "contact_status_" + AppPreferences.getUsername(getActivity()), false);
                    onRefresh();
                    Toast.makeText(getActivity(), getString(R.string.contact_update_ok), Toast.LENGTH_LONG).show();
                }
            }
        } else if (action.endsWith(ContactSelectFragment.CONTACT_CHANGE_ACTION)) {
            // Handles any action ending in CONTACT_CHANGE_ACTION. It acts only when the cache has
            // no pending items or no contacts: it then reloads from the per-user database file if
            // the file exists, otherwise it shows the empty screen. With a populated cache nothing
            // is redrawn here.
            Logger2.logNotice("huang", "contact refresh view");
            if (ContactCache.getPendingItems().size() == 0  || ContactCache.getContacts().size() == 0) {
                String dbPath = AppUtils.getDatabaseDir(HcSmsPadApp.getContext())
                        + "/contact_db2_" + AppPreferences.getUsername(HcSmsPadApp.getContext());
                Logger2.logNotice("huang", "contact  is empty ");
                if (FileUtil.fileExists(dbPath)) {
                    Logger2.logNotice("huang", "contact retry init");
                    WebSmsClient.loadLocalContacts(HcSmsPadApp.getContext());
                    showContactList();
                } else {
                    showNoContacts();
                }
            }
        }
    }

    /**
     * Rebuilds the list for a search string. It filters ContactCache, keeps one entry per person,
     * rebuilds the section index and installs a new adapter.
     */
    private SearchBarView.QueryListener queryListener = new SearchBarView.QueryListener() {
        @Override
        public void onQueryChanged(String query) {
            // A null or empty query becomes "". Every string contains "", so every contact passes
            // the filter.
            if (query == null || TextUtils.isEmpty(query)) {
                query = "";
            }
            ArrayList<Contact> searchList = new ArrayList();
            // Empties the section index, removing each letter's map entry along with the letter.
            while (sectionLetters.size() != 0) {
                sectionPositions.remove(sectionLetters.get(0));
                sectionLetters.remove(0);
            }

            for (Contact contact : ContactCache.getContacts()) {
                // Names match case-insensitively. Numbers are compared through
                // AppHelper.keepDigits of the contact's number against the query as typed.
                String phoneNumber = AppHelper.keepDigits(contact.phoneNumber);
                if (contact.name.toLowerCase().contains(query.toLowerCase())
                        || phoneNumber.contains(query)
                        ) {
                    searchList.add(contact);
                }
            }
            // Both dedup loops compare only neighbouring entries, so they rely on all entries of
            // one person being adjacent in ContactCache order.
            String username = AppPreferences.getUsername(getActivity());
            if (AppHelper.getBoolPrefDefaultFalse(getActivity(), "show_mobile" + username)) {
                // keep only mobile numbers, one per person
                for (int i = 0; i < searchList.size(); i++) {
                    // Removing at index i and then stepping i back makes the loop re-examine the
                    // same index. For example, [A type 2, A type 2, B type 1]: the second A is
                    // removed, index 0 is checked again, then B is removed for not being type 2,
                    // leaving [A].
                    if (searchList.get(i).type != 2) {
                        searchList.remove(i);
                        i--;
                        continue;
                    }
                    if (searchList.size() > i + 1) {
                        if (searchList.get(i).pid == searchList.get(i + 1).pid) {
                            if (searchList.get(i + 1).type == 2) {
                                searchList.remove(i + 1);
                                i--;
                                continue;
                            }
                        }
                    }
                }
            } else {
                // keep one number per person, preferring the lower type
                for (int i = 0; i < searchList.size() - 1; i++) {
                    // On a tie the earlier entry is dropped. For example, [A type 3, A type 2, B
                    // type 1]: A type 3 is removed and index 0 is checked again, which leaves [A
                    // type 2, B type 1]. The loop bound is recomputed on every pass, so removals
                    // never step past the end.
                    if (searchList.get(i).pid == searchList.get(i + 1).pid) {
                        if (searchList.get(i).type < searchList.get(i + 1).type) {
                            searchList.remove(i + 1);
                        } else {
                            searchList.remove(i);
                        }
                        i--;
                    }
                }
            }
            // Records where each run of one company begins. For example, companies A, A, B, C give
            // letters [A, B, C] at positions 0, 2 and 3. A company appearing in two separate runs
            // is listed twice and maps to the start of its later run.
            int size = searchList.size();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    final Contact contact = searchList.get(i);
                    if (i == 0) {
                        sectionLetters.add(contact.company);
                        sectionPositions.put(contact.company, i);
                    } else if (i > 0) {
                        if (!TextUtils.equals(searchList.get(i - 1).company, contact.company)) {
                            sectionLetters.add(contact.company);
                            sectionPositions.put(contact.company, i);
                        }
                    }

                }
            }

            // A new adapter is created for every query, so ticks and picked numbers made before
            // the query changed are dropped.
            ContactSelectFragment.this.contactAdapter = new ContactAdapter(searchList);
            listView.setAdapter(contactAdapter);

            // The empty view shows exactly when no contact survives the filter.
            if (searchList.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }

        }
    };

    @Override
    public int getPageType() {
        // Always reports page type 0 to the base class.
        return 0;
    }

    /**
     * Set by the ruler to the index of the last letter that caused a jump.
     */
    private int currentIndex = -1;
    /**
     * Rebuilt on every query; the ruler only jumps to letters found here.
     */
    public ArrayList<String> sectionLetters = new ArrayList();
    public HashMap<String, Integer> sectionPositions = new HashMap();

    /**
     * Reads the mode from the arguments, adjusts the list and buttons for it, picks the list or
     * the empty screen, and then themes the page.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(MODE)) {
                mode = args.getInt(MODE);
            }
        }
        // Setting multiple choice here is what makes getView show checkboxes. View mode instead
        // hides the complete and cancel buttons.
        if (mode == MODE_PICK) {
            listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);

        } else {
            completeView.setVisibility(View.GONE);
            cancelView.setVisibility(View.GONE);
        }
        // The list shows straight away only when the cache has both pending items and contacts.
        // Otherwise the existence of the per-user database file decides between reloading from it
        // and showing the empty upload screen.
        if (ContactCache.getPendingItems().size() != 0 && ContactCache.getContacts().size() != 0) {
            showContactList();

        } else {
            String dbPath = AppUtils.getDatabaseDir(HcSmsPadApp.getContext())
                    + "/contact_db2_" + AppPreferences.getUsername(HcSmsPadApp.getContext());
            Logger2.logNotice("huang", "contact  is empty ");
            if (FileUtil.fileExists(dbPath)) {
                Logger2.logNotice("huang", "contact retry init");
                WebSmsClient.loadLocalContacts(HcSmsPadApp.getContext());
                showContactList();
            } else {
                showNoContacts();
            }
        }
        setupContent();
    }

    @Override
    protected void setupContent() {
        // Applies the theme drawables to the title bar and main view, then sets texts and pixel
        // sizes before the base class setup runs.
        AppHelper.setBackgroundKeepPadding(titleBar,AppHelper.getDrawableById(R.string.dr_conversation_top_bg));
        AppHelper.setBackgroundKeepPadding(mainView,AppHelper.getDrawableById(R.string.dr_conversation_bg));
        completeView.setText(getString(R.string.complete));
        cancelView.setText(getString(R.string.cancel));
        titleView.setText(getString(R.string.contact_title));
        completeView.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.textsize4));
        cancelView.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.textsize4));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.textsize5));
        super.setupContent();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater,container,savedInstanceState);
        // Binds every view field that the rest of the fragment uses. onActivityCreated runs after
        // this and depends on these fields.
        View view = inflater.inflate(R.layout.contact_search_view, null);

        emptyView = (LinearLayout) view.findViewById(R.id.empty_view);
        mainView = view.findViewById(R.id.contact_main);
        titleBar = view.findViewById(R.id.title_bar);
        searchBar = (SearchBarView) view.findViewById(R.id.search_bar);
        listView = (ScrollListView) view.findViewById(R.id.list);
        listView.setViewParent((ViewParent) mainView);
        completeView = (TextView) view.findViewById(R.id.complete);
        titleView = (TextView) view.findViewById(R.id.title);
        selectCountView = (TextView) view.findViewById(R.id.select_count_tv);
        cancelView = (TextView) view.findViewById(R.id.cancel);
        ruler = (SideIndexView) view.findViewById(R.id.ruler);
        uploadView = ((RelativeLayout) view.findViewById(R.id.upload_view));
        contentContainer = ((FrameLayout) view.findViewById(R.id.content_containt));
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swpielayout);
        emptyRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.need_load_swpielayout);
        howUseText = (TextView) view.findViewById(R.id.fragment_howuse);
        drawerHelper = new TransientTextPopup(getActivity(), (ViewGroup) getActivity().getWindow().getDecorView());


        // Cancel only closes the drawer and does not pass any picks to the callback. The host
        // activity must be a MainDrawerController, or this cast throws ClassCastException.
        cancelView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MainDrawerController drawerController = (MainDrawerController) getActivity();
                        drawerController.getDrawerLayout().closeDrawers();
                    }
                }
        );

        if (ruler != null) {
            ruler.setListener(new SideIndexView.OnLetterSelectedListener() {
                @Override
                public void onLetterSelected(int i, String sectionLetter, int outBound) {
                    if (sectionLetters.contains(sectionLetter)) {
                        currentIndex = i;
                        drawerHelper.setReady(true);
                        drawerHelper.show(sectionLetter);
                        listView.setSelection(sectionPositions.get(sectionLetter));
                    }
                }
            });
        }
        ruler.setMode(0);
        return view;
    }

    /**
     * Switches to the list screen and wires pull-to-refresh and search. It fills the list from the
     * search bar's current text, so a query already typed still applies, and it sets complete to
     * report the picks.
     */
    private void showContactList() {
        contentContainer.setVisibility(View.VISIBLE);
        uploadView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);

        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorScheme(R.color.swipeprogress_color1, R.color.swipeprogress_color2, R.color.swipeprogress_color3,
                R.color.swipeprogress_color4);

        searchBar.setDoQuery(queryListener);

        queryListener.onQueryChanged(searchBar.getText());

        completeView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String resultString = "";
                        if (contactAdapter != null) {
                            // AppHelper.getSortedNumbers orders the picked numbers, which are then
                            // joined with commas; for example, picks X and Y give "X,Y". The
                            // result stays "" when nothing is picked or no adapter exists yet.
                            ArrayList<String> numberList = AppHelper.getSortedNumbers(contactAdapter.selectedNumbers);

                            for (String text : numberList) {
                                if (TextUtils.equals("", resultString)) {
                                    resultString = text;
                                } else {
                                    resultString += "," + text;
                                }
                            }
                            Logger2.logNotice("huang", "resultString=" + resultString);
                        }

                        // The callback receives the string even when it is empty, and the drawer
                        // then closes.
                        if (selectionCallback != null) {
                            selectionCallback.onContactsSelected(resultString);
                        }
                        MainDrawerController drawerController = (MainDrawerController) getActivity();
                        drawerController.getDrawerLayout().closeDrawers();
                    }
                }
        );
    }

    /**
     * Shows the upload screen and lets a pull on it start a sync. complete only closes the drawer
     * here, and links inside the how-to text become clickable.
     */
    private void showNoContacts() {
        contentContainer.setVisibility(View.GONE);
        uploadView.setVisibility(View.VISIBLE);
        emptyRefreshLayout.setOnRefreshListener(this);
        emptyRefreshLayout.setColorScheme(R.color.swipeprogress_color1, R.color.swipeprogress_color2, R.color.swipeprogress_color3,
                R.color.swipeprogress_color4);
        completeView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MainDrawerController drawerController = (MainDrawerController) getActivity();
                        drawerController.getDrawerLayout().closeDrawers();
                    }
                }
        );
        howUseText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Maps a numeric type code from the phones table to a label for the chooser. For example, "2"
     * gives "Mobile" and 7 or any other unlisted code gives "Other". A non-numeric string makes
     * Integer.valueOf throw NumberFormatException.
     */
    public String getPhoneTypeName(String type) {
        switch (Integer.valueOf(type)) {
            case 0:
                return "Custom";
            case 1:
                return "Home";
            case 2:
                return "Mobile";
            case 3:
                return "Work";
            case 4:
                return "FaxWork";
            case 5:
                return "FaxHome";
            case 6:
                return "Pager";
            default:
                return "Other";
        }
    }

    /**
     * Finds the local_id of an existing conversation for one number or a comma-separated set of
     * numbers. Returns null when there is no match, or when numbers is null.
     */
    public String findConversationIdByNumbers(String numbers) {

        if (numbers == null) {
            return null;
        }
        // A string without commas splits into one element and takes the single-number path.
        String numberArray[] = numbers.split(",");

        if (numberArray.length > 1) {

            // Several numbers match on phone_count equal to how many numbers were given, plus
            // phone_sort equal to AppHelper.joinSortedNumbers of them. That value is escaped with
            // sqlEscapeString before it goes into the clause. Only the first matching row is used.
            Cursor c = getActivity().getContentResolver().query(ConversationDb.ConversationTable.CONTENT_URI,
                    new String[]{"local_id", "phonenumber"},
                    "phone_count"
                            + "=" + numbers.split(",").length + " and " + "phone_sort" + " = "
                            + DatabaseUtils.sqlEscapeString(String.valueOf(AppHelper.joinSortedNumbers(numbers.split(","), 7))), null, null);


            if (c.moveToFirst()) {
                int columnIndex = c.getColumnIndex("local_id");
                String id = c.getString(columnIndex);
                c.close();
                return id;
            }
            c.close();
        } else {
            // One number scans every single-number conversation and compares with
            // PhoneNumberUtils.compare, not plain equality.
            Cursor c = getActivity().getContentResolver().query(ConversationDb.ConversationTable.CONTENT_URI,
                    new String[]{"local_id", "phonenumber"}, "phone_count" + "=1", null, null);
            // Returns the first conversation whose stored number compares equal, and closes the
            // cursor on both exit paths.
            if (c.moveToFirst()) {
                do {
                    String id = c.getString(c.getColumnIndex("local_id"));
                    if (PhoneNumberUtils.compare(c.getString(c.getColumnIndex("phonenumber")), numbers)) {
                        c.close();
                        return id;
                    }
                } while (c.moveToNext());
            }
            c.close();
        }
        return null;
    }

    @Override
    public void onDestroyView() {
        // Hides the soft keyboard from whatever view holds focus before the view hierarchy is torn
        // down.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        View focusView = getActivity().getCurrentFocus();
        if (focusView != null) {
            imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        }
        super.onDestroyView();
    }


    @Override
    public void switchContent(int id, Bundle args, String initialQuery) {
        // Passes the page switch to the base class unchanged; the row clicks depend on this for
        // navigation.
        super.switchContent(id, args, initialQuery);
    }

    @Override
    public boolean handleBack(){
        // Reports the back press as not handled by this fragment.
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDrawerClosed(View drawerView) {

    }

    @Override
    public void refreshView() {

    }


}
