/*
 * Runs one tick of the custom notification's auto-hide countdown on the activity's handler. Each
 * tick lowers the static count, shows it in the time text view and reposts itself 1500 ms later.
 * At zero it stops, resets the count to 3 and finishes the activity.
 */
package com.lenovo.lps.sus.control;

import android.widget.TextView;
import com.lenovo.lps.sus.utils.HttpUtil;

/**
 * 倒计时时间
 */
class CustdefCountdown implements Runnable {
	final SUSCustdefNotificationActivity activity;

	CustdefCountdown(
			SUSCustdefNotificationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// The guard keeps the count from going negative, so a count already at 0 goes straight to
		// the finish branch.
		if (SUSCustdefNotificationActivity.countdown.intValue() > 0) {
			SUSCustdefNotificationActivity.countdown = Integer
					.valueOf(SUSCustdefNotificationActivity.countdown.intValue() - 1);
		}
		// Starting from 3, the ticks show 2 and then 1, and the third tick lands here and closes
		// the activity.
		if (SUSCustdefNotificationActivity.countdown.intValue() == 0) {
			if (this.activity.handler != null) {
				this.activity.handler.removeCallbacks(this.activity.countdownRunnable);
			}
			SUSCustdefNotificationActivity.countdown = 3;
			this.activity.finish();
		} else {
			String countdownText = SUSCustdefNotificationActivity.countdown.toString();
			if ((countdownText != null) && (countdownText.length() > 0)
					&& (SUSCustdefNotificationActivity.context != null)) {
				TextView textView = this.activity
						.findViewById(HttpUtil.getResourceId(
								SUSCustdefNotificationActivity.context,
								SUSCustdefNotificationActivity.packageName,
								"SUS_NOTIFICATION_AUTOHIDPROMPTINFOTEXTVIEW_TIME"));
				if (textView != null) {
					textView.setText(countdownText);
				}
			}
			// Removing before posting leaves only one pending tick in the queue, even if the
			// runnable was posted twice.
			if ((this.activity.handler != null) && (this.activity.countdownRunnable != null)) {
				this.activity.handler.removeCallbacks(this.activity.countdownRunnable);
				this.activity.handler.postDelayed(this.activity.countdownRunnable, 1500L);
			}
		}
	}
}
