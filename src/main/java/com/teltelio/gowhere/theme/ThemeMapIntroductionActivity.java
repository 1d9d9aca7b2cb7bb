/*
 * Shows the theme-map introduction screen. onCreate sets the layout and registers the activity
 * with TeltelioHwnd, then init inflates a header bar and a bottom control bar. It pins those bars
 * to the top and bottom of the main RelativeLayout and stretches the content area between them.
 * The header shows the go_thememap string, and the finish button in the control bar closes the
 * activity through onClick.
 */
package com.teltelio.gowhere.theme;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.teltelio.android.map.R;
import com.teltelio.settings.configs.TeltelioHwnd;

public class ThemeMapIntroductionActivity extends Activity implements android.view.View.OnClickListener {
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.thememap_introduction_activity);
		TeltelioHwnd.addActivityTopicMap(this);
		init();
	}

	@Override
	public void onClick(View v) {
		// In this file only ivFinish gets this activity as its click listener, so no view wired
		// here reaches the default branch.
		switch(v.getId())
		{
		case R.id.ivFinish:
			finish();
			break;
		default:
			break;
		}
	}

	private void init() {
		LayoutInflater factory = LayoutInflater.from(this);
		// 加载布局文件主Layout
		RelativeLayout layoutMain = (RelativeLayout) this
				.findViewById(R.id.main);
		// 几种按键布局文件
		View viewHeader = factory.inflate(R.layout.header_title, null);
		// Both bars are inflated with no parent, so their root layout params are dropped and the
		// RelativeLayout params built below decide where they sit.
		View viewControl = factory.inflate(R.layout.control_down_theme, null);

		LinearLayout layoutHeader = (LinearLayout) viewHeader
				.findViewById(R.id.header_title);
		LinearLayout layoutControl = (LinearLayout) viewControl
				.findViewById(R.id.control_down_theme);

		LayoutParams lpHeader = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lpHeader.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		LayoutParams lpControlDown 	= new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lpControlDown.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		// The content fills the gap between the bars by pointing ABOVE and BELOW at the ids of the
		// two LinearLayouts added to layoutMain, so those ids must match.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.ABOVE, R.id.control_down_theme);
		lp.addRule(RelativeLayout.BELOW, R.id.header_title);

		RelativeLayout rlContent = (RelativeLayout) findViewById(R.id.topic_maps);
		
		// addView throws IllegalStateException when a child already has a parent. If that happens,
		// the remaining steps in this block are skipped quietly, and the title and listener below
		// are still set.
		try
		{
			layoutMain.addView(layoutHeader, lpHeader);
			layoutMain.addView(layoutControl, lpControlDown);
			rlContent.setLayoutParams(lp);
		}
		catch(IllegalStateException e)
		{
		}
		((TextView) this.findViewById(R.id.tvHeaderTitle)).setText(R.string.go_thememap);
		viewControl.findViewById(R.id.ivFinish).setOnClickListener(this);
	}
}
