/*
 * Accepts the custom notification when its accept button is clicked: it tells the session, resets
 * the shared static countdown to 3 for the next display, and closes the activity.
 */
package com.lenovo.lps.sus.control;

import android.view.View;

/**
 * 接收按钮点击事件监听
 */
class CustdefButtonListener implements View.OnClickListener {
	final SUSCustdefNotificationActivity activity;

	CustdefButtonListener(
			SUSCustdefNotificationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		if (view.equals(this.activity.acceptButton)) {
			SusSession.handleAccept();
			SUSCustdefNotificationActivity.countdown = 3;
			this.activity.finish();
		}
	}
}
