/*
 * Shows groups of recently used emojis, one row per group, each row holding an ExpandedGridView
 * backed by a fresh EmojiGridAdapter2. Tapping a cell reads its EmojiEntry and inserts it at the
 * EditText cursor, with the entry's type choosing how the value becomes text or an image span.
 * configureGrid fixes each grid's width, column size and spacing.
 */
package com.velrodex.sms;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.velrodex.app.hcsmspad.R;

import java.util.ArrayList;
import java.util.List;

public class RecentEmojiAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<List<EmojiEntry>> emojiGroups;
    private EditText editText;

    public RecentEmojiAdapter(Context context, ArrayList<List<EmojiEntry>> emojiGroups, EditText editText) {
        this.context = context;
        this.emojiGroups = emojiGroups;
        inflater = LayoutInflater.from(context);
        this.editText = editText;
    }

    @Override
    public int getCount() {
        return emojiGroups.size();
    }

    @Override
    public Object getItem(int position) {
        return emojiGroups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public class RecentGroupViewHolder {
        private ExpandedGridView recentGrid;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RecentGroupViewHolder holder;
        if (convertView == null) {
            holder = new RecentGroupViewHolder();
            convertView = inflater.inflate(R.layout.recent_emoji_item, null, false);
            holder.recentGrid = (ExpandedGridView) convertView.findViewById(R.id.recent_gridview);
            convertView.setTag(holder);
        } else {
            holder = (RecentGroupViewHolder) convertView.getTag();
        }

        // A new inner adapter and click listener are created on every bind, since a recycled row
        // may now show a different group.
        EmojiGridAdapter2 allEmojiAdapter = new EmojiGridAdapter2(context, emojiGroups.get(position));
        holder.recentGrid.setAdapter(allEmojiAdapter);
        configureGrid(emojiGroups.get(position).size(), holder.recentGrid);
        // A ColorDrawable with color 0 is fully transparent, so pressed cells show no highlight.
        holder.recentGrid.setSelector(new ColorDrawable(0));
        holder.recentGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                EmojiEntry entry = (EmojiEntry) parent.getItemAtPosition(position);
                // Types 0, 1 and 2 are handed to insertEmoji unchanged; other types insert
                // nothing.
                switch (Integer.valueOf(entry.getType())) {
                case 0:
                    insertEmoji(0, entry.getValue());
                    break;
                case 1:
                    insertEmoji(1, entry.getValue());
                    break;
                case 2:
                    insertEmoji(2, entry.getValue());
                    break;
                default:
                    break;
                }
            }
        });

        return convertView;
    }

    private void insertEmoji(int type, String code) {
        CharSequence insertString = code;
        switch (type) {
        case 0:

            // The text after "&&&&" is what gets inserted
            String codes[] = code.split("&&&&");
            // Only an exact two-part split uses the second part, so "a&&&&b" inserts "b"; any
            // other value is used whole.
            if (codes.length == 2) {
                code = codes[1];
                insertString = code;
            }
            // With smileys enabled, the text is run through SmileyManager.replaceSmileys, and that
            // result replaces the plain text if a manager was obtained.
            if (AppPreferences.isSmileyEnabled(context, null)) {
                SmileyManager smileyManager = SmileyManager.configure(context, null);
                if (smileyManager != null)
                    insertString = smileyManager.replaceSmileys(code);
            }
            editText.getEditableText().insert(editText.getSelectionStart(), insertString);
            break;

        case 1:
            // The value becomes an int code, EmojiManager maps it to a smiley key, and that key is
            // turned into a spannable. Nothing is inserted if the spannable is null or there is no
            // EditText.
            int codePoint = AppHelper.getIntConstant(code);
            String emojiKey = EmojiManager.getInstance(context, null).getSmileyKey(codePoint);
            insertString = EmojiManager.getInstance(context, null).toSpannable(emojiKey);
            if (insertString != null && editText != null) {
                editText.getEditableText().insert(editText.getSelectionStart(), insertString);
            }
            break;
        case 2:
            // Type 2 values are plain text and go in as they are.
            editText.getEditableText().insert(editText.getSelectionStart(), insertString);
            break;
        default:
            break;
        }
    }

    private void configureGrid(int emojiSize, GridView recentGrid) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        wm.getDefaultDisplay().getMetrics(dm);
        int width = wm.getDefaultDisplay().getWidth();

        // Columns are 40 dp, so 80 px at density 2. The grid spans the full display width with
        // four columns and 30 px horizontal spacing, and the spacing is not scaled by density.
        int columnWidth = (int) (40 * dm.density);

        int gridWidth = width;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gridWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        recentGrid.setLayoutParams(params);
        recentGrid.setColumnWidth(columnWidth);
        recentGrid.setHorizontalSpacing(30);
        recentGrid.setNumColumns(4);
    }
}
