/*
 * Lets the user build or edit a route as an ordered list of way points, keeping a native route
 * model in step with the on-screen list. onCreate calls init, which reads the route id from the
 * intent and has the native side open that route. getData then builds mList from intent parcels
 * and the native way points, and MyAdapter draws mList with the selected row highlighted. Deletes,
 * drags and additions change both the native route and mList; an added point arrives through the
 * application object when the activity starts again. Leaving compares mList with the names loaded
 * at start and offers to save.
 */
package com.teltelio.routes;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.teltelio.android.map.R;
import com.teltelio.android.parcel.RoadParcel;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.android.tools.TeltelioPublic;
import com.teltelio.android.tools.TeltelioTools;
import com.teltelio.gowhere.DlgOperationTip;
import com.teltelio.gowhere.GowhereActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RouteEditListActivity extends ListActivity implements
		View.OnClickListener, TeltelioDefs
{
	private static final int REQ_CODE = 0;
	private static final int REQ_CODE_DEL = 1;
	private static final int REQ_CODE_ADD_WAY_POINT = 2;
	/**
	 * Each row holds the keys "name", "dx", "dy" and "id"; row order is way point order.
	 */
	private List<Map<String, Object>> mList = null;
	private static final int DLG_WARNING = 1;
	private MyAdapter mAdapter = null;
	private Map<String, Object> removeItem;
	/**
	 * Index of the highlighted row, or -1 when nothing is selected; it decides where new points
	 * are inserted and which row gets deleted.
	 */
	private int mSelectItemPos = -1;
	private TouchInterceptor touchListView;

	/**
	 * Names of the native route's way points as loaded in getData, used on finish as the baseline
	 * to detect edits.
	 */
	private List<String> mRouteList = new ArrayList<String>();
	private int mRouteID = -1;
	/**
	 * True when the intent carried no route id, so a new route is being built.
	 */
	private boolean mbCreateRoute = true;
	/**
	 * Codes returned by the native SaveRoute.
	 */
	private static final int IDX_ROUTE_SAVE_SUCCESS = 0;
	private static final int IDX_ROUTE_SAVE_FAILED = 1;
	private static final int IDX_ROUTE_MODIFY_SUCCESS = 2;
	private static final int IDX_ROUTE_MODIFY_FAILED = 3;

	/**
	 * Codes returned by the native RouteAddWayPoint when the new point is too close to a
	 * neighbour.
	 */
	private static final int IDX_WAY_POINT_NEAR_PREV = 4;
	private static final int IDX_WAY_POINT_NEAR_CUR = 5;
	private static final int IDX_WAY_POINT_NAME = 6;
	private static final int IDX_NEAR_POINT_NAME = 7;
	private static final int IDX_WAY_POINT_TO = 8;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.route_edit_activity);
		init();
		// Runs after init, because init makes InitRoute open the native route that getData then
		// reads.
		mList = getData();
		mAdapter = new MyAdapter(this);
		setListAdapter(mAdapter);
		setEnableView();
		TeltelioTools.setListDivider(this, getListView());
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		mList.clear();
		this.setListAdapter(null);
		mAdapter = null;
		mList = null;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		TeltelioPublic appState = ((TeltelioPublic) getApplicationContext());
		String strName = appState.GetAddedWayPointName();
		int x = appState.GetAddedWayPointCoorX();
		int y = appState.GetAddedWayPointCoorY();
		// The application object is read on every start; with no name or a -1 coordinate there is
		// no pending point to add.
		if (TextUtils.isEmpty(strName) || x == -1 || y == -1)
		{
			return;
		}
		// The native route is asked first; only if it accepts the point is a row added to mList,
		// keeping both lists in the same order.
		int retType = RouteAddWayPoint(strName, x, y, mSelectItemPos); // 调用JNI
		if (retType == IDX_WAY_POINT_NEAR_PREV
				|| retType == IDX_WAY_POINT_NEAR_CUR)
		{
			String message = "";

			if (retType == IDX_WAY_POINT_NEAR_PREV)
			{
				message = getString(R.string.route_way_point_near_prev);
			} else if (retType == IDX_WAY_POINT_NEAR_CUR)
			{
				message = getString(R.string.route_way_point_near_curr);
			}
			Intent intent = new Intent(RouteEditListActivity.this,
					DlgOperationTip.class);
			intent.putExtra(DlgOperationTip.OPERATION, 9);
			intent.putExtra(DlgOperationTip.MESSAGE, message);
			intent.putExtra(DlgOperationTip.BTNTYPE, 1);
			startActivity(intent);
		} else
		{

			Map<String, Object> item = new HashMap<String, Object>();
			item.put("name", strName);
			item.put("dx", 1001L);
			item.put("dy", 1001L);
			item.put("id", 0);

			// Inserts before the selected row, or appends when nothing valid is selected. Example:
			// rows [A,B,C] with selection 1 become [A,new,B,C]. The selection index stays 1, so
			// the new row is highlighted.
			if (mSelectItemPos >= 0 && mSelectItemPos < mList.size())
			{
				mList.add(mSelectItemPos, item);
			} else
			{
				mList.add(item);
			}

			getListView().invalidateViews();
			setEnableView();
		}
	}

	@Override
	public void onClick(View v)
	{
		Intent intent = null;
		switch (v.getId())
		{
		case R.id.ivFinish:
			boolean bChanged = false;
			// A new route counts as changed as soon as it has any row. An edited route counts as
			// changed if its length differs from the baseline or any position holds a different
			// non-null name. Example: baseline [A,B,C] against [A,C,B] differs at index 1.
			if (mbCreateRoute && mList.size() > 0)
			{
				bChanged = true;
			} else if (!mbCreateRoute)
			{
				int iRouteCount = this.mRouteList.size();
				if (iRouteCount == mList.size())
				{
					for (int i = 0; i < iRouteCount; i++)
					{
						String name1 = this.mRouteList.get(i);
						String name2 = (String) this.mList.get(i).get("name");

						if (name1 != null && name2 != null
								&& !name1.equals(name2))
						{
							bChanged = true;
							break;
						}
					}
				} else
				{
					bChanged = true;
				}
			}
			if (bChanged)
			{
				intent = new Intent(this, DlgOperationTip.class);
				intent.putExtra(DlgOperationTip.OPERATION, 10);
				intent.putExtra(DlgOperationTip.MESSAGE, getString(R.string.route_change_save));
				intent.putExtra(DlgOperationTip.BTNTYPE, 3);
				// The answer comes back in onActivityResult under REQ_CODE_DEL.
				startActivityForResult(intent, REQ_CODE_DEL);
			} else
			{
				finish();
			}
			break;
		case R.id.ivOK:
			saveRoute();
			break;
		case R.id.iv_right_reduce:
			if (mSelectItemPos < 0 || mSelectItemPos > mList.size() - 1)
				return;
			String strWPTip = "";
			// The prompt text depends on position: index 0 is the start, the last index is the
			// destination, anything between is intermediate. A single row counts as the start.
			if (mSelectItemPos == 0)
			{
				strWPTip = getString(R.string.if_delete_jumping_off);
			} else if (mSelectItemPos == mList.size() - 1)
			{
				strWPTip = getString(R.string.if_delete_destination);
			} else
			{
				strWPTip = getString(R.string.if_delete_intermediate_point);
			}
			intent = new Intent(this, DlgOperationTip.class);
			intent.putExtra(DlgOperationTip.OPERATION, 10);
			intent.putExtra(DlgOperationTip.MESSAGE, strWPTip);
			intent.putExtra(DlgOperationTip.BTNTYPE, 3);
			// The actual removal happens in onActivityResult under REQ_CODE once the user
			// confirms.
			startActivityForResult(intent, REQ_CODE);
			break;
		case R.id.iv_right_add:
			// Routes are capped at 10 entries.
			if (mList.size() >= 10)
			{
				intent = new Intent(this, DlgOperationTip.class);
				intent.putExtra(DlgOperationTip.OPERATION, 9);
				intent.putExtra(DlgOperationTip.MESSAGE,
						getString(R.string.waypoint_number_max_clue_on));
				intent.putExtra(DlgOperationTip.BTNTYPE, 1);
				startActivity(intent);
				return;
			}

			TeltelioPublic appState = ((TeltelioPublic) getApplicationContext());
			if (appState != null)
			{
				appState.SetAddWayPointMode(true);
			}

			// Not started for a result; the picked point comes back through the application object
			// read in onStart.
			intent = new Intent(this, GowhereActivity.class);
			intent.putExtra("route_add_way_point_mark", 127);
			intent.putExtra("route_add_way_point_id", REQ_CODE_ADD_WAY_POINT);
			startActivity(intent);
			break;
		}
	}

	public class MyAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater = null;
		private Context mcontext = null;

		public MyAdapter(Context context)
		{
			mcontext = context;
			this.mInflater = LayoutInflater.from(mcontext);
		}

		@Override
		public int getCount()
		{
			// Reads mList live, so the code refreshes rows with invalidateViews after each change
			// instead of notifying the adapter.
			return mList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			// Recycles row views; the ViewHolder saves a findViewById call on reuse.
			if (convertView == null)
			{
				convertView = mInflater.inflate(
						R.layout.list_item_icon_line, null);
				holder = new ViewHolder();
				holder.line1 = (TextView) convertView.findViewById(R.id.line1);
				convertView.setTag(holder);
			} else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			Map<String, Object> item = mList.get(position);
			holder.line1.setText((String) item.get("name"));

			// Every row's background is set explicitly, so a recycled view does not keep another
			// row's highlight.
			if (mSelectItemPos == position)
			{
				convertView
						.setBackgroundResource(R.drawable.item_background);
			} else
			{
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}
			return convertView;
		}

		public final class ViewHolder
		{
			public TextView line1;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
		Map<String, Object> map = mList.get(position);
		RoadParcel road = new RoadParcel();
		road.setId((Integer) map.get("id"));
		road.setX((Long) map.get("dx"));
		road.setY((Long) map.get("dy"));
		road.setName((String) map.get("name"));
		// Selecting a row only moves the highlight and updates the delete button.
		mSelectItemPos = position;
		l.invalidateViews();
		setEnableView();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
		case REQ_CODE:
			if (resultCode == RESULT_OK)
			{
				// The native way point is removed before the list row so both keep the same
				// indices. The selection keeps its index, so it moves to the next row. It becomes
				// -1 when the deleted row was the last.
				RemoveCurrentWayPoint(mSelectItemPos);
				mList.remove(mSelectItemPos);
				if (mSelectItemPos >= mList.size())
					mSelectItemPos = -1;
				getListView().invalidateViews();
				setEnableView();
			}
			break;
		case REQ_CODE_DEL:
			if (resultCode == RESULT_OK)
			{
				saveRoute();
			}
			// Finishes whatever the user answered; saving happens only on RESULT_OK.
			finish();
			break;
		}
	}

	private void init()
	{
		findViewById(R.id.ivFinish).setOnClickListener(this);
		findViewById(R.id.ivOK).setOnClickListener(this);
		findViewById(R.id.iv_right_add).setOnClickListener(this);
		findViewById(R.id.iv_right_reduce).setOnClickListener(this);

		mbCreateRoute = true;
		Intent intent = getIntent();
		if (intent != null)
		{
			mRouteID = intent.getIntExtra("route_id_selected", -1);
			// An id of -1, or a missing extra, means create mode.
			mbCreateRoute = mRouteID == -1 ? true : false;
		}
		if (mRouteID == -1)
		{
			((TextView) findViewById(R.id.tvHeaderTitle))
					.setText(R.string.route_new);
		} else
		{
			((TextView) findViewById(R.id.tvHeaderTitle))
					.setText(R.string.route_edit);
		}
		InitRoute(mbCreateRoute, mRouteID);

		// The layout's list view must be a TouchInterceptor, or this cast throws.
		touchListView = (TouchInterceptor) getListView();
		touchListView.setRemoveListener(mRemoveListener);
		touchListView.setDragListener(mDragListener);
	}

	private TouchInterceptor.RemoveListener mRemoveListener = new TouchInterceptor.RemoveListener()
	{
		public void remove(int which)
		{
			RemoveCurrentWayPoint(which);
			mList.remove(which);
			// A removal above the selection shifts the selected row up one, so the index is
			// decremented to keep the same row highlighted.
			if (which < mSelectItemPos)
				mSelectItemPos--;
			else if (mSelectItemPos >= mList.size())
				mSelectItemPos = -1;
			getListView().invalidateViews();
		}
	};

	private TouchInterceptor.DragListener mDragListener = new TouchInterceptor.DragListener()
	{
		public void drag(final int fromPositon, int toPosition)
		{
			mSelectItemPos = fromPositon;
			if (mSelectItemPos >= 0)
			{
				Map<String, Object> item = mList.get(mSelectItemPos);

				// A move is applied to mList only after the native ExchangeWPPos accepts it, so a
				// refused move leaves both sides unchanged.
				if (mList.size() <= 1)
					return;

				if (!ExchangeWPPos(fromPositon, toPosition))
					return;
				mList.remove(mSelectItemPos);

				mSelectItemPos = toPosition;

				// A negative target appends the row at the end of the list, after the item has
				// already been removed.
				if (mSelectItemPos < 0)
					mSelectItemPos = mList.size();

				mList.add(mSelectItemPos, item);

				RouteEditListActivity.this.touchListView.invalidateViews();
				RouteEditListActivity.this.touchListView.setItemChecked(
						mSelectItemPos, true);
				setEnableView();
			}
		}
	};

	private void saveRoute()
	{
		// A route needs at least two entries; with fewer, only a notice is shown and nothing is
		// saved.
		if (mList.size() < 2)
		{
			Intent intent = new Intent(RouteEditListActivity.this,
					DlgOperationTip.class);
			intent.putExtra(DlgOperationTip.OPERATION, 9);
			intent.putExtra(DlgOperationTip.MESSAGE,
					getString(R.string.waypoint_number_clue_on));
			intent.putExtra(DlgOperationTip.BTNTYPE, 1);
			startActivity(intent);
		} else
		{
			int retType = SaveRoute(getString(R.string.route_way_point_to));
			String message = "";
			// A code outside the four known values leaves the message empty, but the notice is
			// still shown and the activity finishes.
			switch (retType)
			{
			case IDX_ROUTE_SAVE_SUCCESS:
				message = getString(R.string.route_save_success);
				break;
			case IDX_ROUTE_SAVE_FAILED:
				message = getString(R.string.route_save_failed);
				break;
			case IDX_ROUTE_MODIFY_SUCCESS:
				message = getString(R.string.route_modify_success);
				break;
			case IDX_ROUTE_MODIFY_FAILED:
				message = getString(R.string.route_modify_failed);
				break;
			}
			Intent intent = new Intent(RouteEditListActivity.this,
					DlgOperationTip.class);
			intent.putExtra(DlgOperationTip.OPERATION, 9);
			intent.putExtra(DlgOperationTip.MESSAGE, message);
			intent.putExtra(DlgOperationTip.BTNTYPE, 1);
			startActivity(intent);
			finish();
		}
	}

	private void setEnableView()
	{
		View view_reduce = findViewById(R.id.iv_right_reduce);
		view_reduce.setEnabled(true);
		// The delete button is enabled only when the selection points at an existing row.
		if (mSelectItemPos == -1 || mList.size() <= 0
				|| mSelectItemPos >= mList.size())
		{
			view_reduce.setEnabled(false);
		}
	}

	private List<Map<String, Object>> getData()
	{
		Intent intent = getIntent();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		List<RoadParcel> lst = new ArrayList<RoadParcel>();
		ArrayList<RoadParcel> provlist = intent
				.getParcelableArrayListExtra("list");

		// Rows from the intent's "list" parcels come first and are not recorded in mRouteList;
		// only the native route's names form the change baseline.
		if (provlist != null)
		{
			for (RoadParcel pi : provlist)
			{
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("id", pi.getId());
				map.put("dx", pi.getX());
				map.put("dy", pi.getY());
				map.put("name", pi.getName());
				list.add(map);
			}
		}
		int iRouteCount = this.GetCurRouteWayPointCount();
		for (int i = 0; i < iRouteCount; i++)
		{
			String strRouteWPName = this.GetCurRouteWayPointName(i);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("name", strRouteWPName);
			map.put("dx", 1000L);
			map.put("dy", 1001L);
			map.put("id", i);
			list.add(map);
			mRouteList.add(strRouteWPName);
		}

		return list;
	}

	/**
	 * Implemented in native code. RemoveCurrentWayPoint, ExchangeWPPos and RouteAddWayPoint are
	 * called alongside the matching mList changes so the native route and the list stay
	 * index-aligned.
	 */
	public native int SaveRoute(String strDFT);

	public native void InitRoute(boolean bCreateRoute, int ruid);

	public native void RemoveCurrentWayPoint(int iIdx);

	public native int GetCurRouteWayPointCount();

	public native String GetCurRouteWayPointName(int iIdx);

	public native boolean ExchangeWPPos(int iPosFrom, int iPosTo);

	public native String RouteEditDown(int iIdx, String strName, String strDFT);

	public native String RouteEditUp(int iIdx, String strName, String strDFT);

	public native int RouteAddWayPoint(String strWPName, int lon, int lat,
			int idx);
}
