/*
 * Closes the custom notification when its close button is clicked, first resetting the shared
 * static countdown to 3 so the next display starts from the full count.
 */
package com.lenovo.lps.sus.control;

import android.view.View;

/**
 * 关闭监听
 */
class CustdefCloseListener implements View.OnClickListener {
	final SUSCustdefNotificationActivity activity;

	CustdefCloseListener(
			SUSCustdefNotificationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		if (view.equals(this.activity.closeButton)) {
			SUSCustdefNotificationActivity.countdown = 3;
			this.activity.finish();
		}
	}
}
