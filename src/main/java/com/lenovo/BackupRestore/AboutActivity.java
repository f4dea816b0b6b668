/*
 * Shows an about screen: onCreate inflates the layout, then initCom looks up its views, wires the
 * update button to the shared click listener, makes the service and website text views follow
 * links, and fills the about text with the installed app's version name. The listener tells views
 * apart by comparing the clicked view with the stored fields, so it reacts only to views that
 * initCom assigned. The lifecycle overrides only defer to Activity.
 */
package com.lenovo.BackupRestore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemProperties;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.lps.sus.SUS;

public class AboutActivity extends Activity {

	/** session to store buttons. **/
	private ImageView mActionBack;
	private Button mUpddateButton;
	private TextView mCustomerServiceTV;
	private TextView mCompanyNetTV;
	private TextView mSinaWeiboTV;
	private TextView mQQTV;
	private TextView mAboutInfo;
	
	/**
	 * Dispatches on which stored view was clicked; each branch tests its field for null first, so
	 * a view missing from the layout is skipped instead of matched.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View arg0) {
		    if(mActionBack != null && arg0.equals(mActionBack)){
		    	finish();
		    }else if(mUpddateButton != null && arg0.equals(mUpddateButton)){
		    	// Starts an update check only when none is already running, so repeated taps don't
		    	// launch a second one; this call ignores the user's update settings.
		    	if (!SUS.isVersionUpdateStarted()){
					SUS.AsyncStartVersionUpdate_IgnoreUserSettings(AboutActivity.this);
				}
		    }else if(mCustomerServiceTV != null && arg0.equals(mCustomerServiceTV)){
				// ACTION_CALL places the call directly instead of opening the dialer.
				Intent	intent = new Intent(Intent.ACTION_CALL,
						Uri.parse("tel:5550100000"));
				AboutActivity.this.startActivity(intent);
		    }else if(mCompanyNetTV != null && arg0.equals(mCompanyNetTV)){
		    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example"));
				AboutActivity.this.startActivity(intent);
		    }else if((mSinaWeiboTV != null && arg0.equals(mSinaWeiboTV))||(mQQTV != null && arg0.equals(mQQTV))){
                
		    }
		}
		
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aboutview);
		initCom();
	}

    @Override    
    public void onConfigurationChanged(Configuration newConfig) {    
        super.onConfigurationChanged(newConfig);
    }

	
	@Override
	public void onStart(){
		super.onStart();
    }
	
	@Override
	public void onResume(){
		super.onResume();
    }
	
	@Override
    public void onStop(){
		super.onStop();
    }
	
	@Override
    public void onDestroy(){
        super.onDestroy();
    }
	
    private void initCom(){
		mUpddateButton = findViewById(R.id.checkUpdate);
		if(mUpddateButton != null){
			mUpddateButton.setOnClickListener(mClickListener);
		}
		mCustomerServiceTV = findViewById(R.id.customerService);
		if(mCustomerServiceTV != null){
			mCustomerServiceTV.setMovementMethod(LinkMovementMethod.getInstance());
		}
		// The operator is read from a system property; only the exact value "OP02" swaps the
		// customer-service text to a different string resource.
		String optr = SystemProperties.get("ro.operator.optr");
		if(optr!=null && optr.equals("OP02") ){
			mCustomerServiceTV.setText(R.string.File_CustomerService_CU);
		}
		mCompanyNetTV = findViewById(R.id.CompanyNet);
		if(mCompanyNetTV != null){
			mCompanyNetTV.setMovementMethod(LinkMovementMethod.getInstance());
		}
		if(mSinaWeiboTV != null){
			mSinaWeiboTV.setOnClickListener(mClickListener);
		}
		if(mQQTV != null){
			mQQTV.setOnClickListener(mClickListener);
		}
		mAboutInfo = findViewById(R.id.AboutInfo);
		if(mAboutInfo != null){
		    // Built as prefix + version + suffix; when the version can't be read, the middle is ""
		    // and the prefix and suffix join directly.
		    mAboutInfo.setText(getResources().getString(R.string.File_AboutInfoPre)+getAppVersionName(this)+getResources().getString(R.string.File_AboutInfoSuffix));
		}
		

    }
    /**
     * Looks up this app's own package and returns its versionName, or "" when that is null or
     * empty or the lookup throws, so callers never get null.
     */
    public static String getAppVersionName(Context context) {
		String versionName = "";
		try {
			// ---get the package info---
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
			if (versionName == null || versionName.length() <= 0) {
				return "";
			}
		} catch (Exception e) {
		}
		return versionName;
	}
}
