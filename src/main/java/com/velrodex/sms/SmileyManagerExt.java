/*
 * Manages a shared smiley set the same way as SmileyManager: configure creates the instance, takes
 * a theme name and package from AppPreferences and sets dirty on a change. getResourceIds resolves
 * the velrodex, system or custom ids, and resetCache builds the text-to-index map and pattern
 * replaceSmileys depends on. getSmileyItemsByType lists the ids of one SmileyResources category,
 * and createViewWithType builds an EmojiKeyboardView rather than an EmojiKeyboardView2. Custom
 * drawable names all come from hcautz.getInstance().a1, and there is no text-to-id lookup here.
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
public class SmileyManagerExt {

    // Singleton stuff
    private static SmileyManagerExt sInstance;

    /**
     * Returns the singleton after matching it to the stored preferences. A stored name differing,
     * ignoring case, from the held themeName replaces themeName and packageName and sets dirty. If
     * the name is unchanged and is custom, dirty is set when the stored package is null, not
     * installed or not the held one; e.g. switching the custom pack to another package marks the
     * ids for reload on the next getResourceIds.
     */
    public static SmileyManagerExt configure(Context mContext, String themeName) {

        /*
         * When this method is called, first check if the instance is null. If
         * so, it hasn't been initialized yet: initialize it and reset all caches.
         */
        boolean newInstance = false;

        if (sInstance == null) {
            newInstance = true;
            SmileyManagerExt.init(mContext);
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

        // resetCache runs only for an instance created here, after the theme fields are set, so
        // the first index map and pattern use that theme.
        if (newInstance) {
            sInstance.resetCache();
        }
        return sInstance;
    }

    /**
     * Null until init or configure has run.
     */
    public static SmileyManagerExt getInstance() {
        return sInstance;
    }

    /**
     * Discards any earlier instance. Called alone, it leaves replaceSmileys without a pattern
     * until reload, since configure resets caches only for instances it created.
     */
    public static void init(Context context) {
        sInstance = new SmileyManagerExt(context);
    }

    /**
     * Separator between name and text in smiley descriptions.
     */
    public static final String DELIMITER =  "&&&&";
    public static final int DEFAULT_TEXTS_RES = R.array.default_smiley_texts;
    public static final int DEFAULT_NAMES_RES = R.array.default_smiley_names;

    private static int[] systemIds; // Built-in smiley resource IDs
    private static String[] systemNames;
    private static String[] systemTexts;
    private int[] resourceIds = null; // The current resource IDs (may change on reloading)
    /**
     * Marks the cached ids as stale; getResourceIds reloads them and clears it.
     */
    private boolean dirty = false;
    /**
     * default: ids are this app's resources; custom: ids belong to packageName, so drawables must
     * be loaded through that package.
     */
    private String resourceMode = "default";
    private String prefix = "";
    /**
     * Rewritten to system by getResourceIds when a custom package cannot be loaded.
     */
    private String themeName = "velrodex";
    private String packageName = "";

    private static HashMap<String, Integer> smileyIndexMap;
    private final Context mContext;
    private static ArrayList<Integer> cachedIdList;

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
     * Built-in images whose positions line up with the smiley texts; one index from indexByText
     * selects both. They serve as the velrodex and system sets and as the fallback image for any
     * custom smiley that fails to load.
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
     * Text-to-position map shared by resourceIds and DEFAULT_IMAGE_IDS; only resetCache rebuilds
     * it, so it follows the texts of the theme at that moment.
     */
    private HashMap<String, Integer> indexByText;

    // Instances are only made through init()
    private SmileyManagerExt(Context context) {
        // Prefers the application context so the static instance does not keep the caller's
        // shorter-lived context; a null context passes through unchanged.
        if (context != null && context.getApplicationContext() != null) {
          context = context.getApplicationContext();
        }
        mContext = context;
    }

    // Build a map from each smiley string to its index. It is
    // called by resetCache().
    private HashMap<String, Integer> buildIndexMap() {
        // getResourceIds here also resolves the theme's ids and clears dirty. Matching lengths are
        // required because the index stored for each text is later used as an index into the ids.
        if (getResourceIds().length != getTexts().length) {
            throw new IllegalStateException("Smiley resource ID/text mismatch");
        }

        HashMap<String, Integer> map = new HashMap<String, Integer>(getTexts().length);

        for (int i = 0; i < getTexts().length; i++) {
            // If a text repeats, its later index wins because put overwrites.
            map.put(getTexts()[i], i);
        }

        return map;
    }

    // Build the pattern used for finding smileys in text.
    private Pattern buildPattern() {
        StringBuilder patternString = new StringBuilder(getTexts().length * 3);

        patternString.append('(');

        for (String s : getTexts()) {
            // Quoting keeps regex characters in a smiley literal: :-) and ;) give
            // (\Q:-)\E|\Q;)\E). Alternatives are tried in array order at each position.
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
        // Only spans are added to the copy, so the characters of the input are unchanged.
        SpannableStringBuilder builder = new SpannableStringBuilder(text);

        Matcher matcher = smileyPattern.matcher(text);
        int id;
        while (matcher.find()) {
            // A dirty flag left by configure is resolved here, before resourceMode is read, since
            // resolving can switch the mode.
            if(resourceIds== null||dirty)
            	getResourceIds();

            // Default-mode ids are this app's own, so ImageSpan can load them through mContext.
            if("default".equalsIgnoreCase(resourceMode)){
                id = getResourceIds()[indexByText.get(matcher.group())];
                builder.setSpan(new ImageSpan(mContext, id), matcher.start(),
                        matcher.end(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                
                
            }else{
                // Custom-mode ids must be read through the other package's Resources. Any failure,
                // including the null getSmileyDrawable returns on error, lands in the catch below.
                try {
                    id = getResourceIds()[indexByText.get(matcher.group())];
                    Drawable d = getSmileyDrawable(id);
                    if (d == null) {
                        // Turns a null drawable into an exception so it takes the same fallback
                        // path.
                        throw new Resources.NotFoundException();
                    }
                    builder.setSpan(new ImageSpan(d), matcher.start(),
                            matcher.end(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    
                }
                catch (Exception e) {
                    // fall back to the built-in image
                    id = DEFAULT_IMAGE_IDS[indexByText.get(matcher.group())];
                    // Uses the built-in image at the same index; e.g. a missing custom drawable
                    // name gives id 0, getSmileyDrawable returns null, and the smiley still shows
                    // the default picture.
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
     * system gives systemIds, custom asks packageName. A theme name outside these three leaves
     * resourceIds as it was.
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
                    // arrays, and a later configure whose stored name is still custom sees a
                    // changed theme and sets dirty, so the package is tried again.
                    resourceMode = "default";
                    resourceIds = systemIds;
                }
            }

            // Cleared in every case, including an unmatched theme name.
            dirty = false;
        }

        return resourceIds;

    }

    /**
     * Rebuilds every cache for the current theme: resetCache nulls resourceIds and buildIndexMap
     * reloads them through getResourceIds, so afterwards the ids, map and pattern agree and dirty
     * is false.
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

    	// Resolves 17 drawable ids in pkgName, one per position, from names returned by
    	// hcautz.getInstance().a1, and keeps the array in resourceIds as well. An unknown package
    	// throws NameNotFoundException, handled by getResourceIds; a name the package lacks yields
    	// id 0 instead.
    	resourceIds = new int[] {
                lookupResourceId(pkgName, hcautz.getInstance().a1("450C3D29E6762050082A8BAF9D27AE86")),
                lookupResourceId(pkgName, hcautz.getInstance().a1("021BF172F1815E4F92349E210BCF066E")),
                lookupResourceId(pkgName, hcautz.getInstance().a1("075CC8713BC73BC50C1A59AABD767649")),
                lookupResourceId(pkgName, hcautz.getInstance().a1("2660A6B1B4A1B139F925BCAE43A934EF7386B09EE9F1619659583CE309DA1FF2")),
                lookupResourceId(pkgName, hcautz.getInstance().a1("021B5F72F1815E4FEAE6831E96CFADA3")),
                lookupResourceId(pkgName, hcautz.getInstance().a1("25E396A8C247B66C67305F60F73B418F")),
                lookupResourceId(pkgName, hcautz.getInstance().a1("59BFECEE1AB0E0BE22944AC610DCC612")),
                lookupResourceId(pkgName, hcautz.getInstance().a1("18D55655321571EAD9E00191106B9257")),
                lookupResourceId(pkgName, hcautz.getInstance().a1("776658AE8EEF8C9330BB6065A967EFE6D0C017F5AF0D158C")),
                lookupResourceId(pkgName, hcautz.getInstance().a1("A4EC3677D5960BEDA1D244A4F298C542902B12B78265E49A")),
                lookupResourceId(pkgName, hcautz.getInstance().a1("674A62C85C18F4DCCB907B5B7DC9768AA986C2CF087BF4A4")),
                lookupResourceId(pkgName, hcautz.getInstance().a1("1B7C0C88B750E276E02A2C1BD0B1FBE2")),
                lookupResourceId(pkgName, hcautz.getInstance().a1("34D8B9806826D63BFBC9BFEFBF11A92B")),
                lookupResourceId(pkgName, hcautz.getInstance().a1("18D59655321571EA67FDDDF8D86B48F2")),
                lookupResourceId(pkgName, hcautz.getInstance().a1("453AE3F014EAB9926735CC3A3C8ECAFE73995AA781FB1E9D")),
                lookupResourceId(pkgName, hcautz.getInstance().a1("453A08F014EAB992B22A2E92CEFBA10D")),
                lookupResourceId(pkgName, hcautz.getInstance().a1("075C30713BC73BC55CC3293CF476B7B1"))
        };

        return resourceIds;
    }

    /**
     * Fetches the package's Resources on each call; getIdentifier gives 0 when no drawable of that
     * name exists.
     */
    public int lookupResourceId(String packageName, String smileDrawableId) throws PackageManager.NameNotFoundException {

        Resources smileyResources = mContext.getPackageManager().getResourcesForApplication(packageName);
        return smileyResources.getIdentifier(smileDrawableId, "drawable", packageName);
    }

    /**
     * Bounds are set to the intrinsic size because ImageSpan draws the drawable within them.
     * Default mode reads this app's resources and lets errors propagate; custom mode reads
     * packageName's and returns null on any failure, such as id 0.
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
     * Lists one SmileyResources category: type 0 reads clubIds, 1 emojiIds, 2 faceIds, 3 natureIds
     * and 4 transportIds. An empty array gives an empty list; any other type gives null, so
     * callers must check the result.
     */
    public ArrayList<SmileyItem> getSmileyItemsByType(int type) {
        
        
        
        if(type==0){
            ArrayList<SmileyItem> list = new ArrayList<SmileyItem>();
            
            int[] buffer = SmileyResources.clubIds;
            String[] keys = new String[SmileyResources.clubIds.length];
            int i = 0;
            for(int a:buffer){
                // Each key is the decimal string of its id, so both item fields hold the same
                // text; id 42 yields SmileyItem("42", "42").
                keys[i++] = a+"";
            }
    
            // keys has the array's own length, so this test only skips an empty category.
            if(buffer.length > 0 && buffer.length == keys.length){
                for(int j = 0; j < buffer.length; j++){
                    list.add(new SmileyItem(String.valueOf(buffer[j]),
                            String.valueOf(keys[j])));
                }
            }
            return list;
            
        }else if(type==1){
            ArrayList<SmileyItem> list = new ArrayList<SmileyItem>();
            
            int[] buffer = SmileyResources.emojiIds;
            String[] keys = new String[SmileyResources.emojiIds.length];
            int i = 0;
            for(int a:buffer){
                keys[i++] = a+"";
            }

            if(buffer.length > 0 && buffer.length == keys.length){
                for(int j = 0; j < buffer.length; j++){
                    list.add(new SmileyItem(String.valueOf(buffer[j]),
                            String.valueOf(keys[j])));
                }
            }
            return list;
        }else if(type==2){
            ArrayList<SmileyItem> list = new ArrayList<SmileyItem>();
            
            int[] buffer = SmileyResources.faceIds;
            String[] keys = new String[SmileyResources.faceIds.length];
            int i = 0;
            for(int a:buffer){
                keys[i++] = a+"";
            }

            if(buffer.length > 0 && buffer.length == keys.length){
                for(int j = 0; j < buffer.length; j++){
                    list.add(new SmileyItem(String.valueOf(buffer[j]),
                            String.valueOf(keys[j])));
                }
            }
            return list;
            
        }else if(type==3){
            ArrayList<SmileyItem> list = new ArrayList<SmileyItem>();
            
            int[] buffer = SmileyResources.natureIds;
            String[] keys = new String[SmileyResources.natureIds.length];
            int i = 0;
            for(int a:buffer){
                keys[i++] = a+"";
            }

            if(buffer.length > 0 && buffer.length == keys.length){
                for(int j = 0; j < buffer.length; j++){
                    list.add(new SmileyItem(String.valueOf(buffer[j]),
                            String.valueOf(keys[j])));
                }
            }
            return list;
            
        }else if(type==4){
            ArrayList<SmileyItem> list = new ArrayList<SmileyItem>();
            
            int[] buffer = SmileyResources.transportIds;
            String[] keys = new String[SmileyResources.transportIds.length];
            int i = 0;
            for(int a:buffer){
                keys[i++] = a+"";
            }

            if(buffer.length > 0 && buffer.length == keys.length){
                for(int j = 0; j < buffer.length; j++){
                    list.add(new SmileyItem(String.valueOf(buffer[j]),
                            String.valueOf(keys[j])));
                }
            }
            return list;
            
        }

        // Reached for any type outside 0 to 4.
        return null;
    }
    


    /**
     * Style follows the instance's theme: velrodex and system get their classic styles, anything
     * else gets classic_android. The themeName argument goes to the view as is.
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

        // Built with mContext, the application context when available, rather than the EditText's
        // context.
        EmojiKeyboardView2 view = new EmojiKeyboardView2(mContext, strTheme, themeName, isExShow);
        view.setBindEditText(et);
        return view;
    }
    
    /**
     * Uses the same style mapping as createView. EmojiKeyboardView takes only the style, so type
     * is not used.
     */
    public View createViewWithType(EditText et, String themeName, boolean isExShow,
            int type) {
       
        AppHelper.getPrefs(et.getContext().getApplicationContext());

        String strTheme = "velrodex";
        if ("velrodex".equalsIgnoreCase(this.themeName)) {
            strTheme = "classic_velrodex";

        } else if ("system".equalsIgnoreCase(this.themeName)) {
            strTheme = "classic_system";
        } else {
            strTheme = "classic_android";
        }

        // The view receives only mContext and the mapped style, unlike the EmojiKeyboardView2
        // built by createView.
        EmojiKeyboardView view = new EmojiKeyboardView(mContext, strTheme);
        view.setBindEditText(et);
        return view;
    }

    /**
     * Under the system theme returns the array cached by resetCache, null before it has run;
     * otherwise rereads the default names resource on each call.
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

    /**
     * Same choice as getNames for the texts; buildIndexMap and buildPattern call it in loops,
     * rereading the resource each time outside the system theme.
     */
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
     * Sets the system arrays before anything reads them, then nulls resourceIds so buildIndexMap
     * resolves ids afresh; map and pattern are both built from the same texts, so every match has
     * an index.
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
     * getPackageGids throws NameNotFoundException for a package not installed; any exception makes
     * this return false.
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

}
