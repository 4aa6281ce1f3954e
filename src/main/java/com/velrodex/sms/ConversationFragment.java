/*
 * Shows the conversation list from `ConversationDb.ConversationTable` through a
 * `QueryCursorLoader`, growing the row limit by `PAGE_SIZE` each time the scroll listener reports
 * the bottom. In normal mode a tap asks for the message to be shown in the drawer. A long press
 * enters edit mode, where taps toggle selection with a flip animation on the row's head image. In
 * edit mode the bottom bar's delete item, after a confirm dialog and only while `ConnectionState`
 * reports online, deletes the selection through the adapter. Connection broadcasts switch the
 * adapter's delete-button label. The base class builds the frame and this fragment inflates its
 * body into it.
 */
package com.velrodex.sms;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrodex.app.hcsmspad.R;

import java.util.ArrayList;
import java.util.List;

public class ConversationFragment extends BaseContentFragment implements LoaderManager.LoaderCallbacks, View.OnClickListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    private static final float SCROLL_THRESHOLD = 10;
    /**
     * Every reload restarts the loader under this one id, so each new query replaces the previous
     * one.
     */
    private static final int LOADER_ID = 1001;
    /**
     * Rows added per page. For example, with 13 rows shown the next query asks for 26.
     */
    protected static final int PAGE_SIZE = 13;
    private ConversationAdapter adapter;
    private SlideListView listView;
    private TextView emptyView;

    private View rootView2;
    private View listContainer;
    private LinearLayout footerLayout;
    private ProgressBar progressBar;
    private TextView footerText;


    /**
     * Null until the first `onCreateLoader`. Its `getLastCount` is compared with the adapter count
     * to tell whether more rows remain.
     */
    private QueryCursorLoader cursorLoader;


    /**
     * Written by `reloadData` before each restart and embedded by `onCreateLoader` in the sort
     * order as "date DESC limit N".
     */
    private int loadLimit;
    /**
     * Reset to null in `onResult`.
     */
    private AsyncTask<String, String, Integer> loadTask;
    private SwipeRefreshLayout swipeRefresh;


    @Override
    public void onClick(View v) {

    }

    @Override
    public void onDrawerClosed(View view) {

    }

    @Override
    public List<View> createTitleItems(Context context, View view) {
        return null;
    }

    @Override
    public List<View> createEditLeftItems(ViewGroup parentView, Context context) {
        return null;
    }

    @Override
    public List<View> createNormalLeftItems(ViewGroup parentView, Context context) {
        return null;
    }

    @Override
    public void dispatchConnect(Context context, Intent intent) {

    }

    @Override
    public int getMode() {
        return ListModeType.ME;
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    public void onLoadFinished(Loader loader, Object cursor) {
        // The loader callbacks are raw-typed, so the result arrives as `Object` and is cast to
        // `Cursor`.
        showCursor(loader, (Cursor) cursor);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass builds the outer frame. This fragment's own layout is placed into it by
        // `addBodyContentView`, and the superclass view is returned.
        View result = super.onCreateView(inflater, container, savedInstanceState);
        rootView2 = inflater.inflate(R.layout.conversation, container, false);
        addBodyContentView(rootView2);
        swipeRefresh = (SwipeRefreshLayout) rootView2.findViewById(R.id.swipl);
        listContainer = rootView2.findViewById(R.id.ll_listView);
        // Must follow the inflation of `rootView2`, because `getListView` searches in it.
        setupListView();
        onNormalMode(getActivity());
        // Pull-to-refresh stays off; `LoadTask` enables it only while a refresh runs.
        swipeRefresh.setEnabled(false);
        return result;
    }


    private void setupListView() {
        setEmptyStateVisible(View.GONE);
        // Starts without a cursor; `showCursor` swaps in each loaded cursor.
        adapter = new ConversationAdapter(getActivity(), null);
        setListAdapter(adapter);
        adapter.setSlideView(getListView());
        getListView().setSelector(getDrawable(R.string.dr_xml_list_selector));
        getListView().setFooterDividersEnabled(false);
        getListView().setCacheColorHint(0);
        getListView().setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        ListScrollListener listener = new ListScrollListener();
        listener.setListener(new ListScrollListener.OnListEdgeListener() {

            @Override
            public void onReachTop() {
            }

            @Override
            public void onReachBottom() {
                // Requests the next page; `reloadData` does nothing once every row is loaded.
                reloadData();
            }
        });
        getListView().setOnScrollListener(listener);
        getListView().setOnItemClickListener(this);
        getListView().setOnItemLongClickListener(this);

        // The first call finds `cursorLoader` null, so it always starts the loader with limit 0 +
        // 13 = 13.
        reloadData();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Loads more only when the loader last counted more rows than the adapter holds. For example,
     * with 40 counted and 26 shown, the limit becomes 26 + 13 = 39; with 26 and 26 nothing
     * happens.
     */
    protected void reloadData() {
        if (cursorLoader != null) {
            if (cursorLoader.getLastCount() - adapter.getCount() > 0) {
                loadLimit = getListView().getAdapter().getCount() + PAGE_SIZE;
                getLoaderManager().restartLoader(LOADER_ID, null, this);
            }
        } else {
            loadLimit = getListView().getAdapter().getCount() + PAGE_SIZE;
            getLoaderManager().restartLoader(LOADER_ID, null, this);
        }
    }

    private void setListAdapter(BaseAdapter adapter) {
        getListView().setAdapter(adapter);
    }

    protected ListAdapter getListAdapter() {
        return getListView().getAdapter();
    }

    private SlideListView getListView() {
        // Looked up once and cached, so `rootView2` must already be inflated.
        if (listView == null) {
            listView = (SlideListView) rootView2.findViewById(android.R.id.list);
        }
        return listView;
    }

    private TextView getEmptyView() {
        // Configured on first use with centered placeholder text.
        if (emptyView == null) {
            emptyView = (TextView) rootView2.findViewById(android.R.id.empty);

            emptyView.setGravity(Gravity.CENTER);
            emptyView.setText(getString(R.string.no_wait_go_communicate));
        }

        return emptyView;
    }


    /**
     * Syncs the adapter's check mode and the return button with edit mode; leaving edit mode also
     * clears the selection.
     */
    private void updateEmptyState() {

        if (adapter != null) {
            adapter.setCheckMode(isEditMode());
        }

        if (isEditMode()) {
            returnButton.setVisibility(View.VISIBLE);

        } else {
            returnButton.setVisibility(View.GONE);
            if (adapter != null) {
                adapter.clearSelection();
            }
        }

    }


    @Override
    public void onModeChanged() {
        updateEmptyState();
    }

    @Override
    protected void setTitleText(String str) {
        titleView.setText(str);
        titleView.setTextColor(getColor(R.string.col_list_delete_selec_text_color));

    }

    @Override
    public List<View> createEditRightItems(ViewGroup parentView, Context context) {
        List<View> list = new ArrayList<>();
        BottomBarBuilder builder = new BottomBarBuilder(context, parentView);
        list.add(builder.createItemView(new BottomBarItem(1, R.string.dr_xml_ic_delete,
                getString(R.string.delete))));
        builder.setListener(new BottomBarBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(int buttonId) {
                onDeleteButtonClicked(buttonId);
            }
        });
        return list;
    }

    private void onDeleteButtonClicked(int buttonId) {
        switch (buttonId) {
            case DeleteActionType.DELETE:
                deleteSelections();
                break;
        }
    }

    private void deleteSelections() {
        // Deleting needs a connection. Offline, only an explanatory message is shown.
        if (ConnectionState.getInstance().isOnline()) {
            ThemedAlertDialog.ThemedAlertBuilder builder = new ThemedAlertDialog.ThemedAlertBuilder(getActivity());
            builder.setTitleId(R.string.deleteitems_title);
            // The message is formatted with the number of selected rows.
            builder.setMessage(getString(R.string.deleteitems_message, adapter.getSelectedCount()));
            builder.setPositiveButtonId(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    adapter.startDeleteTask(adapter.getSelectedIds(), new ExecuteCallback() {
                        private LoadingDialog loadingDialog;

                        @Override
                        public void onPreExecute() {
                            loadingDialog = AppHelper.showLoadingDialog(hostActivity, null, getString(R.string.deleting));
                            // Non-cancelable, so the user cannot dismiss it while the delete runs.
                            loadingDialog.setCancelable(false);
                        }

                        @Override
                        public void onProgressUpdate(Integer value) {
                            // Stops if the activity is finishing, so no views or dialogs are
                            // touched. Otherwise it refreshes through `onDataChanged`, clears the
                            // selection when `value` is 1, and updates the title.
                            if (getActivity().isFinishing()) {
                                return;
                            }
                            loadingDialog.dismiss();
                            onDataChanged();
                            if (value == 1) {
                                adapter.clearSelection();
                            }
                            updateSelectionTitle();
                        }
                    });
                }
            });
            builder.setNegativeButtonId(R.string.cancel, null);
            builder.create().show();
        } else {
            new ThemedAlertDialog.ThemedAlertBuilder(getActivity()).setMessage(getString(R.string.lost_no_delete)).setPositiveButton(getString(R.string.yes), null).show();
        }
    }

    @Override
    public List<View> createNormalRightItems(ViewGroup parentView, Context context) {
        List<View> list = new ArrayList<>();
        BottomBarBuilder builder = new BottomBarBuilder(context, parentView);
        // The new-message item gets id 0, matching `AddActionType.ADD`.
        list.add(builder.createItemView(new BottomBarItem(0, R.string.dr_xml_ic_conversion_new,
                getString(R.string.new_create_message))));
        builder.setListener(new BottomBarBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(int buttonId) {
                switch (buttonId) {
                    case AddActionType.ADD:
                        String tag = getFragmentTag(ConversationFragment.class);
                        // The parent fragment must be a ContentFragment, or this cast throws. Mode
                        // 1 asks it to show the compose page.
                        ContentFragment keyListener = (ContentFragment) getParentFragment();
                        keyListener.showContentFragment(1, null, tag);
                        break;
                }
            }

        });
        return list;
    }

    public final class AddActionType {
        public static final int ADD = 0;
    }


    public final class DeleteActionType {
        public static final int DELETE = 1;
    }

    public final class ListModeType {
        public static final int ME = 0;
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Shows the footer spinner only when an earlier load reported more rows than are shown, so
        // the first load has no spinner.
        if (cursorLoader != null && cursorLoader.getLastCount() - adapter.getCount() > 0)
            setFooterProgressVisible(View.VISIBLE);
        // The limit rides in the sort-order string. For example, `loadLimit` 13 gives "date DESC
        // limit 13".
        cursorLoader = new QueryCursorLoader(getActivity(), ConversationDb.ConversationTable.CONTENT_URI, null, null, null, "date DESC limit " + loadLimit);
        // Gives the loader a second query on the same URI that selects only the `local_id` column.
        cursorLoader.setQuery(ConversationDb.ConversationTable.CONTENT_URI, new String[]{"local_id"}, null, null, null);

        return cursorLoader;
    }

    /**
     * Swaps the new cursor into the adapter and shows the empty view only when it has zero rows.
     * The spinner footer is removed once data has arrived.
     */
    public void showCursor(Loader<Cursor> tokenQueryHandler, Cursor cursor) {

        adapter.changeCursor(cursor);

        getEmptyView().setVisibility(cursor.getCount() > 0 ? View.GONE : View.VISIBLE);

        // The computed value is VISIBLE only when every counted row is loaded and there is at
        // least one.
        setEmptyStateVisible(cursor.getCount() == cursorLoader.getLastCount() && cursor.getCount() > 0 ? View.VISIBLE : View.GONE);
        if (listView.getFooterViewsCount() > 0)
            setFooterProgressVisible(View.GONE);


    }

    private int getLastItemOffset() {
        // Returns -1 when the list has no child view at that index.
        View v = getListView().getChildAt(getListView().getLastVisiblePosition());
        if (v == null) {
            return -1;
        }

        return (v.getTop() - getListView().getPaddingTop());
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {

        /* Is this in edit mode? */
        long csrId = adapter.getItemId(i);
        if (isEditMode()) {
            /* Update selection state */
            boolean flipAnim = false;
            if (adapter.isSelected(id)) {
                adapter.unselectItem(id);
                adapter.clearBackground(view);
            } else {
                adapter.selectItem(id);
                flipAnim = true;
                adapter.setSelectedBackground(view);
            }
            // Flips to the checked face when the row becomes selected, and back to the head image
            // when it is deselected.
            animateFlip((ImageView) view.findViewById(R.id.conversion_head), i, flipAnim);
        } else {
            /* Open conversation (details) view */
            Bundle bundle = new Bundle();
            bundle.putLong("msgid", csrId);
            showDrawerFragment(0, bundle, null);
        }

        /* Update selection title, hide if nothing selected */
        updateSelectionTitle();
    }

    private void updateSelectionTitle() {
        // With nothing selected, edit mode is left; otherwise the title shows the count, for
        // example "3".
        ListAdapter adapter = getListAdapter();

        if (adapter == null) {
            return;
        }

        if (this.adapter.getSelectedCount() == 0) {

            if (isEditMode()) {
                onNormalMode(hostContext);
            }
        } else {
            setTitleText("" + this.adapter.getSelectedCount());
        }
    }

    @Override
    public void onDataChanged() {
        List<Long> selectedCsrIds = adapter.getSelectedIds();
        int visRangeIndexStart = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();
        int visRangeIndexEnd = listView.getLastVisiblePosition() - listView.getFooterViewsCount();
        for (int i = visRangeIndexStart; i <= visRangeIndexEnd; i++) {
            if (selectedCsrIds.contains(adapter.getItemId(i))) {
                View V = listView.getChildAt(i - visRangeIndexStart);
                if (V != null) {
                    ImageView H = (ImageView) adapter.getHeadView(V);
                    if (H != null) {
                        animateFlip(H, i, false);
                    }
                }
            }
        }
        adapter.notifyDataSetChanged();
        onNormalMode(getActivity());
    }


    /**
     * The background step yields a result code, and `onResult` applies it on the main thread.
     */
    class LoadTask extends AsyncTask<String, String, Integer> {
        public static final int TYPE_REFRESH = 0;
        public static final int TYPE_LOAD = 1;
        private int mType;

        public LoadTask(int type) {
            mType = type;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A refresh shows the swipe spinner. A load shows `progressBar`, which exists only
            // after `setFooterProgressVisible` has built the footer.
            if (mType == TYPE_REFRESH) {
                if (swipeRefresh != null) {
                    swipeRefresh.setEnabled(true);
                    swipeRefresh.setRefreshing(true);
                }
            } else {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Integer doInBackground(String... params) {
            return fetchResult(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            onResult(result);
        }

        protected Integer fetchResult(String... params) {
            int result = -1;
            int num;
            switch (mType) {
                case TYPE_LOAD:
                    // `Math.random() * 6` truncated plus 1 gives 1 to 6. Values 4 to 6 map to 1,
                    // and 1 to 3 map to -1 here or 2 for a refresh; any other type gives 0.
                    num = (int) (Math.random() * 6) + 1;
                    if (num > 3) {
                        result = 1;
                    } else {
                        result = -1;
                    }
                    break;

                case TYPE_REFRESH:
                    num = (int) (Math.random() * 6) + 1;
                    if (num > 3) {
                        result = 1;
                    } else {
                        result = 2;
                    }
                    break;

                default:
                    result = 0;
                    break;
            }

            return result;
        }


        protected void onResult(Integer result) {
            super.onPostExecute(result);

            // Skips the UI update when the host is finishing. A load hides the bar and shows the
            // empty state on -1. A refresh stops the spinner, then locks the drawer on 1 or
            // refreshes it on 2.
            if (hostActivity.isFinishing())
                return;
            loadTask = null;
            if (mType == TYPE_LOAD) {
                progressBar.setVisibility(View.GONE);
                setEmptyStateVisible(result == -1 ? View.VISIBLE : View.GONE);
            } else if ((mType == TYPE_REFRESH)) {
                if (swipeRefresh != null) {
                    swipeRefresh.setRefreshing(false);
                    swipeRefresh.setEnabled(false);
                }
                switch (result) {
                    case 1:
                        drawerController.setDrawerLocked(true);
                        break;
                    case 2:
                        drawerController.refreshDrawer();
                        break;
                }
            }

        }

    }

    @Override
    public void onConnectStatusReceived(Context context, Intent i) {
        String action = i.getAction();

        // Only this action is handled, and an empty `linkstatus` is ignored. "connected" selects
        // the normal delete label and any other value the unavailable one. The list is redrawn
        // only when the label actually changes.
        if ("com.awpad.connectstatus".equals(action)) {

            String linkstatus = i.getStringExtra("linkstatus");

            if (TextUtils.isEmpty(linkstatus)) {
                return;
            }

            if (TextUtils.equals(linkstatus, "connected")) {
                Log.d(TAG, "onReceiveConnect():" + linkstatus);
                if (adapter.getDeleteButtonText() != R.string.dr_btn_delete) {
                    adapter.setDeleteButtonText(R.string.dr_btn_delete);
                    adapter.notifyDataSetChanged();
                }
            } else {
                if (adapter.getDeleteButtonText() != R.string.dr_btn_delete_unavailable) {
                    adapter.setDeleteButtonText(R.string.dr_btn_delete_unavailable);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long id) {
        // Enter edit mode
        if (!isEditMode()) {
            onEditMode(hostContext);
            onItemClick(adapterView, view, i, id);
        }

        return true;
    }

    private void animateFlip(final ImageView imageView, final int position, final boolean flipToChecked) {
        // The position tag lets each update listener check that the view still shows the same row,
        // so a recycled view bound to another row is left alone. Each listener swaps the image
        // once, when the rotation crosses 90 degrees: the email icon on the way to checked, the
        // adapter's head bitmap on the way back.
        imageView.setTag(position);
        if (flipToChecked) {
            // From Head to check
            ObjectAnimator rX1 = ObjectAnimator.ofFloat(imageView, "rotationY", 0f, 180f);
            rX1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                private boolean IsSetImage;

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (position == (Integer) imageView.getTag()) {
                        float h = (Float) animation.getAnimatedValue();
                        if (h > 90 && !IsSetImage) {
                            IsSetImage = true;
                            imageView.setImageBitmap(null);
                            imageView.setImageDrawable(getDrawable(R.string.dr_ic_email));

                        }
                    }
                }
            });
            rX1.start();
        } else {
            // From check to Head
            ObjectAnimator rX1 = ObjectAnimator.ofFloat(imageView, "rotationY", 180f, 0f);
            rX1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                private boolean IsSetImage;

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (position == (Integer) imageView.getTag()) {
                        float h = (Float) animation.getAnimatedValue();
                        if (h < 90 && !IsSetImage) {
                            IsSetImage = true;
                            imageView.setImageDrawable(null);
                            imageView.setImageBitmap(adapter.getHeadBitmap(position));
                        }
                    }
                }
            });
            rX1.start();

        }

    }

    private void setFooterProgressVisible(int visibility) {
        // Builds the footer with a centered `ProgressBar` on first use. VISIBLE adds it only if
        // the list has no footer yet. Any other value removes it, and an exception from the
        // removal is ignored.
        if (footerLayout == null) {
            footerLayout = new LinearLayout(getActivity());
            footerLayout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            footerLayout.setGravity(Gravity.CENTER);
            progressBar = new ProgressBar(getActivity());

            footerLayout.addView(progressBar);
            footerLayout.getLayoutParams().width= ViewGroup.LayoutParams.MATCH_PARENT;
        }
        if (visibility == View.VISIBLE) {
            footerLayout.setVisibility(View.VISIBLE);
            if (getListView().getFooterViewsCount() == 0)
                getListView().addFooterView(footerLayout, null, false);

        } else {
            footerLayout.setVisibility(View.VISIBLE);
            try {
                getListView().removeFooterView(footerLayout);
            } catch (Exception e) {
            }
        }

    }

    private void setEmptyStateVisible(int visibility) {
    }

}
