/*
 * Turns smiley text codes in a message into image spans, and supplies smiley keyboard views and
 * item lists. configure creates a single shared instance, records the chosen theme (velrodex,
 * system or custom) and custom package, and marks the instance dirty when either changes.
 * getSmileyIds resolves the drawable ids for the current theme; for a custom theme it loads
 * drawables by name from another package and falls back to the built-in set on failure. reset
 * rebuilds the map from text to index and the matching regex, and replaceSmileys uses both to
 * place a span over each match.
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

public class SmileyParser {

    public static final String SEPARATOR = "&&&&";
    /**
     * Filled by reset from the same resources and ids as the built-in set; used when the theme is
     * "system".
     */
    private static String[] systemSmileyNames = null;
    private static String[] systemSmileyTexts = null;
    private static int[] systemSmileyIds = null;
    private static ArrayList<Integer> smileyIndexes = null;
    private static HashMap<String, Integer> smileyLookup = null;
    private final Context mContext;
    /**
     * Drawable ids for the active theme, indexed like the smiley texts; a null value or the dirty
     * flag makes getSmileyIds resolve them again.
     */
    private int[] smileyIds = null;
    /**
     * Maps each smiley text to its position in the texts array, which is also its position in
     * smileyIds.
     */
    private HashMap<String, Integer> smileyIndexMap;
    private Pattern smileyPattern;
    /**
     * Sort types accepted by getSmileyItems.
     */
    public static final int TYPE_HAPPY = 0;
    public static final int TYPE_SAD = 1;
    public static final int TYPE_WINKING = 2;
    public static final int TYPE_TONGUE = 3;
    public static final int TYPE_SURPRISED = 4;
    public static final int TYPE_KISSING = 5;
    public static final int DEFAULT_TEXTS_RES = R.array.default_smiley_texts;
    public static final int DEFAULT_NAMES_RES = R.array.default_smiley_names;
    /**
     * Both name lists hold 17 entries in the same order as defaultSmileyIds; the fixed list
     * differs only at position 10.
     */
    private static final String SMILEY_NAMES[] = { "HAPPY", "SAD", "WINKING", "TONGUE_STICKING_OUT", "SURPRISED", "KISSING", "YELLING", "COOL", "MONEY_MOUTH",
            "FOOT_IN_MOUTH", "EMBARRASSED", "ANGEL", "UNDECIDED", "CRYING", "LIPS_ARE_SEALED", "LAUGHING", "WTF", };
    private static final String SMILEY_NAMES_FIXED[] = { "HAPPY", "SAD", "WINKING", "TONGUE_STICKING_OUT", "SURPRISED", "KISSING", "YELLING", "COOL",
            "MONEY_MOUTH", "FOOT_IN_MOUTH", "EMBARRASSED_FIX", "ANGEL", "UNDECIDED", "CRYING", "LIPS_ARE_SEALED", "LAUGHING", "WTF", };
    private static final int defaultSmileyIds[] = { R.drawable.yo_happy, R.drawable.yo_sad, R.drawable.yo_winking, R.drawable.yo_tongue,
            R.drawable.yo_surprise, R.drawable.yo_kiss, R.drawable.yo_yelling, R.drawable.yo_cool, R.drawable.yo_money, R.drawable.yo_foot_in_mouth,
            R.drawable.yo_embarrassed, R.drawable.yo_angel, R.drawable.yo_undecided, R.drawable.yo_cry, R.drawable.yo_lips, R.drawable.yo_laughing, R.drawable.yo_wtf,

    };
    private static SmileyParser instance = null;
    /**
     * Set when the theme or custom package changes; getSmileyIds clears it once it has re-resolved
     * the ids.
     */
    private boolean dirty = false;
    /**
     * "default" draws from this app's resources, "custom" from customPackage's resources.
     */
    private String smileyType = "default";
    private String unusedText = "";
    /**
     * configure copies the preference value here as it stands; getSmileyIds only acts on velrodex,
     * system and custom.
     */
    private String themeName = "velrodex";
    private String customPackage = "";

    /**
     * Keeps the application context when one exists, so the shared instance doesn't hold on to an
     * Activity.
     */
    private SmileyParser(Context context) {
        if (context != null && context.getApplicationContext() != null)
            mContext = context.getApplicationContext();
        else
            mContext = context;
    }

    /**
     * Creates the instance on first use and then compares the preferences with its state. Example:
     * with themeName "velrodex" and a preference of "system", themeName becomes "system" and dirty
     * is set. A matching "custom" preference is flagged again when the package is null, not
     * installed, or differs from customPackage. reset runs only for a new instance and after the
     * theme is applied, so the first map and pattern use the chosen theme's texts; later changes
     * only mark the ids dirty.
     */
    public static SmileyParser configure(Context context, String prefKey) {
        boolean needReset = false;
        if (instance == null) {
            SmileyParser.init(context);
            needReset = true;
        }
        String prefName = AppPreferences.getBrandName(context, prefKey);
        String packageName = AppPreferences.getRecentSmileValue(context, prefKey);
        if (prefName.equalsIgnoreCase(instance.themeName)) {
            if ("custom".equalsIgnoreCase(prefName)) {
                if (packageName == null || !isPackageInstalled(context, packageName) || !packageName.equalsIgnoreCase(instance.customPackage)) {
                    instance.customPackage = packageName;
                    instance.dirty = true;
                }
            }
        } else {
            instance.themeName = prefName;
            instance.customPackage = packageName;
            instance.dirty = true;
        }
        if (needReset) {
            instance.reset();
        }
        return instance;
    }

    public static SmileyParser getInstance() {
        return instance;
    }

    /**
     * Replaces any existing instance without resetting it; configure calls reset after this.
     */
    public static void init(Context context) {
        instance = new SmileyParser(context);
    }

    /***
     * Builds the hashtable we use for mapping the string version of a smiley (e.g. ":-)") to its index in the smiley resource IDs.
     */
    private HashMap<String, Integer> buildIndexMap() {
        // getSmileyIds resolves the current theme's ids here and clears dirty; if the id count
        // differs from the text count, the build stops with IllegalStateException.
        if (getSmileyIds().length != getSmileyTexts().length) {
            throw new IllegalStateException("Smiley resource ID/text mismatch");
        }

        HashMap<String, Integer> buildSmileyToRes = new HashMap<String, Integer>(getSmileyTexts().length);
        for (int i = 0; i < getSmileyTexts().length; i++) {
            // A repeated text keeps its last index, since put overwrites.
            buildSmileyToRes.put(getSmileyTexts()[i], i);
        }
        return buildSmileyToRes;
    }

    /***
     * Builds the regular expression we use to find smileys in {@link #replaceSmileys}.
     */
    private Pattern buildPattern() {
        // Set the StringBuilder capacity with the assumption that
        // the average smiley is 3 characters long.
        StringBuilder patternString = new StringBuilder(getSmileyTexts().length * 3);

        // Build a regex that looks like (:-)|:-(|...), but escaping the smilies
        // properly so they will be interpreted literally by the regex matcher.
        patternString.append('(');
        // Pattern.quote wraps each text in \Q...\E, so [":-)", ":-("] becomes "(\Q:-)\E|\Q:-(\E)".
        // At each position the regex tries alternatives in array order, so a text that is a prefix
        // of a later one wins over it.
        for (String s : getSmileyTexts()) {
            patternString.append(Pattern.quote(s));
            patternString.append('|');
        }
        // Replace the extra '|' with a ')'
        patternString.replace(patternString.length() - 1, patternString.length(), ")");
        return Pattern.compile(patternString.toString());
    }

    /**
     * Copies text into a span builder and attaches one ImageSpan per match; the characters
     * themselves are unchanged. The pattern comes from the last reset, so the texts in use at that
     * reset decide what is found.
     */
    public CharSequence replaceSmileys(CharSequence text) {

        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        Matcher matcher = smileyPattern.matcher(text);
        while (matcher.find()) {
            // Re-resolves the ids when the theme changed since the last lookup.
            if (smileyIds == null || dirty)
                getSmileyIds();
            if ("default".equalsIgnoreCase(smileyType)) {
                // For the default type, ImageSpan loads the id from this app's resources.
                int resId = getSmileyIds()[smileyIndexMap.get(matcher.group())];
                builder.setSpan(new ImageSpan(mContext, resId), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                try {
                    // Custom ids belong to another package, so the drawable must be loaded from
                    // that package's resources.
                    int resId = getSmileyIds()[smileyIndexMap.get(matcher.group())];
                    Drawable d = getDrawable2(resId);
                    if (d == null)
                        throw new Resources.NotFoundException("Smiley drawable " + resId);
                    builder.setSpan(new ImageSpan(d), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception e) {
                    // Any failure falls back to the built-in drawable at the same index. Example:
                    // a custom package without a drawable gets id 0 from getIdentifier,
                    // getDrawable2 returns null, and the built-in image is used.
                    int resId = defaultSmileyIds[smileyIndexMap.get(matcher.group())];
                    builder.setSpan(new ImageSpan(mContext, resId), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return builder;
    }

    /**
     * Resolves ids lazily. velrodex and system both use the built-in ids, because reset makes
     * systemSmileyIds the same array. custom loads from customPackage and switches the theme to
     * system on any exception. Other theme names keep the current ids. dirty is cleared whichever
     * branch runs.
     */
    public int[] getSmileyIds() {
        if (smileyIds == null || dirty) {
            if ("velrodex".equalsIgnoreCase(themeName)) {
                smileyIds = defaultSmileyIds;
                smileyType = "default";
                instance.themeName = "velrodex";
            } else if ("system".equalsIgnoreCase(themeName)) {
                smileyIds = systemSmileyIds;
                smileyType = "default";
                instance.themeName = "system";
            } else if ("custom".equalsIgnoreCase(themeName)) {
                try {
                    smileyIds = loadCustomIds(customPackage);
                    smileyType = "custom";
                    instance.themeName = "custom";
                } catch (Exception e) {
                    instance.themeName = "system";
                    smileyType = "default";
                    smileyIds = systemSmileyIds;
                }
            }
            dirty = false;
        }
        return smileyIds;
    }

    /**
     * Marks the instance dirty and rebuilds at once through reset, whose id lookup picks up the
     * current theme; dirty is false on return.
     */
    public void invalidate() {
        dirty = true;
        if (dirty) {
            reset();
            dirty = false;
        }
    }

    public boolean isDirty() {
        return dirty;
    }

    // Looks up the drawable of each smiley in the given custom smiley package.
    public int[] loadCustomIds(String packageName) throws PackageManager.NameNotFoundException {
        int[] resourceIds;
        // The 17 slots follow the order of defaultSmileyIds, so indexes from smileyIndexMap line
        // up. Each name is looked up as a drawable in packageName, and getIdentifier gives 0 for a
        // name it can't find.
        resourceIds = new int[17];
        resourceIds[0] = getResourceId(packageName, hcautz.getInstance().processText("450C3D29E6762050082A8BAF9D27AE86"));
        resourceIds[1] = getResourceId(packageName, hcautz.getInstance().processText("021BF172F1815E4F92349E210BCF066E"));
        resourceIds[2] = getResourceId(packageName, hcautz.getInstance().processText("075CC8713BC73BC50C1A59AABD767649"));
        resourceIds[3] = getResourceId(packageName, hcautz.getInstance().processText("2660A6B1B4A1B139F925BCAE43A934EF7386B09EE9F1619659583CE309DA1FF2"));
        resourceIds[4] = getResourceId(packageName, hcautz.getInstance().processText("021B5F72F1815E4FEAE6831E96CFADA3"));
        resourceIds[5] = getResourceId(packageName, hcautz.getInstance().processText("25E396A8C247B66C67305F60F73B418F"));
        resourceIds[6] = getResourceId(packageName, hcautz.getInstance().processText("59BFECEE1AB0E0BE22944AC610DCC612"));
        resourceIds[7] = getResourceId(packageName, hcautz.getInstance().processText("18D55655321571EAD9E00191106B9257"));
        resourceIds[8] = getResourceId(packageName, hcautz.getInstance().processText("776658AE8EEF8C9330BB6065A967EFE6D0C017F5AF0D158C"));
        resourceIds[9] = getResourceId(packageName, hcautz.getInstance().processText("A4EC3677D5960BEDA1D244A4F298C542902B12B78265E49A"));
        resourceIds[10] = getResourceId(packageName, hcautz.getInstance().processText("674A62C85C18F4DCCB907B5B7DC9768AA986C2CF087BF4A4"));
        resourceIds[11] = getResourceId(packageName, hcautz.getInstance().processText("1B7C0C88B750E276E02A2C1BD0B1FBE2"));
        resourceIds[12] = getResourceId(packageName, hcautz.getInstance().processText("34D8B9806826D63BFBC9BFEFBF11A92B"));
        resourceIds[13] = getResourceId(packageName, hcautz.getInstance().processText("18D59655321571EA67FDDDF8D86B48F2"));
        resourceIds[14] = getResourceId(packageName, hcautz.getInstance().processText("453AE3F014EAB9926735CC3A3C8ECAFE73995AA781FB1E9D"));
        resourceIds[15] = getResourceId(packageName, hcautz.getInstance().processText("453A08F014EAB992B22A2E92CEFBA10D"));
        resourceIds[16] = getResourceId(packageName, hcautz.getInstance().processText("075C30713BC73BC55CC3293CF476B7B1"));
        // Stores the result as a side effect, even when called from outside getSmileyIds.
        smileyIds = resourceIds;
        return resourceIds;
    }

    public int getResourceId(String packageName, String iconName) throws PackageManager.NameNotFoundException {
        // Throws NameNotFoundException when the package isn't installed, and getSmileyIds turns
        // that into the system fallback.
        Resources res = mContext.getPackageManager().getResourcesForApplication(packageName);
        return res.getIdentifier(iconName, "drawable", packageName);
    }

    /**
     * Bounds are set to the intrinsic size because an ImageSpan built from a Drawable draws at its
     * bounds. Errors in the custom lookup return null, while the default path lets them propagate.
     */
    public Drawable getDrawable2(int resourceId) {
        if ("default".equalsIgnoreCase(smileyType)) {
            Drawable d = mContext.getResources().getDrawable(resourceId);
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            return d;
        } else {
            try {
                Resources res = mContext.getPackageManager().getResourcesForApplication(customPackage);

                Drawable d = res.getDrawable(resourceId);
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                return d;
            } catch (Exception e) {
                return null;
            }
        }

    }

    @SuppressWarnings("boxing")
    public ArrayList<SmileyItem> getSmileyItems(int sortType) {
        int[] ids = null;
        ArrayList<SmileyItem> items = new ArrayList<SmileyItem>();
        // Each type picks a fixed id array; the kissing set comes from a SmileyResources instance.
        // Unknown types leave ids null, and the method returns an empty list.
        switch (sortType) {

        case TYPE_HAPPY:
            ids = SmileyResources.HAPPY_IDS;
            break;
        case TYPE_SAD:
            ids = SmileyResources.SAD_IDS;
            break;
        case TYPE_WINKING:
            ids = SmileyResources.WINKING_IDS;
            String smileyIds2[] = new String[ids.length];

            break;

        case TYPE_TONGUE:
            ids = SmileyResources.TONGUE_IDS;
            break;

        case TYPE_SURPRISED:
            ids = SmileyResources.SURPRISED_IDS;
            break;
        case TYPE_KISSING:
            ids = SmileyResources.getInstance().getKissingIds();

            break;

        default:
            break;
        }

        String smileyIds[];
        if (ids != null) {
            smileyIds = new String[ids.length];
            int index = 0;
            // Each id also becomes its decimal string, so an item holds the id twice as text: id
            // 42 gives ("42", "42").
            for (int id : ids) {
                smileyIds[index] = "" + id;
                index++;
            }
        }
        else
            return items;

        // The lengths match by construction, so an empty id array yields an empty list.
        if (ids.length > 0 && ids.length == smileyIds.length) {
            for (int i = 0; i < ids.length; i++) {
                SmileyItem item = new SmileyItem(String.valueOf(ids[i]), String.valueOf(smileyIds[i]));
                items.add(item);
            }
        }
        return items;

    }

    /**
     * Maps the theme to a keyboard style: velrodex gives classic_velrodex, system gives
     * classic_system, and anything else, such as custom, gives classic_android. The new view is
     * then bound to bindEdit.
     */
    public View createView(EditText bindEdit, String value, boolean isQuick) {
        AppHelper.getPrefs(bindEdit.getContext().getApplicationContext());

        String theme = "classic_android";
        if ("velrodex".equalsIgnoreCase(themeName)) {
            theme = "classic_velrodex";
        } else if ("system".equalsIgnoreCase(themeName)) {
            theme = "classic_system";
        }
        EmojiKeyboardView2 view = new EmojiKeyboardView2(mContext, theme, value, isQuick);
        view.setBindEditText(bindEdit);
        return view;

    }

    /**
     * Same theme mapping as the other overload, but builds an EmotionKeyboardView with the given
     * height.
     */
    public View createView(EditText bindEdit, String value, boolean isQuick, int height) {
        Context context = bindEdit.getContext().getApplicationContext();
        AppHelper.getPrefs(context);
        String theme = "classic_android";
        if ("velrodex".equalsIgnoreCase(themeName)) {
            theme = "classic_velrodex";
        } else if ("system".equalsIgnoreCase(themeName)) {
            theme = "classic_system";
        }
        EmotionKeyboardView view = new EmotionKeyboardView(mContext, theme, value, isQuick, height);
        view.setBindEditText(bindEdit);
        return view;

    }

    /**
     * Only the system theme uses the cached names; other themes read the resource array on each
     * call.
     */
    public String[] getSmileyNames() {
        if ("system".equalsIgnoreCase(themeName)) {
            return systemSmileyNames;
        }
        return mContext.getResources().getStringArray(DEFAULT_NAMES_RES);

    }

    /**
     * Same rule as getSmileyNames; these texts feed the regex and the index map, so their count
     * must equal the id count.
     */
    public String[] getSmileyTexts() {
        if ("system".equalsIgnoreCase(themeName)) {
            return systemSmileyTexts;
        }
        return mContext.getResources().getStringArray(DEFAULT_TEXTS_RES);

    }

    /**
     * Reloads the built-in tables and nulls the ids so that building the index map re-resolves
     * them for the current theme; the map and pattern are then rebuilt from the current texts.
     */
    private void reset() {

        systemSmileyIds = defaultSmileyIds;
        systemSmileyNames = mContext.getResources().getStringArray(DEFAULT_NAMES_RES);
        systemSmileyTexts = mContext.getResources().getStringArray(DEFAULT_TEXTS_RES);
        smileyIndexes = null;
        smileyIds = null;

        smileyIndexMap = buildIndexMap();
        smileyPattern = buildPattern();
    }

    /**
     * Any exception, including NameNotFoundException for a missing package, is reported as not
     * installed.
     */
    public static boolean isPackageInstalled(Context context, String packagename) {
        try {
            PackageManager pm = context.getPackageManager();
            pm.getPackageGids(packagename);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

}
