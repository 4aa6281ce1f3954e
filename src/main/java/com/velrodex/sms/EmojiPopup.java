package com.velrodex.sms;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.util.List;

/**
 * The preview shown above a touched emoji cell (EmojiGridAdapter). A tap shows the emoji enlarged;
 * a long press shows its variants in a row, the one under the finger selected. The cell's screen
 * position {x, y} is in the cell view's tag.
 */
public class EmojiPopup extends PopupWindow {
    private Context context;
    private LinearLayout row;
    private List<EmojiItem> shown;
    private int selected = -1;
    private int cellSize;

    public EmojiPopup(Context context) {
        super(context);
        this.context = context;
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setTouchable(false);
    }

    public void show(View v, EmojiItem item, boolean isLongClick) {
        cellSize = Math.max(v.getWidth(), AppHelper.dpToPx(context, 40.0f));
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        if (isLongClick) {
            shown = item.getVariants();
        } else {
            shown = java.util.Collections.singletonList(item);
        }
        for (int i = 0; i < shown.size(); i++) {
            ImageView icon = new ImageView(context);
            icon.setImageDrawable(shown.get(i).getDrawable());
            row.addView(icon, new LinearLayout.LayoutParams(cellSize, cellSize));
        }
        selected = isLongClick ? 0 : -1;
        updateHighlight();
        setContentView(row);
        setWidth(cellSize * shown.size());
        setHeight(cellSize);
        int[] xy = v.getTag() instanceof int[] ? (int[]) v.getTag() : new int[2];
        showAtLocation(v, Gravity.NO_GRAVITY, xy[0], xy[1] - cellSize);
    }

    /**
     * Selects the variant under the screen x position.
     */
    public void updateSelection(float rawX) {
        if (row == null || shown == null || shown.size() < 2) {
            return;
        }
        int[] location = new int[2];
        row.getLocationOnScreen(location);
        int index = (int) ((rawX - location[0]) / cellSize);
        selected = Math.max(0, Math.min(shown.size() - 1, index));
        updateHighlight();
    }

    private void updateHighlight() {
        for (int i = 0; i < row.getChildCount(); i++) {
            row.getChildAt(i).setBackgroundColor(i == selected ? Color.LTGRAY : Color.TRANSPARENT);
        }
    }

    /**
     * Closes the popup; with pick, returns the name of the selected variant (null when none).
     */
    public String dismiss(boolean pick) {
        String name = null;
        if (pick && shown != null && selected >= 0 && selected < shown.size()) {
            name = shown.get(selected).getName();
        }
        dismiss();
        return name;
    }
}
