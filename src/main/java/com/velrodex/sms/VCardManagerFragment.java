/*
 * Shows one vCard in a dialog: a header with the contact's name and photo, and a list of its
 * fields. onCreateView reads a type code and, for TYPE_FROM_DATA, a file path, taking them from
 * saved state first and then from the arguments. It parses the file with VCardParser and fills the
 * header from the parsed item maps. createAdapter then renders each of the same maps as a
 * title/value row and stores checkbox state back into it under "checked". onSaveInstanceState
 * writes the type and path under the same keys, so a recreated dialog follows the same path.
 */
package com.velrodex.sms;

import android.app.Dialog;
import android.content.ContentValues;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Contacts;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velrodex.app.hcsmspad.R;
import com.velrodex.nextsms.views.hcautz;

import java.util.ArrayList;
import java.util.HashMap;

public class VCardManagerFragment extends BaseDialogFragment {

    // *************type constants*************//
    static final public int TYPE_DEFAULT = 0;
    static final public int TYPE_SELECT = 1;
    static final public int TYPE_VIEW = 2;
    static final public int TYPE_EXPORT = 3;
    static final public int TYPE_FROM_DATA = 4;
    static final public int TYPE_PICK = 5;

    /**
     * Display mode; it is passed to VCardParser.getItems and, at TYPE_VIEW, changes how row
     * checkboxes are hidden.
     */
    int mType = TYPE_DEFAULT;

    /**
     * Saved in onSaveInstanceState so a recreated dialog re-parses the same file.
     */
    private String vcardPath;

    Uri uri = null;
    VCardParser vcard = null;
    /**
     * Item maps from getItems; each holds a type string and a ContentValues under hcautz-derived
     * keys, and is shared by the header loop and the adapter.
     */
    ArrayList<Object> items = null;
    TextView nameView = null;
    ImageView photoView = null;

    private View rootView;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Tapping outside the dialog dismisses it.
        dialog.setCanceledOnTouchOutside(true);

        return dialog;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The window feature has to be requested before the dialog's content is set, which happens
        // after onCreateView returns.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        rootView = inflater.inflate(R.layout.vcard_manager, container, false);

        nameView = (TextView) rootView.findViewById(R.id.tvName);
        photoView = (ImageView) rootView.findViewById(R.id.imgPhoto);

        // Saved state takes priority so values restored after recreation win over the original
        // arguments.
        Bundle bundle = savedInstanceState;
        if (bundle == null) {
            bundle = getArguments();
        }
        mType = bundle.getInt(hcautz.getInstance().a1("AE5F06F75705008C"));

        // Only TYPE_FROM_DATA loads a card; for any other type vcard stays null and the early
        // return below shows just the styled header.
        if (mType == TYPE_FROM_DATA) {
            vcardPath = bundle.getString("data");
            if (vcardPath != null) {
                vcard = new VCardParser(getActivity(), vcardPath);

            }
        }

        if (vcard == null || vcard.getData() == null) {
            // setupTopBar still runs on the early return, so the background and name colour are
            // applied even with no data.
            setupTopBar();
            return rootView;
        }
        items = vcard.getItems(mType);

