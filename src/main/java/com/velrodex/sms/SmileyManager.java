/*
 * Keeps one shared instance that maps textual smileys to drawable ids and turns matching text into
 * image spans. configure creates the instance on first use, takes a theme name and package from
 * AppPreferences and sets dirty when either changed. getResourceIds then resolves ids for the
 * velrodex, system or custom theme. resetCache builds the text-to-index map and pattern that
 * replaceSmileys needs, so configure or reload must run first. getSmileyItems also fills the
 * static map read by getResourceIdForText.
 */
package com.velrodex.sms;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;

import com.velrodex.app.hcsmspad.R;
import com.velrodex.nextsms.views.hcautz;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Caches the smiley resources, texts and the pattern used to find them.
 */
public class SmileyManager {

    // Singleton stuff
    private static SmileyManager sInstance;

    /**
     * Syncs the singleton with stored preferences and returns it. Example: the instance holds
     * velrodex and the stored name is custom, so themeName and packageName are replaced and dirty
     * is set, and the next getResourceIds loads ids from that package. An unchanged custom name
     * sets dirty only when the stored package is null, not installed or differs from the held one.
     */
    public static SmileyManager configure(Context mContext, String themeName) {

        /*
         * When this method is called, first check if the instance is null. If
         * so, it hasn't been initialized yet: initialize it and reset all caches.
         */
        boolean newInstance = false;

        if (sInstance == null) {
            newInstance = true;
            SmileyManager.init(mContext);
        }

        String name = AppPreferences.getBrandName(mContext, themeName);
        String pkgName = AppPreferences.getRecentSmileValue(mContext, themeName);

        if (name.equalsIgnoreCase(sInstance.themeName)) {
            if ("custom".equalsIgnoreCase(name)) {
                // check again if the pkgname is correct
                if (pkgName == null || !isPackageInstalled(mContext, pkgName) || !pkgName.equalsIgnoreCase(sInstance.packageName)) {
                    sInstance.packageName = pkgName;
                    sInstance.dirty = true;
                }
            }
        } else {
            sInstance.themeName = name;
            sInstance.packageName = pkgName;
            sInstance.dirty = true;
        }

        // Caches are built only for an instance created here, after the theme fields are set, so
        // the first map and pattern match that theme.
        if (newInstance) {
            sInstance.resetCache();
        }
        return sInstance;
    }

    public static SmileyManager getInstance() {
        return sInstance;
    }

    /**
     * Called on its own, it leaves the new instance without map or pattern until reload runs,
     * because configure resets caches only for instances it created.
     */
    public static void init(Context context) {
        sInstance = new SmileyManager(context);
    }

    public static final String DELIMITER =  "&&&&";
    public static final int DEFAULT_TEXTS_RES = R.array.default_smiley_texts;
    public static final int DEFAULT_NAMES_RES = R.array.default_smiley_names;

    private static int[] systemIds; // Built-in smiley resource IDs
    /**
     * Filled by resetCache; getNames and getTexts return these only under the system theme, and
     * they stay null before the first resetCache.
     */
    private static String[] systemNames;
    private static String[] systemTexts;
    private int[] resourceIds = null; // The current resource IDs (may change on reloading)
    /**
     * Set by configure on a theme or package change; getResourceIds re-resolves the ids and clears
     * it.
     */
    private boolean dirty = false;
    /**
     * default means the ids are this app's resources, custom means they belong to packageName;
     * image loading picks its source by this.
     */
    private String resourceMode = "default";
    private String prefix = "";
    /**
     * Matched ignoring case; getResourceIds rewrites it to system when a custom package fails to
     * load.
     */
    private String themeName = "velrodex";
    private String packageName = "";

    private static HashMap<String, Integer> smileyIndexMap;
    private final Context mContext;
    private static ArrayList<Integer> cachedIdList;
    private static HashMap<String, Integer> idByText = new HashMap<String, Integer>();

    /** Smiley names. */
    private static final String[] DEFAULT_NAMES = new String[] {
            "HAPPY", "SAD", "WINKING", "TONGUE_STICKING_OUT", "SURPRISED",
            "KISSING", "YELLING", "COOL", "MONEY_MOUTH", "FOOT_IN_MOUTH",
            "EMBARRASSED", "ANGEL", "UNDECIDED", "CRYING", "LIPS_ARE_SEALED",
            "LAUGHING", "WTF"
    };

    private static final String[] DEFAULT_NAMES_ALT = new String[] {
            "HAPPY", "SAD", "WINKING", "TONGUE_STICKING_OUT", "SURPRISED",
            "KISSING", "YELLING", "COOL", "MONEY_MOUTH", "FOOT_IN_MOUTH",
            "EMBARRASSED_FIX", "ANGEL", "UNDECIDED", "CRYING", "LIPS_ARE_SEALED",
            "LAUGHING", "WTF"
    };

