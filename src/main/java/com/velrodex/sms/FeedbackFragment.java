/*
 * Shows a dialog where the user writes feedback, attaches up to three gallery pictures and turns
 * debug file logging on or off. onCreateView binds the widgets and the debug checkbox, and
 * onActivityCreated wires the buttons and the back key and then sizes the dialog; getView() is
 * used there, so the view must already exist. Picked images come back through onActivityResult and
 * are stored in selectedPictures, keyed by file path, with their thumbnail buttons in
 * picListLayout. Commit gathers three log paths plus the picture paths and sends them through an
 * email chooser. Back and the BACK key replace this dialog with a new SettingsFragment.
 */
package com.velrodex.sms;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velrodex.app.hcsmspad.R;
import com.velrodex.hcsmspad.HcSmsPadApp;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FeedbackFragment extends TopBarFragment {
    private LinearLayout picListLayout;
    /**
     * Maps each attached file path to its thumbnail button; the key is also the button's tag, so
     * the delete listener can remove the right entry. Its size is checked against MAX_PICTURES and
     * sets the length of the attachment array.
     */
    private HashMap<String, OverImageButton> selectedPictures = new HashMap();
    private EditText feedbackInput;
    private View feedbackContainer;
    private TextView commitButton,backButton;
    private ImageButton picButton;
    private CheckBox debugCheckBox;

    private static final int MAX_PICTURES = 3;





    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Drawable d = getActivity().getResources()
                .getDrawable(R.drawable.ic_feedback_screenshot);
        picButton.setBackgroundDrawable(d);
        picButton.setOnClickListener(new ImageButton.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens only while fewer than three pictures are attached; otherwise
                // the toast puts the limit between two string resources. Request code 1 is the
                // value onActivityResult checks for.
                if (selectedPictures.size() < MAX_PICTURES) {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    startActivityForResult(intent, 1);
                } else {
                    Toast.makeText(
                            getActivity(),
                            getString(R.string.toast_upload_max_text1) + MAX_PICTURES
                                    + getString(R.string.toast_upload_max_text2),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        backButton.setText("<  "+  getString(R.string.setting_title));
        backButton.setFocusableInTouchMode(true);
        backButton.requestFocus();
        backButton.requestFocusFromTouch();
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsFragment setFragment = new SettingsFragment();
                setFragment.setStyle(STYLE_NORMAL);
                setFragment.show(getFragmentManager(), "setting_fragment");

                // Settings is shown before this dialog is dismissed, so the user goes straight
                // from one dialog to the other.
                getDialog().dismiss();

            }
        });
        commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tmpString = feedbackInput.getText().toString();
                // A blank or whitespace-only message is rejected and nothing is sent.
                if (tmpString == null || tmpString.trim().length() <= 0) {
                    Toast.makeText(getActivity(), getString(R.string.feedback_not_empty),
                            Toast.LENGTH_LONG).show();
                } else {

                    String iVersionName = "";

                    
                    PackageManager pm = getActivity().getPackageManager();
                    PackageInfo packageInfo = null;
                    try {
                        // If the package lookup fails, the subject is sent without the version
                        // suffix.
                        packageInfo = pm.getPackageInfo(getActivity().getPackageName(), 0);
                    } catch (Exception ignore) {
                    }
                    if ( packageInfo != null) {

                        iVersionName = " version code(Pad Messenger "+packageInfo.versionName+")";
                    }

                    ArrayList<String> pictures = getImagePaths();
                    String[] paths = {AppHelper.getCrashDumpPath(), AppHelper.getSdCardPath() + "/velrodex/hcawlog.txt", AppHelper.getAwspLogPath()};
                    // The first three slots hold the fixed log paths and the rest hold the
                    // pictures; two pictures give a five-element array. Picture order follows
                    // HashMap iteration, not the order the user picked them.
                    String[] filepaths = new String[selectedPictures.size() + 3];
                    for (int i = 0; i < selectedPictures.size() + 3; i++) {
                        if(i<3)
                            filepaths[i] = paths[i];
                        else
                            filepaths[i] = pictures.get(i - 3);

                    }
                    sendFeedbackEmail(getActivity(), "Issue report/suggestions"+iVersionName, tmpString, filepaths, ServiceConstants.SUPPORT_EMAIL);
                }

            }
        });

        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog,
                                 int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    SettingsFragment setFragment = new SettingsFragment();
                    setFragment.setStyle(STYLE_NORMAL);
                    setFragment.show(getFragmentManager(), "setting_fragment");
                    getDialog().dismiss();

                }

                // Returning false lets the key event go on to default handling after the dialogs
                // have been switched.
                return false;
            }
        });

        setupTopBar();
        resizeDialog();
    }

    /**
     * Builds the list by copying the selectedPictures keys, which are the file paths passed to
     * addPictureItem.
     */
    public ArrayList<String> getImagePaths() {
        Logger2.logNotice(TAG, "getPathsArr()  -> overImageArr size =" + selectedPictures.size());

        ArrayList<String> keys = new ArrayList<String>();
        Iterator it = selectedPictures.entrySet().iterator();
        Map.Entry pairs;
            while (it.hasNext()) {
                pairs = (Map.Entry) it.next();
                if (pairs != null) {
                    keys.add(pairs.getKey().toString());
                } else
                    Logger2.logNotice(TAG, "getPathsArr()  -> key is value");

            }

            return keys;

    }

    @Override
    public void setupTopBar() {
        super.setupTopBar();

        // Runs after super.setupTopBar(), so this background overrides whatever the top bar setup
        // applied to the root view.
        getView().setBackgroundResource(R.drawable.settings_bg);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater
                .inflate(R.layout.feedback_view, container, false);

        backButton = (TextView)view.findViewById(R.id.setting_back);
        commitButton = (TextView)view.findViewById(R.id.commit);

        feedbackInput = (EditText) view.findViewById(R.id.feedback_et);
        picButton = (ImageButton) view.findViewById(R.id.picBtn);
        backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize4));
        commitButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize4));
        feedbackContainer = view.findViewById(R.id.feedback_view);

        feedbackInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize4));
        feedbackInput.setHint(getString(R.string.feedbback_et_hint));
        picListLayout = (LinearLayout) view.findViewById(R.id.picList);
        Drawable d = getActivity().getResources().getDrawable(R.drawable.backup_edt_selected);
        setPreservedBackground(feedbackContainer, d);


        debugCheckBox = view.findViewById(R.id.enable_debug_box);
        // The starting state comes from the stored preference, not from the logger's current
        // state.
        debugCheckBox.setChecked(AppPreferences.isFeatureEnabled(HcSmsPadApp.getContext()));
        debugCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Checking the box sets up file logging and debug level only when debug is not
                    // already on, so a logger that is already configured keeps its setup.
                    if (!Logger2.getLogger().isDebugEnabled()) {

                        Logger2.configureFileLog("/velrodex/hcawlog.txt", true);
                        Logger2.enableDebug();
                    }
                }
                else
                {
                    Logger2.setFatalOnly();

                }
                // The preference is saved on both branches, so the next opening of this dialog
                // shows the same state.
                AppPreferences.setDebugMode(HcSmsPadApp.getContext(), isChecked);
            }
        });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_CANCELED) {
            // A canceled result for any request code dismisses this dialog, including a canceled
            // picker (code 1) or chooser (code 0). The code below still runs.
            dismiss();
        }
        if (requestCode == 1) {

            if (resultCode == Activity.RESULT_OK) {
                Cursor cursor = null;
                try {
                    Uri uri = data.getData();
                    ContentResolver cr = getActivity().getContentResolver();
                    // The DATA column of the picked content URI supplies a file system path, which
                    // becomes the map key and, for this path, the attachment.
                    cursor = cr.query(uri, new String[]{
                            MediaStore.Images.ImageColumns.DATA
                    }, null, null, null);
                    int column = cursor
                            .getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
                    cursor.moveToFirst();
                    String path = cursor.getString(column);
                    Logger2.logNotice(TAG,"on activity result -> path="+path);


                    // Picking the same image twice only shows a toast, so each path is attached at
                    // most once.
                    if (!selectedPictures.containsKey(path)) {
                        Bitmap bitmap = BitmapUtil.decodeBitmap(path, 96);
                        BitmapDrawable bm = new BitmapDrawable(bitmap);
                        addPictureItem(getString(R.string.delete_pictures_text), bm, path);
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.
                                toast_has_added_text), Toast.LENGTH_SHORT).show();
                    }


                } catch (Exception e) {
                    Logger2.logNotice(TAG, "on activity result -> picture not attached: " + e);
                    Toast.makeText(getActivity(), getString(R.string.no_imgtype),
                            Toast.LENGTH_SHORT).show();
                } finally {
                    // Lookup and decoding failures are reported above. The cursor is still closed
                    // here.
                    if (cursor != null) {
                        cursor.close();
                    }


                }


            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void focusBackButton(){

        backButton.setFocusable(true);

        backButton.setFocusableInTouchMode(true);
        backButton.requestFocus();
        backButton.requestFocusFromTouch();
    }

    public void addPictureItem(String text, Drawable background, String tag) {
        Logger2.logNotice(TAG,"adpic() ->  path="+tag);
        // Thumbnail size follows the picture button's measured size at the time of the call; the
        // button strip takes 60% of that height.
        final OverImageButton overBtn = new OverImageButton(getActivity());
        overBtn.setImageBackground(background, picButton.getWidth(),
                picButton.getHeight());
        overBtn.setButtonStyle(Color.WHITE, picButton.getWidth(),
                (int) (picButton.getHeight() * 0.6));
        overBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, 10.0f * AppHelper.getDensity());


        overBtn.setText(text);
        overBtn.setTag(tag);
        overBtn.setDeleteListen(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Removes the entry by tag, which equals the map key, so the map and the visible
                // list stay in step.
                selectedPictures.remove(overBtn.getTag().toString());
                picListLayout.removeView(overBtn);

            }
        });

        picListLayout.addView(overBtn);

        selectedPictures.put(tag, overBtn);

    }

    /**
     * The padding is saved first and applied again afterwards because a new background drawable
     * can replace the view's padding with its own.
     */
    public void setPreservedBackground(View v, Drawable b) {
        int bottom = v.getPaddingBottom();
        int top = v.getPaddingTop();
        int right = v.getPaddingRight();
        int left = v.getPaddingLeft();


        v.setBackgroundDrawable(b);
        v.setPadding(left, top, right, bottom);
    }



    /**
     * The style argument is ignored: every call applies STYLE_NO_FRAME with this dialog's own
     * theme.
     */
    public void setStyle(int style) {


        super.setStyle(STYLE_NO_FRAME, R.style.dialogFragment);

    }



    @Override
    public void onDestroy() {

            super.onDestroy();
    }

    /**
     * Every path is attached as a file URI, whether or not the file exists. Subject and body are
     * added only when they are not blank. The chooser starts with request code 0, so its result
     * comes back to onActivityResult.
     */
    public void sendFeedbackEmail(Context context, String subject,
                                  String body, String[] paths, String email) {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("text/plain");
        if (subject != null && subject.trim().length() != 0)
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        if (paths != null) {
            ArrayList<Uri> uris = new ArrayList<Uri>();
            for (int i = 0; i < paths.length; i++) {
                File fileIn = new File(paths[i]);
                Uri u = Uri.fromFile(fileIn);
                uris.add(u);
            }
            if (uris != null) {
                emailIntent.putExtra(Intent.EXTRA_STREAM, uris);
                emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
        if (body != null && body.trim().length() != 0)
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});


        startActivityForResult(Intent.createChooser(emailIntent, "Email:"), 0);
    }


    /**
     * The view is resized before the superclass handles the new configuration.
     */
    public void onConfigurationChanged(Configuration newConfig) {

             resizeDialog();

         super.onConfigurationChanged(newConfig);


    }

    /**
     * Uses 60% height and 90% width of the screen in portrait, and 80% by 89% in landscape; a
     * 1200x1920 portrait screen gives 1080 wide by 1152 high. The layout params are changed in
     * place.
     */
    public void resizeDialog(){
       int iHeight=  AppHelper.getScreenHeight(HcSmsPadApp.getContext());
       int iWidth =   AppHelper.getScreenWidth(HcSmsPadApp.getContext());
        if(iHeight>iWidth){
            getView().getLayoutParams().height= (int)(iHeight*0.6);
            getView().getLayoutParams().width= (int)(iWidth*0.9);
        }
        else{
            getView().getLayoutParams().height= (int)(iHeight*0.8);
            getView().getLayoutParams().width= (int)(iWidth*0.89);

        }

    }
}
