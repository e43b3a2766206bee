/*
 * Shows the about layout titled with the app name, and tells the application object about every
 * pause and resume of this screen.
 */
package cn.fensadex.landlord;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

public class AboutActivity extends Activity {
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		setTitle(getString(R.string.app_name));
	}
	
	/**
	 * Paired with onResume, so the application hears of this activity leaving the front as well as
	 * reaching it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		((AndroidApp)getApplication()).onActivityPaused(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		((AndroidApp)getApplication()).onActivityResumed(this);
	}
}
