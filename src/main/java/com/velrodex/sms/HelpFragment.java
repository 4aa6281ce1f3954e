/*
 * Inflates a simple container layout as this dialog fragment's view, then restyles the help button
 * with the drawable looked up by the name btn_help before handing the rest of the refresh to the
 * base class.
 */
package com.velrodex.sms;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrodex.app.hcsmspad.R;

public class HelpFragment extends BaseDialogFragment{
	private View containerView;
	private TextView helpButton;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
	containerView=inflater.inflate(R.layout.activity_simplecontainer, container, false);
	
		// Runs after inflation, before the view is returned to the framework.
		refreshHelpButton();
		return containerView;
	
	}

	@Override
	protected void refreshHelpButton() {
		
		helpButton.setBackgroundDrawable(AppHelper.getDrawableByName("btn_help"));
		super.refreshHelpButton();
	}

	
	public HelpFragment() {
		super();
	}
	
	
}
