/*
 * Forwards a checkbox change in the prompt activity to that activity's static message handler as a
 * change-settings event. The event carries this listener's setting key as the object and the
 * checked state in arg1, 1 for checked and 0 for unchecked.
 */
package com.lenovo.lps.sus.control;

import android.os.Message;
import android.widget.CompoundButton;
import com.lenovo.lps.sus.common.MessageCodes;
import com.lenovo.lps.sus.utils.StatLogger;

/**
 * 选项框监听器
 */
class SettingChangeListener implements CompoundButton.OnCheckedChangeListener {
	final SUSPromptActivity activity;
	private final int settingKey;

	SettingChangeListener(SUSPromptActivity activity,
			int settingKey) {
		this.activity = activity;
		this.settingKey = settingKey;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked) {
		int checkedValue = 0;
		// Only checking is counted in the statistics log. Unchecking still sends the message,
		// without logging.
		if (isChecked) {
			checkedValue = 1;
			StatLogger.logSettingChecked();
		}

		// If no handler is set, the change is dropped.
		if (SUSPromptActivity.messageHandler != null) {
			Message message = new Message();
			message.what = MessageCodes
					.getValue(MessageCodes.SUS_USER_CHANGESETTINGS_EVENT);
			message.obj = Integer.valueOf(this.settingKey);
			message.arg1 = checkedValue;
			SUSPromptActivity.messageHandler.sendMessage(message);
		}
	}
}
