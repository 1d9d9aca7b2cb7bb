/*
 * Shows the subway map in a SubwayMapView and forwards the close and zoom buttons to it. The
 * view's bitmap is freed only when the screen is destroyed. It is not freed on pause, so the
 * bitmap stays in memory while the screen is in the background.
 */
package com.teltelio.subway;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.teltelio.android.map.R;

public class SubwayMapActivity extends Activity implements View.OnClickListener {

	private SubwayMapView mMapView = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subway_map);
		// R.id.mapview must be a SubwayMapView in subway_map, or this cast fails.
		mMapView = (SubwayMapView)findViewById(R.id.mapview);
		
		findViewById(R.id.ivFinish).setOnClickListener(this);
		findViewById(R.id.syZoomin).setOnClickListener(this);
		findViewById(R.id.syZoomout).setOnClickListener(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMapView.freeBitmap();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivFinish:
			finish();
			break;
		case R.id.syZoomin:
			mMapView.onZoomIn();
			break;
		case R.id.syZoomout:
			mMapView.onZoomOut();
			break;
		default:
			break;
		}		
	}
}
