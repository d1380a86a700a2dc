/*
 * Lets the user change an existing share's destination and remaining time, then reports the choice
 * back to the calling screen. onCreate looks up the share by the "shareId" extra, lists its
 * requests, and turns its expiry into whole minutes that snap to the nearest slot on a seek bar.
 * The destination picker is started with request code 19, and onActivityResult reads the chosen
 * place back from CacheFile. Every exit path sets result code 19 with "shareId" and a "changed"
 * flag. Only the OK menu item sends true, along with the new expire time and the destination
 * fields.
 */
package com.dratedor.yijian;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dratedor.yijian.manager.ActionBarManager;
import com.dratedor.yijian.manager.UserManager;
import com.dratedor.yijian.mymap.MyGeoPoint;
import com.dratedor.yijian.server.Request;
import com.dratedor.yijian.server.Share;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ModifyActivity extends BaseActivity {
	
	/**
	 * Read-only list of the share's requests. Row positions follow the iteration order of
	 * share.mRequestMap, so the map must keep a stable order between getCount and getView calls.
	 */
	public class AdapterAccepted extends BaseAdapter {
		
		public final class ViewHolder {
			public TextView title;
			public ImageView photo;
			public TextView state;
			public Button btn;
			public CheckBox checkBox;
		}
		
	    @Override
		public int getCount() {
			// A null map counts as empty, so the list shows no rows instead of failing.
			return share.mRequestMap != null ? share.mRequestMap.size() : 0;
		}
	    
		@Override
		public Object getItem(int position) {
			return null;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates the row once and caches its child views in a ViewHolder tag; recycled rows
			// skip the findViewById lookups.
			final ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.list_item_zhiwei_user, null);
				holder.title = (TextView) convertView.findViewById(R.id.send_app_name);
				holder.photo = (ImageView) convertView.findViewById(R.id.send_app_image);
				holder.state = (TextView) convertView.findViewById(R.id.text_user_state);
				holder.btn = (Button) convertView.findViewById(R.id.btn_deleted_sel_app);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.cb_sendapps);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Recycled rows are reset each time, because this list never uses the delete button or
			// the checkbox.
			holder.btn.setVisibility(View.GONE);
			holder.checkBox.setVisibility(View.GONE);
			Map<String, Request> requests = share.mRequestMap;
			// The key list is rebuilt on every call, so position n maps to the n-th key in the
			// map's current order.
			List<String> reqIds = new ArrayList<String>(requests.keySet());
			String reqId = reqIds.get(position);
			Request req = requests.get(reqId);
			// A request with no user yet shows its request ID and the default person bitmap, and
			// the online state is hidden.
			if(req.mUser != null) {
				holder.title.setText(req.mUser.mUserNickName);
				if(req.mUser.mIsOffline)
					holder.state.setText(getString(R.string.user_offline));
				else
					holder.state.setText(getString(R.string.user_online));
				holder.state.setVisibility(View.VISIBLE);
				holder.photo.setImageBitmap(userMgr.GetUserPhoto(req.mUser.mUserID, req.mUser.mUserType));
			}
			else {
				holder.title.setText(req.mRequestID);
				holder.state.setVisibility(View.GONE);
				Drawable drawable = getResources().getDrawable(R.drawable.ic_action_person_default);
				BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
				holder.photo.setImageBitmap(bitmapDrawable.getBitmap());
			}
			convertView.setClickable(false);
			return convertView;
		}
	}
	
	private TextView 		btn_des = null;
	
	private UserManager				userMgr;
	private Share					share;
	
	private MyGeoPoint				desGeoPoint;		/* modified destination along with destination name */
	
	private TextView textShareTime;
	/**
	 * Selected share duration in minutes. It starts as the remaining time and is later replaced by
	 * a keyValues entry or 15.
	 */
	private int iShareTime = 0;
	private AdapterAccepted adapterAccepted;
	private ListView mlistAccepted;
	private String strDesName = null;
	private String strDesAddr = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify);
		// Show the Up button in the action bar.
		
		ActionBarManager.SetMyActionBar(this);
		// The Up button leaves without changes, sending the same result as the Back key and the
		// home menu item.
		ActionBarManager.SetDisplayHomeAsUpEnabled(this, true, new ActionBarManager.OnBackButtonClickListener() {
			@Override
			public void onClicked() {
				Intent intent = new Intent();
				intent.putExtra("shareId", share.mShareID);
				intent.putExtra("changed", false);
				setResult(19, intent);
				finish();
			}
		});
		ActionBarManager.SetTitle(this, R.string.title_activity_modify);
		
		Intent intent = getIntent();
		// The screen closes at once if there is no intent, the "shareId" is null or empty, or no
		// share matches it.
		if( intent == null ) {
			finish();
			return;
		}
		
		String shareId = intent.getStringExtra("shareId");
		if(shareId == null || shareId.equals("")) {
			finish();
			return;
		}
		
		MainApplication app = (MainApplication)getApplication();
		// Initializes the application before its item and user managers are read below.
		app.initApplication(true);
		share = app.mItemsMgr.GetShareFromShareID(shareId);
		userMgr = app.mUserMgr;
		
		if(share == null) {
			finish();
			return;
		}
		
		// 已添加联系人列表
		mlistAccepted = (ListView) findViewById(R.id.list_friends_in);
		mlistAccepted.setClickable(false);
		// The accepted-friends section is shown only when the share has at least one request.
		// Otherwise no adapter is set.
		if(share.mRequestMap != null && share.mRequestMap.size() > 0) {
			((LinearLayout)findViewById(R.id.linear_accepted_friends)).setVisibility(View.VISIBLE);
			adapterAccepted = new AdapterAccepted();
			mlistAccepted.setAdapter(adapterAccepted);
		}
		else {
			((LinearLayout)findViewById(R.id.linear_accepted_friends)).setVisibility(View.GONE);
		}
		
		strDesName = share.mDestName;
		strDesAddr = share.mDestAddr;
		iShareTime = CalculateRemainedTime(share.mExpireAt);
		// The destination point starts from the share's stored coordinates and is replaced only by
		// onActivityResult.
		desGeoPoint = new MyGeoPoint(share.mDestPt.dGeoPtLat, share.mDestPt.dGeoPtLon, Typedef.CoorType_WGS84, null);
	
		btn_des = (TextView) findViewById(R.id.btn_des);
		if(strDesName == null || strDesName.isEmpty() || desGeoPoint == null) {
			
		}
		else {
			String strShowDes = getResources().getString(R.string.show_des);
			strShowDes += strDesName;
			btn_des.setText(strShowDes);
		}
		// Opens the destination picker in modify mode. Coordinates are sent only when a
		// destination name exists.
		btn_des.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ModifyActivity.this, SelectDestinationActivity.class);
				intent.putExtra("modify", true);
				intent.putExtra("destination", strDesName);
				if (strDesAddr != null)
					intent.putExtra("destination_addr", strDesAddr);
				else
					intent.putExtra("destination_addr", strDesAddr);
				if(strDesName != null && !strDesName.equals("")) {
						intent.putExtra("latitude", desGeoPoint.dGeoPtLat);
						intent.putExtra("longitude", desGeoPoint.dGeoPtLon);
				}
				startActivityForResult(intent, 19);
			}
		});
		
		
		textShareTime = (TextView)findViewById(R.id.text_sharetime);
		SeekBar seekBar = (SeekBar)findViewById(R.id.seek_sharetime);
		// Positions 1 to keyValues.length map to keyValues[position-1]. Position 0 is pushed back
		// to 1 by the listener below.
		seekBar.setMax(Constants.keyValues.length);
		// An expired share has 0 minutes remaining, so it falls back to progress 3 and 15 minutes,
		// and the cache is updated to match.
		if(iShareTime == 0) {
			seekBar.setProgress(3);
			iShareTime = 15;
			CacheFile.SetShareCurSelectedExpireTime(this, iShareTime);		// 更新缓存中保存的分享存在时间
		}
		else {
			// 若已设置的iShareTime不在keyValues定义之内，应选取一个与之最近的值
			int iStep = 1000;
			Integer iseekBarPos = null;
			// Finds the keyValues entry closest to the remaining time. The strict "<" keeps the
			// first entry on a tie, and only entries less than 1000 minutes away qualify.
			for(int i=0; i < Constants.keyValues.length; i++) {
				if(Math.abs(iShareTime - Constants.keyValues[i]) < iStep) {
					iStep = Math.abs(iShareTime - Constants.keyValues[i]);
					iseekBarPos = i+1;
				}
			}
			if(iseekBarPos != null) {
				seekBar.setProgress(iseekBarPos);
				iShareTime = Constants.keyValues[iseekBarPos-1];
				CacheFile.SetShareCurSelectedExpireTime(this, iShareTime);
			}
			else {		// 两种情形：1、已设置时间错误;  2、剩余时间已比较少，默认设置为15分钟
				seekBar.setProgress(3);
				iShareTime = 15;
				CacheFile.SetShareCurSelectedExpireTime(this, iShareTime);
			}
		}
		
		// 设置进度条左侧的文本显示
		int iHour = iShareTime/60;
		// For example, 90 minutes gives iHour 1 and iMin 30, so both parts are shown. If both are
		// zero, none of the branches runs and the text stays as the layout set it.
		int iMin = iShareTime%60;
		if(iHour!=0 && iMin!=0) {
			textShareTime.setText(getResources().getString(R.string.remained_time) +
					iHour + getResources().getString(R.string.hour) +
					iMin + getResources().getString(R.string.minute));
		}
		else if(iHour!=0 && iMin==0) {
			textShareTime.setText(getResources().getString(R.string.remained_time) +
					iHour + getResources().getString(R.string.hour));
		}
		else if(iHour==0 && iMin!=0) {
			textShareTime.setText(getResources().getString(R.string.remained_time) +
					iMin + getResources().getString(R.string.minute));
		}
		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {  // 联动更新进度条左侧文本的显示内容
				// Each move replaces iShareTime with the matching keyValues entry and saves it to
				// the cache, so the cache always holds the latest slot.
				if(progress != 0) {
					for(int i=1; i <= Constants.keyValues.length; i++) {
						if(progress == i) {
							iShareTime = Constants.keyValues[i-1];
							break;
						}
					}
				}
				else {
					// Progress 0 has no slot, so it is treated as slot 1. Calling setProgress(1)
					// here fires this listener again with progress 1.
					iShareTime = Constants.keyValues[0];
					seekBar.setProgress(1);
				}
				
				CacheFile.SetShareCurSelectedExpireTime(ModifyActivity.this, iShareTime);		// 更新缓存中保存的分享存在时间
				int iHour = iShareTime/60;
				int iMin = iShareTime%60;
				if(iHour!=0 && iMin!=0) {
					textShareTime.setText(getResources().getString(R.string.remained_time) +
							iHour + getResources().getString(R.string.hour) +
							iMin + getResources().getString(R.string.minute));
				}
				else if(iHour!=0 && iMin==0) {
					textShareTime.setText(getResources().getString(R.string.remained_time) +
							iHour + getResources().getString(R.string.hour));
				}
				else if(iHour==0 && iMin!=0) {
					textShareTime.setText(getResources().getString(R.string.remained_time) +
							iMin + getResources().getString(R.string.minute));
				}
			}
		});
	}
	
	/**
	 * Converts an absolute end time in milliseconds into whole minutes left, truncated. For
	 * example, 150000 ms ahead gives 2, and any time already past gives 0.
	 */
	private int CalculateRemainedTime(long endTime) {
		long currentTime = System.currentTimeMillis();
		long remainTime = endTime - currentTime;
		int remained = 0;
		if(remainTime <= 0) {		// 已过期，返回0
			remained = 0;
		}
		else {
			remained = (int) (remainTime/1000/60);	// 返回分钟值
		}
		return remained;
	}
	
	/* 点击返回时finish掉ModifyActivity并告知ModifyActivity所属的父Activity不进行改动 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns the same "not changed" result as the Up button. Other keys are passed on
		// to the superclass.
		if( keyCode==KeyEvent.KEYCODE_BACK ) {
			Intent intent = new Intent();
			intent.putExtra("shareId", share.mShareID);
			intent.putExtra("changed", false);
			setResult(19, intent);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.modify, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_OK:
			{
				// OK reports the new settings. "share_time" is the share's expire time shifted by
				// the chosen minutes minus the minutes still remaining right now.
				Intent intent = new Intent();
				intent.putExtra("changed", true);
				intent.putExtra("shareId", share.mShareID);
				// put the share_time to intent
				intent.putExtra("share_time", GetExpireTimeFromRemained(iShareTime, share.mExpireTime, share.mExpireAt));
				intent.putExtra("destination", strDesName);
				if (strDesAddr != null)
					intent.putExtra("destination_addr", strDesAddr);
				if(strDesName != null && !strDesName.equals("")) {
					intent.putExtra("latitude", desGeoPoint.dGeoPtLat);
					intent.putExtra("longitude", desGeoPoint.dGeoPtLon);
				}
				setResult(19, intent);
				finish();
				break;
			}
			case android.R.id.home:
			{
				Intent intent = new Intent();
				intent.putExtra("shareId", share.mShareID);
				intent.putExtra("changed", false);
				setResult(19, intent);
				finish();
				break;
			}
			default:
				break;
		}
		return true;
	}
	
	/* (剩余时间 - 新的剩余时间) = (过期时间 - 过期时间)
	 * 则： 过期时间 = 剩余时间 - 新的剩余时间 + 过期时间
	 * sharetime为减法式  */
	private int GetExpireTimeFromRemained(int iRemained, int iExpireTime, long endTime) {
		// Remaining time is measured again at the moment OK is pressed. For example, iExpireTime
		// 60, a chosen 45 and 20 minutes still left give 60 + (45 - 20) = 85.
		int iRemaining = CalculateRemainedTime(endTime);
		return (iExpireTime + (iRemained - iRemaining));
	}
	
	@Override
	public void onActivityResult(int resultCode, int requestCode, Intent intentdata) {
		// Acts only when the first argument equals the 19 used to start SelectDestinationActivity
		// and the second equals SELECT_DESTINATION. Any other result leaves the destination
		// untouched.
		if((resultCode == 19) && (requestCode == Constants.SELECT_DESTINATION)) {		// 目的地选择完成
			// The picker's choice is read from CacheFile, not from intentdata. With no cached
			// entry, the destination is cleared.
			Typedef.HistoryDestination destination = CacheFile.GetShareLastSelectedDes(this);
			if (destination != null) {
				desGeoPoint = destination.geoPoint;
				strDesName = destination.strDesName;
				strDesAddr = destination.strAddr;
			}
			else {
				desGeoPoint = null;
				strDesName = "";
				strDesAddr = "";
			}
			// An empty name is stored as null, so the OK result and the picker launch both skip
			// the coordinates.
			if(strDesName == null || strDesName.equals("")) {
				strDesName = null;
				btn_des.setText(getResources().getString(R.string.btn_des));
			}
			else {
				String strShowDes = getResources().getString(R.string.show_des);
				strShowDes += strDesName;
				btn_des.setText(strShowDes);
			}
		}
	}
}
