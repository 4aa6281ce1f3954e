/*
 * Shows the login guide view inside a scroll view and turns horizontal swipes on that scroll view
 * into switches of the guide's auto scrolling. Opening it clears the show-login-guide preference,
 * and the guide view is released when the activity is destroyed.
 */
package com.velrodex.sms;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.velrodex.app.hcsmspad.R;

public class SimpleContainerActivity extends BaseActivity implements View.OnTouchListener {
	private LoginGuideView fragmentHost;
	private ScrollView scrollView;
	private float downX = 0,downY =0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_simplecontainer);
		// host the login guide view
		FrameLayout frameLayout = (FrameLayout)findViewById(R.id.fragment_container);
		fragmentHost = new LoginGuideView(this);
		frameLayout.addView(fragmentHost);
		
		AppPreferences.setShowLoginGuide(getBaseContext(), false);
		
		scrollView = (ScrollView)findViewById(R.id.fragment_container_scroll);
		scrollView.setOnTouchListener(this);
		setupContent();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		fragmentHost.release();
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			float disX = event.getX() - downX;
			float disY = event.getY() - downY;
			// Only the x distance counts: a right swipe over 80 px stops auto scroll and a left
			// swipe over 80 px restarts it. For example, down at 300 and up at 150 gives -150,
			// which turns it on.
			if (disX > 80) {
				fragmentHost.setAutoScroll(false);
			} else if (disX < 0 && Math.abs(disX)>80){
				fragmentHost.setAutoScroll(true);
			}
			break;
		}
		// Passes the event on to the activity's own touch handling instead of returning a fixed
		// value.
		return super.onTouchEvent(event);
	}
}
