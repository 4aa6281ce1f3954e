/*
 * Shows the contact selection list as a child fragment in the content area and opens a
 * ComposeFragment in a drawer that the host activity controls. onAttach requires the activity to
 * implement MainDrawerController. onCreateView always starts on PAGE_LIST. mPageType, recomputed
 * from mContentFragment by updatePageType, lets showDrawerFragment act only on that page. The
 * drawer's compose fragment lives in the activity-level fragment manager under a single tag, and
 * onDrawerClosed finds it there and removes it.
 */
package com.velrodex.sms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrodex.app.hcsmspad.R;

public class ConversationDrawerFragment extends BaseFragment {
    MainDrawerController mDrawerHost = null;
    private int mPageType;
    /**
     * Compared with mPageType, which updatePageType sets either to this or to ContentType.OTHER
     * (1), so the two constant groups share one set of ints.
     */
    private static final int PAGE_LIST = 0;

    /**
     * Values for showDrawerFragment's type argument: open compose from a conversation id, or from
     * a phone number.
     */
    public final class ContentType {
        public static final int TYPE_CONVERSATION = 0;
        public static final int OTHER = 1;
    }

    public final class ExtraKeys {
        public static final String EXTRA_CONVERSATION_ID = "conversionId";
        public static final String EXTRA_PHONE_NUMBER = "phone_number";
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement MainDrawerController.
        mDrawerHost = (MainDrawerController) activity;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.main_content_fragment, container, false);
        // commit only schedules the replace, so R.id.main_content_fragment inside rootView exists
        // by the time it runs.
        showContentFragment(PAGE_LIST, null, null);
        return rootView;
    }

    @Override
    public void showDrawerFragment(int type, Bundle dataBundle, String optional) {
        Fragment newFragment = null;
        FragmentManager manager = getFragmentManager();
        String tag = "";
        FragmentTransaction transaction = null;
        long conversationId = -1;
        String phoneNumber = "";
        updatePageType();

        if (mPageType == PAGE_LIST) {

            switch (type) {
                case ContentType.TYPE_CONVERSATION:

                    transaction = manager.beginTransaction();

                    tag = getFragmentTag(ComposeFragment.class);

                    // -1 is used only without a bundle; a bundle lacking the key yields
                    // Bundle.getLong's default of 0.
                    conversationId = dataBundle != null ? dataBundle
                            .getLong(ExtraKeys.EXTRA_CONVERSATION_ID) : -1;
                    newFragment = new ComposeFragment(conversationId);
                    ((ComposeFragment) newFragment).setForwardFlag(true);
                    // Both cases replace the drawer under the same tag, which is how
                    // onDrawerClosed finds whichever compose fragment was shown.
                    transaction.replace(R.id.fragment_drawer, newFragment, tag);
                    transaction.commit();
                    mDrawerHost.openDrawer(5);
                    break;

                case ContentType.OTHER:

                    transaction = manager.beginTransaction();

                    tag = getFragmentTag(ComposeFragment.class);

                    // "" is used only without a bundle; a bundle lacking the key yields null from
                    // getString.
                    phoneNumber = dataBundle != null ? dataBundle
                            .getString(ExtraKeys.EXTRA_PHONE_NUMBER) : "";
                    newFragment = new ComposeFragment(phoneNumber);
                    ((ComposeFragment) newFragment).setForwardFlag(true);
                    transaction.replace(R.id.fragment_drawer, newFragment, tag);
                    transaction.commit();
                    mDrawerHost.openDrawer(5);

                    break;

                default:
                    break;
            }

        }

    }

    /**
     * An unknown position leaves newFragment null, so mContentFragment becomes null and
     * updatePageType reports OTHER.
     */
    @Override
    public void showContentFragment(int position, Bundle dataBundle, String optional) {
        Fragment newFragment = null;
        String tag = "";
        FragmentTransaction transaction = null;
        switch (position) {
            case PAGE_LIST:
                tag = getFragmentTag(ContactSelectFragment.class);

                transaction = getChildFragmentManager().beginTransaction();
                AppHelper.setSlideAnimations(transaction);
                // Fragment.instantiate creates ContactSelectFragment through its no-argument
                // constructor.
                newFragment = Fragment.instantiate(this.getActivity(),
                        ContactSelectFragment.class.getName());
                transaction.replace(R.id.main_content_fragment, newFragment, tag);
                transaction.commit();

                break;

            default:
                break;
        }
        mContentFragment = (BaseFragment) newFragment;
        updatePageType();

    }

    public BaseFragment getContactFragment() {
        return mContentFragment;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Depends on showContentFragment having set mContentFragment.
        return mContentFragment.onKeyDown(keyCode, event);
    }

    @Override
    public boolean shouldInterceptBack() {

        return false;
    }

    @Override
    public int updatePageType() {
        if (mContentFragment instanceof ContactSelectFragment) {
            mPageType = PAGE_LIST;
        } else {
            mPageType = ContentType.OTHER;
        }
        return mPageType;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

    }

    @Override
    public void onHostResume() {

    }

    /**
     * On the list page this finds the compose fragment by tag and removes it.
     * executePendingTransactions makes the removal complete before the method returns.
     */
    @Override
    public void onDrawerClosed(View view) {
        FragmentTransaction transaction = null;
        FragmentManager manager = null;
        Fragment detailFragment = null;
        switch (mPageType) {
            case PAGE_LIST:

                manager = getFragmentManager();
                detailFragment = manager.findFragmentByTag(getFragmentTag(ComposeFragment.class));

                break;

            default:
                break;
        }

        transaction = manager.beginTransaction();

        if (detailFragment != null) {
            transaction.remove(detailFragment);
            transaction.commit();
            manager.executePendingTransactions();

        }

    }

}
