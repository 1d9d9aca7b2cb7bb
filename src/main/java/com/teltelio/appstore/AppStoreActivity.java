/*
 * Screen that only shows the app_store_activity layout, with no behaviour beyond the Activity
 * defaults.
 */
package com.teltelio.appstore;

import android.app.Activity;
import android.os.Bundle;

import com.teltelio.android.map.R;

public class AppStoreActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.app_store_activity);
	}

}
