/*
 * Lets the user pick friends, a fixed destination and an optional message of up to 50 characters
 * before sharing a static location. The friends and destination screens store their choices in
 * CacheFile, and this activity rereads CacheFile on create, on each returned result and on
 * confirm. Both picker screens are started with request code 22 and are told apart on return by
 * result code SELECT_FRIEND (friends) or SELECT_DESTINATION (destination). The OK action is
 * enabled only when CacheFile holds both friends and a destination. Confirming saves recent
 * contacts, stores the chosen place with the message, returns result code 22 with an
 * app_selected flag and finishes.
 */
package com.dratedor.yijian;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dratedor.yijian.manager.ActionBarManager;
import com.dratedor.yijian.mymap.MyGeoPoint;
import com.dratedor.yijian.mymap.MyPoiInfo;
import com.dratedor.yijian.sendUtility.Contact;

import java.util.ArrayList;
import java.util.List;

/**
 * 分享静态位置
 */
public class CreateStaticLocationActivity extends BaseActivity {
	/**
	 * Destination last read from CacheFile; null when none is stored, which keeps the must-select
	 * hint visible.
	 */
	MyGeoPoint desGeoPoint;
	String strDesName = null;
	/**
	 * Message carried by the stored destination; on confirm it is replaced by the text in edit_msg
	 * while the message row is shown.
	 */
	String strMessage = null;
	TextView textSelectedFriends = null;
	TextView btn_des = null;
	TextView textSelectedFriendsMustSel = null;
	TextView textDesMustSel = null;
	RelativeLayout layoutAddFriend = null;
	RelativeLayout layoutDes = null;

	/**
	 * Gives access to mUserMgr, which every CacheFile friend lookup needs.
	 */
	MainApplication app;
	// 留言
	EditText edit_msg;
	// 留言
	LinearLayout lin_msg;

