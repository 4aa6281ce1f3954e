/*
 * Displays an animated GIF from the Uri in the launching intent. The content is opened through the
 * ContentResolver and drawn by a GifView added to the layout's container. onDestroy releases that
 * view.
 */
package com.velrodex.sms;

import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.velrodex.app.hcsmspad.R;

import java.io.FileNotFoundException;
import java.io.InputStream;

public class GifViewerActivity extends TopBarActivity {

	GifView gifView = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gif_viewer);
        LinearLayout container = (LinearLayout) findViewById(R.id.gifViewerContainer);
        if (container != null) {
	        Uri uri = getIntent().getData();
	        // If the stream cannot be opened, the error is logged and the container stays empty.
	        try {
		        InputStream input = getContentResolver().openInputStream(uri);
		        gifView = new GifView(this, input);
	        	container.addView(gifView);        
	        } catch (FileNotFoundException e) {
	        	Logger2.logMessage("", e.toString());
	        }
        }
    }
    @Override
    protected void onDestroy() {
        if (gifView != null) {
        	// Released before super.onDestroy and set to null so it cannot be released twice.
        	gifView.release();
        	gifView = null;
        }
    	super.onDestroy();
    }
    @Override
    protected void onStop() {
    	super.onStop();
    	
    }
}
