/*
 * Offers two choices while navigation may be running: stop it, or open GowhereActivity. On
 * creation it binds to NavigateMapService and, once connected, registers a callback; onDestroy
 * unregisters it and unbinds, in that order. The header shows the destination and the current
 * waypoint, which updateTitle builds from two native calls and the tracking state in
 * TeltelioConfig. Of the callback methods, only updateTip acts: while the service reports it is
 * navigating, it posts a message so that updateTitle reruns on mHandler's thread.
 */
package com.teltelio.gowhere;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.widget.TextView;

import com.teltelio.android.map.INavigateMapService;
import com.teltelio.android.map.INavigateMapServiceCallback;
import com.teltelio.android.map.NavigateMapService;
import com.teltelio.android.map.R;
import com.teltelio.android.parcel.ByteArrayParcel;
import com.teltelio.android.parcel.TrackNaviInfoParcel;
import com.teltelio.settings.configs.TeltelioConfig;
import com.teltelio.settings.configs.TeltelioHwnd;

/**
 * 功能：停止导航选项的列表界面
 *
 */
public class NavigateStopActivity extends Activity implements View.OnClickListener {

	static {
		//加载本地库
		System.loadLibrary("minisun");
		// Loaded together with minisun when the class is first used, so GetDestName and
		// GetWayPointName can be bound.
		System.loadLibrary("Navi");
		System.loadLibrary("sde");
	}

	/**
	 * Set once the binding connects, and cleared on disconnect and in onDestroy.
	 */
	private INavigateMapService mService = null;
	
	private static final int MSG_REFLUSH_UI = 1;
	
	/**
	 * 创建停止导航项的列表
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.navigatestop_activity);
		
		TeltelioHwnd.addActivity(this);
		
		//创建导航服务连接
        Intent intent = new Intent(getApplicationContext(), NavigateMapService.class);
        
        // Flags 0 omits BIND_AUTO_CREATE, so the binding connects only when the service has
        // already been created, for example by startService.
        bindService(intent, mServiceConnect, 0);
		
		
		init();
	}
	
	/**
	 * 删除停止导航对象
	 */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            // Unregisters while the binder is still bound. A RemoteException is only logged, so
            // unbinding still happens.
            if(mService != null && mServiceCallback != null) {
                //注销注册的回调函数
                mService.unregisterCallback(mServiceCallback);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        //释放导航服务
        unbindService(mServiceConnect);
        
        //设置为空
        mService = null;
        // mServiceConnect is cleared only after unbindService has used it.
        mServiceCallback = null;
        mServiceConnect = null;        
    }

	/**
	 * 按钮点击事件处理
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.ivFinish:		//关闭
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 处理单个列表项的点击处理
	 */
	private View.OnClickListener tableClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.trStopNavigate:	//停止导航选项
		    	// Stop is sent unless the config says navigation has already stopped and neither
		    	// compass nor track navigation is active. For example, stopped true with track
		    	// true still sends stop, stopped true with both false sends nothing, and stopped
		    	// false always sends stop.
		    	boolean bDeleteFlag = true;
		    	
		    	if(TeltelioConfig.getInstance().getNavigateStop()) {		//导航已停止，则不需要执行停止导航操作
		    		if(TeltelioConfig.getInstance().getCompassNavigateState()
		    				|| TeltelioConfig.getInstance().getTrackNavigateState()) {
		    			bDeleteFlag = true;
		    		} else {
		    			bDeleteFlag = false;
		    		}
		    	}
		    	
				if(bDeleteFlag) {	//通知导航服务停止导航
		    		Intent intent = new Intent(NavigateStopActivity.this, NavigateMapService.class);
		    		
		            // The stop request goes through startService with an action and a "command"
		            // extra of "stop" rather than through the bound interface, so it does not
		            // depend on mService being connected.
		            intent.setAction("com.teltelio.android.map.naviservice.action");
		            intent.putExtra("command", "stop");
		            
		            startService(intent);
				}

		    	// The screen closes whether or not a stop command was sent.
		    	finish();
				break;
			case R.id.trFoundOther:	//发现更多选项
				// Opens GowhereActivity and finishes this screen so it is removed from the back
				// stack.
				Intent intent = new Intent(NavigateStopActivity.this, GowhereActivity.class);
				startActivity(intent);