    /**
     * Built-in images at the same positions as the smiley texts, since one index from indexByText
     * picks both. Used as the velrodex and system sets and as the fallback for a custom image that
     * fails.
     */
    private static final int[] DEFAULT_IMAGE_IDS = new int[] {
        R.drawable.yo_happy,
        R.drawable.yo_sad,
        R.drawable.yo_winking,
        R.drawable.yo_tongue,
        R.drawable.yo_surprise,
        R.drawable.yo_kiss,
        R.drawable.yo_yelling,
        R.drawable.yo_cool,
        R.drawable.yo_money,
        R.drawable.yo_foot_in_mouth,
        R.drawable.yo_embarrassed,
        R.drawable.yo_angel,
        R.drawable.yo_undecided,
        R.drawable.yo_cry,
        R.drawable.yo_lips,
        R.drawable.yo_laughing,
        R.drawable.yo_wtf
    };

    /** Pattern matching any smiley text. */
    private Pattern smileyPattern;
    /**
     * Maps each text to its position in resourceIds and DEFAULT_IMAGE_IDS; only resetCache
     * rebuilds it.
     */
    private HashMap<String, Integer> indexByText;

    // Instances are only made through init()
    private SmileyManager(Context context) {
        // Keeps the application context when there is one, so the static instance does not hold
        // the caller's shorter-lived context.
        if (context != null && context.getApplicationContext() != null) {
          context = context.getApplicationContext();
        }
        mContext = context;
    }

    // Build a map from each smiley string to its index. It is
    // called by resetCache().
    private HashMap<String, Integer> buildIndexMap() {
        // This call also resolves the theme's ids and clears dirty. Lengths must agree because
        // each text's index is later used to pick its id.
        if (getResourceIds().length != getTexts().length) {
            throw new IllegalStateException("Smiley resource ID/text mismatch");
        }

        HashMap<String, Integer> map = new HashMap<String, Integer>(getTexts().length);

        for (int i = 0; i < getTexts().length; i++) {
            map.put(getTexts()[i], i);
        }

        return map;
    }

    // Build the pattern used for finding smileys in text.
    private Pattern buildPattern() {
        StringBuilder patternString = new StringBuilder(getTexts().length * 3);

        patternString.append('(');

        for (String s : getTexts()) {
            // Pattern.quote keeps regex characters literal: texts :-) and :-( give
            // (\Q:-)\E|\Q:-(\E). Alternatives are tried in array order, so an earlier text wins at
            // the same position.
            patternString.append(Pattern.quote(s));
            patternString.append('|');
        }

        // Replace the extra '|' with a ')'
        patternString.replace(patternString.length() - 1, patternString.length(), ")");

        return Pattern.compile(patternString.toString());
    }

