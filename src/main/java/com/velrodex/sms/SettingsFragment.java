/*
 * Shows a settings dialog with four per-user checkboxes, logout, a web link, a feedback entry and
 * the app's version status. onCreateView binds the views and tags each checkbox 0–3;
 * onActivityCreated restores the saved states, wires the clicks, starts VersionCheckTask and, if
 * the cached profile does not match the saved username, UserInfoTask. The tasks write to the same
 * views and to the hasNewVersion flag, and both are cancelled in onDestroy. The static
 * checkVersionUpdate and showVersionDialog can be called from any Activity context to offer an
 * update. Unless forced, that offer is held back for ten days after it was last shown.
 */
package com.velrodex.sms;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velrodex.app.hcsmspad.R;
import com.velrodex.hcsmspad.HcSmsPadApp;

import java.lang.reflect.Field;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends TopBarFragment implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private View versionView,publicAddressView;

    /**
     * Controls whether a tap on the version row opens the store page; set from the stored web
     * version and again after the version check.
     */
    private boolean hasNewVersion = false;

    /**
     * The tasks are kept in fields so onDestroy can cancel them.
     */
    private VersionCheckTask versionCheckTask;
    private UserInfoTask userInfoTask;
    private View feedbackButton;
    private Button logOutButton;
    private TextView userNameView;
    private TextView versionTextView, updatePromptView;
    private CheckBox voicePromptBox, noticeBox, dialogBox, mobileBox;
    private ImageView versionIcon;

    public void onConfigurationChanged(Configuration newConfig) {

        resizeDialog();

        super.onConfigurationChanged(newConfig);


    }

    /**
     * Same scheme as the feedback dialog, except that landscape uses 96% of the height; a
     * 1920x1200 landscape screen gives 1708 wide by 1152 high.
     */
    public void resizeDialog() {
        int iHeight = AppHelper.getScreenHeight(HcSmsPadApp.getContext());
        int iWidth = AppHelper.getScreenWidth(HcSmsPadApp.getContext());
        if (iHeight > iWidth) {
            getView().getLayoutParams().height = (int) (iHeight * 0.6);
            getView().getLayoutParams().width = (int) (iWidth * 0.9);
        } else {
            getView().getLayoutParams().height = (int) (iHeight * 0.96);
            getView().getLayoutParams().width = (int) (iWidth * 0.89);

        }

    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Listeners were attached in onCreateView, so each setChecked here that changes a box also
        // fires onCheckedChanged and saves the value just read.
        restoreCheckStates();
        logOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmLogout();

            }
        });

        publicAddressView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("http://web.app.example");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                getActivity().startActivity(intent);

            }
        });
        versionView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(hasNewVersion){
                    Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.velrodex.hcsmspad");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    getActivity().startActivity(intent);
                }

            }
        });

        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedbackFragment feedbackFragment = new FeedbackFragment();
                feedbackFragment.setStyle(STYLE_NORMAL);
                feedbackFragment.show(getFragmentManager(), "feedback");

                getDialog().dismiss();
            }
        });

        // The first display uses the stored web version. Any difference from the local code, even
        // a lower one, counts as a new version. VersionCheckTask may change this later.
        if (AppHelper.getWebVersion(getActivity()) == AppHelper.getVersionCode()) {
            updatePromptView.setText(getString(R.string.no_new_version));
            versionIcon.setVisibility(View.INVISIBLE);
            hasNewVersion = false;

        } else {

            updatePromptView.setText(getString(R.string.has_new_version));
            versionIcon.setVisibility(View.VISIBLE);
            hasNewVersion = true;
        }


        versionTextView.setText(getString(R.string.version_prompt)
                + AppHelper.getVersionCode());


        versionCheckTask = new VersionCheckTask();
        versionCheckTask.execute();

        // The saved username is shown first so the field is filled while the profile may still be
        // loading.
        userNameView.setText(AppPreferences.getUsername(getActivity()));

        // The cached profile is used only when its name is non-empty and equals the saved
        // username; otherwise the profile is reloaded in the background.
        if (!TextUtils.isEmpty(ProfileManager.getInstance().userName)
                && TextUtils.equals(ProfileManager.getInstance().userName,
                AppPreferences.getUsername(getActivity()))) {
            UserProfile userProfile = ProfileManager.getInstance();

            userNameView.setText(userProfile.userName);

        } else {
            userInfoTask = new UserInfoTask();
            userInfoTask.execute();
        }


        setupTopBar();

        resizeDialog();
    }

    /**
     * Each key is a prefix plus the current username, so settings are kept per user. The keys must
     * match those in onCheckedChanged exactly, including "show_mobile" having no underscore.
     */
    private void restoreCheckStates() {
        String username = AppPreferences.getUsername(getActivity());


        voicePromptBox.setChecked(AppHelper.getPrefBoolean(getActivity(),
                "voice_prompt_" + username));
        noticeBox.setChecked(AppHelper.getPrefBoolean(getActivity(),
                "open_notice_"+username));
        dialogBox.setChecked(AppHelper.getPrefBoolean(getActivity(),
                "open_dialog_"+username));
        mobileBox.setChecked(AppHelper.getBoolPrefDefaultFalse(getActivity(),
                "show_mobile"+username));
    }

    @Override
    public void setupTopBar() {
        super.setupTopBar();

        getView().setBackgroundResource(R.drawable.settings_bg);
        // Touching outside closes this dialog, unlike the feedback dialog.
        getDialog().setCanceledOnTouchOutside(true);
    }

    /**
     * The dialog can't be cancelled, so only its two buttons close it. Confirming resets the
     * connection, starts HomeActivity and finishes the host activity.
     */
    private void confirmLogout() {

        final ThemedAlertDialog.ThemedAlertBuilder builder = new ThemedAlertDialog.ThemedAlertBuilder(
                getActivity());
        builder.setTitle(getString(R.string.exit_title));
        builder.setMessage(getString(R.string.exit_content));
        builder.setPositiveButton(getString(R.string.confirm),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppPreferences.resetConnection();
                        startActivity(new Intent(getActivity(),
                                HomeActivity.class));
                        getActivity().finish();
                        dialog.dismiss();
                    }
                });

        builder.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.setCancelable(false);
        final ThemedAlertDialog alertDialog = (ThemedAlertDialog) builder.create();
        alertDialog.show();


    }





    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.set_view, container, false);

        voicePromptBox = (CheckBox) view
                .findViewById(R.id.voice_prompt_box);
        noticeBox = (CheckBox) view.findViewById(R.id.open_notice_box);
        dialogBox = (CheckBox) view.findViewById(R.id.open_dialog);
        mobileBox = (CheckBox) view.findViewById(R.id.show_mobile);

        // The tags select the branch in onCheckedChanged through the Constants values; the same
        // number is parsed back from the tag there.
        voicePromptBox.setTag(Constants.VALUE_0);
        voicePromptBox.setOnCheckedChangeListener(this);
        noticeBox.setTag(Constants.VALUE_1);
        noticeBox.setOnCheckedChangeListener(this);
        dialogBox.setTag(Constants.VALUE_2);
        dialogBox.setOnCheckedChangeListener(this);
        mobileBox.setTag(Constants.VALUE_3);
        mobileBox.setOnCheckedChangeListener(this);


        logOutButton = (Button) view.findViewById(R.id.log_out);
        userNameView = (TextView) view.findViewById(R.id.user_name_tv);
        feedbackButton = view.findViewById(R.id.feedback_view);
        publicAddressView = view.findViewById(R.id.public_adr);
        versionTextView = (TextView) view.findViewById(R.id.version_tv);
        updatePromptView = (TextView) view.findViewById(R.id.update_prompt);
        versionIcon = (ImageView) view.findViewById(R.id.version_icon);
        versionView = view.findViewById(R.id.version_view);

        // Tapping a row goes to onClick, which flips the checkbox inside it. That in turn fires
        // onCheckedChanged and saves the new state.
        view.findViewById(R.id.voice_view).setOnClickListener(this);
        view.findViewById(R.id.open_notice_view).setOnClickListener(this);
        view.findViewById(R.id.open_dialog_view).setOnClickListener(this);
        view.findViewById(R.id.show_mobile_view).setOnClickListener(this);

        return view;
    }



    class VersionCheckTask extends AsyncTask<Void, Void, String> {

        /**
         * Sends the local version code as a string; the reply is a JSON text, or null or empty
         * when there is nothing to report.
         */
        protected String doInBackground(Void... params) {
            int versionCode = AppHelper.getVersionCode();


            String version = WebSmsClient.checkVersion(getActivity(), versionCode
                    + "");


            return version;
        }

        protected void onPostExecute(String versionNo) {
            // The views are updated only while the fragment is still attached.
            if (getActivity() != null) {
                int versionCode = AppHelper.getVersionCode();


                // With no reply, the result falls back to the same comparison with the stored web
                // version that onActivityCreated uses.
                if (versionNo == null || TextUtils.isEmpty(versionNo)) {
                    if (AppHelper.getWebVersion(getActivity()) == versionCode) {
                        updatePromptView.setText(getString(R.string.no_new_version));
                        versionIcon.setVisibility(View.INVISIBLE);
                        hasNewVersion = false;

                    } else {

                        updatePromptView.setText(getString(R.string.has_new_version));
                        versionIcon.setVisibility(View.VISIBLE);
                        hasNewVersion = true;
                    }

                } else {
                    // A non-empty reply stores the web version ("vc"), message ("content") and
                    // force flag ("upgrade" equal to 1). It is shown as a new version even when
                    // parsing fails.
                    try {
                        JSONObject jobj = new JSONObject(versionNo);


                        Logger2.logNotice("version", "version=" + versionNo);
                        AppHelper.setWebVersion(HcSmsPadApp.getContext(), jobj.getInt("vc"));
                        AppHelper.setWebVersionContent(HcSmsPadApp.getContext(), jobj.getString("content"));
                        AppHelper.setWebForceVersion(HcSmsPadApp.getContext(), jobj.getInt("upgrade") == 1);
                    } catch (JSONException e) {


                        e.printStackTrace();
                    }
                    updatePromptView.setText(getString(R.string.has_new_version));
                    versionIcon.setVisibility(View.VISIBLE);
                    hasNewVersion = true;
                }
                versionTextView.setText(getString(R.string.version_prompt)
                        + versionCode);

            }
            super.onPostExecute(versionNo);
        }
    }


    public void setStyle(int style) {


        super.setStyle(STYLE_NO_FRAME, R.style.dialogUpDownFragment);

    }


    @Override
    public void onDestroy() {
        if (userInfoTask != null) {
            userInfoTask.cancel(true);
            userInfoTask = null;
        }

        if (versionCheckTask != null) {
            versionCheckTask.cancel(true);
            versionCheckTask = null;
        }
        super.onDestroy();
    }


    class UserInfoTask extends AsyncTask<Object, Integer, Integer> {

        @Override
        protected Integer doInBackground(Object... params) {
            ProfileManager.loadProfile(getActivity());
            return null;
        }

        @Override
        protected void onPostExecute(Integer i) {
            showUserProfile(i);
        }

        protected void showUserProfile(Integer i) {
            if (getActivity() == null) {
                return;
            }
            UserProfile userProfile = ProfileManager.getInstance();
            // An empty profile name counts as a failed load and only shows a toast; otherwise the
            // loaded name replaces the saved username.
            if (TextUtils.isEmpty(userProfile.userName)) {

                Toast.makeText(getActivity(),
                        getString(R.string.data_load_fail), Toast.LENGTH_LONG)
                        .show();
            } else {

                Bitmap bitmap = userProfile.avatar;
                userNameView.setText(userProfile.userName);

            }

            super.onPostExecute(i);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        String username=AppPreferences.getUsername(getActivity());
        switch (Integer.parseInt(buttonView.getTag().toString())) {
            case Constants.VALUE_0:

                AppHelper.setPrefBoolean(getActivity(), "voice_prompt_" + username,
                        voicePromptBox.isChecked());
                break;
            case Constants.VALUE_1:
                AppHelper.setPrefBoolean(getActivity(), "open_notice_" + username,
                        noticeBox.isChecked());

                break;
            case Constants.VALUE_2:
                AppHelper.setPrefBoolean(getActivity(), "open_dialog_"+ username,
                        dialogBox.isChecked());
                break;
            case Constants.VALUE_3:
                AppHelper.setPrefBoolean(getActivity(), "show_mobile"+ username,
                        mobileBox.isChecked());
                break;
        }
    }

    @Override
    public void onClick(View v) {

        // Only direct CheckBox children of a tapped ViewGroup are flipped; nested checkboxes and
        // non-group views are left alone.
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;

            int childN = vg.getChildCount();
            for (int i = 0; i < childN; i++) {
                if (vg.getChildAt(i) instanceof CheckBox) {
                    CheckBox chk = (CheckBox) (vg.getChildAt(i));
                    chk.setChecked(!chk.isChecked());

                }

            }
        }

    }


    /**
     * Any difference between the stored web version and the local version code, higher or lower,
     * brings up the dialog with the stored force flag.
     */
    public static void checkVersionUpdate(Context context) {
        int versionCode = AppHelper.getVersionCode();

        if (AppHelper.getWebVersion(HcSmsPadApp.getContext()) != versionCode) {
             showVersionDialog(context, AppHelper.isWebForceVersion(HcSmsPadApp.getContext()));

        }
    }

    public static void showVersionDialog(final Context context, final boolean forceUpdate) {

        try {
            // 86400000 * 10 is 864,000,000 ms, or ten days, and fits in an int. A non-forced
            // dialog last shown at time T stays hidden until T plus that amount. A stored time of
            // 0 or less always lets it show.
            if (!forceUpdate&&AppHelper.getWebVersionShowTime(context) > 0 && AppHelper.getWebVersionShowTime(context) + 86400000 * 10 > (new Date()).getTime()) {
                Logger2.logNotice("version", "is in  10 day ,not show version dialog!");
                return;
            }
            // The show time is recorded before the dialog is built, so even a dialog that fails to
            // show starts the ten-day hold.
            AppHelper.setWebVersionShowTime(context, (new Date()).getTime());

            Logger2.logNotice("version", "save version date=" + AppHelper.getWebVersionShowTime(context));
            ThemedAlertDialog.ThemedAlertBuilder builder = new ThemedAlertDialog.ThemedAlertBuilder(
                    context);
            builder.setTitle(context.getResources().getString(
                    R.string.update_app_title));
            builder.setMessage(AppHelper.getWebVersionContent(context));
            // A forced update can't be cancelled with back or an outside touch, so only its
            // buttons act.
            builder.setCancelable(!forceUpdate);
            builder.setPositiveButtonId(R.string.update_confirm,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            if (forceUpdate) {

                                // Clearing the dialog's mShowing flag keeps it open after the click
                                try {
                                    // The field is looked up three superclasses above the dialog's
                                    // runtime class, so this depends on ThemedAlertDialog's class
                                    // hierarchy. A failure is only printed and the store page
                                    // still opens.
                                    Field f = dialog.getClass().getSuperclass().getSuperclass().getSuperclass().getDeclaredField("mShowing");
                                    f.setAccessible(true);
                                    f.set((ThemedAlertDialog) dialog, false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.velrodex.hcsmspad");
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            context.startActivity(intent);



                        }
                    });
            builder.setNegativeButtonId(R.string.update_cancel,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // A forced dialog's cancel closes the dialog and finishes the host, so
                            // context must be an Activity; a non-forced cancel only dismisses.
                            if (forceUpdate) {

                                // Restore mShowing so that dismiss() really closes the dialog
                                try {
                                    Field f = dialog.getClass().getSuperclass().getSuperclass().getSuperclass().getDeclaredField("mShowing");
                                    f.setAccessible(true);
                                    f.set((ThemedAlertDialog) dialog, true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                dialog.dismiss();
                                ((Activity) context).finish();
                            } else
                                dialog.dismiss();

                        }
                    });
            ThemedAlertDialog dialog = (ThemedAlertDialog) builder.create();
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    /**
     * Integer tags for the four checkboxes. onCheckedChanged switches on them, and their order 0–3
     * matches voice prompt, notice, dialog and mobile.
     */
    class Constants {
        private Constants() {
        }

        static final int VALUE_0 = 0;
        static final int VALUE_1 = 1;
        static final int VALUE_2 = 2;
        static final int VALUE_3 = 3;

    }


}