			    finish();
				break;
			default:
				break;
			}
		}
	};
	
	private ServiceConnection mServiceConnect = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            //获取对象
            mService = INavigateMapService.Stub.asInterface(service);

            try {
                //注册回调函数
                mService.registerCallback(mServiceCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            //禁止使用该对象
            mService = null;
        }
    };

    /**
     * Only updateTip does anything; every other callback has an empty body, so this screen ignores
     * map, speed and guidance updates.
     */
    private INavigateMapServiceCallback mServiceCallback = new INavigateMapServiceCallback.Stub() {

        @Override
        public void showNaviWnd(int nType, String map) throws RemoteException {
        }
        
        @Override
        public void showTipAddWayPointActivity() throws RemoteException {
        }

        @Override
        public void showTipReplaceWayPointActivity() throws RemoteException {
        }

		@Override
        public void refreshNaviDegress(long naviDegress) throws RemoteException {
        }

		@Override
        public void updateTip(String value) throws RemoteException {
		    // Asks the service whether it is navigating, then posts MSG_REFLUSH_UI so that the
		    // view work in updateTitle runs on mHandler's thread rather than on the thread
		    // delivering the callback.
		    if(mService.isNaviing()) {
				mHandler.sendEmptyMessage(MSG_REFLUSH_UI);
		    }
		}

		@Override
		public void updateState(String value) throws RemoteException {
			
		}

		@Override
		public void updateBottom(String value) throws RemoteException {
			
		}

		@Override
		public void updateCompNaviUI(boolean bCompNavi) throws RemoteException {
			
		}

		@Override
		public void showRemainDis(String value, String tmUnit)
				throws RemoteException {
			
		}

		@Override
		public void showRemainTime(String value, String tmUnit)
				throws RemoteException {
			
		}

		@Override
		public void showArrivedTime(String value, String format)
				throws RemoteException {
			
		}

		@Override
		public void showDriveDir(String value, String format)
				throws RemoteException {
			
		}

		@Override
		public void showCurrentTime(String value, String format)
				throws RemoteException {
			
		}

		@Override
		public void showArrivedDistance(String value, String format)
				throws RemoteException {
			
		}

		@Override
		public void showCurrentSpeed(String value, String format)
				throws RemoteException {
			
		}

		@Override
		public void showAlarmTip(int value, int value1) throws RemoteException {
			
		}

		@Override
		public void showLimitSpeed(boolean value, int value1, int color)
				throws RemoteException {
			
		}

		@Override
		public void refreshExpand(boolean value, String his)
				throws RemoteException {
			
		}

		@Override
		public void refreshRoadWay(boolean bHaveWayInfo, int laneNum,
                ByteArrayParcel laneDir, ByteArrayParcel outLaneDir) throws RemoteException {
			
		}

		@Override
		public void refreshTurnInfo(boolean value, int tur)
				throws RemoteException {
			
		}

		@Override
		public void refreshRightPanel() throws RemoteException {
			
		}

		@Override
		public void refreshNaviMap(ByteArrayParcel object) throws RemoteException {
			
		}

		@Override
		public void refreshExpandMap(ByteArrayParcel object) throws RemoteException {
			
		}

		@Override
		public void refreshHighwayMode() throws RemoteException {
			
		}

		@Override
		public void adjustTopControl(boolean bNaving) throws RemoteException {
			
		}

		@Override
		public void adjustBottomControl(boolean bNaving) throws RemoteException {
			
		}

		@Override
		public void adjustOtherControl() throws RemoteException {
			
		}

		@Override
		public void showRightPanel(boolean bLong) throws RemoteException {
			
		}

		@Override
		public void closetRightPanel() throws RemoteException {
			
		}

		@Override
		public void adjustMapView() throws RemoteException {
			
		}

		@Override
		public void refreshTrackNaviInfo(TrackNaviInfoParcel mTrackNaviInfo)
				throws RemoteException {
			
		}

		@Override
		public void showNaviCurrentSpeed(String value, String format)
				throws RemoteException {
			
		}

		@Override
		public void showNaviRemainDis(String value, String format)
				throws RemoteException {
			
		}
    };
	
	/**
	 * 信息处理
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch(msg.what) {
			// Recomputes the header from native state; the message itself carries no data.
			case MSG_REFLUSH_UI:	//刷新UI
				updateTitle();
				break;
			}
		}
	};
	
	/**
	 * 初始化UI
	 */
	private void init() {
		//设置标题
		((TextView)findViewById(R.id.tvHeaderTitle)).setText(R.string.go_stop_navigate);
		
		//设置响应函数
		findViewById(R.id.trFoundOther).setOnClickListener(tableClickListener);
		findViewById(R.id.trStopNavigate).setOnClickListener(tableClickListener);
		findViewById(R.id.ivFinish).setOnClickListener(this);
		
		//只有关闭可以使用
		findViewById(R.id.llEdit).setVisibility(View.INVISIBLE);
		findViewById(R.id.ivUp).setVisibility(View.GONE);
		findViewById(R.id.ivDown).setVisibility(View.GONE);

		//更新当前路点和目的地信息
		updateTitle();
	}
	
	/**
	 * 获取当前路点和目的地信息
	 */
	private void updateTitle() {
		//设置目的地信息
		String titleFormat = getString(R.string.navigate_title_format);
		String destName;
		String wayName = null;
		String title = null;
		
		// Track navigation always shows the generic navi_endpoint label, and so does a null
		// destination name. On the normal path GetDestName is called twice.
		if(GetDestName() != null && !TeltelioConfig.getInstance().getTrackNavigateState()) {
			destName = GetDestName();
		} else {
			destName = getString(R.string.navi_endpoint);
		}
		
		//获取当前路点信息
		wayName = GetWayPointName();
		
		//获取标题信息
		title = String.format(titleFormat, destName);
		
		// A null waypoint hides tvCurrentDest with GONE; otherwise the waypoint is shown after the
		// navigate_current_dest label.
		if(wayName != null) {
			//去掉当前路点信息前的中途点前缀，仅有前缀时保持不变
			if(!wayName.trim().equals(getString(R.string.navi_midpoint))
					&& wayName.startsWith(getString(R.string.navi_midpoint))) {
				wayName = wayName.substring(getString(R.string.navi_midpoint).length());
			}

			//设置标题的显示字符串
			((TextView)findViewById(R.id.tvHeaderTitle)).setText(title);
			//设置当前目的地信息
			((TextView)findViewById(R.id.tvCurrentDest)).setText(getString(R.string.navigate_current_dest)+wayName);
			((TextView)findViewById(R.id.tvCurrentDest)).setVisibility(View.VISIBLE);
		} else {
			//设置标题的显示字符串
			((TextView)findViewById(R.id.tvHeaderTitle)).setText(title);
			((TextView)findViewById(R.id.tvCurrentDest)).setVisibility(View.GONE);
		}
	}
	
	/**
	 * 获取目的地的名字
	 * 
	 * @return 目的地名字
	 */
	public native String GetDestName();

	/**
	 * 获取当前路点的名字
	 * 
	 * @return 当前路点的名字
	 */
	public native String GetWayPointName();

}