    /**
     * Adds ImageSpans to a CharSequence that replace textual emoticons
     * with a graphical version.
     * @param text A CharSequence possibly containing emoticons
     * @return A CharSequence annotated with ImageSpans covering any
     *         recognized emoticons.
     */
    public CharSequence replaceSmileys(CharSequence text) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);

        Matcher matcher = smileyPattern.matcher(text);
        int id;
        while (matcher.find()) {
            // Resolves a dirty flag first, since resolving can change resourceMode before it is
            // tested.
            if(resourceIds== null||dirty)
            	getResourceIds();

            if("default".equalsIgnoreCase(resourceMode)){
                id = getResourceIds()[indexByText.get(matcher.group())];
                builder.setSpan(new ImageSpan(mContext, id), matcher.start(),
                        matcher.end(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                
                
            }else{
                // Custom ids belong to another package, so the drawable comes from its resources;
                // a null drawable becomes an exception to reach the same fallback as any failure.
                try {
                    id = getResourceIds()[indexByText.get(matcher.group())];
                    Drawable d = getSmileyDrawable(id);
                    if (d == null) {
                        throw new IllegalStateException("Smiley drawable not found");
                    }
                    builder.setSpan(new ImageSpan(d), matcher.start(),
                            matcher.end(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    
                }
                catch (Exception e) {
                    // fall back to the built-in image
                    id = DEFAULT_IMAGE_IDS[indexByText.get(matcher.group())];
                    // Built-in image at the same index; e.g. a custom name that resolved to id 0
                    // makes getSmileyDrawable return null and ends here.
                    builder.setSpan(new ImageSpan(mContext, id), matcher.start(),
                            matcher.end(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                
                
                }
                
            }

        }

        return builder;
    }

    /**
     * Loads ids only when none are cached or dirty is set: velrodex gives DEFAULT_IMAGE_IDS,
     * system gives systemIds, custom loads by drawable name from packageName.
     */
    public int[] getResourceIds() {

        if (resourceIds == null || dirty) {

            if("velrodex".equalsIgnoreCase(themeName)){

                resourceIds = DEFAULT_IMAGE_IDS;
                resourceMode = "default";
                sInstance.themeName = "velrodex";
            }else if("system".equalsIgnoreCase(themeName)){
                resourceIds = systemIds;
                resourceMode = "default";
                sInstance.themeName = "system";
            }else if("custom".equalsIgnoreCase(themeName)){
                try {
                    resourceIds = loadCustomResourceIds(packageName);
                    resourceMode = "custom";
                    sInstance.themeName = "custom";
                } catch (Exception e) {
                    // something is wrong, fall back to the system set
                    sInstance.themeName = "system";
                    // With themeName now system, getNames and getTexts switch to the system
                    // arrays, and a later configure whose stored name is still custom sets dirty,
                    // so the package is tried again.
                    resourceMode = "default";
                    resourceIds = systemIds;
                }
            }

            // Cleared even when no theme matched, leaving resourceIds as it was.
            dirty = false;
        }

        return resourceIds;

    }

    /**
     * resetCache nulls resourceIds and buildIndexMap resolves them again, so the ids, map and
     * pattern agree afterwards and dirty ends false.
     */
    public void reload() {

        dirty = true;

        // force the caches to be rebuilt
        if (dirty) {
            resetCache();
            dirty = false;
        }

    }

    public boolean isDirty() {
        return dirty;
    }

    // we lookup the resources by the drawable name

    public int[] loadCustomResourceIds(String pkgName) throws PackageManager.NameNotFoundException {

    	// Looks up 17 drawable ids in pkgName, one per position, by names returned from
    	// hcautz.getInstance().a1 and CryptoUtil.convert, and stores the array in resourceIds too.
    	// An unknown package throws NameNotFoundException, caught by getResourceIds; a name the
    	// package lacks gives id 0 instead.
    	resourceIds = new int[] {
                lookupResourceId(pkgName, hcautz.getInstance().a1("450C3D29E6762050082A8BAF9D27AE86")),
                lookupResourceId(pkgName, hcautz.getInstance().a1("021BF172F1815E4F92349E210BCF066E")),
                lookupResourceId(pkgName, hcautz.getInstance().a1("075CC8713BC73BC50C1A59AABD767649")),
                lookupResourceId(pkgName, CryptoUtil.convert("emo_im_tongue_sticking_out")),
                lookupResourceId(pkgName, hcautz.getInstance().a1("021B5F72F1815E4FEAE6831E96CFADA3")),
                lookupResourceId(pkgName, hcautz.getInstance().a1("25E396A8C247B66C67305F60F73B418F")),
                lookupResourceId(pkgName, hcautz.getInstance().a1("59BFECEE1AB0E0BE22944AC610DCC612")),
                lookupResourceId(pkgName, hcautz.getInstance().a1("18D55655321571EAD9E00191106B9257")),
                lookupResourceId(pkgName, CryptoUtil.convert("emo_im_money_mouth")),
                lookupResourceId(pkgName, CryptoUtil.convert("emo_im_foot_in_mouth")),
                lookupResourceId(pkgName, CryptoUtil.convert("emo_im_embarrassed")),
                lookupResourceId(pkgName, hcautz.getInstance().a1("1B7C0C88B750E276E02A2C1BD0B1FBE2")),
                lookupResourceId(pkgName, hcautz.getInstance().a1("34D8B9806826D63BFBC9BFEFBF11A92B")),
                lookupResourceId(pkgName, hcautz.getInstance().a1("18D59655321571EA67FDDDF8D86B48F2")),
                lookupResourceId(pkgName, CryptoUtil.convert("emo_im_lips_are_sealed")),
                lookupResourceId(pkgName, hcautz.getInstance().a1("453A08F014EAB992B22A2E92CEFBA10D")),
                lookupResourceId(pkgName, hcautz.getInstance().a1("075C30713BC73BC55CC3293CF476B7B1"))
        };

        return resourceIds;
    }

    /**
     * Fetches the package's Resources on each call; getIdentifier returns 0 when no such drawable
     * exists.
     */
    public int lookupResourceId(String packageName, String smileDrawableId) throws PackageManager.NameNotFoundException {

        Resources smileyResources = mContext.getPackageManager().getResourcesForApplication(packageName);
        return smileyResources.getIdentifier(smileDrawableId, "drawable", packageName);
    }

    /**
     * Sets intrinsic bounds because ImageSpan draws a drawable within its bounds. Default mode
     * reads this app and lets errors propagate; custom mode reads packageName and returns null on
     * any failure, such as id 0.
     */
    public Drawable getSmileyDrawable(int i) {

        if ("default".equalsIgnoreCase(resourceMode)) {

            Drawable d = mContext.getResources().getDrawable(i);
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            return d;
        } else {
            try {

                Resources smileyResources = mContext.getPackageManager().getResourcesForApplication(packageName);

                Drawable d = smileyResources.getDrawable(i);

                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());

                return d;
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Each item holds the id as a string and name, DELIMITER, text as description: HAPPY with :-)
     * gives HAPPY&&&&:-). Returns an empty list when the three arrays are empty or differ in
     * length. Records each text's id in idByText for getResourceIdForText.
     */
    public ArrayList<SmileyItem> getSmileyItems() {
        ArrayList<SmileyItem> list = new ArrayList<SmileyItem>();
        int[] ids = getResourceIds();
        String[] discriptions = getNames();

        if(ids.length > 0 && ids.length == discriptions.length && ids.length == getTexts().length){
            for(int i = 0; i < ids.length; i++){
                list.add(new SmileyItem(String.valueOf(ids[i]),
                        discriptions[i] + DELIMITER + getTexts()[i]));
            
                idByText.put(getTexts()[i], ids[i]);
            }
        }
        return list;
    }

    /**
     * The style comes from the instance's theme; any theme other than velrodex or system gives
     * classic_android. The themeName parameter is passed to the view unchanged.
     */
    public View createView(EditText et, String themeName, boolean isExShow) {
        AppHelper.getPrefs(et.getContext().getApplicationContext());
        String strTheme = "velrodex";
        if ("velrodex".equalsIgnoreCase(this.themeName)) {
            strTheme = "classic_velrodex";

        } else if ("system".equalsIgnoreCase(this.themeName)) {
            strTheme = "classic_system";
        } else {
            strTheme = "classic_android";
        }

        EmojiKeyboardView2 view = new EmojiKeyboardView2(mContext, strTheme, themeName, isExShow);
        view.setBindEditText(et);
        return view;
    }
    
    public View createViewAlt(EditText et, String themeName, boolean isExShow) {
        
        AppHelper.getPrefs(et.getContext().getApplicationContext());
        String strTheme = "velrodex";
        if ("velrodex".equalsIgnoreCase(this.themeName)) {
            strTheme = "classic_velrodex";

        } else if ("system".equalsIgnoreCase(this.themeName)) {
            strTheme = "classic_system";
        } else {
            strTheme = "classic_android";
        }
        EmojiKeyboardView2 view = new EmojiKeyboardView2(mContext, strTheme, themeName, isExShow);
        view.setBindEditText(et);
        return view;
    }



    /**
     * Under the system theme returns the array cached by resetCache, null before it runs;
     * otherwise rereads the same resource on every call.
     */
    public String[] getNames() {
        String[] names;
        if ("system".equalsIgnoreCase(themeName)) {
            names = systemNames;
        } else {
            names = mContext.getResources().getStringArray(R.array.default_smiley_names);
        }
        return names;
    }

    public String[] getTexts() {
        String[] texts;
        if ("system".equalsIgnoreCase(themeName)) {
            texts = systemTexts;
        } else {
            texts = mContext.getResources().getStringArray(R.array.default_smiley_texts);
        }
        return texts;
    }

    /**
     * Order matters: system arrays are set first because getResourceIds and getTexts read them
     * under the system theme, and resourceIds is nulled so buildIndexMap resolves ids afresh. Map
     * and pattern share the same texts, so every match has an index.
     */
    private void resetCache() {
        systemIds = DEFAULT_IMAGE_IDS;
        systemNames = mContext.getResources().getStringArray(DEFAULT_NAMES_RES);
        systemTexts = mContext.getResources().getStringArray(DEFAULT_TEXTS_RES);
        cachedIdList = null;
        resourceIds = null;
        indexByText = buildIndexMap();
        smileyPattern = buildPattern();

    }

    /**
     * getPackageGids throws NameNotFoundException for a package not installed; any exception gives
     * false.
     */
    public static boolean isPackageInstalled(Context context, String pkgName) {
        try {

            context.getPackageManager().getPackageGids(pkgName);
            return true;
        } catch (Exception e) {
            // return false if an exception is caught, which means the
            // specified app is not found.
            return false;
        }
    }

    /**
     * Returns 0 for a text getSmileyItems has not recorded: the map yields null, unboxing throws,
     * and the catch keeps 0.
     */
    public int getResourceIdForText(String text) {
        int resId = 0;
        try {
            resId = idByText.get(text);
        }
        catch (Exception e) {
            // unknown text: keep 0
        }
        return resId;
    }

}
