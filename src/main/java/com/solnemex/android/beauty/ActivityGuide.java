/*
 * Shows the guide layout and moves on to ActivityMain when the start button is tapped, finishing
 * this screen, or when Back is pressed.
 */
package com.solnemex.android.beauty;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class ActivityGuide extends Activity {

	private SharedPreferences preference;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_guide);

		final Button btnStart = (Button) findViewById(R.id.btn_start);
		btnStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabling the button first stops a quick second tap from starting ActivityMain
				// again before this activity finishes.
				btnStart.setEnabled(false);
				startActivityMain();
				finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		startActivityMain();
	}
	
	private void startActivityMain() {
		Intent intent = new Intent(this, ActivityMain.class);
		startActivity(intent);
	}
}
