/*
 * Hosts either the conversation list or the compose page in its child container
 * `main_content_fragment`, and opens side pages in the drawer container `fragment_drawer` through
 * the outer fragment manager. `showContentFragment` sets `activeFragment`, and `getMode` derives
 * `mode` from that fragment's type, so the switches in `onDrawerClosed` and `showDrawerFragment`
 * act on the page actually shown. Key events go first to a resumed compose page found through the
 * outer manager, otherwise to the active page. Connection broadcasts are forwarded to every added,
 * non-removing child fragment. The host activity must implement `MainDrawerController`, since
 * `onAttach` casts it.
 */
package com.velrodex.sms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrodex.app.hcsmspad.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 内容页面。包含列表和消息内容页
 */

public class ContentFragment extends BaseFragment {
    /**
     * Equals `DrawerId.TYPE_LIST`, so a null constructor argument starts on the list page.
     */
    private static final int DEFAULT_MODE = 0;
    /**
     * 0 means list, 1 means detail; `getMode` overwrites it whenever `activeFragment` is a
     * `ConversationFragment` or `ComposeFragment`.
     */
    private int mode;
    MainDrawerController drawerActivity = null;

    /**
     * When Android recreates the fragment it uses this constructor, which leaves `mode` at 0, the
     * list page.
     */
    public ContentFragment() {
    }

    public ContentFragment(Integer mode) {
        this.mode = mode == null ? DEFAULT_MODE : mode;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws `ClassCastException` if the host activity does not implement
        // `MainDrawerController`; the reference is later used to open the right drawer.
        drawerActivity = (MainDrawerController) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.main_content_fragment, container, false);

