/*
 * Mutes the music stream during a phone call and restores it afterwards. The call state listener
 * and the outgoing call receiver both save the current music volume and set it to 0. The state
 * listener puts the saved volume back when the state returns to idle. mbPhoneCall records that a
 * volume is being held, so a repeated ring or off-hook does not overwrite it.
 */
package com.teltelio.android.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class PhoneCallStateListener {
    private Context mContext = null;
    /**
     * Without this guard, an off-hook that follows ringing would save the already-muted 0 as the
     * volume to restore.
     */
    private boolean mbPhoneCall = false;
    /**
     * Music volume saved before muting and restored on idle.
     */
    private int mCurrentVolume = 0;

    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                if (!mbPhoneCall) {
                    mbPhoneCall = true;
                    mCurrentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                }
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                if (!mbPhoneCall) {
                    mbPhoneCall = true;
                    mCurrentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                }
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                if (mbPhoneCall) {
                    mbPhoneCall = false;
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mCurrentVolume, 0);
                }
            }
        }
    };

    /**
     * An outgoing call sets mbPhoneCall here, so the off-hook state that follows keeps the volume
     * saved by this receiver instead of saving 0.
     */
    private BroadcastReceiver mPhoneOutCallListener = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            // get current volume
            mCurrentVolume = audioManager
                    .getStreamVolume(AudioManager.STREAM_MUSIC);
            // set current volume to 0
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);

            mbPhoneCall = true;
        }

    };

    public PhoneCallStateListener(Context context) {
        mContext = context;
    }

    /**
     * Registers the outgoing call receiver and starts call state updates; unregisterReceiver
     * undoes both.
     */
    public void registerReceiver() {
        IntentFilter filterOutCall = new IntentFilter();
        filterOutCall.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
        mContext.registerReceiver(mPhoneOutCallListener, filterOutCall);

        TelephonyManager mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        mTelephonyManager.listen(mPhoneStateListener,
                PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Both listeners are nulled after removal, so a second call skips both removals.
     */
    public void unregisterReceiver() {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (mPhoneStateListener != null) {
            tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        if (mPhoneOutCallListener != null) {
            mContext.unregisterReceiver(mPhoneOutCallListener);
        }

        mPhoneOutCallListener = null;
        mPhoneStateListener = null;
    }

    /**
     * True while the music volume is held muted for a call.
     */
    public boolean getPhoneState() {
        return mbPhoneCall;
    }
}
