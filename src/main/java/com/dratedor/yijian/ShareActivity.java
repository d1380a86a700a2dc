/*
 * Lets the user set up a location share: the friends to share with, an optional destination, an
 * optional message and how long the share lasts. Every choice is kept in CacheFile rather than in
 * the activity. onCreate reads the last saved values to fill the screen, the child screens opened
 * for a result write their picks there, and onActivityResult rereads whichever value the result
 * code names. The expiry slider writes each change back at once. The OK action works only while
 * the cached friend string is non-empty, and accepting saves the picks as recent contacts and
 * returns result code SHARE.
 */
package com.dratedor.yijian;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dratedor.yijian.manager.ActionBarManager;
import com.dratedor.yijian.mymap.MyGeoPoint;
import com.dratedor.yijian.mymap.MyLocator;
import com.dratedor.yijian.sendUtility.Contact;

import java.util.ArrayList;
import java.util.List;

public class ShareActivity extends BaseActivity {
	MainApplication app;
	
	/**
	 * Minutes. A cached 0 is read as no earlier choice and is replaced by a default before the
	 * screen shows it.
	 */
	int iShareTime = 0;		//分享时间，单位（分钟）
	String strMessage = null;
	
	/**
	 * Shown to the user only when this point and strDesName are both set.
	 */
	MyGeoPoint desGeoPoint;		//目的地地理信息
	String strDesName = null;	//目的地字符串
	
	TextView textShareTime;		//分享时间文本
	TextView textSelectedFriends = null;		//已选择的好友
	TextView btn_des = null;		//目的地按钮
	TextView btn_message = null;		//留言按钮
	RelativeLayout layoutAddFriends = null;
	TextView textAddFriendsMustSel = null;
	
	private ShareUserTipPopup userTipPopup;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		
		//自定义ActionBar样式
		ActionBarManager.SetMyActionBar(this);
		//显示返回箭头
		ActionBarManager.SetDisplayHomeAsUpEnabled(this, true, new ActionBarManager.OnBackButtonClickListener() {
			@Override
			public void onClicked() {
				finish();
			}
		});
		//设置标题
		ActionBarManager.SetTitle(this, R.string.shareactivity_title);
		
		//设置网络错误
		RefreshDatalinkError();
		
		app = (MainApplication)this.getApplication();
		 
		//设置目的地
		Typedef.HistoryDestination value = CacheFile.GetShareLastSelectedDes(this);
		if (value != null) {
			desGeoPoint = value.geoPoint;
			strDesName = value.strDesName;
		} else {
			desGeoPoint = null;
			strDesName = "";
		}
		
		mainHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				default:
					break;
				}
			}
		};
		iShareTime = CacheFile.GetShareLastSelectedExprieTime(this);
		
		layoutAddFriends = (RelativeLayout)findViewById(R.id.linear_add_friend);
		textSelectedFriends = (TextView)findViewById(R.id.text_selectedfriends);
		textAddFriendsMustSel = (TextView)findViewById(R.id.text_addfriends_must_select); 
		// All child screens use request code SHARE; onActivityResult tells them apart by result
		// code, not request code.
		layoutAddFriends.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				
				//跳转到选择好友界面
				intent.setClass(ShareActivity.this, SelectFriendsActivity.class); 
                intent.putExtra("SHARE", true);
                startActivityForResult(intent, Constants.SHARE);
			}
		});
		// show_user_tip asks for the guide popup. If extras exist but "clickable" is absent or
		// false, Bundle.getBoolean returns false and the friends text is made non-interactive.
		boolean bShowTip = false;
		Intent intent = this.getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			boolean bTmp = intent.getBooleanExtra("show_user_tip", false);
			if (bTmp) {
				bShowTip = true;
			} 
			if ((bundle != null) && !(bundle.getBoolean("clickable"))) {
				textSelectedFriends.setClickable(false);
				textSelectedFriends.setFocusable(false);
				textSelectedFriends.setFocusableInTouchMode(false);
			}
		}
		
		//目的地
		btn_des = (TextView)findViewById(R.id.btn_des);
		// The layout's default label stays unless there is both a non-empty name and a point.
		if (strDesName != null && !strDesName.isEmpty() && desGeoPoint != null) {
			String strShowDes = getResources().getString(R.string.show_des);
			strShowDes += strDesName;		//加上目的地
			btn_des.setText(strShowDes);
		}
		
		RelativeLayout lin_des = (RelativeLayout)findViewById(R.id.linear_des);
		lin_des.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				
				//跳转到选择目的地界面
				intent.setClass(ShareActivity.this, SelectDestinationActivity.class); 
                startActivityForResult(intent, Constants.SHARE);
			}
		});
		//留言
		btn_message = (TextView)findViewById(R.id.btn_chat);
		
		// As with the destination, an empty or null cached message keeps the layout's default
		// label.
		strMessage = CacheFile.GetShareLastSelectedMsg(this);
		if (strMessage != null && !strMessage.isEmpty()) {
			String strLeaveMsg = getResources().getString(R.string.show_msg);
			strLeaveMsg += strMessage;
			btn_message.setText(strLeaveMsg);
		}
		RelativeLayout lin_chat = (RelativeLayout)findViewById(R.id.linear_chat);
		lin_chat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				//跳转到留言编辑界面
				intent.setClass(ShareActivity.this, LeaveMessageActivity.class); 
                startActivityForResult(intent, Constants.SHARE);
			}
		});
		
		//分享时长
		textShareTime = (TextView)findViewById(R.id.text_sharetime);
		SeekBar seekBar = (SeekBar)findViewById(R.id.seek_sharetime);
		// Progress p from 1 to length maps to keyValues[p - 1]. Progress 0 has no entry, and the
		// listener below pushes it back to 1.
		seekBar.setMax(Constants.keyValues.length);
		if (iShareTime == 0)			//上次分享时长
		{
			// The listener is not registered yet, so this setProgress fires nothing; that is why
			// the value is saved by hand here and in the branches below.
			seekBar.setProgress(7);	//默认分享时长：60分钟
			iShareTime = 60;
			
			//保存选择的分享时长
			CacheFile.SetShareCurSelectedExpireTime(this, iShareTime);
		}
		else
		{
			//找iShareTime在keyValues中最接近的值
			Integer iseekBarPos = null; 
			// Picks the entry nearest the cached value. The strict < keeps the earlier index on a
			// tie. Entries 1000 or more minutes away never match, which leaves iseekBarPos null
			// and falls back to 30 minutes, progress 5.
			int iStep = 1000;
			for	(int i = 0; i < Constants.keyValues.length; i++)
			{
				if (Math.abs(iShareTime - Constants.keyValues[i]) < iStep)
				{
					iStep = Math.abs(iShareTime - Constants.keyValues[i]);
					iseekBarPos = i + 1;
				}
			}
			if (iseekBarPos != null)
			{
				seekBar.setProgress(iseekBarPos);
				// Snaps the cached value to the matched entry and writes it back, so a value that
				// is not on the list is normalised.
				iShareTime = Constants.keyValues[iseekBarPos - 1];
				
				//保存选择的分享时长
				CacheFile.SetShareCurSelectedExpireTime(this, iShareTime);
			}
			else
			{
				seekBar.setProgress(5);
				iShareTime = 30;
				//保存选择的分享时长
				CacheFile.SetShareCurSelectedExpireTime(this, iShareTime);
			}
		}
		
		// Label example: 90 gives 1 hour 30 minutes, 120 gives 2 hours, 45 gives 45 minutes. If
		// both parts are 0, no text is set.
		int iHour = iShareTime / 60;
		int iMin = iShareTime % 60;
		if (iHour != 0 && iMin != 0) {
			textShareTime.setText(this.getResources().getString(R.string.expire_time) + iHour + getResources().getString(R.string.hour) + iMin + getResources().getString(R.string.minute));			//时分
		} else if (iHour != 0 && iMin == 0) {
			textShareTime.setText(this.getResources().getString(R.string.expire_time) + iHour + getResources().getString(R.string.hour));			//时
		} else if (iHour == 0 && iMin != 0) {
			textShareTime.setText(this.getResources().getString(R.string.expire_time) + iMin + getResources().getString(R.string.minute));				//分
		}
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar bar) {//停止拖动
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar bar) {//开始拖动
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int p, boolean fromUser) {//拖动进度改变
				//p最小为0
				if (p != 0)
				{
					for (int i = 1; i <= Constants.keyValues.length; i++)
					{
						if (p == i)
						{
							iShareTime = Constants.keyValues[i - 1];
							break;
						}
					}
				}
				else
				{
					//分享时长不能为0
					iShareTime = Constants.keyValues[0];
					// Called inside the callback, so onProgressChanged runs again with p = 1, sets
					// the same value and saves it a second time.
					seekBar.setProgress(1);
				}
				
				//保存选择的分享时长
				CacheFile.SetShareCurSelectedExpireTime(ShareActivity.this, iShareTime);
				
				int iHour = iShareTime / 60;
				int iMin = iShareTime % 60;
				if (iHour != 0 && iMin != 0) {
					textShareTime.setText(ShareActivity.this.getResources().getString(R.string.expire_time) + iHour + getResources().getString(R.string.hour) + iMin + getResources().getString(R.string.minute));			//时分
				} else if (iHour != 0 && iMin == 0) {
					textShareTime.setText(ShareActivity.this.getResources().getString(R.string.expire_time) + iHour + getResources().getString(R.string.hour));			//时
				} else if (iHour == 0 && iMin != 0) {
					textShareTime.setText(ShareActivity.this.getResources().getString(R.string.expire_time) + iMin + getResources().getString(R.string.minute));				//分
				}
			}
		});
		
		//获取已选择的好友
		String strFriend = CacheFile.GetShareCurSelectedFriends(this, app.mUserMgr);
		
		// An empty string means no friends are picked: the add-friends prompt and the must-select
		// marker show.
		if (strFriend.equals(""))
		{
			textSelectedFriends.setText(getResources().getString(R.string.add_friends));
			textAddFriendsMustSel.setVisibility(View.VISIBLE);
		}
		else
		{
			textSelectedFriends.setText(strFriend);
			textAddFriendsMustSel.setVisibility(View.GONE);			
		}
		
		// The dialog cannot be dismissed by back or outside touch. OK opens the system location
		// settings, and the rest of the screen is set up either way.
		if(app.mGpsStatus == MyLocator.GpsStatus.CLOSED){
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(getString(R.string.GPS));
			dialog.setMessage(getString(R.string.GPS_closed));
			dialog.setCancelable(false);
			dialog.setPositiveButton(getString(R.string.action_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					dialogInterface.dismiss();
					// 转到手机设置界面，用户设置GPS
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS); 
					startActivity(intent); // 设置完成后返回到原来的界面
				}
			});
			dialog.setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					dialogInterface.dismiss();
				}
			});
			dialog.create().show();
		}
		
		// The popup highlights the friends row, and tapping its highlighted area opens the same
		// friend picker as the row does.
		if (bShowTip) {
			userTipPopup = new ShareUserTipPopup(this, new ShareUserTipPopup.OnClickListener() {
				@Override
				public void OnSelectFriendsClick() {
					Intent intent = new Intent();
					//跳转到选择好友界面
					intent.setClass(ShareActivity.this, SelectFriendsActivity.class); 
	                intent.putExtra("SHARE", true);
	                startActivityForResult(intent, Constants.SHARE);
				}
			});
			userTipPopup.Show(layoutAddFriends);
		}
	}
	

	
	private final int SHOW_ERROR = 1;
	private final int HIDEN_ERROR = 2;
	private ErrorDatalinkLayout mErrinfoLayout = null;
	/**
	 * The error layout is looked up only once. Because this also runs from onResume, it updates
	 * when the user comes back from another screen.
	 */
	private void RefreshDatalinkError() {
		if (mErrinfoLayout == null) {
			mErrinfoLayout = (ErrorDatalinkLayout) findViewById(R.id.errorinfo_layout);
		}
		
		boolean isdatalinkOk = DataLinkState.getMobileDataState(this);
		if (isdatalinkOk) {
			mErrinfoLayout.Gone();
		} else {
			mErrinfoLayout.Show();
		}
	}


	@Override
	public void onConfigurationChanged (Configuration config)
	{
		super.onConfigurationChanged(config);
	}

	/**
	 * Result SELECT_FRIEND reloads friends, SELECT_DESTINATION the destination and LEAVE_MESSAGE
	 * the message, each reread from CacheFile. Any other code changes nothing. The OK button
	 * state is refreshed by onResume, which runs after this.
	 */
	protected void onActivityResult(int requestCode,int resultCode, Intent data)
	{
		if (resultCode == Constants.SELECT_FRIEND)
		{			
			//获取上次分享的好友
			String strFriend = CacheFile.GetShareCurSelectedFriends(this, app.mUserMgr);
			if (strFriend.equals(""))
			{
				textSelectedFriends.setText(getResources().getString(R.string.add_friends));
				textAddFriendsMustSel.setVisibility(View.VISIBLE);
			}
			else
			{
				textSelectedFriends.setText(strFriend);
				textAddFriendsMustSel.setVisibility(View.GONE);	
			}
		}
		else if (resultCode == Constants.SELECT_DESTINATION)
		{
			//设置目的地
			Typedef.HistoryDestination value = CacheFile.GetShareLastSelectedDes(this);
			if (value != null) {
				desGeoPoint = value.geoPoint;
				strDesName = value.strDesName;
			}else {
				desGeoPoint = null;
				strDesName = "";
			}

			// Unlike onCreate, an empty name here resets the button to its default text, so a
			// cleared destination is visibly removed.
			if (strDesName == null || strDesName.equals("")) {
				btn_des.setText(getResources().getString(R.string.btn_des));
			}
			else
			{
				String strShowDes = getResources().getString(R.string.show_des);
				strShowDes += strDesName;		//加上目的地
				btn_des.setText(strShowDes);
			}
		}
		else if (resultCode == Constants.LEAVE_MESSAGE)
		{
			//设置留言
			strMessage = CacheFile.GetShareLastSelectedMsg(this);
			if (strMessage == null || strMessage.isEmpty()) {
				btn_message.setText(getResources().getString(R.string.btn_chat));
			}
			else
			{
				String strLeaveMsg = getResources().getString(R.string.show_msg);
				strLeaveMsg += strMessage;
				btn_message.setText(strLeaveMsg);
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		//触发onCreateOptionsMenu事件，刷新按钮
		ShareActivity.this.supportInvalidateOptionsMenu();
		
		//设置网络错误
		RefreshDatalinkError();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	public boolean onCreateOptionsMenu(final Menu menu){
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.common, menu);
		MenuItem menuOk = menu.findItem(R.id.action_OK);
		//自定义ActionView
		RelativeLayout layout = (RelativeLayout) MenuItemCompat.getActionView(menuOk);
		
		// Any exception while colouring the title is only logged.
		try
		{
			TextView title = (TextView)layout.findViewById(R.id.text_ok);
			//如果没有选择好友，OK按钮变灰
			String strFriend = CacheFile.GetShareCurSelectedFriends(this, app.mUserMgr);
			
			if (strFriend.equals(""))
			{
				menuOk.setEnabled(false);
				title.setTextColor(getResources().getColor(R.color.gray));
			}
			else
			{
				menuOk.setEnabled(true);
				title.setTextColor(getResources().getColor(R.color.white));
			}	
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					// Rechecks the cache and does nothing when no friend is picked.
					String strFriend = CacheFile.GetShareCurSelectedFriends(ShareActivity.this, app.mUserMgr);
					if (!strFriend.isEmpty()) {
						ArrayList<String> arrayZhiwei = null;
						List<Contact.ContactInfo> arrayPhone = null;
						Contact.AppInfo arrayApp = null;
	
						//选择了指尾好友
						arrayZhiwei = CacheFile.GetLastSelectedZhiweiFriends(ShareActivity.this, true, app.mUserMgr);
	
						//选择了手机好友
						arrayPhone = CacheFile.GetLastSelectedPhoneContacts(ShareActivity.this, true);
	
						//选择的第三方应用好友
						arrayApp = CacheFile.GetLastSelectedApp(ShareActivity.this, true);
	
						// Stores the current Zhiwei friends, phone contacts and app picks as
						// recent contacts before finishing.
						CacheFile.SaveRecentContacts(ShareActivity.this, arrayZhiwei, arrayPhone, arrayApp, true, app.mUserMgr);
	
	
						Intent intent = new Intent();
						intent.putExtra("app_selected", true);
						// Result code SHARE with app_selected tells the caller that a share target
						// was chosen.
						setResult(Constants.SHARE, intent);
	
						finish();
					}
			}
		});
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				finish();
				break;
			}
			case R.id.action_OK: {
				//分享共享好友
				String strFriend = CacheFile.GetShareCurSelectedFriends(this, app.mUserMgr);
				if (!strFriend.isEmpty()) {
					ArrayList<String> arrayZhiwei = null;
					List<Contact.ContactInfo> arrayPhone = null;
					Contact.AppInfo arrayApp = null;

					//选择了指尾好友
					arrayZhiwei = CacheFile.GetLastSelectedZhiweiFriends(ShareActivity.this, true, app.mUserMgr);

					//选择了手机好友
					arrayPhone = CacheFile.GetLastSelectedPhoneContacts(ShareActivity.this, true);

					//选择的第三方应用好友
					arrayApp = CacheFile.GetLastSelectedApp(ShareActivity.this, true);

					CacheFile.SaveRecentContacts(ShareActivity.this, arrayZhiwei, arrayPhone, arrayApp, true, app.mUserMgr);


					Intent intent = new Intent();
					intent.putExtra("app_selected", true);
					setResult(Constants.SHARE, intent);

					finish();
				}

				break;
			}
			default:
				break;
		}
		return true;
	}
}
