/*
 * Settings screen that edits the local nickname and portrait, four on/off preferences, and entry
 * points to the about, rating, exit and offline-map screens. onCreateView loads the current
 * values. The switches write their preference as soon as they are clicked. The portrait is kept in
 * a static bitmap that SetPicToView replaces with a size-checked image and shows through a handler
 * message. DoSave, also run from onStop, writes the photo, the switches and a valid, changed
 * nickname, then reports to the listener set by SetCallback. The static bitmap is recycled on save
 * and detach and reloaded from storage when it is next needed.
 */
package com.dratedor.yijian;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dratedor.yijian.manager.T3dAppManager;
import com.dratedor.yijian.qqSwitchButton.SwitchButton;
import com.dratedor.yijian.sendUtility.Contact;

import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * 
 */
public class SettingFragment extends Fragment {
	
	/**
	 * Static, so it is shared by every instance and outlives the view. It is recycled and set to
	 * null in DoSave after a new photo is stored, and recycled in onDetach; onResume reloads it
	 * when it is null or recycled.
	 */
	static Bitmap img = null;
	private EditText mTextViewNickNameSetting;
	private MyImageView mImageViewNickSetting;
    private SwitchButton mSwitchSound, mSwitchVibrate, mSwitchArrivalStop, mSwitchBackgroundRecv;
    private RelativeLayout btn_about, btn_score, btn_exit;
	private String curNickName;
	private Activity activity;
	private OnSettingFragmentListener listener;
	private Handler mainHandler;
	/**
	 * Set only when handler message 3 shows a new picture, so DoSave stores the photo only after a
	 * real selection.
	 */
	private boolean bImgChanged = false;
	MainApplication app;
	
	
	/**
	 * Use this factory method to create a new instance of this fragment.
	 * 
	 * @return A new instance of fragment SettingFragment.
	 */
	public static SettingFragment newInstance() {
		// The arguments bundle is empty, and onCreate reads nothing from it.
		SettingFragment fragment = new SettingFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	public SettingFragment() { 
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		/*
		 * The file layout that is currently displayed
		 */
		
        View view = inflater.inflate(R.layout.fragment_setting, container, false);
        // activity is assigned in onAttach, which runs before onCreateView, so it is set by the
        // time it is used here.
        app = (MainApplication) activity.getApplication();

        mTextViewNickNameSetting  = (EditText) view.findViewById(R.id.textview_NickNameSetting);
		
		MyLocalAccount localAccount = new MyLocalAccount();
		curNickName = localAccount.GetNickName(activity); //从系统得到昵称，不会变空
		mTextViewNickNameSetting.setText(curNickName); //显示最新的昵称
		// Puts the cursor at the end of the existing nickname.
		mTextViewNickNameSetting.setSelection(curNickName.length());
		TextView txtValidNotice = (TextView)view.findViewById(R.id.text_nickname_error);
		// The watcher is given the field, the error text, Constants.NICKNAME_LENGTH and
		// View.INVISIBLE, and it works on the error text while the user types.
		mTextViewNickNameSetting.addTextChangedListener(new MaxLenghtWatch(mTextViewNickNameSetting,txtValidNotice,Constants.NICKNAME_LENGTH,View.INVISIBLE));
		
		mImageViewNickSetting  = (MyImageView) view.findViewById(R.id.imgview_NickSetting);		
				
		// A bitmap that is already in memory, such as one just chosen, is kept instead of being
		// reloaded from storage.
		if (img == null) //要判断当前界面是从历史记录中调取的情况
			img = MyLocalAccount.GetPhoto(activity); //从系统得到图片
		// The image is cleared first so that no earlier bitmap stays shown when img is null.
		mImageViewNickSetting.setImageBitmap(null);
		if (img != null)
			mImageViewNickSetting.setImageBitmap(img); //显示最新的图片
		
		mSwitchSound = (SwitchButton) view.findViewById		(R.id.btn_sound);
	    mSwitchVibrate = (SwitchButton) view.findViewById	(R.id.btn_vibrate);
	    mSwitchArrivalStop = (SwitchButton) view.findViewById (R.id.btn_arrival_stop);
	    mSwitchBackgroundRecv = (SwitchButton) view.findViewById (R.id.btn_background_recv);
	    
    	// The switches start from the stored configuration; the click listeners below save each
    	// change at once, and DoSave saves all four again.
    	mSwitchSound.setChecked(MyConfigurationFile.GetIfSound(activity));
	    mSwitchVibrate.setChecked(MyConfigurationFile.GetIfVibrate(activity));
	    mSwitchArrivalStop.setChecked(MyConfigurationFile.GetIfArrivalStop(activity));
	    mSwitchBackgroundRecv.setChecked(MyConfigurationFile.GetIfReceiveMessage(activity));
	    
	    mSwitchSound.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				MyConfigurationFile.SetIfSound(activity, mSwitchSound.isChecked());
			}
		});
	    
	    mSwitchVibrate.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				MyConfigurationFile.SetIfVibrate(activity, mSwitchVibrate.isChecked());	
			}
		});
	    
	    mSwitchArrivalStop.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				MyConfigurationFile.SetIfArrivalStop(activity, mSwitchArrivalStop.isChecked());
			}
		});
	    
	    mSwitchBackgroundRecv.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				MyConfigurationFile.SetIfReceiveMessage(activity, mSwitchBackgroundRecv.isChecked());
			}
		});
		
        btn_about = (RelativeLayout)view.findViewById(R.id.layout_about);
        btn_about.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onAbout();
			}
		});
        
        // The rating row gets a click handler only when at least one app market is found;
        // otherwise its text is greyed out, it stays inert, and btn_score stays null.
        T3dAppManager appManager = new T3dAppManager();
		List<Contact.AppInfo> mlstAppInfos = appManager.getAppMarketsList(activity); //获取应用商店列表
		if (mlstAppInfos != null && mlstAppInfos.size() > 0) {
			btn_score = (RelativeLayout)view.findViewById(R.id.layout_score);
	        btn_score.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if (listener != null)
						listener.onScore();
				}
			});
		}
		else
		{
			TextView text_score = (TextView)view.findViewById(R.id.text_score);
			ColorStateList csl = activity.getResources().getColorStateList(R.color.gray);
			text_score.setTextColor(csl);
		}

        btn_exit = (RelativeLayout)view.findViewById(R.id.layout_exit);
        btn_exit.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onExit();
			}
		});
        

    	// Only code 3 is handled: it shows the static img and marks it as changed; any other code
    	// is ignored.
    	mainHandler = new Handler(){ //一帧时间后再设置，否则显示不出图
    		
            @Override  
            public void handleMessage(Message msg) {  
                switch	(msg.what) {  
                
	                case 3: //设置头像
			  			if (img != null) {
			  				bImgChanged = true;
			  				mImageViewNickSetting.setImageBitmap(null);
			  				mImageViewNickSetting.setImageBitmap(img);
			  				mImageViewNickSetting.invalidate();
			  			}
			  			break;
			  		default:
			  			break;
		  	}  
        }};
        
		// Tapping the portrait starts the image selection; the chosen image comes back through
		// SetPicToView.
		ImgSelectionOnClickListener listenerPortrait = new ImgSelectionOnClickListener(activity);  
		mImageViewNickSetting.setOnClickListener(listenerPortrait);
	
		RelativeLayout offlinemgr = (RelativeLayout)view.findViewById(R.id.layout_offline_map);
		offlinemgr.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(activity, OfflineMapActivity.class);
				// Launched from the fragment with Constants.SETTING_ACTIVITY as the request code,
				// so the result comes back to this fragment.
				startActivityForResult(intent, Constants.SETTING_ACTIVITY);
			}		
		});
        
		return view;
	}
	
	/**
	 * Takes the finished image from ImgSelect; if it is null, nothing changes. An image larger
	 * than 128 in either side, such as 300×100, is passed to CreateScaledBitmap with 128×128; an
	 * image of 100×100 is kept as it is.
	 */
	public void SetPicToView() {
		
		Bitmap tempImg = ImgSelect.GetFinalImg();
		if (tempImg != null) {
			img = tempImg;
			if (img != null && img.getHeight() > 0 && img.getWidth() > 0) {
				if (img.getHeight() > 128 ||
					img.getWidth() > 128) {
					img = ImageProcess.CreateScaledBitmap(img, 128,
									   128, true);
				}
				// With a delay of zero the message still goes through the handler queue, so the
				// image is shown in a later pass on the handler's thread rather than in this call.
				mainHandler.sendEmptyMessageDelayed(3, 0);
			}
		}
	}
	
	/**
	 * Always returns true. The nickname is left unsaved when it is empty or longer than
	 * Constants.NICKNAME_LENGTH; the photo is saved only when bImgChanged is set.
	 */
	public boolean DoSave() {
		String strNickName = mTextViewNickNameSetting.getText().toString();
		boolean bNeedSaveName =true;
		if (strNickName.equals(""))
		{
			bNeedSaveName = false;
		}
		if (strNickName.length() > Constants.NICKNAME_LENGTH)
		{
			bNeedSaveName = false;
		}

		//保存新头像.
		if (img != null && bImgChanged)
		{
			// After saving, the bitmap is recycled and img is set to null, and the photo is read
			// back from storage further down so the view never keeps the recycled bitmap.
			MyLocalAccount.SavePhoto(activity, img);
			img.recycle();
			img = null;
		}
    	else
    		bImgChanged = false;
		
		MyConfigurationFile.SetIfSound(activity, mSwitchSound.isChecked());
	    MyConfigurationFile.SetIfVibrate(activity, mSwitchVibrate.isChecked());
	    MyConfigurationFile.SetIfReceiveMessage(activity, mSwitchBackgroundRecv.isChecked());
	    MyConfigurationFile.SetIfArrivalStop(activity, mSwitchArrivalStop.isChecked());

		
		//保存新昵称，需要和原来的相比较，否则会将空昵称保存
		boolean bNicknameChanged = true;
		// bNicknameChanged ends up true only for a valid name that differs from curNickName; for
		// example, "Tom" changed to "Tim" is saved, while an empty field is not.
		if (bNeedSaveName)
			if (curNickName != null && strNickName!=null)
				if (curNickName.equals(strNickName))
					bNicknameChanged = false;
		if(!bNeedSaveName)
			bNicknameChanged = false;

		if (bNicknameChanged)
		{
			MyLocalAccount.SaveNickName(activity, strNickName);
			curNickName = strNickName;
		}
		
		// bImgChanged is reset only after this call, so the listener still learns whether the
		// portrait changed.
		if (listener != null)
			listener.onSettingSaved(bNicknameChanged, bImgChanged);
		
		if (img == null)
			img = MyLocalAccount.GetPhoto(activity); //必须重读才能显示出头像
		mImageViewNickSetting.setImageBitmap(null);
		if (img != null)
			mImageViewNickSetting.setImageBitmap(img); //必须重读才能显示出头像
		
		bImgChanged = false;
		return true;
	}
	
	public void SetCallback(OnSettingFragmentListener callback) {	
			listener = callback;
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;

	}

	@Override
	public void onResume() {
		super.onResume();
		// The image is reloaded when it was recycled by DoSave or onDetach, so a recycled bitmap
		// is never put on the view.
		if (img==null || img.isRecycled()) //图片为空或已回收时要重载
			img = MyLocalAccount.GetPhoto(activity);
		mImageViewNickSetting.setImageBitmap(null);
		if (img != null && !img.isRecycled())
			mImageViewNickSetting.setImageBitmap(img); //必须重读才能显示出头像
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Leaving the screen saves the settings, so callers do not have to call DoSave themselves.
		DoSave();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();	
		// img is static, so this frees the bitmap shared by every instance; it is read again from
		// storage when a view next needs it.
		if (img!=null && !img.isRecycled())
		{
			img.recycle(); //此处要回收
		}
	}

	
	/*
	 * Interaction
	 */
	public interface OnSettingFragmentListener {
		/**
		 * Gets whether DoSave stored a new nickname and whether the portrait changed.
		 */
		void onSettingSaved(boolean isNicknameUpdated, boolean isPortraitChanged);
		void onAbout();
		void onExit();
		void onScore();
	}

}
