/*
 * Shows a failed-download notice with a countdown from 3. onCreate fills the layout, wires the
 * continue and abort buttons to their listeners, and posts a CustdefCountdown 1.5 seconds later;
 * onDestroy removes that runnable.
 */
package com.lenovo.lps.sus.control;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.lenovo.BackupRestore.R;

/**
 * Tells that the download failed and offers to continue it; hides itself
 * after a countdown.
 */
public class SUSCustdefNotificationActivity extends Activity {
	/**
	 * Static, so each new notice overwrites it; onCreate resets it before the text view shows it.
	 */
	static Integer countdown = 3;
	/**
	 * Holds the most recently created instance of this activity.
	 */
	static Context context = null;
	static String packageName = null;

	View acceptButton = null;
	View closeButton = null;
	Handler handler = null;
	Runnable countdownRunnable = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each notice counts from 3, also after one closed before its count ended.
		countdown = 3;
		setContentView(R.layout.sus_customdef_notification_dialog);
		context = this;
		// Static like context, so it always holds the latest instance's package name.
		packageName = getPackageName();
		((TextView) findViewById(R.id.SUS_NOTIFICATION_PROMPTINFO))
				.setText(R.string.SUS_NOTIFICATION_TIMEOUTPROMPT);
		((TextView) findViewById(R.id.SUS_NOTIFICATION_AUTOHIDPROMPTINFOTEXTVIEW_TIME))
				.setText(countdown.toString());
		acceptButton = findViewById(R.id.SUS_NOTIFICATION_CONTINUEBUTTON);
		acceptButton.setOnClickListener(new CustdefButtonListener(this));
		closeButton = findViewById(R.id.SUS_NOTIFICATION_ABORTUPDATEBUTTON);
		closeButton.setOnClickListener(new CustdefCloseListener(this));
		handler = new Handler();
		countdownRunnable = new CustdefCountdown(this);
		// The first countdown step runs 1500 ms after the notice is shown.
		handler.postDelayed(countdownRunnable, 1500L);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the pending runnable stops a countdown step from running after the activity is
		// gone.
		handler.removeCallbacks(countdownRunnable);
	}
}