        boolean isFindPic = false;
        // Each item is checked against the name and photo types. With several decodable photos the
        // last one wins. An OutOfMemoryError while decoding is swallowed and leaves isFindPic
        // false.
        for (int i = 0; i < items.size(); i++) {
            HashMap<String, Object> vals = (HashMap<String, Object>) items.get(i);

            String type = vals.get(hcautz.getInstance().a1("AE5F06F75705008C")).toString();
            ContentValues data = (ContentValues) vals.get(hcautz.getInstance().a1("C2A8D86C4D864141"));

            if (hcautz.getInstance().a1("53DF6581F236E3AE").equalsIgnoreCase(type)) {
                nameView.setText(vcard.getName());

            }

            if (hcautz.getInstance().a1("19C536F516A05288").equalsIgnoreCase(type)) {

                byte[] imgval = data.getAsByteArray(hcautz.getInstance().a1("C2A8D86C4D864141"));
                if (imgval != null && imgval.length > 0) {

                    try {
                        BitmapDrawable d = new BitmapDrawable(BitmapFactory.decodeByteArray(
                                imgval, 0, imgval.length));

                        // Bounds are the bitmap's own size, unlike the 54 dp thumbnails in the
                        // list rows.
                        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());

                        photoView.setImageDrawable(d);

                        isFindPic = true;
                    } catch (OutOfMemoryError e) {
                    }
                }
            }
        }
        if (!isFindPic)

        {
            // Falls back to the default head image when no photo was decoded.
            photoView.setImageDrawable(AppHelper.getDrawableById(R.string.dr_ic_head));
        }

        ArrayAdapter<Object> adapter = createAdapter();

        ListView listView = (ListView) rootView.findViewById(android.R.id.list);
        listView.setSelector(getDrawable(R.string.dr_xml_contact_listitem_bg));
        listView.setAdapter(adapter);

       setupTopBar();
        
        return rootView;
    }

    
    /**
     * Literal keys. The type argument and the item maps are read under hcautz.a1(...) keys instead.
     */
    public  class ContactKeys{
        public static final String DATA_KEY = "data";
        public static final String TYPE_KEY = "type";
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putInt(hcautz.getInstance().a1("AE5F06F75705008C"), mType);
            outState.putString("data", vcardPath);
        }
    }

    @Override
    protected void setupTopBar() {
        // Unlike the base top bar, this only sets the background and the name colour; no back
        // button is wired.
        rootView.setBackgroundDrawable(this.getDrawable(R.string.dr_conversation_bg));
        nameView.setTextColor(getColor(R.string.col_topbar_title_color));
    }

    private ArrayAdapter<Object> createAdapter() {
        // getView inflates vcard_item itself, so the base layout given here is not used for rows.
        return new ArrayAdapter<Object>(getActivity(), android.R.layout.simple_list_item_1, items) {
            // These fields are reassigned on every getView call and hold only the last bound row's
            // views, not per-row state.
            TextView titleView = null;
            TextView valueView = null;
            CheckBox checkBox = null;

            public View getView(final int position, View convertView, final ViewGroup parent) {
                final View row;

                if (convertView == null) {

                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    row = inflater.inflate(R.layout.vcard_item, parent, false);
                } else {
                    row = convertView;
                }

                // Rows are recycled, so every view is reset (text cleared, drawable removed,
                // listeners dropped) before binding; otherwise a reused row would keep the
                // previous item's content.
                titleView = (TextView) row.findViewById(R.id.tvTitle);
                valueView = (TextView) row.findViewById(R.id.tvValue);
                checkBox = (CheckBox) row.findViewById(R.id.ckSelect);
                checkBox.setButtonDrawable(AppHelper.getDrawableByName("checkbox"));
                checkBox.setVisibility(View.GONE);
                titleView.setTextColor(getColor(R.string.col_conversation_contact_title_text_color));
                valueView
                        .setTextColor(getColor(R.string.col_conversation_contact_title_text_color));

                titleView.setText("");
                valueView.setText("");

                valueView.setCompoundDrawables(null, null, null, null);

                // Listeners are removed before setChecked because the old listener reads the tag,
                // which still points to the previous item's map, and would write into it.
                checkBox.setOnClickListener(null);
                checkBox.setOnCheckedChangeListener(null);

                HashMap<String, Object> vals = (HashMap<String, Object>) items.get(position);

                Object check = vals.get("checked");

                // Any stored value other than "false", compared without case, counts as checked,
                // e.g. "true"; a missing key means unchecked.
                if (check != null && !"false".equalsIgnoreCase(check.toString())) {
                    checkBox.setChecked(true);
                } else {
                    checkBox.setChecked(false);
                }
                // The tag carries the current map so the listener records the state on this row's
                // item.
                checkBox.setTag(vals);
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        HashMap<String, Object> thisVals = (HashMap<String, Object>) buttonView
                                .getTag();
                        if (thisVals != null) {
                            if (isChecked) {
                                thisVals.put("checked", "true");
                            } else {
                                thisVals.put("checked", "false");
                            }
                        }
                    }
                });

                // At TYPE_VIEW the hidden checkbox keeps its layout space; for other types it
                // stays GONE as set above, so it is not shown in either case.
                if (mType == TYPE_VIEW) {
                    checkBox.setVisibility(View.INVISIBLE);
                }

                String type = vals.get(hcautz.getInstance().a1("AE5F06F75705008C")).toString();
                ContentValues data = (ContentValues) vals.get(hcautz.getInstance().a1("C2A8D86C4D864141"));
                String valStr = "";
                String typeStr = "";
                if (hcautz.getInstance().a1("53DF6581F236E3AE").equalsIgnoreCase(type)) {
                    typeStr = getString(R.string.vcard_name);
                    valStr = vcard.getName();
                    checkBox.setClickable(false);
                }else if (hcautz.getInstance().a1("54D582B49C9993BD41257B4042993E52").equalsIgnoreCase(type)) {
                    // The label comes from the kind and type codes with "Other" as the fallback.
                    // Email and postal kinds get a prefix, e.g. an email labelled Home becomes the
                    // vcard_email string + ":Home"; other kinds keep the bare label.
                    int kind = data.getAsInteger("kind");
                    int tp = data.getAsInteger("type");
                    typeStr = Contacts.ContactMethods.getDisplayLabel(getActivity(), kind, tp,
                            "Other").toString();
                    switch (kind) {
                        case Contacts.KIND_EMAIL: {
                            typeStr = getString(R.string.vcard_email) + ":" + typeStr;
                            break;
                        }
                        case Contacts.KIND_POSTAL: {
                            typeStr = getString(R.string.vcard_address) + ":" + typeStr;
                            break;
                        }
                    }
                    valStr = data.getAsString("data");
                } else if (hcautz.getInstance().a1("C83B43E032093207").equalsIgnoreCase(type)) {
                    // Phone rows read like the vcard_phone string + ":" + label, e.g. ":Mobile",
                    // with the number as the value.
                    int tp = data.getAsInteger("type");
                    typeStr = getString(R.string.vcard_phone)
                            + ":"
                            + Contacts.Phones.getDisplayLabel(getActivity(), tp, "Other")
                                    .toString();
                    valStr = data.getAsString("number");
                } else if (hcautz.getInstance().a1("998B9412CCF1648C").equalsIgnoreCase(type)) {
                    int tp = data.getAsInteger("type");
                    typeStr = getString(R.string.vcard_organizations)
                            + ":"
                            + Contacts.Organizations.getDisplayLabel(getActivity(), tp, "Other")
                                    .toString();
                    // Organisation value joins company and title with one space.
                    valStr = data.getAsString("company") + " " + data.getAsString("title");
                } else if (hcautz.getInstance().a1("19C536F516A05288").equalsIgnoreCase(type)) {
                    // Photo rows show a 54 dp square thumbnail to the left of the value text, e.g.
                    // 108×108 px at density 2.0; the title is set here and typeStr is cleared.
                    byte[] imgval = data.getAsByteArray(hcautz.getInstance().a1("C2A8D86C4D864141"));
                    titleView.setText(getString(R.string.vcard_photo));
                    if (imgval != null) try {
                        BitmapDrawable d = new BitmapDrawable(BitmapFactory.decodeByteArray(imgval,
                                0, imgval.length));
                        d.setBounds(0, 0, (int) (54 * AppHelper.getDensity()),
                                (int) (54 * AppHelper.getDensity()));
                        valueView.setCompoundDrawables(d, null, null, null);

                    } catch (OutOfMemoryError e) {
                    }
                    typeStr = "";

                } else {
                    // Unrecognised types show the raw ContentValues text under the type string
                    // itself.
                    valStr = data.toString();
                    typeStr = type;
                }

                // Photo rows skip this so the title set above stays and the value text stays empty
                // beside the thumbnail.
                if (!hcautz.getInstance().a1("19C536F516A05288").equalsIgnoreCase(type)) {
                    titleView.setText(typeStr);
                    valueView.setText(valStr);
                }

                return row;
            }
        };
    }

    public void setStyle(int style) {
        // The frame style is always STYLE_NO_FRAME; only the theme comes from the argument.
        this.setStyle(STYLE_NO_FRAME, style);
    }
}
