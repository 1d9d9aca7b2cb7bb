/*
 * Shows the name and city of a nearby user passed in as the "Parcelable" extra, and offers buttons
 * to view the full profile, send a friend request, or show the user on the map. The result of the
 * friend request screen is passed on as this screen's own result before it closes.
 */
package com.teltelio.myclub.friend;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.teltelio.android.map.R;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.myclub.UserLocationMapActivity;
import com.teltelio.myclub.parcel.UserParcel;
import com.teltelio.myclub.parcel.UserStatusInfoParcel;
import com.teltelio.myclub.tools.MyClubUtils;
import com.teltelio.settings.configs.TeltelioHwnd;

import java.util.ArrayList;

public class NearUserInfoActivity extends Activity 
        implements View.OnClickListener, TeltelioDefs {
    private static final String TAG = NearUserInfoActivity.class.getSimpleName();
    private static final boolean DBG = false;
    
    /**
     * Request code for AddFriendActivity; onActivityResult reacts only to this code.
     */
    private static final int REQ_CODE_ADD = 1;
    
    private UserParcel mUserParcel = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.myclub_near_user_info_activity);
        TeltelioHwnd.addActivityClub(this);
        init();
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.ivFinish:
            finish();
            break;
        case R.id.ivPersonalDetail:
            Intent intent = new Intent(this, UserDetailInfoActivity.class);
            intent.putExtra("Parcelable", mUserParcel);
            startActivity(intent);
            break;
        case R.id.ivAddFriend:
            Intent i = new Intent(this, AddFriendActivity.class);
            if( mUserParcel != null ){
                i.putExtra("Parcelable", mUserParcel);
            }
            // Started for a result so the outcome of the add can be passed back to whoever opened
            // this screen.
            startActivityForResult(i, REQ_CODE_ADD);
            break;
        case R.id.btnMap:
            // The map screen takes a list, so this single user is converted and wrapped in a
            // one-element list; with no parcel the list is empty.
            ArrayList<UserStatusInfoParcel> uspList = new ArrayList<UserStatusInfoParcel>();
            if(mUserParcel != null){
                uspList.add(MyClubUtils.personToUserStatus(mUserParcel));
            }
            
            Intent intent_near = new Intent(this, UserLocationMapActivity.class);
            intent_near.putParcelableArrayListExtra("Parcelable", uspList);
            startActivity(intent_near);
            break;
        }
    }
    
    private void init(){
        findViewById(R.id.btnMap).setOnClickListener(this);
    	findViewById(R.id.ivFinish).setOnClickListener(this);
		findViewById(R.id.ivPersonalDetail).setOnClickListener(this);
		findViewById(R.id.ivAddFriend).setOnClickListener(this);
		
        Intent intent = getIntent();
    	if( intent != null ){
    		mUserParcel = (UserParcel)intent.getParcelableExtra("Parcelable");
    		if(mUserParcel != null){
    			// With no user name only the nickname is shown; otherwise it reads like "Sam (
    			// sam01 )".
    			String nickname = "";
    		    if(TextUtils.isEmpty(mUserParcel.getUser_name())){
    		        nickname = (mUserParcel.getNick_name());
    		    } else{
    		        nickname = (mUserParcel.getNick_name()) + " ( " + mUserParcel.getUser_name() + " )";
    		    }
                if(!TextUtils.isEmpty(nickname)){
                    ((TextView)findViewById(R.id.tvNickName)).setText(nickname);
                }
                if(!TextUtils.isEmpty(mUserParcel.getCity())){
                    ((TextView)findViewById(R.id.tvAddress)).setText(mUserParcel.getCity());
                }
                // A position of (0, 0) means no location, so the map button is hidden.
                if(mUserParcel.getLongitude() == 0 && mUserParcel.getLatitude() == 0){
                    findViewById(R.id.btnMap).setVisibility(View.GONE);
                }
    		}
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQ_CODE_ADD:
            // Any result from the add screen, including a cancel, is forwarded, and this screen
            // closes.
            setResult(resultCode);
            finish();
            break;
        }
    }
}
