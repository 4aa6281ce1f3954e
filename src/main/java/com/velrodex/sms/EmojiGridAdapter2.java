/*
 * Binds a list of EmojiEntry items to grid cells, each inflated from one item layout that holds a
 * text view and an image view. The entry's type picks which of the two is shown and how its value
 * becomes an image or text. Cells are recycled through a view holder stored as the view's tag.
 * RecentEmojiAdapter builds one of these for every row of recent emojis it binds.
 */
package com.velrodex.sms;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrodex.app.hcsmspad.R;

import java.util.List;

public class EmojiGridAdapter2 extends BaseAdapter {
    private Context context;
    private List<EmojiEntry> emojis;
    private LayoutInflater inflater;

    public EmojiGridAdapter2(Context context, List<EmojiEntry> emojis) {
        this.context = context;
        this.emojis = emojis;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return emojis.size();
    }

    @Override
    public Object getItem(int position) {
        return emojis.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EmojiViewHolder holder;
        EmojiEntry entry = emojis.get(position);
        // A new cell is inflated and its two child views looked up once; a recycled cell reuses
        // the holder from its tag, so each case below sets both visibilities again rather than
        // trusting the cell's earlier state.
        if (convertView == null) {
            holder = new EmojiViewHolder();
            convertView = inflater.inflate(R.layout.emotion_face_item, null, false);
            holder.faceView = (TextView) convertView.findViewById(R.id.emotion_face);
            holder.deleteView = (ImageView) convertView.findViewById(R.id.emotion_delete);
            convertView.setTag(holder);
        } else {
            holder = (EmojiViewHolder) convertView.getTag();
        }

        // Type 0 looks the value up as smiley text in SmileyManager to get a drawable resource id,
        // type 1 turns the value into an int constant and asks AppHelper for the drawable, and
        // type 2 shows the value itself as text; any other type leaves the cell as it was inflated
        // or recycled.
        switch (Integer.valueOf(entry.getType())) {
        case 0: {
            holder.faceView.setVisibility(View.GONE);
            holder.deleteView.setVisibility(View.VISIBLE);
            SmileyManager smileyManager = SmileyManager.configure(context.getApplicationContext(),
                    null);
            int resId = smileyManager.getResourceIdForText(entry.getValue());
            holder.deleteView.setImageResource(resId);
            break;
        }
        case 1: {
            holder.faceView.setVisibility(View.GONE);
            holder.deleteView.setVisibility(View.VISIBLE);
            Drawable forceDrawable = AppHelper.getAppDrawable(AppHelper.getIntConstant(entry.getValue()));
            holder.deleteView.setImageDrawable(forceDrawable);
            break;
        }
        case 2:
            holder.faceView.setVisibility(View.VISIBLE);
            holder.deleteView.setVisibility(View.GONE);
            holder.faceView.setText(entry.getValue());
            break;
        default:
            break;
        }
        return convertView;
    }

    class EmojiViewHolder {
        public TextView faceView;
        public ImageView deleteView;
    }
}
