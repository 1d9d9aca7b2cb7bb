/*
 * Asks whether a way point should come from the current routes or from a new destination, and
 * returns the answer to the caller. The "way_point_mark" intent extra picks between add and
 * replace wording for the same three views. Tapping a choice returns RESULT_OK with
 * "way_point_mark_choice" set to 1 for current routes or 0 for a new destination. Back closes the
 * activity without setting a result.
 */
package com.teltelio.routes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.teltelio.android.map.R;

public class RoutesAddIntermediateActivity extends Activity implements
		View.OnClickListener
{
	public static final int ADD_ROAD_WAY = 0;
	public static final int REPLACE_ROAD_WAY = 1;
	/**
	 * Highlights the row while pressed and clears it on any other action. It returns false so the
	 * click listener still fires.
	 */
	private View.OnTouchListener mTouchLister = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				v.setBackgroundResource(R.drawable.item_background);
			} else
			{
				v.setBackgroundDrawable(null);
			}
			return false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.routes_add_intermediate);

		findViewById(R.id.current_routes).setOnClickListener(this);
		findViewById(R.id.new_destination).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);

		findViewById(R.id.current_routes).setOnTouchListener(mTouchLister);
		findViewById(R.id.new_destination).setOnTouchListener(mTouchLister);
		Intent intent = getIntent();
		int iMark = intent.getIntExtra("way_point_mark", 0);
		// A missing extra defaults to the add wording; values other than 0 and 1 leave the
		// layout's own texts.
		switch (iMark)
		{
		case ADD_ROAD_WAY:
			((TextView) findViewById(R.id.routes))
					.setText(R.string.rountes_title);
			((TextView) findViewById(R.id.current_routes))
					.setText(R.string.current_routes_str);
			((TextView) findViewById(R.id.new_destination))
					.setText(R.string.new_destination_str);
			break;
		case REPLACE_ROAD_WAY:
			((TextView) findViewById(R.id.routes))
					.setText(R.string.rountes_replace_title);
			((TextView) findViewById(R.id.current_routes))
					.setText(R.string.current_replace_routes_str);
			((TextView) findViewById(R.id.new_destination))
					.setText(R.string.new_destination_replace_str);
			break;
		}
	}

	@Override
	public void onClick(View v)
	{
		Intent intent = new Intent();
		switch (v.getId())
		{
		case R.id.current_routes:
			intent.putExtra("way_point_mark_choice", 1);
			setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.new_destination:
			intent.putExtra("way_point_mark_choice", 0);
			setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.back:
			finish();
			break;
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Key code 3 is consumed with no action, while every other key gets the default handling.
		switch (keyCode)
		{
		case 3:
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// 2004 is the keyguard window type, which lets the activity receive the home key
		this.getWindow().setType(2004);
	}
}
