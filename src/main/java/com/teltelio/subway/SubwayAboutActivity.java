package com.teltelio.subway;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
import android.widget.TextView;

import com.teltelio.android.map.R;

/**
 * Subway about: product name, version and copyright notice.
 */
public class SubwayAboutActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subway_about);

		findViewById(R.id.ivFinish).setOnClickListener(this);
		findViewById(R.id.ivUp).setVisibility(View.GONE);
		findViewById(R.id.ivDown).setVisibility(View.GONE);
		findViewById(R.id.llEdit).setVisibility(View.INVISIBLE);
		((TextView)findViewById(R.id.tvHeaderTitle)).setText(getString(R.string.setting_about));

		// The empty default stays if the package lookup fails, so the version line then shows only
		// its label.
		String versionName = "";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView)findViewById(R.id.tvSoftVersion)).setText(getString(R.string.setting_about_version) + versionName);

		// The year is read at run time; the resource string needs a %s placeholder for it to
		// appear.
		Time t = new Time();
		t.setToNow();
		((TextView)findViewById(R.id.tvCopyright)).setText(String.format(getString(R.string.teltelio_copyright_notice), String.valueOf(t.year)));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivFinish:
			finish();
			break;
		default:
			break;
		}
	}
}
