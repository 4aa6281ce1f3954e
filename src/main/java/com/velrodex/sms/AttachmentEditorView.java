/*
 * Base editor view for one attachment: it inflates a shared frame holding attach, replace and
 * delete icons plus a content container, and subclasses place their own content in that container.
 * Each AttachmentView callback here does nothing, so a subclass overrides only the calls its media
 * type needs and the rest are ignored. A subclass must call setContentview or setContentView after
 * the super constructor, because the container is looked up only here.
 */
package com.velrodex.sms;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrodex.app.hcsmspad.R;

import java.io.IOException;
import java.util.Map;

public class AttachmentEditorView extends LinearLayout implements AttachmentView {
    // Layout where content will be add.
    protected LinearLayout contentContainer;

    /**
     * The attach, replace and delete icons come from the inflated frame; imageView and textView
     * are not assigned here and stay null unless a subclass sets them.
     */
    protected ImageView attachView;
    protected ImageView replaceView;
    protected ImageView deleteView;
    protected ImageView imageView;
    protected TextView textView;

    public AttachmentEditorView(final Context context) {
        this(context, null);
    }

    public AttachmentEditorView(final Context context, AttributeSet attrs) {
        super(context, attrs);

        // Passing true attaches the inflated frame to this view, which is what lets the
        // findViewById calls below find its children.
        LayoutInflater.from(context).inflate(R.layout.attach_editor, this, true);

        attachView = (ImageView) findViewById(R.id.attach_view);
        replaceView = (ImageView) findViewById(R.id.attach_replace);
        deleteView = (ImageView) findViewById(R.id.attach_delete);
        contentContainer = (LinearLayout) findViewById(R.id.attach_content);

        setBackgroundDrawable(AppHelper.getDrawableByName("stab_bg"));
    }

    /**
     * Replaces the container's content with an inflated layout; the name differs from the
     * View-taking overload below only in letter case.
     */
    protected void setContentview(int id) {
        // Clearing first keeps at most one content layout in the container, so a second call
        // replaces the first instead of stacking.
        contentContainer.removeAllViews();
        LayoutInflater.from(getContext()).inflate(id, contentContainer, true);
    }

    protected void setContentView(final View view) {
        contentContainer.removeAllViews();
        contentContainer.addView(view);
    }

    @Override
    public void startAudio() {
    }

    @Override
    public void stopPlayback() {
    }

    @Override
    public void setTextVisibility(boolean b) {
    }

    @Override
    public void setImageVisibility(boolean b) {
    }

    @Override
    public void setVideoVisibility(boolean b) {
    }

    @Override
    public void setImageBitmap(String fileName, Bitmap bitmap) {
    }

    @Override
    public void setVideoUri(String fileName, Uri uri) throws IOException {
    }

    @Override
    public void setVideoSource(String fileName, String value) {
    }

    @Override
    public void setImageWidth(int width) {
    }

    @Override
    public void setImageHeight(int height) {
    }

    @Override
    public void setImageRegionFit(String region) {
    }

    @Override
    public void setMediaData(Uri uri, String fileName, Map<String, ?> extras) {
    }

    /**
     * This boolean overload is separate from View.setVisibility(int); by default it changes
     * nothing on screen.
     */
    @Override
    public void setVisibility(boolean b) {
    }

    @Override
    public void resumeMedia() {
    }

    @Override
    public void hideMedia() {
    }

    @Override
    public void pauseAudio() {
    }

    @Override
    public void clearMedia() {
    }

    @Override
    public void reset() {
    }
}
