/*
 * Fills an emoji grid from SmileyItem entries and turns a null entry into a delete cell. Mode 0
 * shows each key as text, and mode 1 treats each key as a drawable resource id. Pressing the
 * delete cell starts an EmotionDeleteTask that ticks every 250 ms on a background thread. Each
 * tick runs on the UI thread and calls deleteBeforeCursor on the shared EditText until the touch
 * ends.
 */
package com.velrodex.sms;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrodex.app.hcsmspad.R;

import java.util.ArrayList;

public class EmotionAdapter extends BaseAdapter {
    private ArrayList<SmileyItem> items = null;
    private LayoutInflater inflater;
    private Context context;
    private EditText editText;
    private int mode = 0;

    public EmotionAdapter(Context context, ArrayList<SmileyItem> items, int mode, EditText editText) {
        this.context = context;
        this.items = items;
        this.mode = mode;
        inflater = LayoutInflater.from(context);
        this.editText = editText;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EmotionViewHolder holder;
        SmileyItem item = items.get(position);
        if (convertView == null) {
            holder = new EmotionViewHolder();
            convertView = inflater.inflate(R.layout.emotion_face_item, null, false);
            holder.faceView = (TextView) convertView.findViewById(R.id.emotion_face);
            holder.deleteView = (ImageView) convertView.findViewById(R.id.emotion_delete);
            convertView.setTag(holder);
        } else {
            holder = (EmotionViewHolder) convertView.getTag();
        }
        // A null item marks the delete button cell
        if (mode == 0) {
            if (item == null) {
                holder.faceView.setVisibility(View.GONE);
                holder.deleteView.setVisibility(View.VISIBLE);
                bindDeleteTouch(holder);
            } else {
                // A recycled cell may still carry the delete listener from an earlier binding, so
                // it is cleared for ordinary emoji cells.
                holder.deleteView.setOnTouchListener(null);
                holder.faceView.setVisibility(View.VISIBLE);
                holder.deleteView.setVisibility(View.GONE);
                String itemKey = item.getKey();
                holder.faceView.setText(itemKey);
            }
        } else if (mode == 1) {
            holder.faceView.setVisibility(View.GONE);
            holder.deleteView.setVisibility(View.VISIBLE);
            if (item == null) {
                holder.deleteView.setImageResource(R.drawable.ic_emoji_delete_normal);
                bindDeleteTouch(holder);
            } else {
                holder.deleteView.setOnTouchListener(null);
                // The key string is parsed as an int and used directly as a drawable resource id.
                holder.deleteView.setImageResource(Integer.valueOf(item.getKey()));
            }
        }

        return convertView;
    }

    // Holding the delete button keeps deleting until the touch ends
    private void bindDeleteTouch(EmotionViewHolder holder) {
        // The listener owns at most one task. A down while a task is still held stops that task
        // instead of starting a second one, and up or cancel stops and drops it.
        holder.deleteView.setOnTouchListener(new View.OnTouchListener() {
            EmotionDeleteTask deleteTask = null;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (MotionEvent.ACTION_DOWN == action) {
                    if (deleteTask != null) {
                        deleteTask.quit();
                        deleteTask = null;
                    } else {
                        deleteTask = new EmotionDeleteTask();
                        deleteTask.execute();
                    }
                } else if (MotionEvent.ACTION_CANCEL == action || MotionEvent.ACTION_UP == action) {
                    if (deleteTask != null) {
                        deleteTask.quit();
                    }
                    deleteTask = null;
                }
                // Returning true claims the gesture, so the later up or cancel reaches this
                // listener and can stop the task.
                return true;
            }

        });
    }

    class EmotionViewHolder {
        public TextView faceView;
        public ImageView deleteView;
    }

    class EmotionDeleteTask extends AsyncTask<Void, Void, Void> {
        /**
         * This is volatile because quit runs on the UI thread while doInBackground polls the flag
         * on the worker thread.
         */
        private volatile boolean stopped = false;

        @Override
        protected void onProgressUpdate(Void... values) {
            deleteProgress(values);
        }

        public void quit() {
            stopped = true;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The loop sleeps before it publishes and checks the flag only afterwards, so a tap
            // released within the first 250 ms still yields one deletion. Interruptions are logged
            // and the loop carries on.
            while (!stopped) {
                try {
                    Thread.sleep(250);
                    publishProgress();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        protected void deleteProgress(Void... values) {
            // Nothing is deleted when the cursor sits at the start of the text.
            if (editText != null && editText.getSelectionStart() >= 1) {
                deleteBeforeCursor(editText);
            }
            super.onProgressUpdate(values);
        }
    }

    public boolean deleteBeforeCursor(EditText editText) {
        Editable eb = editText.getEditableText();
        if (eb == null) {
            return false;
        }
        // The batch edit groups the removal into one change for the input method.
        editText.beginBatchEdit();
        ImageSpan[] spans = eb.getSpans(editText.getSelectionStart() - 1, editText.getSelectionEnd(),
                ImageSpan.class);

        // Image spans are removed as a whole
        if (spans != null && spans.length > 0) {
            // This deletes the whole range covered by the image spans that touch the character
            // before the cursor. For example, one span over 3..7 with the cursor at 7 is found by
            // the query over 6..7, and all four characters from 3 to 7 go in one step.
            int start = eb.getSpanStart(spans[0]);
            int end = eb.getSpanEnd(spans[0]);
            for (int i = 0; i < spans.length; ++i) {
                if (eb.getSpanStart(spans[i]) < start) {
                    start = eb.getSpanStart(spans[i]);
                }

                if (eb.getSpanEnd(spans[i]) > end) {
                    end = eb.getSpanEnd(spans[i]);
                }
            }
            eb.delete(start, end);
        } else {
            // Without an image span, only the single character before the cursor is removed.
            eb.delete(editText.getSelectionStart() - 1, editText.getSelectionStart());
        }
        editText.endBatchEdit();
        return true;
    }
}
