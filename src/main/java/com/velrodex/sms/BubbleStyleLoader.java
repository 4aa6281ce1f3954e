/*
 * Builds a BubbleStyle that describes how conversation bubbles look: style kind, head gravity,
 * font colors, gradient colors and where the bubble images come from. loadBubbleStyle chooses
 * among three places. It can use the current skin's named values, a built-in preset backed by app
 * resources, or a package folder under the app files path described by template.json.
 * installSkinPackage unzips a package from the SD card into that files path and stores its name as
 * the choice for a key, so a later loadBubbleStyle with the same key loads it by name. Callers
 * then ask the returned style for any of six bubble images through getDrawable5, which looks by
 * sourceType.
 */
package com.velrodex.sms;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.velrodex.app.hcsmspad.R;
import com.velrodex.hcsmspad.HcSmsPadApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.json.JSONObject;

public class BubbleStyleLoader {
    private final static String ASSET_BUBBLE_STYLE = "conversation_bubble_style";
    private final static String ASSET_HEAD_GRAVITY = "conversation_head_gravity";
    private final static String ASSET_REC_FONT_COLOR = "conversation_incoming_text_color";
    private final static String ASSET_SEND_FONT_COLOR = "conversation_outgoing_text_color";

    private final static String ASSET_REC_START_COLOR = "conversation_incoming_bubble_grad_start_color";
    private final static String ASSET_REC_END_COLOR = "conversation_incoming_bubble_grad_end_color";
    private final static String ASSET_SEND_START_COLOR = "conversation_outgoing_bubble_grad_start_color";
    private final static String ASSET_SEND_END_COLOR = "conversation_outgoing_bubble_grad_end_color";

    /**
     * Values for BubbleStyle.sourceType that pick where getDrawable5 looks: a drawable looked up
     * by name through AppHelper, an R.drawable id, or a .9.png file in the style's folder.
     */
    public final static int SOURCE_ASSETS = 1;
    public final static int SOURCE_RES = 2;
    public final static int SOURCE_SD = 3;

    /**
     * Mutable holder filled field by field by the loaders below; colors are packed ARGB ints, and
     * the four gradient colors keep their default 0 unless bubbleStyle is "grad".
     */
    public static class BubbleStyle {
        public String mName;
        public String bubbleStyle;
        public int recFontColor;
        public int sendFontColor;
        public String headGravity;


        public int recStartColor;
        public int recEndColor;
        public int sendStartColor;
        public int sendEndColor;


        /**
         * The default applies to loadFromSkin and to the cbt_hcclassic preset, neither of which
         * sets this field.
         */
        public int sourceType = SOURCE_ASSETS;

        //起源于资源文件
        public int comeBubbleRes;
        public int comeDefaultRes;
        public int comePressedRes;
        public int goBubbleRes;
        public int goDefaultRes;
        public int goPressedRes;

        /**
         * The match ignores case; a null bubbleStyle makes both isGradient and isNormal return
         * false.
         */
        public boolean isGradient() {
            return "grad".equalsIgnoreCase(bubbleStyle);
        }

        public boolean isNormal() {
            return "normal".equalsIgnoreCase(bubbleStyle);
        }

        /**
         * Codes 1 to 3 are the incoming (come) bubble and its default and pressed states, and 4 to
         * 6 the outgoing (go) ones; any other code gives 0. The ids are only set by the SOURCE_RES
         * presets.
         */
        private int getDrawableResId(int type) {
            switch (type) {
                case 1:
                    return comeBubbleRes;
                case 2:
                    return comeDefaultRes;
                case 3:
                    return comePressedRes;

                case 4:
                    return goBubbleRes;
                case 5:
                    return goDefaultRes;
                case 6:
                    return goPressedRes;
                default:
                    return 0;
            }
        }


        /**
         * Uses the same 1 to 6 codes to give the base name passed to AppHelper.getDrawableByName;
         * for example 5 gives "bubble_go_default", and an unknown code gives "".
         */
        private String getBubbleFileName(int type) {
            switch (type) {
                case 1:
                    return "bubble_come";
                case 2:
                    return "bubble_come_default";
                case 3:
                    return "bubble_come_pressed";
                case 4:
                    return "bubble_go";
                case 5:
                    return "bubble_go_default";
                case 6:
                    return "bubble_go_pressed";
                default:
                    return "";
            }
        }

        /**
         * Points into the folder named after mName under the files path, the same folder
         * loadStyleByName reads template.json from; for a style named foo, type 2 gives
         * <files>/foo/bubble_come_default.9.png.
         */
        private String getBubbleImagePath(int type) {
            String folder = StorageHelper.getFilesPath(HcSmsPadApp.getContext()) + "/" + mName + "/";

            switch (type) {
                case 1:
                    return folder + "bubble_come.9.png";
                case 2:
                    return folder + "bubble_come_default.9.png";
                case 3:
                    return folder + "bubble_come_pressed.9.png";

                case 4:
                    return folder + "bubble_go.9.png";
                case 5:
                    return folder + "bubble_go_default.9.png";
                case 6:
                    return folder + "bubble_go_pressed.9.png";
                default:
                    return "";
            }

        }


