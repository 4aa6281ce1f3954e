/*
 * Loads an emoji component from a separate package whose signature matches this app's, and exposes
 * it to the messaging app through reflection as a keyboard view, a text filter and a key setter.
 * getInstance stores the context in a static field and then builds the single loader. The
 * constructor loads the plugin class, calls its static factory with the plugin's own package
 * context, and caches the reflected methods for that object. createEmojiView, filterText and
 * setKey forward to the cached plugin object, and the view-size method is looked up on the first
 * view the plugin returns. applyEmoji runs a message through smiley replacement and then through
 * the plugin filter, or through a fallback smiley manager when no loader can be built.
 */
package com.velrodex.sms;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.velrodex.app.hcsmspad.R;
import com.velrodex.nextsms.views.hcautz;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class EmojiPluginLoader {

    /**
     * Package whose code is loaded; the constructor refuses it unless its signature matches this
     * app's.
     */
    private  static final String pluginPackage = AppUtils.getPluginPackageName();
    /**
     * These strings come from processText when the class loads and serve as the application id,
     * class name and method names the constructor looks up; a failed lookup throws, and
     * getInstance turns that into a null instance.
     */
    private static final String pluginAppId = hcautz.getInstance().processText("580F2FE2D8289CF654470D2B09D3F54F944EA47F8157A5B5EE3377BF7DEF127B");
    private static final String pluginClassName = hcautz.getInstance().processText("580F68E2D8289CF6FFB737AC7BD74FB249F770900FEF1966");
    private static final String factoryMethodName = hcautz.getInstance().processText("25770D953CFB002A");

    private static final String viewMethodName = hcautz.getInstance().processText("FE9663FAF6879CC1");
    private static final String filterMethodName = hcautz.getInstance().processText("460ADCD011748C34");
    private static final String setKeyMethodName = hcautz.getInstance().processText("AB5077D970602BE2");
    private static final String viewSizeMethodName = hcautz.getInstance().processText("8CB09BD8151F24B7");
    /**
     * Set only after every required method has resolved; because it is static, any later
     * construction skips loading entirely and leaves that new object's pluginObject null.
     */
    private static Context pluginContext;
    private Object pluginObject = null;
    private Class pluginClass = null;
    private Method factoryMethod = null;
    private Method viewMethod = null;
    /**
     * Optional two-argument view method; it stays null when the plugin lacks it, and
     * createEmojiView then uses viewMethod instead.
     */
    private Method viewWithKeyMethod = null;
    private Method filterMethod = null;
    /**
     * Resolved from the runtime class of the first view the plugin returns, not from the plugin
     * class; setViewSize does nothing until a view has been created.
     */
    private Method sizeMethod = null;
    private Method setKeyMethod = null;
    private static EmojiPluginLoader instance = null;
    /**
     * Written by getInstance before construction; the constructor and createInstallView read this
     * field rather than their own argument, so getInstance must run first.
     */
    private static Context mContext;

    public EmojiPluginLoader(Context context) throws PackageManager.NameNotFoundException, ClassNotFoundException, IllegalAccessException, NoSuchMethodException,
            InvocationTargetException {
        // The application id lookup throws NameNotFoundException when that app is missing, and a
        // signature mismatch is reported with the same exception, so callers see both cases as
        // "not available".
        if (pluginContext == null) {
            mContext.getPackageManager().getApplicationInfo(pluginAppId, 0);
            if (mContext.getPackageManager().checkSignatures(mContext.getPackageName(), pluginPackage) != PackageManager.SIGNATURE_MATCH) {
                throw new PackageManager.NameNotFoundException(pluginPackage);
            }
            // CONTEXT_INCLUDE_CODE gives the returned context a class loader that can load the
            // plugin's classes.
            Context packageContext = mContext.createPackageContext(pluginPackage, Context.CONTEXT_INCLUDE_CODE);
            pluginClass = packageContext.getClassLoader().loadClass(pluginClassName);
            // The factory takes a Context and is invoked with a null receiver, as a static method,
            // with the plugin's own context.
            factoryMethod = pluginClass.getDeclaredMethod(factoryMethodName, Context.class);
            pluginObject = factoryMethod.invoke(null, packageContext);
            viewMethod = pluginClass.getMethod(viewMethodName, EditText.class);
            // Failures here are ignored because the keyed view method is optional.
            try {
                viewWithKeyMethod = pluginClass.getMethod(viewMethodName, EditText.class, String.class);
            } catch (Exception e) {
            }
            // The filter and set-key methods are required: a missing one throws before
            // pluginContext is set, so the next getInstance call tries again.
            filterMethod = pluginClass.getMethod(filterMethodName, CharSequence.class);
            setKeyMethod = pluginClass.getMethod(setKeyMethodName, String.class);
            pluginContext = packageContext;
        }
    }

    public static EmojiPluginLoader getInstance(Context context) {
        // A failed construction leaves instance null, so the next call stores the new context and
        // retries.
        if (instance == null) {
            mContext = context;
            try {
                instance = new EmojiPluginLoader(context);
            } catch (Exception e) {
                instance = null;
            }
        }
        return instance;
    }

    /**
     * Prefers the keyed view method and passes value as the key. Both paths cast the plugin's
     * return value to View and resolve sizeMethod, which takes an int, from its class. Any
     * reflection or cast failure is printed and yields null, and a loader without a plugin object
     * also returns null.
     */
    public View createEmojiView(EditText bindEdit, String value) {
        if (pluginObject != null) {
            try {
                if (viewWithKeyMethod != null) {
                    Object o = viewWithKeyMethod.invoke(pluginObject, bindEdit, value);
                    if (sizeMethod == null) {
                        sizeMethod = o.getClass().getMethod(viewSizeMethodName, int.class);
                    }
                    return (View) o;
                }
                Object o = viewMethod.invoke(pluginObject, bindEdit);
                if (sizeMethod == null) {
                    sizeMethod = o.getClass().getMethod(viewSizeMethodName, int.class);
                }
                return (View) o;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

        }
        return null;
    }

    /**
     * Inflates a placeholder layout whose button opens the plugin's store listing.
     * FLAG_ACTIVITY_NEW_TASK is needed because mContext need not be an Activity.
     */
    public static View createInstallView(int viewHeight) {
        LayoutInflater factory = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v;

        v = factory.inflate(R.layout.emoji_none, null);

        Button btnInstall = (Button) v.findViewById(R.id.btn_install);
        Drawable dwDel = AppHelper.getDrawableByName("ic_smile_t_bg");
        btnInstall.setBackgroundDrawable(dwDel);
        btnInstall.setText("  " + mContext.getString(R.string.pref_install_plugin) + "  ");
        btnInstall.setTextColor(AppHelper.getColorByName("smileys_button_text_color"));
        final String url = "market://details?id=com.velrodex.plugin.emoji";
        btnInstall.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse(url));
                mContext.startActivity(intent);
            }
        });
        return v;
    }

    /**
     * Returns the plugin's filtered text, or null when there is no plugin or the call throws.
     */
    public CharSequence filterText(CharSequence text) {
        if (pluginObject != null) {
            try {
                return (CharSequence) filterMethod.invoke(pluginObject, text);
            } catch (Exception e) {
                return null;
            }

        }
        return null;
    }

    /**
     * emoji should be a view from createEmojiView, since sizeMethod was resolved from that view's
     * class.
     */
    public void setViewSize(Object emoji, int size) {
        if (sizeMethod != null)
            try {
                sizeMethod.invoke(emoji, size);
            } catch (Exception e) {
                e.printStackTrace();
            }

    }

    /**
     * Failures are swallowed; without a loaded plugin setKeyMethod is null and the call is
     * skipped.
     */
    public void setKey(String keyMap) {
        if (setKeyMethod != null)
            try {
                setKeyMethod.invoke(pluginObject, keyMap);
            } catch (Exception e) {
            }

    }

    /**
     * Null input returns an empty string. Smileys are replaced first; then the plugin filter, or
     * SmileyManagerExt when no loader can be built, runs only on non-empty text that isn't the
     * literal "null".
     */
    public static CharSequence applyEmoji(CharSequence msg, Context context) {
        if (msg == null) {
            return "";
        }
        SmileyManager sm = SmileyManager.configure(context, null);
        if (sm != null) {
            msg = sm.replaceSmileys(msg);
        }
        if (!TextUtils.isEmpty(msg) && !"null".equals(msg)) {
            // getInstance caches the loader, so the second call returns the same object.
            if (EmojiPluginLoader.getInstance(context) != null)
                msg = EmojiPluginLoader.getInstance(context).filterText(msg);
            else if (SmileyManagerExt.configure(context, "") != null) {
                msg = SmileyManagerExt.configure(context, "").replaceSmileys(msg);
            }
        }

        return msg;

    }

}
