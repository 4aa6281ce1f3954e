/*
 * Shows a file attachment as a text summary of its name and formatted size, with remove and
 * replace buttons, and builds a message string that links to the file. The single setters only
 * store values; only setFileInfo also redraws the summary. getMmsFileStr reads the stored link and
 * code, so they must be set before it is called.
 */
package com.velrodex.sms;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrodex.app.hcsmspad.R;

public class FileAttachmentView extends LinearLayout {
    private String fileSize;
    private String downloadLink;
    private String downloadCode;
    private String mFileName;

    private TextView fileContentView;

    public FileAttachmentView(final Context context) {
        this(context, null);
    }

    public FileAttachmentView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        // The two-argument inflate attaches the layout to this view, so the file_content lookup
        // below succeeds.
        LayoutInflater.from(context).inflate(R.layout.mmsfile_attachment_view, this);
        fileContentView = (TextView) findViewById(R.id.file_content);
        setBackgroundDrawable(AppHelper.getDrawableByName("stab_bg"));
    }

    /**
     * Setting the listener also sets the button's icon, so the icon appears only once a listener
     * has been set.
     */
    public void setRemoveBtnOnClickListener(OnClickListener listener) {
        ImageView video_attach_close = (ImageView) this.findViewById(R.id.remove_file_button);
        video_attach_close.setImageDrawable(AppHelper.getDrawableByName("ic_slideshow_delete"));
        video_attach_close.setOnClickListener(listener);
    }

    public void setReplaceBtnOnClickListener(OnClickListener listener) {
        ImageView file_replace_btn = (ImageView) this.findViewById(R.id.replace_file_button);
        file_replace_btn.setImageDrawable(AppHelper.getDrawableByName("ic_slide_replace"));
        file_replace_btn.setOnClickListener(listener);
    }

    /**
     * Stores the name only; the displayed text keeps its old value until setFileInfo runs.
     */
    public void setFileName(final String content) {
        mFileName = content;
    }

    public void setFileSize(final String content) {
        fileSize = content;
    }

    public void setDownloadLink(final String content) {
        downloadLink = content;
    }

    public void setDownloadCode(final String content) {
        downloadCode = content;
    }

    public void setFileInfo(final String fileName, final String fileSize, final String downloadLink,
            final String downloadCode) {
        mFileName = fileName;
        this.fileSize = fileSize;
        this.downloadLink = downloadLink;
        this.downloadCode = downloadCode;

        // For example, name "report.pdf" gives "file name:report.pdf" and a second line "size:"
        // followed by AppHelper.formatSize of the size string.
        String content = "file name:" + mFileName + "\nsize:"
                + AppHelper.formatSize(this.fileSize);
        fileContentView.setText(content);
    }

    public String getMmsFileStr() {
        String template = getContext().getString(R.string.mmsattach_template);
        // String.replace substitutes literally and replaces every occurrence of "%s" and "%d";
        // these are not format calls. downloadCode must not be null, because replace throws
        // NullPointerException on a null replacement.
        return template.replace("%s", FileUtil.hostUrl + "/files?link=" + downloadLink)
                .replace("%d", downloadCode);
    }
}