	/**
	 * Builds the form from cached state; each row is filled in before its click listener is set to
	 * open the matching picker.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_static_location);

		ActionBarManager.SetMyActionBar(this);
		ActionBarManager.SetDisplayHomeAsUpEnabled(this, true,
				new ActionBarManager.OnBackButtonClickListener() {
					@Override
					public void onClicked() {
						finish();
					}
				});
		ActionBarManager.SetTitle(this,
				R.string.title_activity_create_static_location);

		app = (MainApplication) getApplication();

		// 取出最后一次选择的静态地址
		Typedef.HistoryDestination des = CacheFile
				.GetLastSelectedStaticLoc(CreateStaticLocationActivity.this);
		// A stored destination restores point, name and message; without one the name is set to
		// empty so the later check shows the must-select hint.
		if (des != null) {
			desGeoPoint = des.geoPoint;
			strDesName = des.strDesName;
			strMessage = des.msg;
		} else {
			desGeoPoint = null;
			strDesName = "";
		}

		layoutAddFriend = (RelativeLayout) findViewById(R.id.linear_add_friend);
		layoutDes = (RelativeLayout) findViewById(R.id.linear_des);

		textSelectedFriendsMustSel = (TextView) findViewById(R.id.text_addfriends_must_select);
		textDesMustSel = (TextView) findViewById(R.id.text_des_must_select);
		textSelectedFriends = (TextView) findViewById(R.id.text_selectedfriends);
		String strFriend = CacheFile.GetShareCurSelectedFriends(
				CreateStaticLocationActivity.this, app.mUserMgr);
		// An empty string from CacheFile means no friend is selected, so the row shows the
		// add-friends prompt and the required marker.
		if (strFriend.equals("")) {
			textSelectedFriends.setText(getResources().getString(
					R.string.add_friends));
			textSelectedFriendsMustSel.setVisibility(View.VISIBLE);
		} else {
			textSelectedFriends.setText(strFriend);
			textSelectedFriendsMustSel.setVisibility(View.GONE);
		}
		layoutAddFriend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(CreateStaticLocationActivity.this,
						SelectFriendsActivity.class);
				// SHARE tells the friends screen it is choosing for a share; its return is handled
				// in onActivityResult under result code SELECT_FRIEND.
				intent.putExtra("SHARE", true);
				startActivityForResult(intent, 22);
			}
		});

		// 查看时friend不能修改
		Intent intent = getIntent();
		if (null != intent) {
			Bundle bun = intent.getExtras();
			if (null != bun) {
				// Only a present extras bundle reaches this check, and a missing clickable key
				// reads as false, so any extras without the key also lock the friends text; with
				// no extras at all it stays enabled.
				boolean bEnable = bun.getBoolean("clickable");
				if (!bEnable) {
					layoutAddFriend.setOnClickListener(null);
					textSelectedFriends.setClickable(false);
					textSelectedFriends.setFocusable(false);
					textSelectedFriends.setFocusableInTouchMode(false);
				}
			}
		}

		btn_des = (TextView) findViewById(R.id.btn_des);
		// The destination counts as chosen only with a non-empty name and a point; then the button
		// shows the location label followed by the name.
		if (strDesName == null || strDesName.isEmpty() || desGeoPoint == null) {
			textDesMustSel.setVisibility(View.VISIBLE);
		} else {
			String strShowDes = getString(R.string.location);
			strShowDes += strDesName;
			btn_des.setText(strShowDes);
			textDesMustSel.setVisibility(View.GONE);
		}
		layoutDes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(CreateStaticLocationActivity.this,
						SelectDestinationActivity.class);
				// StaticLoc asks the destination screen for a fixed place; its return comes back
				// with result code SELECT_DESTINATION.
				intent.putExtra("StaticLoc", true);
				startActivityForResult(intent, 22);
			}
		});

		// 留言
		edit_msg = (EditText) findViewById(R.id.edit_message);
		TextView text_error = (TextView) findViewById(R.id.text_error);
		// The 50 here matches the length limit that both OK handlers enforce before saving the
		// message.
		edit_msg.addTextChangedListener(new MaxLenghtWatch(edit_msg, text_error,
				Constants.MSG_LENGTH, View.GONE));
		edit_msg.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// 此处为失去焦点时的处理内容
				if (!hasFocus) {
					// Hides the soft keyboard once the message box loses focus.
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0); // 隐藏键盘
					}
				}
			}
		});
		lin_msg = (LinearLayout) findViewById(R.id.lin_msg);
		// The message row starts out visible only when the cached destination already carries a
		// message.
		if (strMessage != null && !strMessage.isEmpty()) {
			edit_msg.setText(strMessage);
			lin_msg.setVisibility(View.VISIBLE);
		} else {
			lin_msg.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Rebuilds the options menu on every resume so the OK state reflects selections made in
		// other screens.
		supportInvalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The OK item uses a custom action view. Its enabled look is therefore set by text colour,
		// and taps on that view need their own listener, which repeats the confirm steps of
		// onOptionsItemSelected.
		getMenuInflater().inflate(R.menu.common, menu);

		MenuItem itemok = menu.findItem(R.id.action_OK);
		RelativeLayout rLayout = (RelativeLayout) MenuItemCompat
				.getActionView(itemok);
		try {
			TextView textok = (TextView) rLayout.findViewById(R.id.text_ok);

			// OK is enabled with white text only when both a friend selection and a static
			// destination are cached; otherwise it is disabled and grey.
			if (!CacheFile.GetShareCurSelectedFriends(
					CreateStaticLocationActivity.this,
					app.mUserMgr).equals("")
					&& CacheFile.GetLastSelectedStaticLoc(this) != null) {
				itemok.setEnabled(true);
				textok.setTextColor(getResources().getColor(R.color.white));
			} else {
				itemok.setEnabled(false);
				textok.setTextColor(getResources().getColor(R.color.gray));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		rLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (!CacheFile.GetShareCurSelectedFriends(
						CreateStaticLocationActivity.this,
						app.mUserMgr).isEmpty() && CacheFile.GetLastSelectedStaticLoc(CreateStaticLocationActivity.this) != null) {
					// The message is read only while its row is visible; over 50 characters the
					// tap is ignored and the screen stays open.
					if (lin_msg.isShown()) {
						strMessage = edit_msg.getText().toString();
						if (strMessage.length() > Constants.MSG_LENGTH) {
							return;
						}
					}

					// The friend IDs, phone contacts and app selected for this share are saved
					// together as recent contacts.
					ArrayList<String> lstIDs = CacheFile
							.GetLastSelectedZhiweiFriends(
									CreateStaticLocationActivity.this, true,
									app.mUserMgr);
					List<Contact.ContactInfo> lstPhones = CacheFile
							.GetLastSelectedPhoneContacts(
									CreateStaticLocationActivity.this, true);
					Contact.AppInfo appInfo = CacheFile
							.GetLastSelectedApp(
									CreateStaticLocationActivity.this, true);
					CacheFile.SaveRecentContacts(
							CreateStaticLocationActivity.this, lstIDs,
							lstPhones, appInfo, true, app.mUserMgr);

					Typedef.HistoryDestination des = CacheFile
							.GetLastSelectedStaticLoc(CreateStaticLocationActivity.this);
					// Without a cached destination there is nothing to send: the screen stays
					// open, as its greyed OK says.
					if (des == null) {
						return;
					} else {
						Intent intent = new Intent();
						intent.putExtra("app_selected", true);
						setResult(22, intent);

						// The cached destination is copied into a MyPoiInfo and stored as the
						// current static location together with the message.
						des.msg = strMessage;
						MyPoiInfo poiInfo = new MyPoiInfo();
						poiInfo.address = des.strAddr;
						poiInfo.name = des.strDesName;
						poiInfo.PoiPt = des.geoPoint;

						CacheFile.SetCurSelectedStaticLoc(
								CreateStaticLocationActivity.this, poiInfo,
								strMessage);
					}

					finish();
				}
			}
		});

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		// Same confirm steps as the action view's listener: nothing happens until a place is
		// chosen.
		case R.id.action_OK:
			if (!CacheFile.GetShareCurSelectedFriends(
					CreateStaticLocationActivity.this,
					app.mUserMgr).isEmpty() && CacheFile.GetLastSelectedStaticLoc(this) != null) {
				if (lin_msg.isShown()) {
					strMessage = edit_msg.getText().toString();
					if (strMessage.length() > Constants.MSG_LENGTH) {
						// An overlong message falls through to the superclass without saving or
						// finishing.
						return super.onOptionsItemSelected(item);
					}
				}

				ArrayList<String> lstIDs = CacheFile
						.GetLastSelectedZhiweiFriends(
								CreateStaticLocationActivity.this, true,
								app.mUserMgr);
				List<Contact.ContactInfo> lstPhones = CacheFile
						.GetLastSelectedPhoneContacts(
								CreateStaticLocationActivity.this, true);
				Contact.AppInfo appInfo = CacheFile.GetLastSelectedApp(
						CreateStaticLocationActivity.this, true);
				CacheFile.SaveRecentContacts(CreateStaticLocationActivity.this,
						lstIDs, lstPhones, appInfo, true, app.mUserMgr);

				Intent intent = new Intent();
				intent.putExtra("app_selected", true);
				setResult(22, intent);

				Typedef.HistoryDestination des = CacheFile
						.GetLastSelectedStaticLoc(CreateStaticLocationActivity.this);
				des.msg = strMessage;
				MyPoiInfo poiInfo = new MyPoiInfo();
				poiInfo.address = des.strAddr;
				poiInfo.name = des.strDesName;
				poiInfo.PoiPt = des.geoPoint;
				CacheFile.SetCurSelectedStaticLoc(
						CreateStaticLocationActivity.this, poiInfo, strMessage);

				finish();
			}
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code SELECT_FRIEND comes from the friends screen and SELECT_DESTINATION from the
		// destination screen; the request code is not checked because both pickers use 22.
		if (resultCode == Constants.SELECT_FRIEND) {
			// 选择朋友
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Rereads the friend summary from CacheFile, since the picker stores its
					// choice there rather than in the returned intent.
					String strFriend = CacheFile.GetShareCurSelectedFriends(
							CreateStaticLocationActivity.this, app.mUserMgr);
					if (strFriend.equals("")) {
						textSelectedFriends
								.setText(getResources().getString(
										R.string.add_friends));
						textSelectedFriendsMustSel
								.setVisibility(View.VISIBLE);
					} else {
						textSelectedFriends.setText(strFriend);
						textSelectedFriendsMustSel.setVisibility(View.GONE);
					}
				}
			});
		} else if (resultCode == Constants.SELECT_DESTINATION) {
			// 选择目的地
			Typedef.HistoryDestination des = CacheFile
					.GetLastSelectedStaticLoc(CreateStaticLocationActivity.this);
			if (des != null) {
				desGeoPoint = des.geoPoint;
				strDesName = des.strDesName;
				strMessage = des.msg;

				// 留言
				if (strMessage != null && !strMessage.isEmpty()) {
					edit_msg.setText(strMessage);
					lin_msg.setVisibility(View.VISIBLE);
				}
			} else {
				// With no cached destination, point, name and message are all cleared, so the row
				// falls back to the select-location prompt.
				desGeoPoint = null;
				strDesName = "";
				strMessage = "";
			}

			if (strDesName != null && !strDesName.equals("")) {
				String strShowDes = getString(R.string.location);
				strShowDes += strDesName;
				btn_des.setText(strShowDes);
				textDesMustSel.setVisibility(View.GONE);
			} else {
				btn_des.setText(getResources().getString(
						R.string.text_select_location));
				textDesMustSel.setVisibility(View.VISIBLE);
			}

			// 留言
			if (strMessage != null && !strMessage.isEmpty()) {
				edit_msg.setText(strMessage);
				lin_msg.setVisibility(View.VISIBLE);
			} else {
				lin_msg.setVisibility(View.GONE);
			}
		}
	}
}
