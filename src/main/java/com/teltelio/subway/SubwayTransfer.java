/*
 * Lets the user type a start and an end station, each through a dialog, and on compute opens
 * TransferResults with the names in the "start" and "end" extras. The two row TextViews are the
 * only state: the dialog writes into them and compute reads them. A station counts as chosen only
 * while its row text is non-empty.
 */
package com.teltelio.subway;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.teltelio.android.map.R;

/**
 * Transfer query: the user picks a start and an end station, then compute opens TransferResults.
 */
public class SubwayTransfer extends Activity implements View.OnClickListener {

	private TextView tvStart = null;
	private TextView tvEnd = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subway_transfer);

		findViewById(R.id.ivFinish).setOnClickListener(this);
		findViewById(R.id.ivUp).setVisibility(View.GONE);
		findViewById(R.id.ivDown).setVisibility(View.GONE);
		findViewById(R.id.llEdit).setVisibility(View.INVISIBLE);
		((TextView)findViewById(R.id.tvHeaderTitle)).setText(getString(R.string.subway_switch));

		findViewById(R.id.trAddStartPoint).setOnClickListener(this);
		findViewById(R.id.trAddEndPoint).setOnClickListener(this);
		findViewById(R.id.compute).setOnClickListener(this);
		// Both rows start empty, which compute treats as not chosen.
		tvStart = (TextView) findViewById(R.id.tvAddStartPoint);
		tvEnd = (TextView) findViewById(R.id.tvAddEndPoint);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivFinish:
			finish();
			break;
		case R.id.trAddStartPoint:
			chooseStation(R.string.choose_starting_point, tvStart);
			break;
		case R.id.trAddEndPoint:
			chooseStation(R.string.choose_end_point, tvEnd);
			break;
		case R.id.compute:
			// Start is checked before end, so when both are empty only the start prompt is shown.
			if (tvStart.getText().length() == 0) {
				Toast.makeText(this, R.string.choose_starting_point, Toast.LENGTH_SHORT).show();
			} else if (tvEnd.getText().length() == 0) {
				Toast.makeText(this, R.string.choose_end_point, Toast.LENGTH_SHORT).show();
			} else {
				// The names are passed as typed (trimmed); this screen does not check them against
				// any station list.
				startActivity(new Intent(this, TransferResults.class)
					.putExtra("start", tvStart.getText().toString())
					.putExtra("end", tvEnd.getText().toString()));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Asks for a station name and shows it in the given row.
	 */
	private void chooseStation(int title, final TextView target) {
		// Inflated with no parent because the dialog supplies the container.
		View view = LayoutInflater.from(this).inflate(R.layout.choose_starting_point, null);
		final EditText etName = (EditText) view.findViewById(R.id.etName);
		// Prefilled with the current choice, so reopening the dialog edits it rather than starting
		// blank.
		etName.setText(target.getText());
		// Cancel has no listener, so it only dismisses and leaves the row unchanged.
		new AlertDialog.Builder(this)
			.setTitle(title)
			.setView(view)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Trimming means input of only spaces leaves the row empty, so compute still
					// asks for that station.
					target.setText(etName.getText().toString().trim());
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}
}
