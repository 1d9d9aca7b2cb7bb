/*
 * Hosts a NavigateMapTurnView for one turn of the route, chosen by the SELECT_INDEX extra. Buttons
 * forward finish, up, down and zoom actions to the view. The view receives this activity and the
 * index in onCreate, and freeDrawMap releases it in onDestroy.
 */
package com.teltelio.android.map;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

public class NavigateMapTurnActivity extends Activity implements OnClickListener {

	/**
	 * Intent key shared with NavigateMapTipActivity, which puts the tapped row position under it.
	 */
	public static final String SELECT_INDEX = "selectIndex";
	private NavigateMapTurnView mNaviMapTurnView = null;
	private ImageView mIvZoomIn = null;
	private ImageView mIvZoomOut = null;

	static {
		System.loadLibrary("minisun");
		System.loadLibrary("Navi");
		System.loadLibrary("sde");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.navigatemap_turn_activity);

		findViewById(R.id.ivFinish).setOnClickListener(this);
		findViewById(R.id.ivUp).setOnClickListener(this);
		findViewById(R.id.ivDown).setOnClickListener(this);
		findViewById(R.id.llEdit).setVisibility(View.INVISIBLE);

		mNaviMapTurnView = (NavigateMapTurnView) findViewById(R.id.idNaviMapTurnView);
		mIvZoomIn = (ImageView) findViewById(R.id.ivZoomin);
		mIvZoomOut = (ImageView) findViewById(R.id.ivZoomout);
		// The zoom buttons start hidden but keep their listeners, so making them visible is enough
		// to enable zooming.
		mIvZoomIn.setVisibility(View.INVISIBLE);
		mIvZoomOut.setVisibility(View.INVISIBLE);

		mIvZoomIn.setOnClickListener(this);
		mIvZoomOut.setOnClickListener(this);

		mNaviMapTurnView.setActivity(this);
		
		Intent intent = this.getIntent();
		if (null != intent) {
			// -1 is passed to the view whenever no index was supplied.
			int nSelectIndex = intent.getIntExtra(SELECT_INDEX, -1);
			mNaviMapTurnView.onSelectIndex(nSelectIndex);
		} else {
			mNaviMapTurnView.onSelectIndex( -1);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The view's drawing resources are freed while the reference is still held, and the
		// reference is cleared afterwards.
		mNaviMapTurnView.freeDrawMap();
	    mNaviMapTurnView = null;
		mIvZoomIn = null;
		mIvZoomOut = null;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Set on every resume, so the window type is reapplied each time this screen returns to
		// the foreground.
		MapBitmap.setWndType(3);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivFinish:
			finish();
			break;
		case R.id.ivUp:
			mNaviMapTurnView.onViewUp();
			break;
		case R.id.ivDown:
			mNaviMapTurnView.onViewDown();
			break;
		case R.id.ivZoomin:
			mNaviMapTurnView.onZoomIn();
			break;
		case R.id.ivZoomout:
			mNaviMapTurnView.onZoomOut();
			break;		
		}
	}
}
