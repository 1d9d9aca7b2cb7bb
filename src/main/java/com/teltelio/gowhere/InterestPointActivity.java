/*
 * Shows the top-level list of point-of-interest categories and routes a tap to the next screen. On
 * creation it sets up the native query environment, creates the query manager and issues a
 * category query with class 17, then wires the rows. The manager is destroyed again in onDestroy.
 * Most rows open InterestSubActivity with a numeric category id and a display name, which that
 * activity reads back as "id" and "name". The parking row skips the subcategory list and opens
 * QueryResultActivity directly with a prepared POIParcel.
 */
package com.teltelio.gowhere;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.teltelio.android.map.R;
import com.teltelio.android.parcel.POIParcel;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.settings.configs.TeltelioHwnd;

/**
 * 
 * 功能：兴趣点查询列表界面
 * 	
 */
public class InterestPointActivity extends Activity implements View.OnClickListener, TeltelioDefs {

	static {
		//加载本地库
		System.loadLibrary("minisun");
		// Loaded together with minisun when the class is first used, so the native methods
		// declared at the bottom can be bound before onCreate calls them.
		System.loadLibrary("Navi");
		System.loadLibrary("sde");
	}
	
	/**
	 * 初始化
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.interestpoint_activity);
		
		TeltelioHwnd.addActivity(this);
		
		// The native calls run in this order before any view is wired: environment, then manager,
		// then the query with class id 17.
		SetEnv();		//设置查询环境
		
		CreateQuery();
		
		QueryCarServiceClass(17);
		
		init();
	}
	
	/**
	 * 销毁查询
	 */
	@Override
    protected void onDestroy() {
		super.onDestroy();
		// Pairs with CreateQuery in onCreate, releasing the manager this screen created.
		DestoryQuery();
    }

	/**
	 * 按钮点击事件处理
	 */
	@Override
	public void onClick(View v) {
		// Only the close button acts here; ivUp and ivDown also route to this method but fall into
		// default, and init() hides them.
		switch(v.getId()) {
		case R.id.ivFinish:	//关闭
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 单个列表项的点击处理
	 */
	private View.OnClickListener tableClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each row case sets the category id and name passed on below. For example,
			// trRestaurant yields id 14 with the go_restaurant string, delivered to
			// InterestSubActivity as the extras "id" and "name".
			int id = 0;
			String name = null;
			
			switch(v.getId()) {
			case R.id.trRestaurant:		//餐饮服务
				id = 14;
				name = getString(R.string.go_restaurant);
				break;
			case R.id.trShopping:		//购物服务
				id = 13;
				name = getString(R.string.go_shopping);
				break;
			case R.id.trLife:			//生活服务
				id = 23;
				name = getString(R.string.go_life);
				break;
			case R.id.trPublicService:	//公共服务
				id = 15;
				name = getString(R.string.go_public_service);
				break;
			case R.id.trStay:			//住宿服务
				id = 20;
				name = getString(R.string.go_stay);
				break;
			case R.id.trTraffic:		//交通设施
				id = 12;
				name = getString(R.string.go_traffic);
				break;
			case R.id.trFinance:		//金融保险
				id = 21;
				name = getString(R.string.go_finance);
				break;
			case R.id.trLeisure:		//休闲娱乐
				id = 22;
				name = getString(R.string.go_leisure);
				break;
			case R.id.trCulture:		//文化教育
				id = 19;
				name = getString(R.string.go_culture);
				break;
			case R.id.trHospital:		//医疗保健
				id = 18;
				name = getString(R.string.go_hospital);
				break;
			case R.id.trPark:			//停车场
				//直接就是所附近的停车场
				POIParcel itemPOI = new POIParcel();
				
				// Parking is queried as one fixed POI, with id 48, city id 0 and an empty address,
				// so no subcategory step is shown.
				itemPOI.setId(48);
				itemPOI.setCityId(0);
				itemPOI.setName(getString(R.string.go_park));
				itemPOI.setAddress("");
				
				//启动UI界面
				Intent intent = new Intent(InterestPointActivity.this, QueryResultActivity.class);
				
				intent.putExtra("Query_type", "interest");				//查询类型
				intent.putExtra("Parcelable", itemPOI);					//查询父类
				
				//启动查询结果界面
				startActivity(intent);
				// Returns so that the generic InterestSubActivity launch after the switch does not
				// also run for this row.
				return;
			case R.id.trGasStation:		//加油站
				id = 16;
				name = getString(R.string.go_gas_station);
				break;
			case R.id.trCarService:		//汽车服务
				id = 17;
				name = getString(R.string.go_car_service);
				break;
			case R.id.trOther:			//其他
				id = 25;
				name = getString(R.string.go_other);
				break;
			default:
				break;
			}

			// These extra keys must match what InterestSubActivity.getData reads: "id" as an int,
			// which defaults there to 0, and "name" as a string.
			Intent intent = new Intent(InterestPointActivity.this, InterestSubActivity.class);
			intent.putExtra("id", id);
			intent.putExtra("name", name);
			
			startActivity(intent);
		}
	};
	
	/**
	 * 初始化UI
	 */
	private void init() {
		//设置标题
		((TextView)findViewById(R.id.tvHeaderTitle)).setText(R.string.go_interestpoint);
		
		//设置响应函数
		findViewById(R.id.trRestaurant).setOnClickListener(tableClickListener);
		findViewById(R.id.trStay).setOnClickListener(tableClickListener);
		findViewById(R.id.trShopping).setOnClickListener(tableClickListener);
		findViewById(R.id.trPark).setOnClickListener(tableClickListener);
		findViewById(R.id.trGasStation).setOnClickListener(tableClickListener);
		findViewById(R.id.trCarService).setOnClickListener(tableClickListener);
		findViewById(R.id.trHospital).setOnClickListener(tableClickListener);
		findViewById(R.id.trLife).setOnClickListener(tableClickListener);
		findViewById(R.id.trPublicService).setOnClickListener(tableClickListener);
		findViewById(R.id.trTraffic).setOnClickListener(tableClickListener);
		findViewById(R.id.trFinance).setOnClickListener(tableClickListener);
		findViewById(R.id.trLeisure).setOnClickListener(tableClickListener);
		findViewById(R.id.trCulture).setOnClickListener(tableClickListener);
		findViewById(R.id.trOther).setOnClickListener(tableClickListener);
		findViewById(R.id.ivFinish).setOnClickListener(this);
		findViewById(R.id.ivUp).setOnClickListener(this);
		findViewById(R.id.ivDown).setOnClickListener(this);
		
		//只有关闭可以使用
		findViewById(R.id.llEdit).setVisibility(View.INVISIBLE);
		findViewById(R.id.ivUp).setVisibility(View.GONE);
		findViewById(R.id.ivDown).setVisibility(View.GONE);
	}
	
    /**
     * 初始化查询管理器
     */
    public native void CreateQuery();
    
    /**
     * 销毁查询管理器
     */
    public native void DestoryQuery();

    /**
     * 设置查询环境
     */
    public native void SetEnv();
    
    /**
     * 查询兴趣点的自定义分类
     * 
     * @param classId	分类的id
     */
    public native void QueryCarServiceClass(int classId);
    
}
