/*
 * Shows a tip dialog whose text, visible buttons and button labels come from the starting intent's
 * operation, message and type extras, and returns RESULT_OK or RESULT_CANCELED to the caller. A
 * button tap sets the result and finishes, and mIsRepeat lets only the first tap through until
 * onResume clears it. startThread runs mRunnable on a worker thread that waits on mLock for up to
 * SLEEP_TIME and then posts MSG_RESULT to mHandler, which closes the dialog on the thread that
 * created the handler. stopThread notifies mLock and interrupts the worker.
 */
package com.teltelio.gowhere;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.teltelio.android.map.R;
import com.teltelio.android.tools.TeltelioDefs;

public class DlgOperationTip extends Activity implements View.OnClickListener,
														 TeltelioDefs{
	private final static String TAG = "DlgOperationTip";
	private final static boolean DBG = false;
	public static String OPERATION = "operation";
	public static String MESSAGE = "message";
	public static String BTNTYPE = "type";
	private Button mSureBtn;
	private Button mCancelBtn;
	private TextView mTextView;
	private boolean mIsStop = false;
	private static final int MSG_RESULT = 1;
	/**
	 * Auto-close delay in milliseconds: 8 * 1000 = 8000.
	 */
	private static final int SLEEP_TIME = 8 * 1000;
	private Thread mThread = null;
	private Object mLock = new Object();
	/**
	 * Set by the first button tap and cleared in onResume, so a second tap cannot set another
	 * result while finish is pending.
	 */
	private boolean mIsRepeat;
	
	public Runnable mRunnable = new Runnable() {  
		
        @Override  
        public void run() {  
			if(!mIsStop){
				waitTime(SLEEP_TIME);
				Message localMessage = mHandler.obtainMessage();
				localMessage.what = MSG_RESULT;
				mHandler.sendMessage(localMessage);
			}  
        }  
    };  
	
	/**
	 * Created while the activity is constructed, so the posted message is handled on that thread
	 * rather than on the worker that sent it.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_RESULT:
				// Wait time elapsed: close the dialog with a result based on the request
				Intent taskintent = getIntent();
				int operation = taskintent.getIntExtra(DlgOperationTip.OPERATION, 0);
				int btnType = taskintent.getIntExtra(DlgOperationTip.BTNTYPE, 1);
				// Type 2 shows only the cancel button, so the timeout cancels whatever the
				// operation is; otherwise only operation 3 counts as OK. Example: type 1 with
				// operation 3 gives RESULT_OK, and type 1 with the default operation 0 gives
				// RESULT_CANCELED.
				if(btnType == 2){
					DlgOperationTip.this.setResult(RESULT_CANCELED);
					DlgOperationTip.this.finish();
					return;
				}
				switch (operation) {
				case 3:
					DlgOperationTip.this.setResult(RESULT_OK);
					break;
				default:
					DlgOperationTip.this.setResult(RESULT_CANCELED);
					break;
				}
				DlgOperationTip.this.finish();
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dlg_operation_tip);
		mTextView = (TextView)findViewById(R.id.destination);
		mSureBtn = (Button)findViewById(R.id.make_certain);
		mSureBtn.setOnClickListener(this);
		mCancelBtn = (Button)findViewById(R.id.cancel);
		mCancelBtn.setOnClickListener(this);
	
		init();
	}
	@Override
	protected void onResume() {
		super.onResume();
		mIsRepeat = false;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void init(){
		Intent taskintent = getIntent();
		if (taskintent != null){
			// Both flags default to true; only an explicit false lets the message wrap or drops
			// the ellipsis.
			boolean singed = taskintent.getBooleanExtra("title_singleline", true);
			if (!singed)
				mTextView.setSingleLine(false);
			boolean bEllipsize = taskintent.getBooleanExtra("title_ellipsize", true);
			if (!bEllipsize)
				mTextView.setEllipsize(null);
			
			int operation = taskintent.getIntExtra(OPERATION, 0);
			String message = taskintent.getStringExtra(MESSAGE);
			int btnType = taskintent.getIntExtra(BTNTYPE,1);
			
			// Type defaults to 1: 1 shows only the confirm button, 2 only cancel, 3 both, and any
			// other value hides both.
			if(btnType == 1){
				mSureBtn.setVisibility(View.VISIBLE);
				mCancelBtn.setVisibility(View.GONE);
			}else if(btnType == 2){
				mSureBtn.setVisibility(View.GONE);
				mCancelBtn.setVisibility(View.VISIBLE);
			}else if(btnType == 3){
				mSureBtn.setVisibility(View.VISIBLE);
				mCancelBtn.setVisibility(View.VISIBLE);
			}else{
				mSureBtn.setVisibility(View.GONE);
				mCancelBtn.setVisibility(View.GONE);
			}
			mTextView.setText(message);
			// Operations 3, 8, 10, 12 and 13 relabel the buttons yes/no; every other value,
			// including the default 0, labels the confirm button OK.
			switch (operation){
			case 2:
			case 5:
			case 6:
			case 7:			
			case 9:			
			case 11:
				mSureBtn.setText(R.string.go_ok);
				break;
			case 3:
			case 8:			
			case 10:			
			case 12:
			case 13:
				mSureBtn.setText(R.string.go_yes);
				mCancelBtn.setText(R.string.go_no);
				break;
			default:
				mSureBtn.setText(R.string.go_ok);
				break;
			}
		}
	}
	
	public void onClick(View v) {
		if(!mIsRepeat){
			mIsRepeat = true;
			switch (v.getId()){
			case R.id.cancel:
				setResult(RESULT_CANCELED);
				finish();
				break;
			case R.id.make_certain:
				setResult(RESULT_OK);
				finish();
				break;
			default:
				break;
			}
		}
	}

	public void startThread() {  

		// A Thread can be started only once, so any previous worker is stopped and dropped first;
		// after stopThread mThread is null and a fresh Thread is built.
		stopThread();
        mIsStop = false;  
        if (mThread == null) {  
            mThread = new Thread(mRunnable);  
        }  
        mThread.start();  
    }  

    public void stopThread() {  

		// Wakes a worker blocked in waitTime so it does not sit out the full delay.
		NotifyAll();
        mIsStop = true;  
        if (mThread != null) {  
            if (mThread.isAlive()) {  
                mThread.interrupt();  
            }  
            mThread = null;  
        }  
	}
    
    private void NotifyAll() {  
		try  
		{  
			synchronized(mLock){  
				mLock.notifyAll();  
			}  
		}  
		catch (java.lang.IllegalMonitorStateException e) {  
			
		}  
	}
    
    private void waitTime(long time) {  
		try  
		{  
			synchronized(mLock){  
				// Returns after time ms, on notifyAll or on interrupt; the caught
				// InterruptedException just ends the wait early.
				mLock.wait(time);  
			}  
		}  
		catch (java.lang.IllegalMonitorStateException e) {  
		}  
		catch (InterruptedException e) {  
		}
	}  
}
