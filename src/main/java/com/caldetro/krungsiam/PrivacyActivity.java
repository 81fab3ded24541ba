/*
 * Activity that shows the privacy layout under the title Privacy, with no other behaviour.
 */
package com.caldetro.krungsiam;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Shows the privacy text.
 */
public class PrivacyActivity extends FragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privacy);
		setTitle("Privacy");
	}
}
