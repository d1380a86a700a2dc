/*
 * Renders one list row per contact (UserInfo), showing nickname, platform, online state, unread
 * counts, last chat line, location-share and request details, and a per-row context menu of
 * actions. setUsersInfo swaps in a new list and rebuilds an ID lookup map. getView fills a
 * recycled ViewHolder and records share-ID and user-ID to row-position maps, which
 * GetPosAccordToShareID and GetPosAccordToUserID read back. Photos, parent shares and last chat
 * messages come from ImageLoader, ShareReader and LastChatMessageReader, which setListener builds,
 * so it must run before setUsersInfo or getView. StopCommunicate marks a user as pending until the
 * UserManager callback clears the mark; a pending row shows a spinner and ignores taps and the
 * context menu.
 */
package com.dratedor.yijian;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dratedor.yijian.manager.UserManager;
import com.dratedor.yijian.mymap.MapUtil;
import com.dratedor.yijian.server.Request;
import com.dratedor.yijian.server.Share;
import com.dratedor.yijian.server.User;
import com.dratedor.yijian.server.UserInfo;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class UserAdapter extends BaseAdapter {
	/**
	 * Row order: getView reads entries by position. It is replaced as a whole by setUsersInfo
	 * rather than copied.
	 */
	public ArrayList<UserInfo> mUserList;    
    /**
     * Keyed by user ID and rebuilt from mUserList in setUsersInfo; GetUserInfo and
     * FormatLastChatMsg read it.
     */
    public ConcurrentHashMap<String, UserInfo> mUserMap;
    private Activity mActivity;
    private Handler mainHandler;
    private static final String TAG = "UserAdapter";
    private GetPhotoListener listener;
    private GetParentShareListener shareListener;
    private GetLastChatListener lastChatListener;
    private ImageLoader imageLoader;
    private ShareReader shareReader;
    public LastChatMessageReader lastChatMessageReader;
    
    /**
     * Menu item IDs kept parallel to mMenu by index, so index k pairs label mMenu[k] with ID k+1.
     * For example, index 5 pairs user_delete with ID 6.
     */
    private final int []mMenuId = { 1, 2, 3, 4, 5, 6, 7, 8, 9};
    private int []mMenu = {R.string.stop_share, R.string.stop_take_care, R.string.share_to_friend
    						,R.string.request_friend_toshare, R.string.stop_communication
    						,R.string.user_delete, R.string.share_static_loc
    						,R.string.set_user_loc_notify, R.string.modify_share };
    private MainApplication mApp = null;
    private UserManager mUserMgr = null; 
    /**
     * Both position maps fill only as rows are drawn, so a user whose row has not been drawn since
     * the last setUsersInfo has no entry.
     */
    private Map<String,Integer> mMapShareToPos = new HashMap<String,Integer>();
    private Map<String,Integer> mMapUserIDToPos = new HashMap<String,Integer>();
    private UserManager.DeleteActivatedUserStatusListener mDeleteUserListener = null;
    /**
     * User IDs whose stop request is in flight. StopCommunicate adds them; the delete callback, or
     * an immediate failure in StopCommunicate, removes them.
     */
    private Set<String> mSetPendingStop = new HashSet<String>();
    
	/**
	 * Builds the three helpers, each bound to its own listener, and needs mActivity, mUserMgr and
	 * mApp from the constructor. setUsersInfo calls lastChatMessageReader.ClearCache, so this must
	 * be called first.
	 */
	public void setListener(GetPhotoListener listener, GetParentShareListener shareListener, GetLastChatListener lastChatListener) {
		this.listener = listener;
		this.shareListener = shareListener;
		this.lastChatListener = lastChatListener;
		imageLoader = new ImageLoader(mActivity, mUserMgr, listener);
		shareReader = new ShareReader(mApp.mItemsMgr, shareListener);
		lastChatMessageReader = new LastChatMessageReader(mApp.mChatMgr, lastChatListener);		
	}
	
	public UserAdapter(Activity activity, MainApplication app, UserManager userMgr, Handler mainHandler) {
		super();
		this.mainHandler = mainHandler;
		mActivity = activity;
		mApp = app;
		mUserMgr = userMgr;
		mUserList = new ArrayList<UserInfo>();
        mUserMap = new ConcurrentHashMap<String, UserInfo>();
        // Runs when UserManager reports the result of RemoveOneActivatedUser. The pending mark is
        // dropped whatever the result, so the row's spinner goes on the next redraw.
        mDeleteUserListener = new UserManager.DeleteActivatedUserStatusListener(){
    		@Override
    		public void onReceiveDeleteActivatedUserStatus(int resultCode, String strUserID){
    			try{
    				mSetPendingStop.remove(strUserID);
    			}catch(Exception e){
    				Log.e(TAG, "Remove pending stop of "+strUserID+" failed.");
    			}
    			
    			// Only a non-zero code counts as failure. The toast names the user by nickname, or
    			// as "UserID_" plus the ID when no nickname is known.
    			if(resultCode != 0){
    				String strNick;
    				User user;
    				user = mApp.mUserMgr.GetUserFromID(strUserID);
    				
    				if(user!=null && user.mUserNickName!=null){
    					strNick = user.mUserNickName;
    				}else{
    					strNick = "UserID_"+strUserID;
    				}
    				
    				Toast.makeText(mActivity, 
    	    	        	String.format(mActivity.getResources().getString(R.string.User_stop_Error)
    	    	        			,strNick), 
    	    				Toast.LENGTH_SHORT
    	    				).show();
    			}
    		}
    	};
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();		
	}
	
	/**
	 * Synchronized with getCount and getView so a row is never drawn while the list is swapped.
	 * The old list object is cleared in place before the new one is kept, so the caller should
	 * pass a list other than the one already held.
	 */
	public synchronized void setUsersInfo(ArrayList<UserInfo> users) {
		if (mUserList != null)
			mUserList.clear();
		if (mUserMap != null)
			mUserMap.clear();
		
		mUserList = users;
		if (users != null) {
			for (UserInfo user: users) {
				// If two entries share a user ID, the later one wins in the map while the list
				// keeps both.
				mUserMap.put(user.user.mUserID, user);
			}
		}
		
		// Positions belonged to the old list, so both maps start empty and refill as getView draws
		// the new rows.
		mMapShareToPos.clear();
		mMapUserIDToPos.clear();
		
		// revoke cached message content, as user list is updated
		lastChatMessageReader.ClearCache();
	}

	/**
	 * Returns the row last drawn for this share ID, or -1 when none is known. A cached position at
	 * or beyond getCount also gives -1; for example, a stored 7 with 5 rows returns -1.
	 */
	public int GetPosAccordToShareID(String strShareID){
		if(mMapShareToPos.containsKey(strShareID)){
			int iPosInMap = mMapShareToPos.get(strShareID);
			if(iPosInMap < getCount())
				return mMapShareToPos.get(strShareID);
			else
				return -1;
		}else{
			return -1;
		}
	}
	
	/**
	 * Same lookup as GetPosAccordToShareID, keyed by user ID, and filled for every drawn row
	 * rather than only rows with a share.
	 */
	public int GetPosAccordToUserID(String strUserID){
		if(mMapUserIDToPos.containsKey(strUserID)){
			int iPosInMap = mMapUserIDToPos.get(strUserID);
			if(iPosInMap < getCount())
				return mMapUserIDToPos.get(strUserID);
			else
				return -1;
		}else{
			return -1;
		}
	}
	
	@Override
	public synchronized int getCount(){
		// A null list counts as empty, so the list shows no rows.
		return (mUserList == null) ? 0 : mUserList.size();
	}
	
	@Override
	public Object getItem(int position) {
		// Returns no item; callers look users up through GetUserInfo or mUserList.
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The ID is the row position, so it changes when the list order changes.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public synchronized View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		boolean bGetImagePath = true;
		if (convertView == null) {
			// Inflated without a parent, so the layout's own root layout parameters are not
			// applied.
			convertView = LayoutInflater.from(mActivity).inflate( R.layout.list_item_user, null);
			
			holder = new ViewHolder();
			
			holder.lnLastMsg = (LinearLayout)convertView.findViewById(R.id.linear_last_msg);
			holder.TxtLastMsg = (TextView)convertView.findViewById(R.id.txt_last_msg);
			holder.RlCurLoc = (RelativeLayout)convertView.findViewById(R.id.relative_user_current_loc);
			holder.lnDestination = (LinearLayout)convertView.findViewById(R.id.linear_user_destination);
			holder.lnSpeed =(LinearLayout)convertView.findViewById(R.id.linear_user_speed);
			holder.ImgCurLocIcon = (ImageView)convertView.findViewById(R.id.imageView);
			holder.ImgDesIcon = (ImageView)convertView.findViewById(R.id.imageView2);
			holder.ImgSpeedIcon = (ImageView)convertView.findViewById(R.id.imageView3);
			holder.ImgUserPhoto = (ImageView)convertView.findViewById(R.id.img_user_photo);
			holder.TxtNewMsg = (TextView)convertView.findViewById(R.id.txt_new_msg);
			holder.TxtSysMsg = (TextView)convertView.findViewById(R.id.txt_sys_msg);
			holder.TxtUserOnline = (TextView)convertView.findViewById(R.id.user_status_online);
			holder.TxtUserOffline = (TextView)convertView.findViewById(R.id.user_status_offline);
			holder.TxtUserNickName = (TextView)convertView.findViewById(R.id.txt_user_nickname);
			holder.TxtDistanceToDes = (TextView)convertView.findViewById(R.id.txt_distance_to_des);
			holder.TxtCurLocation = (TextView)convertView.findViewById(R.id.txt_current_loc);
			holder.TxtDestination = (TextView)convertView.findViewById(R.id.txt_destination);
			holder.TxtIfRequestExist = (TextView)convertView.findViewById(R.id.txt_if_req_my_loc);
			holder.TxtReqRemainTime = (TextView)convertView.findViewById(R.id.txt_request_time);
			holder.TxtShareRemainTime = (TextView)convertView.findViewById(R.id.txt_share_time);
			holder.TxtUserShareUpdateTime =(TextView)convertView.findViewById(R.id.txt_user_share_update_time);
			holder.TxtIfShareExist = (TextView)convertView.findViewById(R.id.txt_if_share_his_loc);
			holder.TxtUserSpeed =(TextView)convertView.findViewById(R.id.txt_speed);
			holder.ProgressWait = (ProgressBar)convertView.findViewById(R.id.progress_wait);
			holder.TxtUserType = (TextView)convertView.findViewById(R.id.text_user_type);
			holder.lnOtherInfo =(LinearLayout)convertView.findViewById(R.id.lin_other_info);
			// photoPath and userId start null, so the first bind of a new view always loads the
			// photo.
			holder.photoPath = null;
			holder.userId = null;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		// Returns the view unchanged when position is past the list, and does the same when the
		// entry has no User.
		if (mUserList == null || (mUserList.size()<=position)) {
			return convertView;
		} else { 
			UserInfo userinfo = mUserList.get(position);
			
			final User curUser = userinfo.user;
			if (curUser == null){
				return convertView;
			}
			
			final Share curShareInfo = userinfo.share;
			final Request curRequestInfo = userinfo.request;
			
			// update photo only if necessary
			if (holder.userId != null && 
				((holder.photoPath == null && curUser.mProfileImagePath == null && holder.userId.equals(curUser.mUserID)  && holder.bOffline==curUser.mIsOffline) ||
				(holder.photoPath != null && curUser.mProfileImagePath != null &&
				holder.photoPath.equals(curUser.mProfileImagePath) && holder.userId.equals(curUser.mUserID) && holder.bOffline==curUser.mIsOffline)))  
				bGetImagePath = false;
			// Reached after the skip test above. The reload is skipped only when this recycled
			// view last showed the same user, with the same photo path (both null or equal) and
			// the same offline state. For example, a user going offline forces a reload, because
			// LoadBitmap receives mIsOffline.
			holder.photoPath = curUser.mProfileImagePath;
			holder.userId = curUser.mUserID;
			
			// Tags join the user ID with a fixed suffix, e.g. user 42 gives "42msg", so each view
			// carries a per-user tag.
			holder.TxtLastMsg.setTag(curUser.mUserID + "msg" );
			holder.lnLastMsg.setTag(curUser.mUserID + "lin_msg");
			LastChatMessageReader.LastChatMsg lastChat= lastChatMessageReader.GetLastChatMsg(curUser.mUserID, false);
			// The last-message line is hidden when there is no cached message or its text is null
			// or empty.
			if (lastChat == null || lastChat.strMsg == null || lastChat.strMsg.isEmpty())
				holder.lnLastMsg.setVisibility(View.GONE);
			else{
				holder.lnLastMsg.setVisibility(View.VISIBLE);
				holder.TxtLastMsg.setText(FormatLastChatMsg(lastChat));
			}	
			holder.TxtUserType.setText(GetUserType(curUser.mUserType));
			holder.bOffline = curUser.mIsOffline;
			
			// Name shown falls back from nickname, to "UserID_" plus the ID, to the Empty_content
			// string.
			if (curUser.mUserNickName != null) {
				holder.TxtUserNickName.setText(curUser.mUserNickName);
			} else if (curUser.mUserID != null) {
				holder.TxtUserNickName.setText("UserID_" + curUser.mUserID);
			} else {
				holder.TxtUserNickName.setText(mActivity.getString(R.string.Empty_content));
			}			
                        
			// Only users with a share get a share-ID position, but every drawn user gets a user-ID
			// position.
			if(curUser.mShareID != null){
	            mMapShareToPos.put(curUser.mShareID, position);				
			}
            mMapUserIDToPos.put(curUser.mUserID, position);
			
			// The photo view is tagged with the user ID in both branches, so the tag matches the
			// current user even when the bitmap is kept.
			if (bGetImagePath) {
				holder.photoPath = curUser.mProfileImagePath;
				holder.ImgUserPhoto.setTag(curUser.mUserID);
				Bitmap img = imageLoader.LoadBitmap(curUser.mUserID, curUser.mUserType, curUser.mProfileImagePath, curUser.mIsOffline);				
				holder.ImgUserPhoto.setImageBitmap(img);
			} else 
				holder.ImgUserPhoto.setTag(curUser.mUserID);
			
			
			//illustrate user type, online or offline
			holder.TxtUserOnline.setTag(curUser.mUserID + "_online");
			holder.TxtUserOffline.setTag(curUser.mUserID + "_offline");
			// User type 3 hides the online/offline labels and the extra-info block. For the same
			// type, GetUserType returns an empty string and a long press opens no menu.
			if(curUser.mUserType == 3){
				holder.TxtUserOffline.setVisibility(View.GONE);
				holder.TxtUserOnline.setVisibility(View.GONE);
				holder.lnOtherInfo.setVisibility(View.GONE);
			}else{
				holder.lnOtherInfo.setVisibility(View.VISIBLE);
				if(!curUser.mIsOffline){
					holder.TxtUserOnline.setVisibility(View.VISIBLE);
					holder.TxtUserOffline.setVisibility(View.GONE);
				}else{
					holder.TxtUserOnline.setVisibility(View.GONE);
					holder.TxtUserOffline.setVisibility(View.VISIBLE);
				}
			}
			
			if(!mSetPendingStop.contains(curUser.mUserID))
				holder.ProgressWait.setVisibility(View.GONE);
			else
				holder.ProgressWait.setVisibility(View.VISIBLE);
			
			// get unread number of message
			Integer nMsgNum = curUser.mUnReadChatMsgNum;
			// Null unread counts are treated as zero.
			Integer nSysMsg = curUser.mUnReadSysMsgNum;
			
			if(nMsgNum == null)
				nMsgNum = 0;
			if(nSysMsg == null)
				nSysMsg = 0;
			
			holder.TxtNewMsg.setTag(curUser.mUserID +"_newMsg");
			holder.TxtSysMsg.setTag(curUser.mUserID +"_sysMsg");
			
			// Chat messages take precedence: with any unread chat, the count is shown and the
			// system marker is hidden. The system marker, which shows no number, appears only when
			// there are zero chats and some system messages.
			if(nMsgNum > 0){
				holder.TxtNewMsg.setText(String.valueOf(nMsgNum));
				holder.TxtNewMsg.setVisibility(View.VISIBLE);
				holder.TxtSysMsg.setVisibility(View.GONE);
			}else{
				if(nSysMsg > 0){
					holder.TxtNewMsg.setVisibility(View.GONE);
					holder.TxtSysMsg.setVisibility(View.VISIBLE);
				}else{
					holder.TxtSysMsg.setVisibility(View.GONE);
					holder.TxtNewMsg.setVisibility(View.GONE);
				}
			}

			
			//set if request exist
			holder.TxtIfRequestExist.setTag(curUser.mUserID + "_req_exist");
			holder.TxtReqRemainTime.setTag(curUser.mUserID + "_req_remain_time");
			// With an open request, the request texts are not set here; GetParentShare is asked
			// for the request's parent share through the ShareReader built with the listener from
			// setListener.
			if(curRequestInfo != null){
				// get share id From request id
				shareReader.GetParentShare(curUser.mUserID, curRequestInfo.mRequestID);
			}else{
				// Without a request, the request line shows the last request time if one is
				// recorded, otherwise Request_no_exist; the remaining-time text is hidden in both
				// cases.
				if(curUser.lastRequestEndTime !=null){
					holder.TxtIfRequestExist.setText(
							mActivity.getString(R.string.last_request_time)+StringFormatUtil.TransfertoLastContactTime(
									mActivity, curUser.lastRequestEndTime));
					
					holder.TxtReqRemainTime.setText(mActivity.getString(R.string.Empty_time));
					holder.TxtReqRemainTime.setVisibility(View.GONE);
					
				}else{
					holder.TxtIfRequestExist.setText(mActivity.getString(R.string.Request_no_exist));	
					holder.TxtReqRemainTime.setText(mActivity.getString(R.string.Empty_time));
					holder.TxtReqRemainTime.setVisibility(View.GONE);
				}
					
			}
			
			
			//set if share exist
			holder.TxtIfShareExist.setTag(curUser.mUserID + "_share_exist");
			holder.TxtShareRemainTime.setTag(curUser.mUserID + "_share_remain_time");
			
			holder.RlCurLoc.setTag(curUser.mUserID + "_RlCurLoc");
			holder.TxtCurLocation.setTag(curUser.mUserID + "_curLoc");
			holder.TxtUserShareUpdateTime.setTag(curUser.mUserID + "_update_time");
			holder.lnDestination.setTag(curUser.mUserID + "_des_layout");
			holder.TxtDestination.setTag(curUser.mUserID + "_des");
			holder.TxtDistanceToDes.setTag(curUser.mUserID + "_distance");
			holder.lnSpeed.setTag(curUser.mUserID +"_speed_layout");
			holder.TxtUserSpeed.setTag(curUser.mUserID+ "_speed");
			
			
			if (curShareInfo != null) {
				holder.TxtIfShareExist.setText(mActivity.getString(R.string.Users_Share_exist));
				DecimalFormat df = new DecimalFormat("0.00");
				String curLocationString = "";
				
				// The shown text is just mCurrentLocation, since curLocationString is still empty
				// when it is appended.
				if (curShareInfo.mCurrentLocation != null && ! curShareInfo.mCurrentLocation.isEmpty()){
					curLocationString = (curShareInfo.mCurrentLocation==null?"":curShareInfo.mCurrentLocation)
						+ ((curLocationString==null || curLocationString.isEmpty())?"":curLocationString);
				
					holder.RlCurLoc.setVisibility(View.VISIBLE);
					holder.TxtCurLocation.setVisibility(View.VISIBLE);
					holder.TxtCurLocation.setText(curLocationString);
				}
				else
				{
					holder.RlCurLoc.setVisibility(View.GONE);
					holder.TxtCurLocation.setVisibility(View.GONE);
				}

				//set update time
				String updateTime = StringFormatUtil.convertUpdateTimeToString(mActivity, curShareInfo.mLocUpdateTime.getTime());
				if(updateTime != null){
					holder.TxtUserShareUpdateTime.setVisibility(View.VISIBLE);
					holder.TxtUserShareUpdateTime.setText(updateTime);
				}else{
					holder.TxtUserShareUpdateTime.setVisibility(View.GONE);
				
				}
				
				//set destination and distance
				
				if (curShareInfo.mDestName != null && !curShareInfo.mDestName.isEmpty()) {
					
					// With a named destination, the distance comes from the share's own
					// mDistanceToDes, formatted with the flag true.
					holder.lnDestination.setVisibility(View.VISIBLE);
					holder.TxtDestination.setText(curShareInfo.mDestName);
					holder.TxtDistanceToDes.setVisibility(View.VISIBLE);
					
					String strTransferedDistance = StringFormatUtil.convertDistanceToShowString(mActivity, curShareInfo.mDistanceToDes,true);
					if(strTransferedDistance == null)
						holder.TxtDistanceToDes.setVisibility(View.GONE);
					else
						holder.TxtDistanceToDes.setText(strTransferedDistance);
				}else{
					// Without a destination, distance is measured from this device's location to
					// the share's current point. It stays -1 when either point is missing or
					// invalid. The long cast drops the fraction, e.g. 1234.9 becomes 1234, and a
					// null formatted string hides the distance.
					double distanceToDest = -1;
					
					//calculate distance from my location
					if (mApp.mMyLocation.WGSPt != null && userinfo.share.mCurLocPt != null && userinfo.share.mCurLocPt.isValid()) {
						distanceToDest = MapUtil.getDistance(mApp.mMyLocation.WGSPt, userinfo.share.mCurLocPt);			
					}
					
					String strCompleteDistanceToDest = StringFormatUtil.convertDistanceToShowString(mActivity, (long)distanceToDest, false);
					
					if(strCompleteDistanceToDest !=null){
						holder.TxtDistanceToDes.setVisibility(View.VISIBLE);
						holder.TxtDistanceToDes.setText(strCompleteDistanceToDest);
					}else{
						
						holder.TxtDistanceToDes.setVisibility(View.GONE);
					}
					holder.lnDestination.setVisibility(View.GONE);
					
				}
				
				//set remain time of share
				String strRemainTimeForShare = StringFormatUtil.convertExpireTimeToString(mActivity, curShareInfo.mExpireAt);
				// The share's remaining time is always shown while a share exists.
				holder.TxtShareRemainTime.setText(strRemainTimeForShare);
				holder.TxtShareRemainTime.setVisibility(View.VISIBLE);
				holder.lnSpeed.setVisibility(View.VISIBLE);
				// Speed gets one decimal in the default locale plus the unit string, e.g. 3.46
				// gives "3.5".
				holder.TxtUserSpeed
					.setText(String.format("%1.1f", curShareInfo.mSpeed) + mActivity.getString(R.string.Speed_unit));
				
			} else {
				// Without a share, the share line shows the last share time if one is recorded,
				// otherwise Users_Share_no_exist, and all location, destination and speed views
				// are hidden.
				if(curUser.lastShareEndTime == null){
					
					holder.TxtShareRemainTime.setText(mActivity.getString(R.string.Empty_time));
					holder.TxtShareRemainTime.setVisibility(View.GONE);
					holder.TxtIfShareExist.setText(mActivity.getString(R.string.Users_Share_no_exist));
				}else{
					holder.TxtShareRemainTime.setText(mActivity.getString(R.string.Empty_time));
					holder.TxtShareRemainTime.setVisibility(View.GONE);
					holder.TxtIfShareExist.setText(
							mActivity.getString(R.string.last_share_time)+ StringFormatUtil.TransfertoLastContactTime(
									mActivity, curUser.lastShareEndTime));
				}
				
				holder.TxtUserShareUpdateTime.setVisibility(View.GONE);
				holder.RlCurLoc.setVisibility(View.GONE);
				holder.lnDestination.setVisibility(View.GONE);
				holder.lnSpeed.setVisibility(View.GONE);

			}
			
			// Listeners are re-created on every bind so a recycled view acts on its current user.
			// A tap sends message code 7 with the user ID to the main handler unless a stop is
			// pending for that user.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(!mSetPendingStop.contains(curUser.mUserID)){
						Message messageContent = mainHandler.obtainMessage(
								7, curUser.mUserID);
						
						if(!mainHandler.sendMessage(messageContent))
				        	Log.e(TAG, "Send to chat message failed.");
					}
					
				}
			});
			
			// Builds the menu when it opens. It adds nothing while a stop is pending or when the
			// app reports no network.
			convertView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener(){

				@Override
				public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
					
					if(mSetPendingStop.contains(curUser.mUserID) ||
			    			mApp.mNetWorkType == MainApplication.NetWorkType.NO_NET_WORK)	
						return;
					menu.setHeaderTitle(curUser.mUserNickName);
					String strMenuShow;
					
					boolean bShareMin = false;
					boolean bShareHis = false;
					if(curRequestInfo != null)
						bShareMin = true;
					else
						bShareMin = false;
					
					if(curShareInfo != null)
						bShareHis = true;
					else
						bShareHis = false;
					
					
					// Every item carries this intent with the user ID and nickname, plus a shareId
					// when a request exists.
					Intent intent = new Intent();
					intent.putExtra("userId", curUser.mUserID);  //userID
					intent.putExtra("nickName", curUser.mUserNickName);
					
					if(bShareMin){
						// The share ID is derived from the request's parent share, so it reflects
						// the share manager's state when the menu opens.
						String strShareId = mApp.mItemsMgr.GetParentShareIDFromRequestID(curRequestInfo.mRequestID);
						
						intent.putExtra("shareId", strShareId);
					}
					
					// Items depend on type and state. Type 0 gets only ID 6. Request without share
					// gets IDs 4, 7, 9, 1. Share without request gets IDs 3, 7, 2. Neither gets
					// IDs 3, 4, 7, 6. Both get IDs 7, 9, 5. In every branch except "neither", the
					// last item gets the row view as its action view.
					if(curUser.mUserType == 0){
						strMenuShow = String.format(mActivity.getString(mMenu[5]));
						MenuItem menuItem = menu.add(0, mMenuId[5], 0, strMenuShow).setIntent(intent);
						MenuItemCompat.setActionView(menuItem, v);										
					}else if(bShareMin && !bShareHis){
						strMenuShow = String.format(mActivity.getString(mMenu[3]));
						menu.add(0, mMenuId[3], 0, strMenuShow).setIntent(intent);
						
						strMenuShow = String.format(mActivity.getString(mMenu[6]));
						menu.add(0, mMenuId[6], 0, strMenuShow).setIntent(intent);

						strMenuShow = String.format(mActivity.getString(mMenu[8]));
						menu.add(0, mMenuId[8], 0, strMenuShow).setIntent(intent);
						
						strMenuShow = String.format(mActivity.getString(mMenu[0]));
						MenuItem menuItem = menu.add(0, mMenuId[0], 0, strMenuShow).setIntent(intent);
						MenuItemCompat.setActionView(menuItem, v);
						
					}else if(bShareHis && !bShareMin){
						strMenuShow = String.format(mActivity.getString(mMenu[2]));
						menu.add(0, mMenuId[2], 0, strMenuShow).setIntent(intent);

						strMenuShow = String.format(mActivity.getString(mMenu[6]));
						menu.add(0, mMenuId[6], 0, strMenuShow).setIntent(intent);
						
						strMenuShow = String.format(mActivity.getString(mMenu[1]));
						MenuItem menuItem =menu.add(0, mMenuId[1], 0, strMenuShow).setIntent(intent);
						MenuItemCompat.setActionView(menuItem, v);
						
					}else if(!bShareHis && !bShareMin){
						strMenuShow = String.format(mActivity.getString(mMenu[2]));
						menu.add(0, mMenuId[2], 0, strMenuShow).setIntent(intent);

						strMenuShow = String.format(mActivity.getString(mMenu[3]));
						menu.add(0, mMenuId[3], 0, strMenuShow).setIntent(intent);
						
						strMenuShow = String.format(mActivity.getString(mMenu[6]));
						menu.add(0, mMenuId[6], 0, strMenuShow).setIntent(intent);
						
						strMenuShow = String.format(mActivity.getString(mMenu[5]));
						menu.add(0, mMenuId[5], 0, strMenuShow).setIntent(intent);
						
					}else{
						strMenuShow = String.format(mActivity.getString(mMenu[6]));
						menu.add(0, mMenuId[6], 0, strMenuShow).setIntent(intent);	
						
						strMenuShow = String.format(mActivity.getString(mMenu[8]));
						menu.add(0, mMenuId[8], 0, strMenuShow).setIntent(intent);
						
						strMenuShow = String.format(mActivity.getString(mMenu[4]));
						MenuItem menuItem = menu.add(0, mMenuId[4], 0, strMenuShow).setIntent(intent);		
						MenuItemCompat.setActionView(menuItem, v);
					}
				}
			});
			
			// Returns true so the long press is consumed even for type 3, where no menu is shown.
			convertView.setOnLongClickListener(new View.OnLongClickListener(){

				@Override
				public boolean onLongClick(View v) {
					if(curUser.mUserType != 3)
						v.showContextMenu();
					return true;
				}				
			});
		}
		
		return convertView;
	}
	
	/**
	 * Caches a row's looked-up views. It also holds the bound user's ID, photo path and offline
	 * state, which getView compares to decide whether to reload the photo.
	 */
	static class ViewHolder {
		LinearLayout lnLastMsg;
		TextView TxtLastMsg;
		ImageView ImgCurLocIcon;
		ImageView ImgDesIcon;
		ImageView ImgSpeedIcon;
		
		RelativeLayout RlCurLoc;
		LinearLayout lnDestination;
		LinearLayout lnSpeed;
		ImageView ImgUserPhoto;
		boolean bOffline;
		TextView TxtNewMsg;
		TextView TxtSysMsg;
		TextView TxtUserOnline;
		TextView TxtUserOffline;
		TextView TxtUserNickName;
		TextView TxtDistanceToDes;   //User to destination
		TextView TxtCurLocation;
		TextView TxtDestination;
		TextView TxtIfRequestExist;
		TextView TxtReqRemainTime;
		TextView TxtShareRemainTime;
		TextView TxtUserShareUpdateTime;
		TextView TxtIfShareExist;
		TextView TxtUserSpeed;
		ProgressBar ProgressWait;
		TextView TxtUserType;     //android, ios or web
		LinearLayout lnOtherInfo;  //little Linear layout that include some text view
		String photoPath;
		String userId;
		
	}
	/**
	 * Releases each helper that setListener created and skips those never built.
	 */
	public void Release() {
		if (imageLoader != null)
			imageLoader.Release();
		if (shareReader != null)
			shareReader.Release();
		if (lastChatMessageReader != null)
			lastChatMessageReader.Release();
	}
	

	/**
	 * v must be a row view whose tag is a ViewHolder. The spinner and pending mark are set before
	 * the request, so the row stays locked while the stop runs.
	 */
	public void StopCommunicate(String strUserID, View v, String strNickName){
		try{
			((ViewHolder)v.getTag()).ProgressWait.setVisibility(View.VISIBLE);
			// If reading the holder throws, the user is not marked pending, yet the stop request
			// is still sent below.
			mSetPendingStop.add(strUserID);
		}catch(Exception e){
			Log.e(TAG,"Add pending stop of "+strUserID+" failed.");
		}
		boolean bRet = mUserMgr.RemoveOneActivatedUser(strUserID, mDeleteUserListener);
		// A false return means the request was not started, so the spinner and pending mark are
		// undone at once. Otherwise the delete callback clears the mark later.
		if(!bRet){
			Toast.makeText(mActivity, 
		        	String.format(mActivity.getString(R.string.User_stop_Error)
		        			,strNickName), 
    				Toast.LENGTH_SHORT	
					).show();
			((ViewHolder)v.getTag()).ProgressWait.setVisibility(View.GONE);
			mSetPendingStop.remove(strUserID);
		}		
	}

	/**
	 * Maps 1, 2 and 0 to the android, ios and web strings; 3 and any other value give an empty
	 * string.
	 */
	private String GetUserType(int iUserType){
		return (iUserType==1)?
				mActivity.getString(R.string.android) : (iUserType==2)?
						mActivity.getString(R.string.ios) :(iUserType==0) ?
								mActivity.getString(R.string.web) : (iUserType==3) ?
										"" : "";
	}
	
	public UserInfo GetUserInfo(String strUserId) {
		// Returns null for an unknown ID or when the map is null.
		return (mUserMap == null ? null : mUserMap.get(strUserId));  
	}
	
	/**
	 * Prefixes the message with a speaker label and a full-width colon; for example, an own
	 * message "hi" becomes the "me" string, then "：hi". For a friend's message, chat.strUserID
	 * must be in mUserMap, since its nickname is read from that entry. Any other owner value uses
	 * the system label.
	 */
	public String FormatLastChatMsg(LastChatMessageReader.LastChatMsg chat) {
		String strName;
		if (chat.owner == ChatMessage.OWNER_ME) 
			strName = mActivity.getString(R.string.me) + "：";
		else if (chat.owner == ChatMessage.OWNER_FRIEND) {
			UserInfo otherUser = GetUserInfo(chat.strUserID);
			strName = otherUser.user.mUserNickName + "："; 					
		} else
			strName = mActivity.getString(R.string.system) + "：";
		
		return strName + chat.strMsg;
	}
}
