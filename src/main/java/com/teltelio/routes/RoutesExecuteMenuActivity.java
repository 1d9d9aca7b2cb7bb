/*
 * Action menu for a route, built on the same menu layout as the edit screen. Each row is
 * highlighted while it is pressed, and a click opens the route details, the waypoint editor or a
 * delete confirmation. No route index is read or passed on, so the details and editor screens
 * receive no route extra.
 */
package com.teltelio.routes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.teltelio.android.map.R;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.gowhere.ClearRecordActivity;

public class RoutesExecuteMenuActivity extends Activity implements
		View.OnClickListener, TeltelioDefs {
	private static final int REQ_CODE_DEL = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.route_execute_menu_activity);
		init();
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void init() {
		((TextView) findViewById(R.id.tvHeaderTitle))
				.setText(R.string.route_new);
		findViewById(R.id.ivFinish).setOnClickListener(this);
		findViewById(R.id.ivUp).setOnClickListener(this);
		findViewById(R.id.ivDown).setOnClickListener(this);

		findViewById(R.id.llEdit).setVisibility(View.INVISIBLE);
		findViewById(R.id.ivUp).setVisibility(View.GONE);
		findViewById(R.id.ivDown).setVisibility(View.GONE);

		// Every row gets both listeners: the touch listener only changes the background, and the
		// click listener performs the action.
		findViewById(R.id.trBrowser).setOnTouchListener(tableTouchLister);
		findViewById(R.id.trUpdateName).setOnTouchListener(tableTouchLister);
		findViewById(R.id.trUpdateRoute).setOnTouchListener(tableTouchLister);
		findViewById(R.id.trReverse).setOnTouchListener(tableTouchLister);
		findViewById(R.id.trDelete).setOnTouchListener(tableTouchLister);
		findViewById(R.id.trBrowser).setOnClickListener(tableClickListener);
		findViewById(R.id.trUpdateName).setOnClickListener(tableClickListener);
		findViewById(R.id.trUpdateRoute).setOnClickListener(tableClickListener);
		findViewById(R.id.trReverse).setOnClickListener(tableClickListener);
		findViewById(R.id.trDelete).setOnClickListener(tableClickListener);
	}

	private View.OnTouchListener tableTouchLister = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// ACTION_DOWN sets the highlight, and any other action (move, up, cancel) clears it,
			// so the highlight lasts only while the finger rests. Returning false leaves the event
			// unconsumed, so the click listener still fires.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.setBackgroundResource(R.drawable.item_background);
			} else {
				v.setBackgroundDrawable(null);
			}
			return false;
		}
	};

	private View.OnClickListener tableClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.trBrowser:
				// Without a "route_id_selected" extra, RoutesDetailsActivity falls back to index
				// 0.
				Intent FrmRouteDetailsIntent = new Intent(
						RoutesExecuteMenuActivity.this,
						RoutesDetailsActivity.class);
				startActivity(FrmRouteDetailsIntent);
				break;
			case R.id.trUpdateName:
				break;

			case R.id.trUpdateRoute:
				Intent FrmModifyIntent = new Intent(
						RoutesExecuteMenuActivity.this,
						RouteEditListActivity.class);
				startActivity(FrmModifyIntent);
				break;

			case R.id.trReverse:
				break;

			case R.id.trDelete:

				// Only the title extra is set; no operation code or button type is passed, unlike
				// the delete request from the details screen.
				Intent FrmDeleteIntent = new Intent(
						RoutesExecuteMenuActivity.this,
						ClearRecordActivity.class);
				FrmDeleteIntent.putExtra("title_name",
						getString(R.string.route_delete_confirm));
				startActivityForResult(FrmDeleteIntent, REQ_CODE_DEL);
				break;
			default:
				break;
			}
		}
	};
}