        // The child transaction is only committed here, not executed, so it runs after this view
        // has been returned and attached.
        showContentFragment(mode, null, null);
        return view;
    }

    @Override
    public void onDataChanged() {

    }

    @Override
    public boolean isEditMode() {
        return false;
    }

    @Override
    public void onDrawerClosed(View view) {
        // Refreshes `mode` from `activeFragment` before the switch reads it.
        getMode();
        List<Fragment> fragmentList = new ArrayList<>();
        FragmentManager fragmentManager = null;

        // In list mode only a compose page can sit in the drawer; in detail mode the contact
        // picker and the compose page may both be there.
        switch (mode) {
            case DrawerId.TYPE_LIST:
                fragmentManager = getFragmentManager();

                fragmentList.add(fragmentManager.findFragmentByTag(getFragmentTag(ComposeFragment.class)));
                break;

            case DrawerId.TYPE_DETAIL:
                fragmentManager = getFragmentManager();
                fragmentList.add(fragmentManager.findFragmentByTag(getFragmentTag(ContactSelectFragment.class)));
                fragmentList.add(fragmentManager.findFragmentByTag(getFragmentTag(ComposeFragment.class)));
                break;
        }

        // The drawer pages live in the outer manager, not in this fragment's child manager.
        android.support.v4.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
        boolean needCommit = false;
        for (Fragment fragment : fragmentList) {
            if (fragment != null) {
                needCommit = true;
                transaction.remove(fragment);
            }
        }

        // Commits only when at least one page was found; `executePendingTransactions` makes the
        // removal take effect before the active page is told the drawer closed.
        if (needCommit) {
            transaction.commit();
            fragmentManager.executePendingTransactions();
        }


        activeFragment.onDrawerClosed(view);
    }

    /**
     * These ids serve both as page modes for this fragment and as the values returned by
     * `getMode`.
     */
    public final class DrawerId {
        public static final int TYPE_LIST = 0;
        public static final int TYPE_DETAIL = 1;
    }


    @Override
    public void showDrawerFragment(int mode, Bundle bundle, String tag) {
        this.getMode();

        FragmentManager fragmentManager;
        android.support.v4.app.FragmentTransaction transaction;

        switch (this.mode) {
            case DrawerId.TYPE_LIST:
                switch (mode) {
                    case 0:

                        fragmentManager = getFragmentManager();
                        transaction = fragmentManager.beginTransaction();

                        // -1 marks "no message". `Bundle.getLong` returns 0 for a missing key, so
                        // a bundle without `msgid` still opens compose with id 0.
                        long msgid = -1;

                        if (bundle != null) {
                            msgid = bundle.getLong("msgid");
                        }

                        String currentFragment = null;
                        // With no bundle nothing is shown and the drawer stays closed.
                        if (msgid != -1) {
                            currentFragment = getFragmentTag(ComposeFragment.class);
                            transaction.replace(R.id.fragment_drawer, new ComposeFragment(msgid), currentFragment);
                            transaction.commit();
                            drawerActivity.openDrawer(Gravity.RIGHT);
                        }
                        break;
                }
                break;
            case DrawerId.TYPE_DETAIL:
                switch (mode) {
                    case 0:
                        fragmentManager = getFragmentManager();
                        transaction = fragmentManager.beginTransaction();

                        String currentTag = getFragmentTag(ContactSelectFragment.class);

                        // An existing picker is kept as it is, but the drawer is opened in either
                        // case.
                        if (fragmentManager.findFragmentByTag(currentTag) == null) {
                            ContactSelectFragment fragment = new ContactSelectFragment();
                            Bundle arguments = new Bundle();
                            arguments.putInt("mode", 1);
                            fragment.setArguments(arguments);

                            fragment.setSelectionCallback(new ContactSelectFragment.SelectionCallback() {
                                @Override
                                public void onContactsSelected(String number) {
                                    ComposeFragment fragment1 = (ComposeFragment) getChildFragmentManager().findFragmentByTag(getFragmentTag(ComposeFragment.class));
                                    if (fragment1 != null)
                                        fragment1.setRecipientAddress(number);
                                }
                            });

                            transaction.replace(R.id.fragment_drawer, fragment, currentTag);
                            transaction.commit();
                        }
                        drawerActivity.openDrawer(Gravity.RIGHT);
                        break;
                    case 1:
                        fragmentManager = getFragmentManager();
                        transaction = fragmentManager.beginTransaction();

                        // Always replaces the drawer with a fresh compose page, using -1 when no
                        // bundle is given.
                        long msgId = bundle != null ? bundle.getLong("msgid") : -1;
                        transaction.replace(R.id.fragment_drawer, new ComposeFragment(msgId), getFragmentTag(ComposeFragment.class));
                        transaction.commit();
                        drawerActivity.openDrawer(Gravity.RIGHT);
                        break;
                }
                break;


        }
    }

    @Override
    public void showContentFragment(int mode, Bundle bundle, String tag) {
        FragmentManager fragmentManager = null;
        FragmentTransaction transaction = null;
        Fragment f;

        BaseFragment next = null;
        switch (mode) {
            // List
            case ContentFragment.DrawerId.TYPE_LIST:
                //find presented
                String tagConversation = getFragmentTag(ConversationFragment.class);

                fragmentManager = getChildFragmentManager();
                transaction = fragmentManager.beginTransaction();
                // Reuses an existing conversation fragment so its list state survives.
                f = fragmentManager.findFragmentByTag(tagConversation);

                AppHelper.setSlideAnimations(transaction);
                if (f == null) {
                    // The tag is passed as the class name here, so `getFragmentTag` has to yield a
                    // loadable fully qualified class name.
                    f = Fragment.instantiate(getActivity(), getFragmentTag(ConversationFragment.class));
                } else {
                    transaction.show(f);
                }
                transaction.replace(R.id.main_content_fragment, f, tagConversation);
                // Unlike `commit`, this does not throw when the state has already been saved,
                // which matters because the call can come from `onCreateView`.
                transaction.commitAllowingStateLoss();
                break;
            // Details
            case ContentFragment.DrawerId.TYPE_DETAIL:

                fragmentManager = getChildFragmentManager();
                transaction = fragmentManager.beginTransaction();

                AppHelper.setSlideAnimations(transaction);
                f = Fragment.instantiate(getActivity(), getFragmentTag(ComposeFragment.class), bundle);
                Fragment pre = fragmentManager.findFragmentByTag(getFragmentTag(ConversationFragment.class));

                // If the list exists, compose is added on top and the list hidden, so the list
                // keeps its state for the way back; otherwise compose replaces whatever is there.
                if (pre == null) {
                    transaction.replace(R.id.main_content_fragment, f, getFragmentTag(ComposeFragment.class));
                } else {
                    transaction.add(R.id.main_content_fragment, f, getFragmentTag(ComposeFragment.class));
                    transaction.hide(pre);
                }
                transaction.commit();
                break;
            default:
                // An unknown mode leaves `activeFragment` null.
                f = null;
                break;
        }

        // Both page classes must extend `BaseFragment`, or this cast throws.
        next = (BaseFragment) f;
        activeFragment = next;
        getMode();

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // A compose page in the drawer takes key events while it is resumed, ahead of the main
        // page.
        BaseMultiModeFragment compose = (BaseMultiModeFragment) getFragmentManager().findFragmentByTag(getFragmentTag(ComposeFragment.class));
        if (compose != null && compose.isResumed()) {
            return compose.onKeyDown(keyCode, event);
        }

        return activeFragment.onKeyDown(keyCode, event);

    }

    @Override
    public int getMode() {
        if (activeFragment instanceof ConversationFragment) {
            mode = DrawerId.TYPE_LIST;
        } else if (activeFragment instanceof ComposeFragment) {
            mode = DrawerId.TYPE_DETAIL;
        }
        return mode;
    }

    @Override
    public void onConnectStatusReceived(Context context, Intent intent) {
        // Null entries are skipped; a child that is not a `BaseFragment` makes the cast throw.
        List<Fragment> fragmentList = getChildFragmentManager().getFragments();
        for (Fragment fragment : fragmentList) {
            BaseFragment baseFragment = (BaseFragment) fragment;
            if (baseFragment != null && baseFragment.isAdded()
                    && !baseFragment.isRemoving()) {
                baseFragment.onConnectStatusReceived(context, intent);
            }
        }

    }

    @Override
    public void dispatchConnect(Context context, Intent intent) {
        List<Fragment> fragmentList = getChildFragmentManager().getFragments();
        for (Fragment fragment : fragmentList) {
            BaseFragment baseFragment = (BaseFragment) fragment;
            if (baseFragment != null && baseFragment.isAdded()
                    && !baseFragment.isRemoving()) {
                baseFragment.dispatchConnect(context, intent);
            }
        }
    }
}