        /**
         * Resolves one of the six bubble images by the 1 to 6 type code. It returns null for an
         * unknown sourceType and when the file branch throws.
         */
        public Drawable getDrawable5(int type) {
            switch (sourceType) {
                case SOURCE_ASSETS:
                    return AppHelper.getDrawableByName(getBubbleFileName(type));

                case SOURCE_RES:
                    // The id comes from getDrawableResId, so it is one of the ids the SOURCE_RES
                    // presets assign.
                    return HcSmsPadApp.getContext().getResources().getDrawable(getDrawableResId(type));

                case SOURCE_SD:
                    try {
                        // createFromPath returns null rather than throwing when the file is
                        // missing or can't be decoded, so callers must handle a null drawable.
                        return Drawable.createFromPath(getBubbleImagePath(type));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                default:
                    break;
            }
            return null;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("name:" + mName + "\n");
            builder.append("BubbleStyle:" + bubbleStyle + "\n");
            builder.append("RecFontColor:" + recFontColor + "\n");
            builder.append("mSendFontColor:" + sendFontColor + "\n");
            builder.append("mHeadGravity:" + headGravity + "\n");

            builder.append("mRecStartColor:" + recStartColor + "\n");
            builder.append("mRecEndColor:" + recEndColor + "\n");

            builder.append("mRecStartColor:" + recStartColor + "\n");
            builder.append("mSendStartColor:" + sendStartColor + "\n");
            builder.append("mSendEndColor:" + sendEndColor + "\n");
            return builder.toString();
        }
    }


    /**
     * The Android 4.0 style preference overrides any per-key choice. Otherwise, an empty stored
     * value or "withskin" means the skin's own values. Any other value is treated as a preset or
     * installed package name. key selects which stored choice is read.
     */
    public static BubbleStyle loadBubbleStyle(Context context, String key) {
        if (AppPreferences.isConversationAndroid40Style()) {
            return loadFromSkin(context);
        }
        String type = AppPreferences.getColorfulBubbleType(context, key);
        if (TextUtils.isEmpty(type) || "withskin".equalsIgnoreCase(type)) {
            return loadFromSkin(context);
        } else {
            return loadStyleByName(context, type);
        }
    }

