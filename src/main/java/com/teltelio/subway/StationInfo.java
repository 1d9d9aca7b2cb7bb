package com.teltelio.subway;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.teltelio.android.map.R;

import java.util.Map;

/**
 * One station: its name and the lines through it. The station is the row tapped in
 * StationQueryResults ({station}: its map with "name" and "address", the lines).
 */
public class StationInfo extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.station_info);

		findViewById(R.id.ivFinish).setOnClickListener(this);
		findViewById(R.id.ivUp).setVisibility(View.GONE);
		findViewById(R.id.ivDown).setVisibility(View.GONE);
		findViewById(R.id.llEdit).setVisibility(View.INVISIBLE);
		((TextView)findViewById(R.id.tvHeaderTitle)).setText(getString(R.string.station_name));

		Map<?, ?> station = (Map<?, ?>) getIntent().getSerializableExtra("station");
		if (station != null) {
			Object name = station.get("name");
			Object lines = station.get("address");
			((TextView)findViewById(R.id.tvName)).setText(name == null ? "" : name.toString());
			((TextView)findViewById(R.id.tvAddress)).setText(lines == null ? "" : lines.toString());
		}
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
