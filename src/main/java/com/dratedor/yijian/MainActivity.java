/*
 * Hosts the app's main screen: a five-tab bottom bar that switches fragments, with a radial action
 * menu on the middle tab. It also routes links that come in by launch intent, new intent,
 * clipboard or local cache, and it runs upgrade checks and sends device statistics. A link is
 * first stored through CacheFile by SaveUnprocessedUri or ProcessClipboard. HandleUnprocessedItems
 * later reads it back and passes it to ProcessUrlsExceptRequestRunnable on the shared background
 * looper, which ends by posting message 6 to refresh UserFragment. The flags bAcceptShown and
 * bNicknameShown are shared by every path that opens the accept or nickname screen, so each screen
 * is started only once until its result or flag intent clears the flag.
 */
package com.dratedor.yijian;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dratedor.yijian.Database.UnprocessedItemDB;
import com.dratedor.yijian.manager.AccountManager;
import com.dratedor.yijian.manager.ActionBarManager;
import com.dratedor.yijian.manager.DataLinkManager;
import com.dratedor.yijian.manager.DeviceInfoManager;
import com.dratedor.yijian.manager.ItemsManager;
import com.dratedor.yijian.manager.LocationNotifyMgr;
import com.dratedor.yijian.manager.VersionManager;
import com.dratedor.yijian.mymap.CoordTransform;
import com.dratedor.yijian.mymap.MapUtil;
import com.dratedor.yijian.mymap.MyGeoPoint;
import com.dratedor.yijian.pathbutton.composerLayout;
import com.dratedor.yijian.sendUtility.Contact;
import com.dratedor.yijian.sendUtility.Sending;
import com.dratedor.yijian.server.AppVersion;
import com.dratedor.yijian.server.FriendShipsAPI;
import com.dratedor.yijian.server.LocationAPI;
import com.dratedor.yijian.server.Request;
import com.dratedor.yijian.server.ServerApiError;
import com.dratedor.yijian.server.Share;
import com.dratedor.yijian.server.ShareAPI;
import com.dratedor.yijian.server.StaticLocation;
import com.dratedor.yijian.server.StaticLocationAPI;
import com.dratedor.yijian.server.StatisticsApi;
import com.dratedor.yijian.server.User;
import com.dratedor.yijian.server.UserAPI;
import com.dratedor.yijian.server.UserInfo;
import com.dratedor.yijian.service.MainService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MainActivity extends BaseActivity {
	/**
	 * Each of the four menu listeners first calls HandleMenuState, which re-checks the tab that
	 * was active before the menu opened and so collapses the menu. For the share button, a result
	 * of Constants.SHARE under request code Constants.USER starts a share send in
	 * onActivityResult.
	 */
	private class MyMenuShareOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			HandleMenuState();
			Intent intentShare = new Intent(mActivity, ShareActivity.class);
			mActivity.startActivityForResult(intentShare, Constants.USER);
		}
	}
	
	/**
	 * Opens friend selection with SHARE set to false. A result of Constants.SELECT_FRIEND under
	 * Constants.USER is then sent as a request.
	 */
	private class MyMenuRequestOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			HandleMenuState();
			Intent intentRequest = new Intent(mActivity, SelectFriendsActivity.class);
			intentRequest.putExtra("SHARE", false);
			mActivity.startActivityForResult(intentRequest, Constants.USER);
		}
	}
	
	/**
	 * A result of 22 under Constants.USER from the static location screen is sent as STATIC_LOC.
	 */
	private class MyMenuLocationOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			HandleMenuState();
			Intent intent = new Intent();
			intent.setClass(mActivity, CreateStaticLocationActivity.class);
			mActivity.startActivityForResult(intent, Constants.USER);
		}
	}
	
	/**
	 * Uses its own request code, Constants.USER_ADD_FRIEND, so that onActivityResult can tell an
	 * invitation apart from a request even though both return SELECT_FRIEND.
	 */
	private class MyMenuInviteFriendOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			HandleMenuState();
			Intent intentSelectFriend = new Intent(mActivity, SelectFriendsActivity.class);
			intentSelectFriend.putExtra("AddFriend", true);
			mActivity.startActivityForResult(intentSelectFriend, Constants.USER_ADD_FRIEND);
		}
	}
	
	/**
	 * The radial menu is expanded when tab index 2 is checked and collapsed otherwise. Its isShow
	 * state tells HandleMenuState whether there is anything to close.
	 */
	composerLayout menuBtn;
	
	private MainActivity mActivity;
	private MainApplication mApp;
	private UpdatePopup updatePopup;//升级窗口
	private GpsStatusChangeReceiver mGpsStatusChangeReceiver;
	private WifiStatusChangeReciver mWifiStatusChangeRceiver;//wifi状态变化监听
	/**
	 * Row 0 holds the icon for the selected tab and row 1 the white icon for an unselected tab.
	 * Columns follow the tab index from 0 to 4.
	 */
	private final int[][] mImgIds = { { R.drawable.ui_navigation_friendloc,
			R.drawable.ui_navigation_myloc, R.drawable.ui_navigation_add,
			R.drawable.ui_navigation_sharehis, R.drawable.ui_navigation_setting },
			{ R.drawable.ui_navigation_friendloc_white,
					R.drawable.ui_navigation_myloc_white,
					R.drawable.ui_navigation_add_white,
					R.drawable.ui_navigation_sharehis_white,
					R.drawable.ui_navigation_setting_white } };
	/**
	 * Indexed by tab position in the order set in onCreate: 0 UserFragment, 1 MyLocationFragment,
	 * 2 MenuFragment, 3 ShareHistoryFragment, 4 SettingFragment. Every cast on
	 * mFragmentList.get(n) in this class depends on that order.
	 */
	private List<Fragment> mFragmentList = new ArrayList<Fragment>();
	private List<ImageView> mImgViews = new ArrayList<ImageView>();
	private List<TextView> mTxtViews = new ArrayList<TextView>();
	private MyFragementTabAdapter tabAdapter;
	private RadioGroup mRg = null;
	/**
	 * Holds the index of the checked tab, not a view id. It is set by the extra checked-change
	 * listener and read by onPrepareOptionsMenu and RefreshActionBarStatus.
	 */
	private int iCurrentFragmentId = 0;
	/**
	 * A single background looper created lazily by whichever of onSettingSaved, UploadDeviceInfo
	 * or HandleUnprocessedItems runs first, so the thread name depends on that caller. All later
	 * posts run one after another on the same thread, and onDestroy quits its looper.
	 */
	private Handler mThreadHandler = null;
	
	private ProcessIntentReceiver mIntentReceiver;
	
	private final String TAG = "MainActivity";
	
	 public String mCurChatUserID="";  //当前活动的聊天对象(UserID)
	 
	 private Sending mSend;	//发送短信或邮件
	 
	 private ErrorNotityReceiver mErrorNotifyReceiver;
	 
	/**
	 * Message codes handled by mainHandler. The literal 6 also appears there as the
	 * refresh-friends-list code, and HANDLERMSG_USER_DELETED is turned into it.
	 */
	public static final int EXIT = 4;
	public static final int HANDLERMSG_START_CHAT_ACTIVITY = 7;
	public static final int HANDLERMSG_USER_DELETED = 11;
	public final int REGIST_NETWORK_LISTENER = 5;
	public final int HANDLERMSG_GPS_CHANGED=13;	//GPS状态变化
	public final int HANDLERMSG_WIFI_CHANGED=14;	//WIFI状态变化
	private final int FORCE_UPGRADE=18;	//需要强制升级
	
	private ArrayList<UserInfo> mUsersList=null;
	
	private boolean bAcceptShown = false;	//是否已经显示"通过短信得到的参与链接"界面，防止多次显示
	/**
	 * Set by HandleUnprocessedItems when an account exists but its access token is empty. It is
	 * cleared, and the links are retried, when ProcessIntentReceiver gets
	 * android.intent.action.refreshItems.user.
	 */
	private boolean bUrlsWaitLogin = false;	// links saved before MainService has logged in wait for its refreshItems.user
	private boolean bNicknameShown = false;	//是否已经显示"填写用户名"界面，防止多次显示
	private boolean bForceGrade=false;		//是否强制升级
	/**
	 * Shown only while the menu tab (index 2) is current. A touch on it is consumed when
	 * HandleMenuState reports that the menu was open.
	 */
	private View popupBg;	//底部弹窗出现时界面blur的蒙层
	private LinearLayout menuLayout;
	
	/**
	 * The base callback does nothing. onCreate overrides it anonymously to track the tab, toggle
	 * the menu and refresh the action bar.
	 */
	public class OnRgsExtraCheckedChangedListener {
		public void OnRgsExtraCheckedChanged(RadioGroup radioGroup,
				int checkedId, int index) {
		}
	}

	/**
	 * Keeps fragment visibility, tab icons and label colors in step with the RadioGroup.
	 * currentTab and formerTab record the tab now shown and the one before it, and HandleMenuState
	 * reads formerTab to return from the menu tab.
	 */
	public class MyFragementTabAdapter {
		/** Fragment管理器 **/
		private List<Fragment> mFragments;

		private RadioGroup mRgs; // 底部按钮容器
		private int mFragContentId; // Fragment内容容器
		private int mMenuFragmentId; // menu容器

		private int currentTab = 0; // 默认进入第一个界面
		private int formerTab = 0; // 上一个界面
		private Activity mActivity;

		private OnRgsExtraCheckedChangedListener onRgsExtraCheckedChangedListener;

		/**
		 * Adds only fragment 0 to the content container here. The other fragments are added the
		 * first time their tab is checked. The RadioGroup is stored in the activity's mRg, which
		 * MyCheckedChangeListener reads.
		 */
		public MyFragementTabAdapter(Activity fragmentActivity,
				List<Fragment> fragments, int fragmentContentId,
				int menuFragmentId, RadioGroup rgs) {
			mFragments = fragments;
			mActivity = fragmentActivity;
			mRg = rgs;
			mFragContentId = fragmentContentId;
			mMenuFragmentId = menuFragmentId;

			FragmentTransaction ft = ((FragmentActivity) this.mActivity)
					.getSupportFragmentManager().beginTransaction();// 开启事务
			ft.add(mFragContentId, mFragments.get(0));
			ft.commit();

			MyCheckedChangeListener myCheckedChangeListener = new MyCheckedChangeListener();
			rgs.setOnCheckedChangeListener(myCheckedChangeListener);
		}

		/**
		 * 点击哪个切换底栏，显示哪个
		 * 
		 * @param idx
		 */
		private void showTab(int idx) {
			// Swaps the icon of the outgoing tab to its unselected drawable and the incoming one
			// to its selected drawable. For index 2 it changes icons only and leaves the fragments
			// as they are, so the previous content stays visible under the menu.
			mImgViews.get(currentTab).setImageBitmap(null);
			mImgViews.get(currentTab).setImageResource(mImgIds[1][currentTab]);
			mImgViews.get(idx).setImageBitmap(null);
			mImgViews.get(idx).setImageResource(mImgIds[0][idx]);
			// 点击后改变文字状态
			mTxtViews.get(currentTab).setTextColor(getResources().getColor(R.color.white));
			mTxtViews.get(idx).setTextColor(getResources().getColor(R.color.light_green));
			
			if (idx != 2) {
				// Commits one transaction per fragment, each with the animation for idx, showing
				// the target and hiding the rest.
				for (int i = 0; i < mFragments.size(); i++) {
					Fragment fragment = mFragments.get(i);
					FragmentTransaction ft = obtainFragmentTransaction(idx);// 开启一个事务

					if (idx == i) {
						ft.show(fragment);
					} else if (idx != 2) {
						ft.hide(fragment);
					}
					ft.commit();
				}
			}

			// Updating currentTab last matters: obtainFragmentTransaction compares against the old
			// currentTab to pick a direction.
			formerTab = currentTab;
			currentTab = idx;// 更新目标tab为当前tab
		}

		/**
		 * Chooses an animation by direction against currentTab. For example, with currentTab 1,
		 * index 3 slides in from the right and index 0 slides in from the left. Index 2 rises from
		 * the bottom. The caller must get the transaction before showTab updates currentTab.
		 */
		private FragmentTransaction obtainFragmentTransaction(int index) {
			FragmentTransaction ft = ((FragmentActivity) this.mActivity).getSupportFragmentManager().beginTransaction();//开启事务

			if (index == 2) {// 切换到第三个页面
				ft.setCustomAnimations(R.anim.in_from_bottom, R.anim.abc_fade_out);
			} else if (index > currentTab) {// 向右边的页面切换
				ft.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left);
			} else {// 向左边的页面切换
				ft.setCustomAnimations(R.anim.in_from_left, R.anim.out_to_right);
			}
			return ft;
		}

		public int getCurrentTab() {
			return currentTab;
		}

		public Fragment getCurrentFragment() {
			return mFragments.get(currentTab);
		}

		public OnRgsExtraCheckedChangedListener getOnRgsExtraCheckedChangedListener() {
			return onRgsExtraCheckedChangedListener;
		}

		public void setOnRgsExtraCheckedChangedListener(
				OnRgsExtraCheckedChangedListener onRgsExtraCheckedChangedListener) {
			this.onRgsExtraCheckedChangedListener = onRgsExtraCheckedChangedListener;
		}

		class MyCheckedChangeListener implements
				RadioGroup.OnCheckedChangeListener {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Finds the child whose id matches checkedId. Its position i is then used as both
				// the tab index and the fragment index, so the child order in tabs_rg must match
				// mFragmentList.
				for (int i = 0; i < mRg.getChildCount(); i++) {//所有tab总数
					if (mRg.getChildAt(i).getId() == checkedId) {//该tab被选择
						// For the menu tab, menuLayout becomes clickable so that a tap outside the
						// buttons closes the menu through HandleMenuState.
						if (i == 2) {
							menuLayout.setClickable(true);
							showTab(i);
						} else {
							menuLayout.setClickable(false);
							Fragment fragment = mFragments.get(i);
							FragmentTransaction ft = obtainFragmentTransaction(i);

							// Calls the outgoing fragment's onStop and the target's onResume
							// directly. A target that has not been added yet is added to its
							// container in the same transaction.
							getCurrentFragment().onStop(); // 停掉原来Fragment的生命周期
							if (fragment.isAdded()) {
								fragment.onResume(); // 启动目标tab的Fragment的onResume()的生命周期
							} else {
								if (i == 2) {
									ft.add(mMenuFragmentId, fragment);
								} else {
									ft.add(mFragContentId, fragment);
								}
							}

							showTab(i); // 显示目标tab
							ft.commit(); // 提交事务
						}

						// Passes i as both checkedId and index, so listeners receive the tab
						// position rather than the RadioButton view id.
						if (onRgsExtraCheckedChangedListener != null) {
							onRgsExtraCheckedChangedListener.OnRgsExtraCheckedChanged(group, i, i);
						}
					}

				}
			}

		}

	}

	/**
	 * Action-bar changes are posted with runOnUiThread, so the fragment may call this from any
	 * thread. Choosing a destination uses request code 8, and a SELECT_DESTINATION result leads to
	 * UpdateMyinfo.
	 */
	public class MyLocationFragmentListener implements MyLocationFragment.OnMyLocationListener {
		@Override
		public void SetVisibilityOfSupportActionBar(final boolean bVisible) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (bVisible) {
						getSupportActionBar().show();
					} else {
						getSupportActionBar().hide();
					}
				}
			});
		}
		
		@Override
		public void OnSelectMyDestination() {
			Intent intent = new Intent();
			intent.setClass(MainActivity.this, SelectDestinationActivity.class);
			intent.putExtra("my_destination", true);
			startActivityForResult(intent, 8);
		}
	}

	public class MySettingListener implements SettingFragment.OnSettingFragmentListener {

		/**
		 * Does nothing when neither the name nor the photo changed, or when there is no account.
		 * Otherwise the server update runs on mThreadHandler. The photo path is sent only when the
		 * photo changed, and Update is called only if GetAccountInfo refreshes mApp.mAccount
		 * successfully.
		 */
		@Override
		public void onSettingSaved(final boolean bNameSaved, final boolean bPhotoSaved) {
			if (bNameSaved || bPhotoSaved) {
				final MyLocalAccount localAccount = new MyLocalAccount();
				if (mApp.mAccount != null) {
					if (mThreadHandler == null) {
						HandlerThread thread = new HandlerThread("update_user");
						mApp.mLogPrinter.P("user", "new HandlerThread_update_user");
						thread.start();
						mThreadHandler = new Handler(thread.getLooper());
					}
					Runnable runnable1 = new Runnable() {
						@Override
						public void run() {
							if (mApp.mAccount != null) {
								UserAPI userAPI = new UserAPI(CacheFile.GetServiceAdress(), mApp.lTimeDiffWithServer);
								String strPhotoPath = null;
								if (bPhotoSaved) {
									strPhotoPath = MyLocalAccount.GetPhotoPath(getApplicationContext());
								}

								if (localAccount.GetAccountInfo(mApp, mApp.mAccount, null)) {
									userAPI.Update(mApp.mAccount.mAccessToken, mApp.mAccount.mUserNickName, strPhotoPath, mApp.mAccount);
								}
								
							}
						}
					};
					mThreadHandler.post(runnable1);
					
				}
			}
		}

		/**
		 * Routes exit through mainHandler so that the EXIT case can check active shares and
		 * requests before the process ends.
		 */
		@Override
		public void onExit() {
			mainHandler.sendEmptyMessage(EXIT);
		}

		/**
		 * Opens the market details page for this package in the store app the user picks. A null
		 * choice only dismisses the popup.
		 */
		@Override
		public void onScore() {
			final MarketAppPopupWindow marketAppPopupWindow = new MarketAppPopupWindow(mActivity);
			marketAppPopupWindow.Show(new MarketAppPopupWindow.onClickListener() {
				@Override
				public void onClicked(Contact.AppInfo appInfo) {
					marketAppPopupWindow.Dismiss();
					if (appInfo != null) {
						Intent intent = new Intent("android.intent.action.VIEW");
						Uri uri = Uri.parse("market://details?id=com.dratedor.yijian");
						intent.setData(uri);
						intent.setPackage(appInfo.getAppPkgName());
						startActivity(intent);
					}

				}
			});
		}

		@Override
		public void onAbout() {
			Intent aboutIntent = new Intent();
			aboutIntent.setClass(mActivity, AboutActivity.class);
			mActivity.startActivity(aboutIntent);
		}
	}

	public class MyShareHistoryListener implements ShareHistoryFragment.OnShareHistoryListener {

	}
	
	/**
	 * 显示短信和邮件的窗口
	 */
	public void ReshowPopup(){
		// Re-displays the SMS/e-mail popup only if Sending reports it as showing. This is called
		// from onResume and onConfigurationChanged.
		if (mSend.IsShow()) {
			mSend.ReShow(mActivity);
		}
	}
	
	/*
     * 监听手机按键：返回键退到后台，强制升级窗口显示时屏蔽其它按键
     */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The first back key-down sends the task to the background instead of finishing the
		// activity. Every other event goes to super unless a forced-upgrade popup is showing, in
		// which case it is consumed here.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
			moveTaskToBack(true);
		}
		else if (updatePopup == null || !updatePopup.IsShown() || !bForceGrade) {
			return super.dispatchKeyEvent(event);
		}
		return true;
	}
	
	/**
	 * 打开或者关闭menu后处理滑动状态
	 */
	private boolean HandleMenuState(){
		// When the menu is open, re-checking the previous tab's RadioButton fires
		// onCheckedChanged, which hides the menu through the extra listener. For example, from
		// history (formerTab 3), tab_rb_4 is checked. The return value tells the popupBg touch
		// listener whether to consume the touch.
		boolean menuHandled = false;
		if (menuBtn.isShow()) {
			if (tabAdapter.formerTab == 0) {
				((RadioButton) mRg.findViewById(R.id.tab_rb_1)).setChecked(true); // 手动点击第一个button
			} else if (tabAdapter.formerTab == 1) {
				((RadioButton) mRg.findViewById(R.id.tab_rb_2)).setChecked(true); // 手动点击第二个button
			} else if (tabAdapter.formerTab == 3) {
				((RadioButton) mRg.findViewById(R.id.tab_rb_4)).setChecked(true); // 手动点击第四个button
			} else if (tabAdapter.formerTab == 4) {
				((RadioButton) mRg.findViewById(R.id.tab_rb_5)).setChecked(true); // 手动点击第五个button
			}
			menuHandled = true;
		}
		return menuHandled;
	}
	
	/**
	 * 注册错误消息接受者
	 */
	private void RegisterErrorNotifyReceiver(){
		// The null guard stops a second registration on the local broadcast manager. The datalink
		// action opens a dialog, and the other five actions are passed to UserFragment.
		if (mErrorNotifyReceiver == null) {
			mErrorNotifyReceiver = new ErrorNotityReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.intent.action.show.datalink");
			filter.addAction("android.intent.action.serverError");
			filter.addAction("android.intent.action.serverSuccess");
			filter.addAction("android.intent.action.gpschanged");
			filter.addAction("android.intent.action.wifichanged");
			filter.addAction("android.intent.action.networkchanged");
			mActivity.lbm.registerReceiver(mErrorNotifyReceiver, filter);
		}
	}
	
	/**
	 * 取消注册错误消息接受者
	 */
	private void UnregisterErrorNotifyReceiver(){
		if (mErrorNotifyReceiver != null) {
			mActivity.lbm.unregisterReceiver(mErrorNotifyReceiver);
			mErrorNotifyReceiver = null;
		}
	}
	
	/**
	 * 刷新actionbar状态
	 */
	private void RefreshActionBarStatus(){
		// Invalidating the options menu makes onPrepareOptionsMenu set the title again. On tab 1
		// the action bar follows MyLocationFragment's own visibility state.
		supportInvalidateOptionsMenu();
		if (iCurrentFragmentId != 1) {
			getSupportActionBar().show();
			
		} else {
			if (((MyLocationFragment) mFragmentList.get(1)).GetActionbarVisibility()) {
				getSupportActionBar().show();
			} else {
				getSupportActionBar().hide();
			}
		}
	}
	
	/**
	 * A VIEW intent carries a link to save. Other intents carry a flag: 11 when the nickname
	 * screen returns and 13 when the accept screen returns. Each of these clears its shown-flag
	 * and posts REGIST_NETWORK_LISTENER.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		boolean bShowAccept = false;
		if (intent != null) {
			String action = intent.getAction();
			if (Intent.ACTION_VIEW.equals(action)) {
				Uri uri = intent.getData();
				if (uri != null) {
					bShowAccept = SaveUnprocessedUri(mApp, uri);
					String tokenFrom = UrlParse.ParseKeyword(uri, "token");
					if (tokenFrom != null && !tokenFrom.isEmpty()) {
						// Without an account yet the token is kept, as in onCreate, and the
						// service transfers it after its login.
						if (mApp.mAccount != null)
							MainService.TransferUserInfo(this, mApp.mAccount.mAccessToken, tokenFrom, mApp.mItemsMgr, mApp.mUserMgr, mApp.lTimeDiffWithServer);
						else
							CacheFile.SetAccessTokenFrom(this, tokenFrom);
					}
					// Marks the accept screen as due. The check at the end of the method then
					// starts it once, and only if the nickname screen is not pending.
					if (bShowAccept && bAcceptShown == false && bNicknameShown == false) {
						bAcceptShown = true;	// started once, below
					}
				}
			} else {
				int iFlag = intent.getIntExtra("flag", 0);
				if (iFlag == 11) {
					bNicknameShown = false;
					mainHandler.sendEmptyMessage(REGIST_NETWORK_LISTENER);
				}
				if (iFlag == 13) {
					bAcceptShown = false;
					mainHandler.sendEmptyMessage(REGIST_NETWORK_LISTENER);
				}
			}
		}
		
		// Starts the nickname screen again if it is still marked as pending, for example when a
		// new link arrives before a nickname has been entered.
		if (bNicknameShown) {
			StartNicknameActivity();
		}
		if (bAcceptShown) {
			StartAcceptActivity();
		}
	}
	
	/**
	 * 保存尚未处理的链接，返回是否需要弹出验证参与窗口
	 * id首字符表示链接类型：l 静态位置，u 用户，s 分享，r 请求
	 */
	private boolean SaveUnprocessedUri(Context context, Uri uri) {
		// Returns true only when the link has been saved for the accept screen. A known static
		// location, a known friend, or a live share or request opens its screen or is ignored, and
		// the method returns false. For example, "s123" with no local share 123 is saved as
		// {"s123": uri}, and the method returns true.
		boolean showAccept = false;
		if (uri == null) {
			return false;
		}
		List<String> lvIds = new ArrayList<String>();
		Map<String, String> urls = new HashMap<String, String>();	//key id, value url

		String id = UrlParse.ParseUri(mApp, uri);
		// The first character is the link type. Anything shorter than two characters has no id
		// after it.
		if (id == null || id.isEmpty() || id.length() < 2) {
			return false;
		}
		String type = id.substring(0, 1);
		
		if (type.equals("l")) {
			String staticLocId = id.substring(1);
			if (mApp.mStaticLocMgr.isStaticLocationExist(staticLocId)) {
				Intent intent = new Intent();
				intent.putExtra("location_id", staticLocId);
				intent.setClass(context, StaticLocationActivity.class);
				startActivityForResult(intent, Constants.USER);
				return false;
			} else {
				// A new static location id is stored with its "l" prefix.
				// ProcessUrlsExceptRequestRunnable strips that prefix later, so no accept screen
				// is shown here.
				lvIds.add(id);
				CacheFile.SetUnprocessedStaticLocationIds(context, lvIds);
				showAccept = false;
			}
		} else {
			if (type.equals("u")) {
				String userId = id.substring(1);
				if (mApp.mUserMgr.isUserExist(userId) == true) {
					return false;
				}
			} else if (type.equals("s")) {
				String shareid = id.substring(1);
				Share share = mApp.mItemsMgr.GetShareFromShareID(shareid);
				// Only a share that is not history counts as live. A history share falls through
				// and is saved as an unprocessed URL.
				if (share != null && share.bHistory == false) {
					mCurChatUserID = share.mUser.mUserID;
					Intent intentChat = new Intent(mActivity, ChatActivity.class);
					intentChat.putExtra("ChatObjID", mCurChatUserID);	
					startActivityForResult(intentChat, Constants.USER);
					return false;
				}
			} else if (type.equals("r")) {
				String requestid = id.substring(1);
				String shareid = mApp.mItemsMgr.GetParentShareIDFromRequestID(requestid);
				if (shareid != null && !shareid.isEmpty()) {
					Share share = mApp.mItemsMgr.GetShareFromShareID(shareid);
					Request request = mApp.mItemsMgr.GetRequestFromRequestID(requestid);
					// Opens a chat with the requester only when the parent share is live and the
					// request is known locally. Otherwise the link is saved.
					if (share != null && share.bHistory == false && request != null) {
						mCurChatUserID = request.mUser.mUserID;
						Intent intentChat = new Intent(mActivity, ChatActivity.class);
						intentChat.putExtra("ChatObjID", mCurChatUserID);	
						startActivityForResult(intentChat, Constants.USER);
						return false;
					}
				}
			}
			
			// The id keeps its type letter. HandleUnprocessedItems later reads the URLs back per
			// Typedef.URL_TYPE.
			urls.put(id, uri.toString());
			CacheFile.SetUnprocessedUrls(context, urls);
			
			showAccept = true;
		}

		return showAccept;
	}

	/**
	 * Sets up the views, tabs and mainHandler before anything can post to it; Sending is built
	 * after mainHandler because it takes that handler. A launch URI, or a missing nickname, sends
	 * the user to the nickname or accept screen. In that case the GPS and Wi-Fi receivers and the
	 * service restart are left to REGIST_NETWORK_LISTENER.
	 */
	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		setContentView(R.layout.activity_main);
		mActivity = this;
		ActionBarManager.SetMyActionBar(this);
		ActionBarManager.SetDisplayHomeAsUpEnabled(this, false, null);
		SetTitle(R.string.friend_location);

		menuBtn = (composerLayout) findViewById(R.id.menu);
		// The four icons and labels must match the order of the listeners added below: share,
		// request, location, invite.
		menuBtn.init(new int[] { R.drawable.menu_share,
				R.drawable.menu_request, R.drawable.menu_location,
				R.drawable.menu_invite_friend }, new int[] {
				R.string.action_share, R.string.action_request,
				R.string.action_location, R.string.action_invite_friend },
				composerLayout.CENTERBOTTOM, 150, 300);

		ArrayList<View.OnClickListener> listeners = new ArrayList<View.OnClickListener>();
		listeners.add(new MyMenuShareOnClickListener());
		listeners.add(new MyMenuRequestOnClickListener());
		listeners.add(new MyMenuLocationOnClickListener());
		listeners.add(new MyMenuInviteFriendOnClickListener());

		menuBtn.SetOnButtonClickListener(listeners);
		menuLayout = (LinearLayout)findViewById(R.id.layout3);
		menuLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HandleMenuState();
			}
		});
		// Stays unclickable until the menu tab is checked, so it does not catch taps on the other
		// tabs.
		menuLayout.setClickable(false);
		
		mApp = (MainApplication) getApplication();
		
		//强制升级逻辑
		if (CacheFile.GetIfForceUpdate(MainActivity.this)) {
			CacheFile.SetUpdateTime(MainActivity.this, 0);
		}

		popupBg = findViewById(R.id.view);
		popupBg.setVisibility(View.GONE);
		popupBg.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return HandleMenuState();
			}
		});
		// Do not reorder: the tab index, mImgIds columns and every cast below rely on these
		// positions.
		mFragmentList.add(new UserFragment());
		mFragmentList.add(new MyLocationFragment());
		mFragmentList.add(new MenuFragment());
		mFragmentList.add(new ShareHistoryFragment());
		mFragmentList.add(new SettingFragment());

		((MyLocationFragment) mFragmentList.get(1)).SetCallback(new MyLocationFragmentListener());// 回调函数实例
		((SettingFragment) mFragmentList.get(4)).SetCallback(new MySettingListener());
		((ShareHistoryFragment) mFragmentList.get(3)).SetCallback(new MyShareHistoryListener());
													
		ImageView img1 = (ImageView) this.findViewById(R.id.img1);
		ImageView img2 = (ImageView) this.findViewById(R.id.img2);
		ImageView img3 = (ImageView) this.findViewById(R.id.img3);
		ImageView img4 = (ImageView) this.findViewById(R.id.img4);
		ImageView img5 = (ImageView) this.findViewById(R.id.img5);
		mImgViews.add(img1);
		mImgViews.add(img2);
		mImgViews.add(img3);
		mImgViews.add(img4);
		mImgViews.add(img5);

		TextView txt1 = (TextView) this.findViewById(R.id.title1);
		TextView txt2 = (TextView) this.findViewById(R.id.title2);
		TextView txt3 = (TextView) this.findViewById(R.id.title3);
		TextView txt4 = (TextView) this.findViewById(R.id.title4);
		TextView txt5 = (TextView) this.findViewById(R.id.title5);
		mTxtViews.add(txt1);
		mTxtViews.add(txt2);
		mTxtViews.add(txt3);
		mTxtViews.add(txt4);
		mTxtViews.add(txt5);

		mRg = (RadioGroup) findViewById(R.id.tabs_rg);

		tabAdapter = new MyFragementTabAdapter(MainActivity.this,
				mFragmentList, R.id.tab_content, R.id.tab_menu, mRg);

		tabAdapter
				.setOnRgsExtraCheckedChangedListener(new OnRgsExtraCheckedChangedListener() {
					@Override
					public void OnRgsExtraCheckedChanged(RadioGroup radioGroup,
							int checkedId, int index) {
						// checkedId here is the tab position (see MyCheckedChangeListener), not a
						// view id.
						iCurrentFragmentId = checkedId;
						if(checkedId == 2){
							menuBtn.expand();
						}else {
							menuBtn.collapse();
						}
						
						RefreshActionBarStatus();
					}
				});
		mApp.initApplication(true);

		mApp.SetUncaughtExceptionHandler("MainActivity");
		// 主线程的handler
		mainHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {

					// Registers the GPS-provider and Wi-Fi state receivers that are missing. The
					// main service is restarted only when the GPS receiver was absent, so repeated
					// messages do not restart it again.
					case REGIST_NETWORK_LISTENER: {
						boolean bNeedRestart = false;
						if (mGpsStatusChangeReceiver == null) {
							bNeedRestart = true;
						}

						//监听gps状态
						if (mGpsStatusChangeReceiver == null) {
							mGpsStatusChangeReceiver = new GpsStatusChangeReceiver();
							IntentFilter filter2 = new IntentFilter();
							filter2.addAction("android.location.PROVIDERS_CHANGED");
							registerReceiver(mGpsStatusChangeReceiver, filter2);
						}

						//监听wifi状态
						if (mWifiStatusChangeRceiver == null) {
							mWifiStatusChangeRceiver = new WifiStatusChangeReciver();
							IntentFilter filter3 = new IntentFilter();
							filter3.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
							registerReceiver(mWifiStatusChangeRceiver, filter3);
						}

						if (bNeedRestart) {
							mApp.mMainServiceMgr.Stop("MainActivity3");
							mApp.mMainServiceMgr.Start("MainActivity3");
						}
						break;
					}

					// With no activated shares or requests the app exits at once. A dialog is
					// shown only if there is a share, or a request whose share map from
					// ItemsManager is non-empty. Otherwise all activated items are removed before
					// exiting. System.exit ends the process after finish.
					case EXIT: {
						ArrayList<MyItem> items = mApp.mItemsMgr.GetAllItems(true, true, ItemsManager.GET_ITEMS_TYPE.GET_ACTIVATED);// 退出前检查是否有分享和请求
						boolean bShowDialog = false;
						if (items == null || items.size() == 0) {
							bShowDialog = false;// 没有分享和请求，直接退出
							if (items != null) {
								items.clear();
							}
							mApp.mMainServiceMgr.Stop("MainActivity0");
							MyNotification.CancelNotification(mApp);
							MainActivity.this.finish();
							System.exit(0);
						} else { // 有分享或者请求，给出选项提示
							for (int i = 0; i < items.size(); i++) {
								MyItem myItem = items.get(i);
								if (myItem.bShare) { // 有分享，弹出选项提示
									bShowDialog = true;
									break;
								} else {
									// Replaces the request's mShareMap with the shares
									// ItemsManager matches to its id before checking whether it is
									// empty.
									Request request = (Request) myItem.mObject;
									request.mShareMap = mApp.mItemsMgr.GetShareMap(request.mRequestID);// 匹配当前request的share项
									if (request.mShareMap.size() != 0) {
										bShowDialog = true;
										break;
									}
								}
							}
							if (items != null) {
								items.clear();
							}
							// No item needs confirmation, so the local activated items and the
							// service's items are removed without asking.
							if (bShowDialog == false) {
								mApp.mItemsMgr.RemoveAllActivatedItems();  //清除本机所有活动项
								if (MainService.getInstance()!=null)
									MainService.getInstance().ItemsDeleteAll(null);  //清除所有后台服务
								mApp.mMainServiceMgr.Stop("MainActivity1");
								MyNotification.CancelNotification(mApp);
								MainActivity.this.finish();
								System.exit(0);
							} else {
								AlertDialog alertDia = new AlertDialog.Builder(mActivity).setMessage(R.string.exit_request)
								.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
														@Override
														public void onClick(	DialogInterface dialog, int which) {
															mApp.mItemsMgr.RemoveAllActivatedItems();//删除本机所有
															if (MainService.getInstance()!=null)
																MainService.getInstance().ItemsDeleteAll(null); //删除服务器所有
															mApp.mMainServiceMgr.Stop("MainActivity2");
															MyNotification.CancelNotification(mApp);
															MainActivity.this.finish();
															System.exit(0);
														}
									}).setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
														@Override
														public void onClick(	DialogInterface dialog, int which) {
														}
									}).create();
								alertDia.show();
							
							}
						}
						break;
					}
					// Triggered by the force-upgrade broadcast. Any open popup is discarded, and
					// the check runs only once the stored update time has passed. If
					// forceUpgradeBefore is at least the installed versionCode (for example 25
					// against 20), the upgrade is forced and the update time is reset to 0 so the
					// check repeats.
					case FORCE_UPGRADE: {
						//强制升级
						if (updatePopup != null) {
							updatePopup.Dismiss();
							updatePopup=null;
						}
						long curTime = System.currentTimeMillis();
						long updateTime = CacheFile.GetUpdateTime(mActivity);
						if (curTime > updateTime) {
							final PackageInfo appInfo = VersionManager.GetPackageInfo(mActivity);
							if (appInfo == null) {
								break;
							}
							VersionManager.CheckUpgrade(mActivity, appInfo, new VersionManager.CheckUpdateListener() {
								@Override
								public void OnNewVersion(final AppVersion appVer) {
									mActivity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											CacheFile.SetUpdateTime(mActivity, System.currentTimeMillis());
											if (appVer != null) {
												if (IfShowUpdatePopup(appVer.versionCode)) {
													if (appVer.forceUpgradeBefore>=appInfo.versionCode) {
														bForceGrade=true;
														//状态改为能够强制升级
														CacheFile.SetUpdateTime(mActivity, 0);
														CacheFile.SetIfForceUpdate(mActivity,bForceGrade);
													}
													if (updatePopup==null) {
														updatePopup = new UpdatePopup(mActivity, appVer, true,bForceGrade);
													}
													// The popup is shown only while MainActivity is in
													// front and not already showing it.
													if (IsMainActivityShown( mApp) && (updatePopup.IsShown() == false)) {
														updatePopup.Show(mActivity);
													}
												}
											}
										}
									});
								}
							});
						}
					
						break;
					}
					// Forwarded only once MyLocationFragment's handler exists. Before that the
					// message is dropped.
					case Constants.REFRESH_MY_LOC: {
						if (((MyLocationFragment) mFragmentList.get(1)).mainHandler != null) {
							((MyLocationFragment) mFragmentList.get(1)).mainHandler.sendEmptyMessage(Constants.REFRESH_MY_LOC);
						}
						break;
					}
					case Constants.UPDATE_TRACK_LAYOUT: {
						if (((MyLocationFragment) mFragmentList.get(1)).mainHandler != null) {
							((MyLocationFragment) mFragmentList.get(1)).mainHandler.sendEmptyMessage(Constants.UPDATE_TRACK_LAYOUT);
						}
						break;
					}
					case Constants.REFRESH_MENU: { // 轨迹开始或停止后刷新菜单
						supportInvalidateOptionsMenu();
						break;
					}
					// A deleted user needs the same friend-list refresh as message 6.
					case HANDLERMSG_USER_DELETED: {
						mainHandler.sendEmptyMessage(6);
						break;
					}
					// UserFragment gets the same what value, so it can tell a plain refresh from a
					// GPS or Wi-Fi change.
					case 6:
					case HANDLERMSG_GPS_CHANGED:
					case HANDLERMSG_WIFI_CHANGED: {
						// 刷新好友列表
						if (((UserFragment) mFragmentList.get(0)).mainHandler != null) {
							((UserFragment) mFragmentList.get(0)).mainHandler.sendEmptyMessage(msg.what);
						}
						break;
					}
					// msg.obj must be non-null: its string form is the user id to chat with. A
					// chat result of 18 clears mCurChatUserID again.
					case HANDLERMSG_START_CHAT_ACTIVITY:{
						String strUserID = msg.obj.toString();
						mCurChatUserID = strUserID;
						Intent intentChat = new Intent(mActivity, ChatActivity.class);
						intentChat.putExtra("ChatObjID", strUserID);	
						startActivityForResult(intentChat, Constants.USER);
						break;
					}
					default:
						break;
				}
			}
		};

		// Constants.START_APP is the request code Sending uses. Its result is routed back to
		// mSend.SendViaAppDone in onActivityResult.
		mSend = new Sending(this,mainHandler,Constants.START_APP);
		
		DisplayMetrics metric = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels; // 屏幕宽度（像素）
		int height = metric.heightPixels; // 屏幕高度（像素）
		float density = metric.density; // 屏幕密度（0.75 / 1.0 / 1.5）
		int densityDpi = metric.densityDpi; // 屏幕密度DPI（120 / 160 / 240）

		CacheFile.SaveDeviceDisplayInfo(MainActivity.this, width, height, density, densityDpi);

		RegisterErrorNotifyReceiver();

		MyLocalAccount localAccount = new MyLocalAccount();
		Intent intent = getIntent();
		// When launched with a URI, the link and any token are saved first. Without a nickname
		// only the nickname screen starts, and the method returns. Receivers and the service are
		// then set up when that screen returns with result 11 or flag 11.
		if (intent != null) {
			Uri uri = intent.getData();
			if (uri != null) {
				boolean bShowAccept = SaveUnprocessedUri(mApp, uri);
				String tokenFrom = UrlParse.ParseKeyword(uri, "token");
				if (tokenFrom != null && !tokenFrom.isEmpty()) {
					CacheFile.SetAccessTokenFrom(MainActivity.this, tokenFrom);
				}
				if (localAccount.GetNickName(MainActivity.this).equals("")) {
					if (!bNicknameShown) {
						bNicknameShown = true;
						String nickname = UrlParse.ParseKeyword(uri, "nick");
						Intent nicknameIntent = new Intent();
						if (nickname != null && !nickname.isEmpty()) {
							nicknameIntent.putExtra("default", true);
							nicknameIntent.putExtra("nickname", nickname);
						}
						nicknameIntent.setClass(MainActivity.this, NicknameActivity.class);
						startActivityForResult(nicknameIntent, Constants.USER);
					}
					return;
				}
				if (tokenFrom != null && !tokenFrom.isEmpty()) {
					MainService.TransferUserInfo(this, mApp.mAccount.mAccessToken, tokenFrom, mApp.mItemsMgr, mApp.mUserMgr, mApp.lTimeDiffWithServer);
				}
				// Without an accept screen to show, the network listeners are registered here,
				// because no flag-13 return will come to trigger them.
				if (bShowAccept && !bAcceptShown && !bNicknameShown) {
					StartAcceptActivity();
				} else {
					mainHandler.sendEmptyMessage(REGIST_NETWORK_LISTENER);	// as AcceptActivity's return (flag 13) would
				}
				return;
			}
		}
		
		// Plain launch: unless a nickname is still needed, the receivers are registered directly
		// and the main service is restarted.
		if (localAccount.GetNickName(MainActivity.this).equals("") && !bNicknameShown) {
			StartNicknameActivity();
		} else {
			// 监听gps状态
			mGpsStatusChangeReceiver = new GpsStatusChangeReceiver();
			IntentFilter filter1 = new IntentFilter();
			filter1.addAction("android.location.PROVIDERS_CHANGED");
			registerReceiver(mGpsStatusChangeReceiver, filter1);

			//监听网络状态
			mWifiStatusChangeRceiver = new WifiStatusChangeReciver();  
			IntentFilter filter2 = new IntentFilter();
			filter2.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			registerReceiver(mWifiStatusChangeRceiver, filter2);
			
			mApp.mMainServiceMgr.Stop("MainActivity4");
			mApp.mMainServiceMgr.Start("MainActivity4");
		}
	}//onCreate()
	
	/**
	 * 设置当前页面action bar标题
	 * @param id
	 */
	private void SetTitle(int id)
	{
		// Delegates to ActionBarManager with the activity as context.
		ActionBarManager.SetTitle(mActivity, id);
		
	}

	// 注册监听来自分享、请求及强制升级的广播
	public class ProcessIntentReceiver extends BroadcastReceiver {
		/**
		 * Registered on the local broadcast manager in onResume and removed in onStop, so it acts
		 * only while the activity is visible. A share always triggers the accept flow; a request
		 * does so only while the app is not in the background. Both go through the nickname screen
		 * first when no nickname is stored.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String strAction = intent.getAction();
			if (strAction.equals("android.intent.action.process.share") || (strAction.equals("android.intent.action.process.request") && !BaseActivity.IsBackground(mApp))) {
				final MyLocalAccount localAccount = new MyLocalAccount();
				if (localAccount.GetNickName(mApp).equals("") && !bNicknameShown) {
					StartNicknameActivity();
					return;
				}
				if (bAcceptShown == false && bNicknameShown == false) {
					StartAcceptActivity();
				}
			}
			if (strAction.equals("android.intent.action.force.upgrade")) {
				mainHandler.sendEmptyMessage(FORCE_UPGRADE);
			}
			// Retries saved links only if HandleUnprocessedItems deferred them for lack of an
			// access token.
			if (strAction.equals("android.intent.action.refreshItems.user") && bUrlsWaitLogin) {
				bUrlsWaitLogin = false;
				HandleUnprocessedItems(mApp, mApp.mUnProcessItemDB);
			}
		}
	}

	private void UnregisterProcessIntentReceiver() {
		// The null check makes this a no-op when the receiver was never registered or was already
		// removed.
		if (mIntentReceiver != null) {
			lbm.unregisterReceiver(mIntentReceiver);
			mIntentReceiver = null;
		}
	}

	private void RegisterProcessIntentReceiver() {
		if (mIntentReceiver == null) {
			mIntentReceiver = new ProcessIntentReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.intent.action.process.share");
			filter.addAction("android.intent.action.process.request");
			filter.addAction("android.intent.action.force.upgrade");
			filter.addAction("android.intent.action.refreshItems.user");
			lbm.registerReceiver(mIntentReceiver, filter);
		}
	}

	/**
	 * If a forced-upgrade popup is open it is shown again, and the rest of the resume work is
	 * skipped. The same happens with the download dialog while a download runs. Otherwise a fresh
	 * upgrade check runs, then clipboard links, cached items, the friend-list refresh, the send
	 * popup and the statistics upload.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		RegisterProcessIntentReceiver();
		if (updatePopup != null && updatePopup.IsShown() && bForceGrade) {
			updatePopup.Show(mActivity);
		}
		else if (updatePopup != null && updatePopup.IsDownLoading()) {
			updatePopup.ShowDownLoadDialog();
		} 
		else {
			if (updatePopup != null) {
				updatePopup.Dismiss();
			}
			updatePopup=null;
			long curTime = System.currentTimeMillis();
			long updateTime = CacheFile.GetUpdateTime(mApp);
			
			if (curTime > updateTime) {
				final PackageInfo appInfo = VersionManager.GetPackageInfo(this);
				// Returning here also skips the clipboard scan, the cached-item handling and the
				// refreshes below.
				if (appInfo == null) {
					return;
				}
				VersionManager.CheckUpgrade(this, appInfo,new VersionManager.CheckUpdateListener() {
					@Override
					public void OnNewVersion(final AppVersion appVer) {
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Clears the force flag before applying the server's answer. The
								// update is forced again only if forceUpgradeBefore still covers
								// the installed versionCode.
								CacheFile.SetIfForceUpdate(mApp, false);
								CacheFile.SetUpdateTime(mApp, System.currentTimeMillis());
								if (appVer != null) {
									if (IfShowUpdatePopup(appVer.versionCode)) {
										//强制升级逻辑：
										if (appVer.forceUpgradeBefore>=appInfo.versionCode) {
											//强制升级
											bForceGrade=true;
											CacheFile.SetUpdateTime(mApp, 0);  //后台服务器强制升级，忽略本地提示时间
											CacheFile.SetIfForceUpdate(mApp,bForceGrade);
										}
										//显示升级对话框
										if (updatePopup==null) {
											updatePopup = new UpdatePopup(mActivity,appVer, true,bForceGrade);
										}
										if (updatePopup.IsShown()==false) {
											updatePopup.Show(mActivity);
										}
									}
								}
							}
						});
					}
				});
			}
			// Posting both change codes makes UserFragment refresh its GPS and Wi-Fi state after
			// the activity returns.
			if (mainHandler != null) {
				mainHandler.sendEmptyMessage(HANDLERMSG_WIFI_CHANGED);
				mainHandler.sendEmptyMessage(HANDLERMSG_GPS_CHANGED);
			}
			
			
			//检查系统剪贴板
			ProcessClipboard();
			
			//检查本地缓存
			HandleUnprocessedItems(this, mApp.mUnProcessItemDB);
			
			
			// 更新UserFragment的item列表
			mainHandler.sendEmptyMessage(6);

			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
					 "yyyy-MM-dd HH:mm:ss");
			Date mMyLocationTimeAlter = new Date();
			try {
				if (mApp.mMyLocation != null && mApp.mMyLocation.time != null) {
					mMyLocationTimeAlter = simpleDateFormat.parse(mApp.mMyLocation.time);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			
			if (mUsersList != null) {
				for (int i = 0; i < mUsersList.size(); i++) {
					UserInfo userInfo = mUsersList.get(i);
					if (userInfo != null && userInfo.user != null
							&& userInfo.share != null
							&& userInfo.share.mCurLocPt != null) {
					}
				}
			}
			
			ReshowPopup();
			UploadDeviceInfo();
		}
	}
	
	//上传设备信息到服务器
	private void UploadDeviceInfo(){
		//判断是否有服务器调整，决定是否上传信息
		if (!CacheFile.GetIfUploadStatistics(MainActivity.this)) {
			return;
		}
		// Runs only when the server-controlled upload flag is set and an access token exists. It
		// needs three screen-size fields plus version and model. The upload runs on
		// mThreadHandler, and success is recorded through CacheFile.SetUploadedStatistics.
		if (mApp==null ||mApp.mAccount==null ||mApp.mAccount.mAccessToken==null ) {
			return;
		}
		
		//获取信息
		final String[] resolutionInfo = DeviceInfoManager.getScreenSize(this);
		final String strAndroidVersion=DeviceInfoManager.getAndroidVersion();
		final String strPhoneModel=DeviceInfoManager.getPhoneModel();
		if (resolutionInfo==null ||resolutionInfo.length<3||strAndroidVersion==null||strPhoneModel==null) {
			return;
		}else {
			Runnable runnable=new Runnable(){
			@Override
			public void run(){
				StatisticsApi api = new StatisticsApi(CacheFile.GetServiceAdress());
				int err = api.UploadDeviceInfo(mApp.mAccount.mAccessToken, strPhoneModel, resolutionInfo[0], resolutionInfo[1], resolutionInfo[2], strAndroidVersion);
				if (err == ServerApiError.mOK) {
					CacheFile.SetUploadedStatistics(mApp);
				}
			}};
			if (mThreadHandler == null) {
				HandlerThread thread = new HandlerThread("upload_statistics");
				mApp.mLogPrinter.P("user",	"new HandlerThread_upload_statistics");
				thread.start();
				mThreadHandler = new Handler(thread.getLooper());
			}
			mThreadHandler.post(runnable);
		}
	}
	

	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();//先清空本界面预先设置的菜单项
		
		MenuInflater inflater = getMenuInflater();
		
		if (iCurrentFragmentId != 2) {
			 popupBg.setVisibility(View.GONE);
		} else {
			 popupBg.setVisibility(View.VISIBLE);
		}
		
		switch (iCurrentFragmentId) {//为action bar添加不同的菜单选项（不包括最左边的显示icon）
		case 0:
			SetTitle(R.string.friend_location);
			break;
		case 1:
			SetTitle(R.string.my_location);
			inflater.inflate(R.menu.menu_mylocation, menu);
			break;
		case 3:
			SetTitle( R.string.history);
			break;
		case 4:
			SetTitle(R.string.action_settings);
			break;
		default:
			break;
		}// switch end

		return super.onPrepareOptionsMenu(menu);// 注意放在最后
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
        
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main, menu);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The route button is handled inside MyLocationFragment. Track settings use request code
		// 8, and a SELECT_ROUTE result refreshes the route mode.
		case R.id.action_route: { // 驾车、公交、步行、停止规划路线按钮
			((MyLocationFragment) mFragmentList.get(1)) .OnOptionsMenuRouteClicked();
			break;
		} // 我的位置end

		case R.id.record_track: { // 轨迹界面设置的轨迹打开按钮
			Intent intentSetting = new Intent(mActivity, TrackActivity.class);
			mActivity.startActivityForResult(intentSetting,8);
			break;
		}// 轨迹end

		default:
			break;
		}
		return true;
	}

	/**
     * 是否显示升级弹框
     */
    private boolean IfShowUpdatePopup(long iNewVersionCode) {
        //是否忽略过该版本不再提醒
    	long lIgnoredVersion = CacheFile.GetIgnoredVersion(mApp);
        // Shows the popup only for a version newer than the ignored one. With 30 ignored, 30 gives
        // false and 31 gives true.
        return iNewVersionCode > lIgnoredVersion;
    }


	/**
	 * 弹出验证参与窗口
	 */
	private void StartAcceptActivity() {
		// Sets the flag before starting, so later callers skip a second start. Flag 12 is sent to
		// AcceptActivity, and its flag-13 return through onNewIntent clears the flag.
		bAcceptShown = true;
		Intent newIntent = new Intent();
		newIntent.putExtra("flag", 12);
		newIntent.setClass(mApp, AcceptActivity.class);

		startActivityForResult(newIntent, Constants.USER);
	}
	/**
	 * 弹出用户名注册窗口
	 */
	private void StartNicknameActivity() {
		// The flag stays set until result 11 or a flag-11 intent clears it.
		bNicknameShown = true;
		Intent nicknameIntent = new Intent();
		nicknameIntent.setClass(mApp, NicknameActivity.class);
		startActivityForResult(nicknameIntent, Constants.USER);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with RegisterProcessIntentReceiver in onResume.
		UnregisterProcessIntentReceiver();
	}


	@Override
	protected void onPause() {
		super.onPause();
		// Stops location updates for the "MainActivity" listener while the activity is not in
		// front.
		mApp.mLocator.UnRegisterMyLocationListener("MainActivity");
	}

	@Override
	protected void onDestroy() {
		// The force flag is turned into an update time of 0 before it is cleared, so the next
		// launch checks for an upgrade at once. Platform receivers registered through
		// registerReceiver are removed here, and the shared background looper is stopped.
		UnregisterErrorNotifyReceiver();

		if (mThreadHandler != null) {
			mThreadHandler.getLooper().quit();
		}

		if (CacheFile.GetIfForceUpdate(mApp)) {
			CacheFile.SetUpdateTime(mApp, 0);
		}
		CacheFile.SetIfForceUpdate(mApp, false); // 不强制升级
		if (mGpsStatusChangeReceiver != null) {
			unregisterReceiver(mGpsStatusChangeReceiver);
		}
		if (mWifiStatusChangeRceiver != null) {
			unregisterReceiver(mWifiStatusChangeRceiver);
		}
		
		MyNotification.CancelNotification(this);
		if (mApp.mLocator != null) {
			mApp.mLocator.UnRegisterMyLocationListener("MainActivity");
		}

		if (lbm != null) {
			lbm = null;
		}

		ExitApplication.getInstance().exitActivities();
		super.onDestroy();
	}

	/**
	 * The image pick, crop and camera steps form a chain: pick or camera leads to crop, and crop
	 * hands the picture to SettingFragment. The block from RESEND_SHARE onward is an else-if
	 * chain, so at most one of those branches runs. The checks after it are evaluated on their
	 * own.
	 */
	@Override
	protected void onActivityResult(int iRequestCode, int iResultCode,Intent data) {
		super.onActivityResult(iRequestCode, iResultCode, data);

		if (iRequestCode == ImgSelect.REQUEST_PICK && iResultCode == RESULT_OK && data != null) {
			// 得到图片的全路径
			Uri uri = data.getData();
			ImgSelect.startImageZoom(this,uri);// 裁剪图片
		}
		if (iRequestCode == ImgSelect.REQUEST_ZOOM && iResultCode == RESULT_OK) {
			((SettingFragment) mFragmentList.get(4)).SetPicToView();
			ImgSelect.Release();
		}
		if (iRequestCode == ImgSelect.REQUEST_CAMERA && iResultCode == RESULT_OK) {
			ImgSelect.startImageZoom(this, Uri.fromFile(ImgSelect.GetTempFile()));// 开始对图片进行裁剪处理
		}
		
		if (iRequestCode == ShareHistoryFragment.RESEND_SHARE && iResultCode == Constants.SHARE) {
			boolean bHasAppSelected = data.getExtras().getBoolean("app_selected");
			if (bHasAppSelected) {
				((ShareHistoryFragment) mFragmentList.get(3)).SendShare(false);
			}
		} 
		
		// 返回第三方应用组装Sms之后
		else if (iRequestCode == Constants.SHARE_HISTORY_ATART_APP) {
			((ShareHistoryFragment) mFragmentList.get(3)).SendViaAppDone();
		} 
		// 返回第三方应用组装Sms之后
		else if (iRequestCode == Constants.USER_ATART_APP) {
			((UserFragment) mFragmentList.get(0)).SendViaAppDone();
		} 
		//返回第三方应用组装Sms之后
		else if (iRequestCode == Constants.START_APP){
				mSend.SendViaAppDone();
		}
		//从修改详细窗口
		else if (iRequestCode == ShareHistoryFragment.RESEND_SHARE && iResultCode == 19 && data != null) {
			if (data.getBooleanExtra("changed", false)) {
				String shareId = data.getStringExtra("shareId");
				mApp.mLogPrinter.P("DetailActivity", "SHARE_CHANGED___" + shareId);
				Share share = mApp.mItemsMgr.GetShareFromShareID(shareId);
				if (share != null) {
					// 360 is outside any valid latitude or longitude, so a missing extra gives an
					// out-of-range point rather than a real one.
					double dLat = data.getDoubleExtra("latitude", 360.0);
					double dLon = data.getDoubleExtra("longitude", 360.0);
					String des=data.getStringExtra("destination");
					String strAddr=data.getStringExtra("destination_addr");
					int iExpireTime  = data.getIntExtra("share_time", 0);
					// A share time that is zero or negative cancels the edit, and the history list
					// undoes it.
					if (iExpireTime <= 0) {
						mApp.mLogPrinter.P("DetailActivity","SHARE_CHANGED_分享时间小于0"	+ shareId);
						((ShareHistoryFragment) mFragmentList.get(3)).UndoModify(shareId);
						return;
					}
					share.mExpireTime = iExpireTime;
					share.mDestAddr=strAddr;
					share.mDestName = des;
					share.mDestPt.dGeoPtLon = dLon;
					share.mDestPt.dGeoPtLat = dLat;	
					((ShareHistoryFragment) mFragmentList.get(3)).UpdateShare(share);
				} else {
					((ShareHistoryFragment) mFragmentList.get(3)).UndoModify(shareId);
				}
			} else {
				String shareId = data.getStringExtra("shareId");
				((ShareHistoryFragment) mFragmentList.get(3)).UndoModify(shareId);
				mApp.mLogPrinter.P("DetailActivity","SHARE_UNCHANGED___" + shareId);
			}
		}
		if (iRequestCode == 8 && iResultCode == Constants.SELECT_ROUTE) {//从轨迹界面设置返回
			((MyLocationFragment) mFragmentList.get(1)).RefreshRouteMode(500);
		}
		if (iRequestCode == 8 && iResultCode == Constants.SELECT_DESTINATION) {
			((MyLocationFragment) mFragmentList.get(1)).UpdateMyinfo();
		}
		// Request code 19 sends by id (bSendViaId true), while Constants.USER sends without it.
		if (iRequestCode == 19 && iResultCode == Constants.SHARE) {
			StartSendTask(data,Sending.SEND_TYPE.SHARE, true);
		}
		if (iRequestCode == Constants.USER && iResultCode == Constants.SHARE) {//创建分享
			StartSendTask(data, Sending.SEND_TYPE.SHARE, false);
		}
		if (iRequestCode == Constants.USER_ADD_FRIEND && iResultCode == Constants.SELECT_FRIEND) {	//邀请好友
			StartSendTask(data,Sending.SEND_TYPE.ADD_FRIEND, false);
		}
		if (iRequestCode == Constants.USER && iResultCode == Constants.SELECT_FRIEND) {	//创建请求
			StartSendTask(data, Sending.SEND_TYPE.REQUEST, false);
		}
		// A chat return (result 18) clears the current chat partner in both places. It can also
		// switch to the my-location tab by checking tab_rb_2, which runs the tab listener.
		if (iRequestCode == Constants.USER && iResultCode == 18) {	//聊天页面
			mCurChatUserID = "";	//置空
			((UserFragment) mFragmentList.get(0)) .mCurChatUserID=""; //置空   总之，MainActivity、userFragment等当前聊天对象为空
			if (data != null) {
				if (data.getBooleanExtra("show_mylocation_fragment", false)) {
					((RadioButton) mRg.findViewById(R.id.tab_rb_2)).setChecked(true); //手动点击第二个button
				}
			}
		}
		else if (iRequestCode == Constants.USER && iResultCode == 22) {
			StartSendTask(data, Sending.SEND_TYPE.STATIC_LOC, false);
		}
		else if (iRequestCode == 19 && iResultCode == 22) {
			StartSendTask(data, Sending.SEND_TYPE.STATIC_LOC, true);
		}
		//好友详细设置界面
		else if (iRequestCode == Constants.USER && iResultCode == 19) {
			if (data != null) {
				if (data.getBooleanExtra("changed", false)) {
					// 从详细设备界面我方数据发生变化
					((UserFragment) mFragmentList.get(0)).UpdateShareUI(data);
				}
			}
		} else if (iRequestCode == Constants.USER && iResultCode == 11) {
			//用户命名窗口返回
			bNicknameShown=false;	//改变显示标志
			mainHandler.sendEmptyMessage(REGIST_NETWORK_LISTENER);
		}
	}


	/**
	 * The intent is read only for app_selected. When that is false or missing, nothing is sent.
	 * Sending receives only the via-id flag and the fixed second argument true.
	 */
	private void StartSendTask(Intent data, Sending.SEND_TYPE type,boolean bSendViaId) {
		if (data != null) {
			boolean bHasAppSelected = data.getExtras().getBoolean("app_selected");
			if (bHasAppSelected) {
				switch (type) {
				case SHARE:
					mSend.SendShare(bSendViaId, true);
					break;
				case STATIC_LOC:
					mSend.SendStaticLoc(bSendViaId, true);
					break;
				case REQUEST:
					mSend.SendRequest(bSendViaId, true);
					break;
				case ADD_FRIEND:
					mSend.SendAddFriend(bSendViaId, true);
					break;
				default:
					break;
				}
			}
		}
	}

	// 异步处理静态位置、分享和好友邀请链接
	public class ProcessUrlsExceptRequestRunnable implements Runnable {
		/**
		 * Runs on mThreadHandler. It handles static-location links first, then share links, then
		 * user invitations, and ends by posting 6. Every link is removed from both the local copy
		 * and CacheFile once it is handled, so it is not tried again. Failed share accepts are
		 * kept in UnprocessedItemDB instead.
		 */
		private List<String> mStaticIds = new ArrayList<String>();
		Map<String, String> mShareUrls = new HashMap<String, String>();// key id, value url
		Map<String, String> mUserUrls = new HashMap<String, String>();

		/**
		 * Copies the inputs so that later changes to the caller's collections do not affect a
		 * running pass. Null arguments leave the matching collection empty.
		 */
		public ProcessUrlsExceptRequestRunnable(List<String> staticLocIds, Map<String, String> shareUrls, Map<String, String> userUrls) {
			if (staticLocIds != null) {
				mStaticIds.addAll(staticLocIds);
			}
			if (shareUrls != null) {
				mShareUrls.putAll(shareUrls);
			}
			if (userUrls != null) {
				mUserUrls.putAll(userUrls);
			}
		}

		@Override
		public void run() {
			String serverAdr = CacheFile.GetServiceAdress();
			// Processes at most one location that opens a screen: each break leaves the remaining
			// ids in both the list and CacheFile for a later pass.
			while (mStaticIds.size() > 0) {
				String mId = mStaticIds.get(0);
				if (mId == null || mId.length() < 2) { // the type letter and at least one character of id, as WXEntryActivity reads them
					Toast.makeText(mApp, getResources().getString(R.string.invalid_url), Toast.LENGTH_SHORT).show();
					RemoveOneStaticLoc();
					continue;
				}

				String strAct = mId.substring(0, 1); // 得到第一个字符，即链接类型
				final String strID = mId.substring(1); // 得到去掉第一个字符后剩余的部分，即ID
				mId = strID;

				// Without an account, AccountManager.Init is tried. Both failure codes end the
				// static-location loop and leave the id in place.
				if (mApp.mAccount == null) {
					int errCode = AccountManager.Init(mApp);
					if (errCode == ServerApiError.mInternetException) {
						Toast.makeText(mApp, getResources().getString(R.string.connect_server_error),Toast.LENGTH_SHORT).show();
						Log.e("MainActivity","Account init failed with error " + errCode);
						break;
					} else if (errCode != ServerApiError.mOK) {
						Toast.makeText(mApp,getResources().getString(R.string.connect_server_error),Toast.LENGTH_SHORT).show();
						Log.e("MainActivity","Account init failed with error " + errCode);
						break;
					}
				}

				String strAccessToken = mApp.mAccount.mAccessToken;
				String strUserId = mApp.mAccount.mUserID;

				// Any id whose type letter is not "l" is dropped without processing.
				if (strAct.equals("l")) {
					if (mApp.mStaticLocMgr.isStaticLocationExist(strID)) {
						RemoveOneStaticLoc();
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Intent intent = new Intent();
								intent.setClass(mApp, StaticLocationActivity.class);
								intent.putExtra("location_id", strID);
								intent.putExtra("return_user", true);
								startActivity(intent);
							}
						});
						break;
					}
					StaticLocation location = new StaticLocation();
					StaticLocationAPI staticLocationApi = new StaticLocationAPI(serverAdr, mApp.lTimeDiffWithServer);
					// A non-zero Accept result means the server rejected the location. A location
					// owned by the current user is dropped with a toast.
					if (staticLocationApi.Accept(mId, strAccessToken,
							location) != 0) {
						Toast.makeText(mApp,getResources().getString(R.string.invalid_staticLoc),Toast.LENGTH_SHORT).show();
						RemoveOneStaticLoc();
						continue;
					}

					if (location.mUser.mUserID.equals(strUserId)) {
						Toast.makeText(mApp, getResources().getString(R.string.your_share), Toast.LENGTH_SHORT).show();
						RemoveOneStaticLoc();
						continue;
					}

					// A chat line is added only when the location is new to StaticLocMgr.
					if (mApp.mStaticLocMgr.AddOneStaticLoc(location)){
						mApp.mChatMgr.AddOneMessageToDB(mApp.mUserMgr, location.mUser.mUserID,ChatMessage.OWNER_FRIEND,ChatMessage.MSG_TYPE_LOC,location.mStaticLocID,System.currentTimeMillis(),ChatMessage.SEND_OK,false,true);
					}
					RemoveOneStaticLoc();
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent();
							intent.setClass(mApp, StaticLocationActivity.class);
							intent.putExtra("location_id", strID);
							intent.putExtra("return_user", true);
							startActivity(intent);
						}
					});
					break;
				} else {
					RemoveOneStaticLoc();
				}
			}
			
			String id;	//shareurl的key
			while (mShareUrls.size() > 0) {
				// HashMap key order is unspecified, so shares are processed in no set order.
				id = (String)mShareUrls.keySet().toArray()[0];
				// A malformed key ends the whole run. The remaining shares, all user links and the
				// final refresh message are skipped.
				if (id == null || id.length() < 2) {
					SetErrorInfo(R.string.invalid_url);
					return;
				}
				String realId = id.substring(1); // 得到去掉第一个字符后剩余的部分，即ID
				// Unlike the static loop, an account failure here removes the link and moves on to
				// the next one.
				if (mApp.mAccount == null) {
					int errCode = AccountManager.Init(mApp);
					if (errCode == ServerApiError.mInternetException) {
						SetErrorInfo(R.string.connect_server_error);
						Log.e("MainActivity","Account init failed with error " + errCode);
						RemoveOneShare(id);
						continue;
					} else if (errCode != ServerApiError.mOK) {
						SetErrorInfo(R.string.connect_server_error);
						Log.e("MainActivity","Account init failed with error " + errCode);
						RemoveOneShare(id);
						continue;
					}
				}
				String strAccessToken = mApp.mAccount.mAccessToken;
				String strUserId = mApp.mAccount.mUserID;
				Share share = new Share();
				ShareAPI shareApi = new ShareAPI(serverAdr,	mApp.lTimeDiffWithServer);
				// A network exception reports a timeout. Any other non-zero code reports an
				// invalid share.
				int errcode = shareApi.Query(realId, strAccessToken, share);
				if (errcode != 0) {
					if (errcode == ServerApiError.mInternetException) {
						SetErrorInfo(R.string.timeout);
					} else {
						SetErrorInfo(R.string.invalid_share);
					}
					RemoveOneShare(id);
					continue;
				}
				if (share.mUser.mUserID.equals(strUserId)) {
					SetErrorInfo(R.string.your_share);
					RemoveOneShare(id);
					continue;
				}
				if (share.mBeAccepted) {
					SetErrorInfo(R.string.already_accept_share);
					RemoveOneShare(id);
					continue;
				}
				// mExpireAt is compared with System.currentTimeMillis, so it is read as epoch
				// milliseconds. A share at or past that moment is dropped.
				if (System.currentTimeMillis() >= share.mExpireAt) {
					SetErrorInfo(R.string.share_outdated);
					RemoveOneShare(id);
					continue;
				}
				// Stored with status 0 before Accept. After the call the same record is updated to
				// accepted, to 2 for a retry, or to 5 on error.
				share.mProcessedStatus = 0;
				mApp.mUnProcessItemDB.AddOneShareNeedPro(share);
				Request request = new Request();
				int err = shareApi.Accept(share.mShareID,
						mApp.mAccount.mAccessToken, request);
				
				if (err == 0) {
						//判断是否有分享来自同一人，以旧代新
						List<com.dratedor.yijian.server.Share> shares = mApp.mItemsMgr
								.GetShareFromUserID(share.mUser.mUserID,
										ItemsManager.GET_ITEMS_TYPE.GET_ACTIVATED);
						// If an active share from the same user already exists, the new request
						// takes its earlier creation time, so the older entry's time is kept. For
						// example, a previous share at 10:00 and a request at 10:30 gives a
						// request time of 10:00.
						Date preCreateTime = null;
						if (shares != null && shares.size() > 0) {
							preCreateTime = shares.get(0).mCreateTime;
							if (preCreateTime.before(request.mCreateTime)) {
								request.mCreateTime.setTime(preCreateTime.getTime());
							}
						}
						request.mZhiweiFriends.add(share.mUser.mUserID);
						for (com.dratedor.yijian.server.Share tmpShare : request.mShareMap.values()) {
							if (preCreateTime != null&& tmpShare.mUser.mUserID.equals(shares.get(0).mUser.mUserID)&& preCreateTime.before(share.mCreateTime)) {
								tmpShare.mCreateTime.setTime(preCreateTime.getTime());
							}
							// Distance to the destination is computed only when both the current
							// and destination points are valid.
							if (tmpShare.mDestPt.isValid()&& tmpShare.mCurLocPt.isValid()) {
								tmpShare.mDistanceToDes = MapUtil.getDistance( tmpShare.mCurLocPt, tmpShare.mDestPt);
							}
						}
						Share tmpShare = new Share();
						share.mProcessedStatus = 3;
						// GetUnprocessedShare returning 0 means the record exists, so only its
						// status changes. Otherwise the share is added again with mProcessedStatus
						// 3.
						if (mApp.mUnProcessItemDB.GetUnprocessedShare(share.mShareID,	tmpShare) == 0) {
							mApp.mUnProcessItemDB.UpdateOneUnprocessedShareStatus(share.mShareID, Typedef.PROCESS_ACCEPTED);
						} else {
							mApp.mUnProcessItemDB.AddOneShareNeedPro(share);
						}
						if (!mApp.mUserMgr.isUserExist(share.mUser.mUserID)) {
							mApp.mUserMgr.AddOneUser(share.mUser, null);
						}
						// add line to chat ui.
						ChatMessage chatMsg = new ChatMessage();		
						
						String msg = share.mShareID;
						mApp.mChatMgr.AddOneMessageToDB(mApp.mUserMgr,share.mUser.mUserID,ChatMessage.OWNER_FRIEND,ChatMessage.MSG_TYPE_SHARE,msg,System.currentTimeMillis(),ChatMessage.SEND_OK,false,false);
						mApp.mChatMgr.PlusShowNum(share.mUser.mUserID);
						// AddOneRequest fills chatMsg. A non-empty message content adds a second
						// unread count for that user.
						if (mApp.mItemsMgr.AddOneRequest(request, chatMsg)) {
							if (chatMsg.content != null&& !chatMsg.content.isEmpty()) {
								mApp.mChatMgr.PlusShowNum(share.mUser.mUserID);
							}
						}

						//添加自己和对方的提醒点到列表
						if (share.mDestPt != null
								&& share.mDestName != null
								&& !share.mDestName.isEmpty()) {
							Typedef.MyNotifyPoint destination = new Typedef.MyNotifyPoint();
							destination.mNotifyDistances.add(1000);
							destination.mNotifyDistances.add(500);
							destination.mUserId = share.mUser.mUserID;
							destination.mStrAddr = share.mDestName;
							destination.mGeoPoint = new MyGeoPoint(Typedef.CoorType_WGS84);// int CoordType
							CoordTransform.convertGeoPt(share.mDestPt, destination.mGeoPoint);

							mApp.mNotifyPtsMgr.AddNewNotifyPointSetByMe(share.mUser.mUserID, destination, true);
						}
						// The user's own location becomes a cared point only if its Radius is
						// under 100 meters. With a poorer fix, the user-to-share pair is stored in
						// mUserIDs instead.
						if (mApp.mUserMgr.GetUserNotifyState(share.mUser.mUserID,LocationNotifyMgr.LocNotifyType.CARED_PT_NEARBY)) {
							
							if (mApp.mMyLocation!=null&&mApp.mMyLocation.Radius < 100) { // meter
								Typedef.MyNotifyPoint caredPt = new Typedef.MyNotifyPoint();
								caredPt.mNotifyDistances.add(500);
								caredPt.mNotifyDistances.add(1000);
								caredPt.mUserId = share.mUser.mUserID;
								caredPt.mStrAddr = mApp
										.getString(R.string.my_location);
								caredPt.mGeoPoint = new MyGeoPoint(Typedef.CoorType_WGS84);
								CoordTransform.convertGeoPt(
										mApp.mMyLocation.WGSPt,
										caredPt.mGeoPoint);

								mApp.mNotifyPtsMgr.AddNewNotifyPointSetByMe(
										share.mUser.mUserID, caredPt, false);
							} else {				
									mApp.mUserIDs.put(share.mUser.mUserID,	share.mShareID);						
							}
						}
						final Share shareTmp = share;
					// Uploads on a new plain thread, so it does not hold up the remaining links on
					// mThreadHandler.
					new Thread(new Runnable() {
						@Override
						public void run() {
							LocationAPI locApi = new LocationAPI(
									CacheFile.GetServiceAdress(), mApp);
							locApi.UploadNotifyLocation("MainActivity",
									mApp.mAccount.mAccessToken,
									mApp.mNotifyPtsMgr, mApp.mUserMgr,
									shareTmp.mUser.mUserID, shareTmp.mShareID,
									mApp.lTimeDiffWithServer);
						}
					}).start();

				} else {
					// Display error information to user
					SetErrorInfo(R.string.share_accept_fail);
					// Put it into database.
					Share tmpShare = new Share();
					errcode = mApp.mUnProcessItemDB.GetUnprocessedShare(share.mShareID, tmpShare);
					// Network and internal-server errors get status 2; every other failure gets
					// status 5.
					if (err == ServerApiError.mInternetException|| err == ServerApiError.mInternalServerError) {
						// 稍后再处理
						share.mProcessedStatus = 2;
					} else {
						// error
						share.mProcessedStatus = 5;
					}

					if (errcode == 0) {
						mApp.mUnProcessItemDB.UpdateOneUnprocessedShareStatus(share.mShareID, share.mProcessedStatus);
					} else {
						mApp.mUnProcessItemDB.AddOneShareNeedPro(share);
					}

					if (!mApp.mUserMgr.isUserExist(share.mUser.mUserID)) {
						mApp.mUserMgr.AddOneUser(share.mUser, null);
					}
					// add line to chat ui.
					String msg = share.mShareID;
					mApp.mChatMgr.AddOneMessageToDB(mApp.mUserMgr,share.mUser.mUserID,ChatMessage.OWNER_FRIEND,ChatMessage.MSG_TYPE_SHARE,msg,System.currentTimeMillis(),ChatMessage.SEND_OK,true,true);
					mApp.mChatMgr.PlusShowNum(share.mUser.mUserID);
				}
				// The URL is removed whatever the outcome. A failed accept now lives only in
				// UnprocessedItemDB.
				RemoveOneShare(id);
			}
			while (mUserUrls.size() > 0) {
				id = (String)mUserUrls.keySet().toArray()[0];
				if (id == null || id.length() < 2) {
					SetErrorInfo(R.string.invalid_url);
					return;
				}
				String realId = id.substring(1); // 得到去掉第一个字符后剩余的部分，即ID
				if (mApp.mAccount == null) {
					int errCode = AccountManager.Init(mApp);
					if (errCode == ServerApiError.mInternetException) {
						SetErrorInfo(R.string.connect_server_error);
						Log.e("MainActivity","Account init failed with error " + errCode);
						RemoveOneUser(id);
						continue;
					} else if (errCode != ServerApiError.mOK) {
						SetErrorInfo(R.string.connect_server_error);
						Log.e("MainActivity","Account init failed with error " + errCode);
						RemoveOneUser(id);
						continue;
					}
				}
				String strAccessToken = mApp.mAccount.mAccessToken;
				String strUserId = mApp.mAccount.mUserID;
				// An invitation carrying the current user's own id, or one from an existing
				// friend, is dropped with a toast and no server call.
				if (strUserId.equals(realId)) {
					SetErrorInfo(R.string.your_invite);
					RemoveOneUser(id);
					continue;
				}
				User userTmp = mApp.mUserMgr.GetUserFromID(realId);
				if (userTmp != null) {
					SetErrorInfo(String.format(getString(R.string.already_be_your_friend),userTmp.mUserNickName));
					RemoveOneUser(id);
					continue;
				}
				User user = new User();
				UserAPI userApi = new UserAPI(serverAdr, mApp.lTimeDiffWithServer);
				int err = userApi.GetUser(realId, strAccessToken, user);
				 
				if (err != 0) {
					if (err == ServerApiError.mInternetException) {
						SetErrorInfo(R.string.timeout);
					} else {
						SetErrorInfo(R.string.invalid_invite);
					}
					RemoveOneUser(id);
					continue;
				}
				if (user.mUserID.equals(strUserId)) {
					SetErrorInfo(R.string.your_invite);
					RemoveOneUser(id);
					continue;
				}
				FriendShipsAPI fShipApi = new FriendShipsAPI(CacheFile.GetServiceAdress());
				int mOK = ServerApiError.mOK;
				// A return of 0 from AcceptUserInvite counts as success. Only then is the inviter
				// added as a local user if missing.
				if (fShipApi.AcceptUserInvite(mApp.mAccount.mAccessToken,mApp.mAccount.mUserID, user.mUserID) == 0) {
					mApp.mLogPrinter.P("CJC_ACCEPT", "接受一个好友邀请"+ user.mUserID);
					if (!mApp.mUserMgr.isUserExist(user.mUserID)) {
						mApp.mUserMgr.AddOneUser(user, null);
					}
				} else {
					SetErrorInfo(R.string.invite_accept_fail);
				}
				RemoveOneUser(id);
			}

			// Message 6 makes UserFragment reload its list after all links are handled.
			mainHandler.sendEmptyMessage(6);
		}

		private void SetErrorInfo(int resId) {
			Toast.makeText(mApp, getResources().getString(resId), Toast.LENGTH_SHORT).show();
		}
		
		private void SetErrorInfo(String errInfo) {
			Toast.makeText(mApp,errInfo,Toast.LENGTH_SHORT).show();
		}

		/**
		 * Removes the head id from both the list and CacheFile. It is a no-op on an empty list, so
		 * extra calls after a break are harmless.
		 */
		private void RemoveOneStaticLoc() {
			if (mStaticIds.size() > 0) {
				String id = mStaticIds.get(0);
				CacheFile.RemoveOneStaticLocationId(mApp, id);
				mStaticIds.remove(0);
			}
		}
		
		/**
		 * Removing from mShareUrls is what lets the share loop move forward. A key left in place
		 * would be picked again on the next pass.
		 */
		private void RemoveOneShare(String id) {
			CacheFile.RemoveOneUrl(MainActivity.this, id);
			mShareUrls.remove(id);
		}
		
		private void RemoveOneUser(String id) {
			CacheFile.RemoveOneUrl(MainActivity.this, id);
			mUserUrls.remove(id);
		}
	}

	/**
	 * Pending static-location, share and user links go to the background runnable. If an account
	 * exists with an empty token, they wait for the refreshItems.user broadcast instead. Request
	 * URLs and stored shares and requests only open the accept screen, and only when no links are
	 * pending.
	 */
	public void HandleUnprocessedItems(Context context,
			UnprocessedItemDB unprocessedItemDB) {
		if (unprocessedItemDB == null) {
			return;
		}

		List<Share> shares = new ArrayList<Share>();
		unprocessedItemDB.GetAllUnprocessedShare(shares, true);
		List<Request> requests = new ArrayList<Request>();
		unprocessedItemDB.GetAllUnprocessedRequest(requests, true);
		Map<String, String> requestUrls = CacheFile.GetUnprocessedUrls(context, Typedef.URL_TYPE.URL_REQUEST);
		Map<String, String> shareUrls = CacheFile.GetUnprocessedUrls(context, Typedef.URL_TYPE.URL_SHARE);
		Map<String, String> userUrls = CacheFile.GetUnprocessedUrls(context, Typedef.URL_TYPE.URL_USER);
		List<String> staticLocIds = new ArrayList<String>();
		staticLocIds.addAll(CacheFile.GetUnprocessedStaticLocationIds(context));

		// For example, no links and one request URL gives iItems 1. The accept screen then opens
		// if neither it nor the nickname screen is already up.
		int iItems = requestUrls.size() + shares.size() + requests.size();
		int urlsSize = staticLocIds.size() + shareUrls.size() + userUrls.size();
		if (urlsSize > 0 && mApp.mAccount != null && TextUtils.isEmpty(mApp.mAccount.mAccessToken)) {
			bUrlsWaitLogin = true;
		} else if (urlsSize > 0) {
			final ProcessUrlsExceptRequestRunnable getInfoRunnable = new ProcessUrlsExceptRequestRunnable(staticLocIds, shareUrls, userUrls);
			if (mThreadHandler == null) {
				HandlerThread thread = new HandlerThread("accept_staticloc");				
				mApp.mLogPrinter.P("user","new HandlerThread_accept_staticloc");
				thread.start();
				mThreadHandler = new Handler(thread.getLooper());
			}
			mThreadHandler.post(getInfoRunnable);
		}  
		else {
			if (iItems > 0 && bAcceptShown == false
					&& bNicknameShown == false) {
				StartAcceptActivity();
			}
		}
	}

	/**
	 * Returns true only when it shows the confirm dialog. Plain text is read from the first clip
	 * item on Honeycomb and later, or through the older text clipboard before that. Any URL that
	 * UrlParse maps to an id is collected.
	 */
	public boolean ProcessClipboard() {
		// 读取剪贴板中的文本
		String strText = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			if (clipboardManager.getPrimaryClipDescription() != null&& clipboardManager.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
				ClipData cd = clipboardManager.getPrimaryClip();
				ClipData.Item item = cd.getItemAt(0);
				if (item != null && item.getText() != null) {
					strText = item.getText().toString();
				}
			}
		} else {
			android.text.ClipboardManager clipboardManager = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			if (clipboardManager.hasText()) {
				strText = clipboardManager.getText().toString();
			}
		}

		final Map<String, String> idAndUrl = new HashMap<String, String>();	//key id, value url
		if (strText != null) {
			Set<String> urlsFromClipboard = UrlParse.GetUrlsFromString(strText);
			final List<String> strIds = new ArrayList<String>();
			if (urlsFromClipboard != null) {
				List<String> urls = new ArrayList<String>(urlsFromClipboard);
				for (int i=0; i<urls.size(); i++) {
					Uri uri = Uri.parse(urls.get(i));
					String id = UrlParse.ParseUri(mApp, uri);
					if (id != null && !id.isEmpty()) {
						strIds.add(id);
						idAndUrl.put(id, uri.toString());
					}
				}
			}
			if (strIds.size() > 0) {
				// No prompt while the accept or nickname screen is open. The clipboard is left as
				// it is, so the links are offered again on a later resume.
				if (bAcceptShown == false && bNicknameShown == false) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setPositiveButton(R.string.action_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									List<String> lvStaticLocId = new ArrayList<String>();
									for (int i=0; i<strIds.size(); i++) {
										String strId = strIds.get(i);
										// Ids shorter than two characters are dropped. "l" ids
										// move to the static-location list, and the rest stay as
										// URLs.
										if (strId == null || strId.isEmpty() || strId.length() < 2) {
											if (strId != null) {
												idAndUrl.remove(strId);
											}
											continue;
										}
										if (strId.substring(0, 1).equals("l")) {
											lvStaticLocId.add(strId);
											idAndUrl.remove(strId);
											continue;
										}
									}

									// Clear the clipboard
									android.text.ClipboardManager clipboardManager = (android.text.ClipboardManager) mApp
											.getSystemService(Context.CLIPBOARD_SERVICE);
									// android.content.ClipboardManager extends
									// android.text.ClipboardManager, so this cast clears the
									// clipboard on every version. That stops the same links from
									// prompting again on the next resume.
									clipboardManager.setText(null);
									CacheFile.SetUnprocessedStaticLocationIds(mApp, lvStaticLocId);
									CacheFile.SetUnprocessedUrls(mApp, idAndUrl);

									StartAcceptActivity();
								}
							});

					builder.setNegativeButton(R.string.action_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// Clear the clipboard
									android.text.ClipboardManager clipboardManager = (android.text.ClipboardManager) mApp
											.getSystemService(Context.CLIPBOARD_SERVICE);
									clipboardManager.setText(null);
								}
							});

					builder.setMessage(R.string.urls_note);
					AlertDialog alertDia = builder.create();
					alertDia.show();

					return true;
				}
			}
		}

		return false;
	}
	
	/**
	 * The datalink dialog opens only while MainActivity is in front. Every other registered action
	 * is passed to UserFragment.
	 */
	public class ErrorNotityReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				if (intent.getAction().equals("android.intent.action.show.datalink")) {
					if (BaseActivity.IsMainActivityShown(context)) {
						DataLinkManager.ShowAlertDialog(mActivity);
					}
				}else {
					((UserFragment) mFragmentList.get(0)).OnReceiveErrorNotity(context, intent);
				}
			}
			
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Shows the send popup again after a configuration change.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		ReshowPopup();
	}
	
	/**
	 * Item ids come from fragment context menus, and the item intent carries position, userId and
	 * nickName. Ids 1 to 9 act on UserFragment's user, except 8, which opens UserNotifyActivity.
	 * Ids 10 to 15 act on a ShareHistoryFragment entry by position, and -1 means the position
	 * extra was missing. The event is reported as handled for every id.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		Intent intent = item.getIntent();

		// 获取ListView的item对应的index的
		int position = -1;
		String userId = "";
		String nickName="";
		if (intent != null) {
			position = intent.getIntExtra("position", -1);
			userId = intent.getStringExtra("userId");
			nickName= intent.getStringExtra("nickName");
		}
		
		switch (item.getItemId()) {
			case 1:
			case 2:
			case 5: {
					((UserFragment) mFragmentList.get(0)).StopCommunicate(userId, MenuItemCompat.getActionView(item),nickName);
					break;
				}
			case 3: { // UserFragment 的分享选项
					((UserFragment) mFragmentList.get(0)).StartShareTask(userId,ShareActivity.class);
					break;
				}// 开始分享end
	
			case 4:{ // UserFragment的请求选项
					((UserFragment) mFragmentList.get(0)).CreateRequest(userId);
					break;
				}// 请求选项end
	
			case 6: {
					((UserFragment) mFragmentList.get(0)).DeleteOneFriend(userId);
					break;
				}
			case 7:{
					((UserFragment) mFragmentList.get(0)).StartShareTask(userId,CreateStaticLocationActivity.class);
					 break;
				}
			case 8:{
					Intent setIntent=new Intent();
					setIntent.putExtra("user_id", userId);
					setIntent.setClass(mApp, UserNotifyActivity.class);
					startActivityForResult(setIntent, Constants.USER);
					 break;
				}
			case 9:{ // 聊天界面显示分享按钮
					String mShareID = intent.getStringExtra("shareId");
	
					((UserFragment) mFragmentList.get(0)).ModifyShare(mShareID);
					break;
				}// 查看详细end
	
			case 10:{ // history_fragment停止分享项
	
					((ShareHistoryFragment) mFragmentList.get(3)).StopShare(position, MenuItemCompat.getActionView(item));
					break;
				}// 停止分享end
	
			case 11: {// history_fragment延长项
	
					((ShareHistoryFragment) mFragmentList.get(3)).AddTime(position, MenuItemCompat.getActionView(item));
					break;
				}// 延长项end
	
			case 12: {// history_fragment修改项
	
					((ShareHistoryFragment) mFragmentList.get(3)).ModifyShare(position,MenuItemCompat.getActionView(item));
					break;
				}// 修改项end
	
			case 13: {// history_fragment删除项
	
					((ShareHistoryFragment) mFragmentList.get(3)).DeleteShare(position,MenuItemCompat.getActionView(item));
					break;
				}// 删除项end
	
			case 14: {// history_fragment重新发送项
	
					((ShareHistoryFragment) mFragmentList.get(3)).ResendShare(position,MenuItemCompat.getActionView(item));
					break;
				}// 重新发送项end
			
			case 15:{// history_fragment详细项
					((ShareHistoryFragment) mFragmentList.get(3)).Detail(position,MenuItemCompat.getActionView(item));
					break;
				}
			default:
				break;
		}
		return true;
	}
}
