/*
 * Shows the new-version prompt as an AlertDialog built from intent extras. The text combines
 * version name, formatted size and description, plus a warning when the active network is not
 * Wi-Fi. The never-prompt checkbox starts from the saved setting and reports changes through
 * SettingChangeListener. The update button records acceptance and calls SusSession.handleAccept();
 * any dismissal without acceptance ends the session through SusSession.finish(), and every
 * dismissal finishes the activity.
 */
package com.lenovo.lps.sus.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lenovo.BackupRestore.R;

/**
 * The new-version prompt: version name, size, description, the "never
 * prompt" setting, update or cancel.
 */
public class SUSPromptActivity extends Activity {
	/**
	 * Extra keys the starting intent must use; a missing name shows as "null", and a missing size
	 * as zero.
	 */
	static final String EXTRA_VERNAME = "SUS_VERNAME";
	static final String EXTRA_SIZE = "SUS_SIZE";
	static final String EXTRA_DESC = "SUS_DESC";

	/** Receives the setting changes; null when no update run listens. */
	static Handler messageHandler = null;

	/**
	 * Set by the update button, whose handler runs before the dialog dismisses, so the dismiss
	 * listener sees acceptance.
	 */
	private boolean mAccepted = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		View view = LayoutInflater.from(this).inflate(R.layout.sus_updateinfo_dialog, null);
		String info = getString(R.string.SUS_UPDATEVERPROMPT_VERNAME)
				+ intent.getStringExtra(EXTRA_VERNAME) + "\n"
				+ getString(R.string.SUS_UPDATEVERPROMPT_VERSIZE)
				+ Formatter.formatFileSize(this, intent.getLongExtra(EXTRA_SIZE, 0L));
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// No active network at all counts as not Wi-Fi, so the warning is shown then too.
		if (network == null || network.getType() != ConnectivityManager.TYPE_WIFI) {
			info = info + "\n" + getString(R.string.SUS_UPDATESIZEPROMPT_WLAN);
		}
		((TextView) view.findViewById(R.id.SUS_newversioninfo)).setText(info);
		String desc = intent.getStringExtra(EXTRA_DESC);
		((TextView) view.findViewById(R.id.SUS_versiondescribe)).setText(
				getString(R.string.SUS_UPDATEDESC) + "\n" + (desc == null ? "" : desc));
		CompoundButton neverPrompt = view.findViewById(R.id.usersettings_newverprompt_checkbox);
		// Read from the "SUS_SETTING_" key for SETTING_NEVERPROMPT; only a stored 1 checks the
		// box, and a missing value reads as 0.
		neverPrompt.setChecked(getSharedPreferences(SusSession.SETTINGS_FILE, Context.MODE_PRIVATE)
				.getInt("SUS_SETTING_" + SusSession.SETTING_NEVERPROMPT, 0) == 1);
		neverPrompt.setOnCheckedChangeListener(new SettingChangeListener(this,
				SusSession.SETTING_NEVERPROMPT));

		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.SUS_VERSIONUPDATE)
				.setView(view)
				.setPositiveButton(R.string.SUS_UPDATE, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mAccepted = true;
						SusSession.handleAccept();
					}
				})
				.setNegativeButton(R.string.SUS_CANCEL, null)
				.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				// Declining ends the update run.
				if (!mAccepted) {
					SusSession.finish();
				}
				// Runs whether or not the update was accepted, so the activity closes with its
				// dialog.
				finish();
			}
		});
		dialog.show();
	}
}
