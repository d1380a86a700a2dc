/*
 * Settings screen for the nickname, profile photo and four switches (sound, vibrate, arrival stop,
 * background receive), loaded in onCreate from MyLocalAccount and MyConfigurationFile. A new photo
 * reaches the view through onActivityResult: the gallery or camera result is sent to ImgSelect's
 * crop step, and the crop result reaches SetPicToView. SetPicToView stores the bitmap in the
 * static img and posts message 3 to redraw. The back key, the home button and the OK action all
 * validate the nickname. On success they save the photo, switches and nickname, return result
 * SETTING_ACTIVITY with flag extras, and finish. On an invalid nickname they leave the screen open.
 */
package com.dratedor.yijian;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.jraf.android.backport.switchwidget.Switch;

public class SettingActivity extends BaseActivity {

	private EditText mTextViewNickNameSetting;
	private MyImageView mImageViewNickSetting;
	private Switch mSwitchBackgroundRecv;
	private Switch mSwitchSound;
	private Switch mSwitchVibrate;
	private Switch mSwitchArrivalStop;
	MainApplication app;
	/**
	 * Static, so it outlives this activity instance. onCreate reuses it when non-null, and a
	 * successful save recycles it and sets it to null so the next screen reloads the stored photo.
	 */
	static Bitmap img = null;
	/**
	 * Set only when message 3 shows a newly cropped picture; it decides whether the photo is saved
	 * and whether PhotoSaved is reported.
	 */
	private boolean bImgChanged = false;
	/**
	 * The nickname at open, compared on save so that an unchanged name is not stored again.
	 */
	private String curNickName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_setting);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		app = (MainApplication) this.getApplication();

		mTextViewNickNameSetting = (EditText) findViewById(R.id.textview_NickNameSetting);
		
		MyLocalAccount localAccount = new MyLocalAccount();
		curNickName = localAccount.GetNickName(this);
		mTextViewNickNameSetting.setText(curNickName);
		mTextViewNickNameSetting.setSelection(curNickName.length());
		
		TextView textView = (TextView) findViewById(R.id.text_nickname_error);
		// The 10 here matches the length limit enforced on save.
		mTextViewNickNameSetting.addTextChangedListener(new MaxLenghtWatch(mTextViewNickNameSetting,
				textView, Constants.NICKNAME_LENGTH, View.INVISIBLE));

		mImageViewNickSetting = (MyImageView) findViewById(R.id.imgview_NickSetting);
		
		if (img == null) {
			img = MyLocalAccount.GetPhoto(this);
		}
		mImageViewNickSetting.setImageBitmap(null);
		if (img != null && !img.isRecycled()) {
			mImageViewNickSetting.setImageBitmap(img);
		}
		
		mSwitchSound = (Switch) findViewById(R.id.btn_sound);
		mSwitchVibrate = (Switch) findViewById(R.id.btn_vibrate);
		mSwitchArrivalStop = (Switch)findViewById(R.id.btn_arrival_stop);
		mSwitchBackgroundRecv = (Switch)findViewById(R.id.btn_background_recv);
		mSwitchSound.setChecked(MyConfigurationFile.GetIfSound(SettingActivity.this));
		mSwitchVibrate.setChecked(MyConfigurationFile.GetIfVibrate(SettingActivity.this));
		mSwitchArrivalStop.setChecked(MyConfigurationFile.GetIfArrivalStop(SettingActivity.this));
		mSwitchBackgroundRecv.setChecked(MyConfigurationFile.GetIfReceiveMessage(SettingActivity.this));
		
		// Assigns the mainHandler declared outside this class. Created on the UI thread in
		// onCreate, so message 3 updates the view on that thread.
		mainHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 3:
					// new photo selected: show it
					if (img != null) {
						bImgChanged = true;
						mImageViewNickSetting.setImageBitmap(null);
						mImageViewNickSetting.setImageBitmap(img);
						mImageViewNickSetting.invalidate();
					}
					break;
				}
			}
		};
		ImgSelectionOnClickListener listener = new ImgSelectionOnClickListener(
				this);
		mImageViewNickSetting.setOnClickListener(listener);
		
		Button offlinemgr = (Button)findViewById(R.id.btn_manage_offlinemap);
	    offlinemgr.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();  		
				
				intent.setClass(SettingActivity.this, OfflineMapActivity.class);
				SettingActivity.this.startActivityForResult(intent, Constants.SETTING_ACTIVITY);
			}
	    });
	}

	/**
	 * Takes the final cropped image and rejects zero-sized ones. If either side exceeds 128, it
	 * asks ImageProcess for 128 by 128: a 100x200 crop is scaled because its height is over 128,
	 * while a 128x128 crop is kept as is. Message 3 is then posted with no delay.
	 */
	public void SetPicToView() {

		Bitmap tempImg = ImgSelect.GetFinalImg();
		if (tempImg != null) {

			img = tempImg;
			if (img != null) {
				if (img.getHeight() <= 0 || img.getWidth() <= 0) {
					return;
				}
				if (img.getHeight() > 128 || img.getWidth() > 128) {
					Bitmap backimage = ImageProcess.CreateScaledBitmap(img,
							128, 128, true);
					img = backimage;
				}
				mainHandler.sendEmptyMessageDelayed(3, 0);
			}
		}

	}

	@Override
	protected void onActivityResult(int iRequestCode, int iResultCode,
			Intent data) {
		super.onActivityResult(iRequestCode, iResultCode, data);
		// Image picked from gallery
		if (iRequestCode == ImgSelect.REQUEST_PICK
				&& iResultCode == Activity.RESULT_OK) {
			if (data != null) {
				ImgSelect.startImageZoom(this, data.getData());
			}
		}
		// Cropped image ready
		if (iRequestCode == ImgSelect.REQUEST_ZOOM
				&& iResultCode == Activity.RESULT_OK) {
			
			SetPicToView();
			
			// Released only after SetPicToView has read GetFinalImg.
			ImgSelect.Release();
		}

		// Photo taken with camera
		if (iRequestCode == ImgSelect.REQUEST_CAMERA
				&& iResultCode == Activity.RESULT_OK) {
			ImgSelect.startImageZoom(this,
					Uri.fromFile(ImgSelect.GetTempFile()));

		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event){
		// Only the first back-key press is intercepted, and it is never passed to super. When
		// DoSave rejects the nickname it returns false and the activity stays open.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK 
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0) {
			return DoSave();	
		} else {
			return super.dispatchKeyEvent(event);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		outState.putBoolean("bImgChanged", bImgChanged);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		bImgChanged = savedInstanceState.getBoolean("bImgChanged", false);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Returns false when the nickname is empty (a hint toast is shown) or longer than 10
	 * characters (no message), so nothing is saved. Otherwise it saves everything, finishes, and
	 * returns true.
	 */
	public boolean DoSave() {
		String strNickName = mTextViewNickNameSetting.getText().toString();
		if (strNickName.equals("")) {
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.nickname_hint),
					Toast.LENGTH_SHORT).show();
		} else if (strNickName.length() <= Constants.NICKNAME_LENGTH) {
			// After saving, the bitmap is recycled and the static reference cleared. The else
			// branch resets the flag so PhotoSaved is not reported when there is no image.
			if (null != img && bImgChanged) {
				MyLocalAccount.SavePhoto(SettingActivity.this, img);
				img.recycle();
				img = null;
			} else {
				bImgChanged = false;
			}
			MyConfigurationFile.SetIfSound(this, mSwitchSound.isChecked());
			MyConfigurationFile.SetIfVibrate(this, mSwitchVibrate.isChecked());
			MyConfigurationFile.SetIfReceiveMessage(this, mSwitchBackgroundRecv.isChecked());
			MyConfigurationFile.SetIfArrivalStop(this, mSwitchArrivalStop.isChecked());
			
			boolean bNicknameChanged = true;
			// A null starting nickname counts as changed. For example, "abc" kept as "abc" saves
			// nothing and adds no NicknameSaved extra.
			if (null != curNickName && null != strNickName) {
				if (curNickName.equals(strNickName)) {
					bNicknameChanged = false;
				}
			}
			
			Intent intent = new Intent();
			intent.putExtra("SettingSaved", true);
			if (bNicknameChanged) {
				MyLocalAccount.SaveNickName(SettingActivity.this, strNickName);
				intent.putExtra("NicknameSaved", true);
			}
			if (bImgChanged) {
				intent.putExtra("PhotoSaved", true);
			}			
			// SettingSaved is always set; the other two extras appear only for what actually
			// changed.
			setResult(Constants.SETTING_ACTIVITY, intent);
						
			this.finish();
			
			return true;
		}
		return false;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Runs the same validation and save steps as DoSave inline; an empty or over-long nickname
		// leaves the screen open.
		case R.id.action_OK:
			String strNickName = mTextViewNickNameSetting.getText().toString();
			if (strNickName.equals("")) {
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.nickname_hint),
						Toast.LENGTH_SHORT).show();
			} else if (strNickName.length() <= Constants.NICKNAME_LENGTH) {
				if (null != img && bImgChanged) {
					MyLocalAccount.SavePhoto(SettingActivity.this, img);
					img.recycle();
					img = null;
				} else {
					bImgChanged = false;
				}
				MyConfigurationFile.SetIfSound(this, mSwitchSound.isChecked());
				MyConfigurationFile.SetIfVibrate(this, mSwitchVibrate.isChecked());
				MyConfigurationFile.SetIfReceiveMessage(this, mSwitchBackgroundRecv.isChecked());
				MyConfigurationFile.SetIfArrivalStop(this, mSwitchArrivalStop.isChecked());
				
				boolean bNicknameChanged = true;
				if (null != curNickName && null != strNickName) {
					if (curNickName.equals(strNickName)) {
						bNicknameChanged = false;
					}
				}
				
				Intent intent = new Intent();
				intent.putExtra("SettingSaved", true);
				if (bNicknameChanged) {
					MyLocalAccount.SaveNickName(SettingActivity.this, strNickName);
					intent.putExtra("NicknameSaved", true);
				}
				if (bImgChanged) {
					intent.putExtra("PhotoSaved", true);
				}			
				setResult(Constants.SETTING_ACTIVITY, intent);
							
				this.finish();
			}
			break;
		case android.R.id.home:
			// The result is ignored; an invalid nickname keeps the screen open, as with the back
			// key.
			DoSave();
			break;
		}
		
		// Returning true for every item means unrecognised menu items are never passed to super.
		return true;
	}
}