    public static boolean installSkinPackage(String pkgidName, String key) {
        Context context = HcSmsPadApp.getContext();
        // Packages are read from a fixed velrodex/.cbt_pkgs folder on the SD card, using pkgidName
        // as the archive's file name.
        String filePath = AppHelper.getSdCardPath() + "/velrodex/.cbt_pkgs/" + pkgidName;

        // Creates the directories the files path needs before unzipping into it.
        AppHelper.ensureParentDir(StorageHelper.getFilesPath(context));
        try {
            ZipUtil.unzip(filePath, StorageHelper.getFilesPath(context));
            // The preference is written only after unzip returns, so a failed unzip leaves the
            // earlier choice in place and the method returns false.
            AppPreferences.setColorfulBubbleType(context, key, pkgidName);

        } catch (Exception e) {

            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Reads each value from the current skin by resource name through AppHelper; the name
     * "fromskin" marks this origin, and sourceType stays SOURCE_ASSETS.
     */
    private static BubbleStyle loadFromSkin(Context context) {
        BubbleStyle style = new BubbleStyle();
        style.mName = "fromskin";
        style.bubbleStyle = AppHelper.getStringByName(ASSET_BUBBLE_STYLE);
        style.headGravity = AppHelper.getStringByName(ASSET_HEAD_GRAVITY);
        style.recFontColor = AppHelper.getColorByName(ASSET_REC_FONT_COLOR);
        style.sendFontColor = AppHelper.getColorByName(ASSET_SEND_FONT_COLOR);

        // Gradient colors are read only for "grad"; for "normal" or any other value they stay 0.
        if (!"normal".equalsIgnoreCase(style.bubbleStyle)) {
            if ("grad".equalsIgnoreCase(style.bubbleStyle)) {

                style.recStartColor = AppHelper.getColorByName(ASSET_REC_START_COLOR);
                style.recEndColor = AppHelper.getColorByName(ASSET_REC_END_COLOR);
                style.sendStartColor = AppHelper.getColorByName(ASSET_SEND_START_COLOR);
                style.sendEndColor = AppHelper.getColorByName(ASSET_SEND_END_COLOR);
            }
        }
        return style;
    }

    /**
     * Three preset names are matched ignoring case. Any other name is taken as an installed
     * package folder, and a package that fails to parse falls back to the skin.
     */
    private static BubbleStyle loadStyleByName(Context context, String name) {
        BubbleStyle style = new BubbleStyle();
        style.mName = name;
        if ("cbt_default".equalsIgnoreCase(style.mName)) {
            // cbt_default draws its six bubble images from app drawables and uses plain
            // (non-gradient) bubbles.
            style.sourceType = SOURCE_RES;
            style.bubbleStyle = "normal";
            style.headGravity = "top";


            style.recFontColor = context.getResources().getColor(R.color.conversation_incoming_text_color);
            style.sendFontColor = context.getResources().getColor(R.color.conversation_outgoing_text_color);

            style.comeBubbleRes = R.drawable.bubble_come;
            style.comeDefaultRes =  R.drawable.bubble_come_default;
            style.comePressedRes =  R.drawable.bubble_come_pressed;
            style.goBubbleRes = R.drawable.bubble_go;
            style.goDefaultRes =  R.drawable.bubble_go_default;
            style.goPressedRes =  R.drawable.bubble_go_pressed;
        } else if ("cbt_hcclassic".equalsIgnoreCase(style.mName)) {
            // cbt_hcclassic is a gradient style whose colors come from app color resources; since
            // sourceType stays SOURCE_ASSETS, its bubble images are looked up by name.
            style.bubbleStyle = "grad";
            style.headGravity = "bottom";

            style.recFontColor = context.getResources().getColor(R.color.conversation_incoming_text_color);
            style.sendFontColor = context.getResources().getColor(R.color.conversation_outgoing_text_color);


            style.recStartColor = context.getResources().getColor(R.color.conversation_incoming_bubble_grad_start_color);
            style.recEndColor = context.getResources().getColor(R.color.conversation_incoming_bubble_grad_end_color);
            style.sendStartColor = context.getResources().getColor(R.color.conversation_outgoing_bubble_grad_start_color);
            style.sendEndColor = context.getResources().getColor(R.color.conversation_outgoing_bubble_grad_end_color);
        } else if ("cbt_iphone".equalsIgnoreCase(style.mName)) {
            // cbt_iphone works like cbt_default but uses the _iphone drawable and text color
            // variants, with the head at the bottom.
            style.sourceType = SOURCE_RES;
            style.bubbleStyle = "normal";
            style.headGravity = "bottom";

            style.recFontColor = context.getResources().getColor(R.color.conversation_incoming_text_color_iphone);
            style.sendFontColor = context.getResources().getColor(R.color.conversation_outgoing_text_color_iphone);

            style.comeBubbleRes = R.drawable.bubble_come_iphone;
            style.comeDefaultRes =  R.drawable.bubble_come_default_iphone;
            style.comePressedRes =  R.drawable.bubble_come_pressed_iphone;
            style.goBubbleRes = R.drawable.bubble_go_iphone;
            style.goDefaultRes =  R.drawable.bubble_go_default_iphone;
            style.goPressedRes =  R.drawable.bubble_go_pressed_iphone;
        } else {


            String folder = StorageHelper.getFilesPath(HcSmsPadApp.getContext()) + "/" + style.mName + "/";
            // sourceType is set before parsing, so getDrawable5 will read the .9.png files from
            // this same folder.
            style.sourceType = SOURCE_SD;
            try {
                InputStream t = new FileInputStream(new File(folder + "template.json"));
                String json = FileUtil.readStreamToString(t);
                JSONObject jsonObject = new JSONObject(json);
                // getString throws JSONException when a key is absent, and that lands in the catch
                // below.
                style.bubbleStyle = jsonObject.getString("style");
                style.headGravity = jsonObject.getString("headGravity");
                // parseColor takes forms such as "#RRGGBB" or "#AARRGGBB"; for example "#FF0000"
                // gives 0xFFFF0000, and an unparseable value throws IllegalArgumentException.
                style.recFontColor = Color.parseColor(jsonObject.getString("incomingFontColor"));
                style.sendFontColor = Color.parseColor(jsonObject.getString("outgoingFontColor"));


                // bubbleStyle is non-null here because getString returned it; the four gradient
                // keys are required only for "grad" templates.
                if (style.bubbleStyle.equalsIgnoreCase("grad")) {
                    style.recStartColor = Color.parseColor(jsonObject.getString("incomingStartColor"));
                    style.recEndColor = Color.parseColor(jsonObject.getString("incomingEndColor"));
                    style.sendStartColor = Color.parseColor(jsonObject.getString("outgoingStartColor"));
                    style.sendEndColor = Color.parseColor(jsonObject.getString("outgoingEndColor"));
                }
            } catch (Exception e) {
                // A missing or malformed template.json, a missing key, or a color Color.parseColor
                // rejects is logged, and the current skin's style is returned instead.
                e.printStackTrace();
                return loadFromSkin(context);
            }

        }
        return style;
    }


}
