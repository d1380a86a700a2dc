/*
 * Shows pending location shares, location requests and friend invites one at a time and lets the
 * user accept, reject, postpone or leave each one. Items sit in three queues: shares and requests
 * loaded from the unprocessed-item database, and cached urls whose keys GetInfoRunnable resolves
 * on a background thread into a share, request or user through server queries. startUserActivity
 * is the central step: it clears the current item, refills the queues when all are empty, shows
 * the first url, else the first share, else the first request, and finishes the activity when
 * nothing is left. Accept buttons post a network runnable to a shared background HandlerThread.
 * That runnable calls the server and updates the database, user cache and chat records, then moves
 * on through the UI thread only if its item is still on screen. For shares, a loop on the same
 * thread posts REFRESH_TIME to mainHandler every second so the remaining time counts down until
 * bExit is set.
 */
package com.dratedor.yijian;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dratedor.yijian.Database.UnprocessedItemDB;
import com.dratedor.yijian.manager.AccountManager;
import com.dratedor.yijian.manager.ChattingManager;
import com.dratedor.yijian.manager.ItemsManager;
import com.dratedor.yijian.manager.LocationNotifyMgr;
import com.dratedor.yijian.manager.UserManager;
import com.dratedor.yijian.manager.UserPhotoManager;
import com.dratedor.yijian.mymap.CoordTransform;
import com.dratedor.yijian.mymap.MapUtil;
import com.dratedor.yijian.mymap.MyGeoPoint;
import com.dratedor.yijian.mymap.MyLocation;
import com.dratedor.yijian.server.FriendShipsAPI;
import com.dratedor.yijian.server.LocationAPI;
import com.dratedor.yijian.server.Request;
import com.dratedor.yijian.server.RequestAPI;
import com.dratedor.yijian.server.ServerApiError;
import com.dratedor.yijian.server.Share;
import com.dratedor.yijian.server.ShareAPI;
import com.dratedor.yijian.server.User;
import com.dratedor.yijian.server.UserAPI;
import com.dratedor.yijian.service.MainService;

import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// 显示分享/请求/用户邀请的信息
public class AcceptActivity extends BaseActivity
{
	/**
	 * Tag for Log calls in this activity and its inner runnables.
	 */
	private final String TAG = "AcceptActivity";

	private ImageView imgView;
	private MainApplication mApp;
	private TextView mTextViewTitle;
	private TextView mTextViewInfo;
	private RelativeLayout mLayoutTimeInfo;
	private MySeekBar mSeekBar;
	private TextView mTextViewTime;
	private LinearLayout mLayoutBtnInfo;
	private Button mBtnAccept;
	/**
	 * Passed to RequestAPI.Accept as the route flag; nothing in this activity reassigns it.
	 */
	private boolean mbShareMyRoute = true;	// 是否分享我的路线

	private LinearLayout mLayoutNotify;	// 在"到达后通知"
	private CheckBox mCbNotify;	// 在"到达后通知"

	private RelativeLayout mWaitLayout;
	private RelativeLayout mErrInfoLayout;
	private RelativeLayout mTitleLayout;
	private TextView text_errInfo;
	private TextView text_errUrl;

	private ItemsManager itemsManager = null;
	private UserManager userManager = null;
	private UnprocessedItemDB unprocessedItemDB = null;
	private ChattingManager mChatMgr = null;	// 每次收到对应item的聊天会话信息修改会话的记录

	// 如果这个标志为true那么说明 未处理的item来源于外部的url
	boolean bComeFromwebAdr = false;

	/**
	 * Last avatar bitmap, written on the photo thread by GetUserPhotoFromServerRunnable, read
	 * through GetPhoto when the sender is saved locally, and recycled by startUserActivity when
	 * the item changes.
	 */
	private Bitmap photo=null;

	/**
	 * Created lazily on the first item shown and reused for every later avatar fetch;
	 * getPhotoRunnable is the fetch for the current item and is nulled when the item is left.
	 */
	private Handler getPhotoHandler;
	private GetUserPhotoFromServerRunnable getPhotoRunnable;
	
	/**
	 * Set from the destination picker result in onActivityResult, reset to null for each request
	 * shown, and read by AcceptRequestRunnable on the background thread when it runs.
	 */
	private MyGeoPoint mDesGeoPoint;	// 选择的目的地点
	private String mStrSelDesName;	// 选择的目的地名称

	/**
	 * Chosen through the seek bar from Constants.keyValues; starts at 60 for each request shown.
	 */
	private int miShareTime;	// 接受请求时的分享时间(分钟)

	// 目前需要处理的所有分享,请求，url
	private List<Share> mlstShares = new ArrayList<Share>();
	/**
	 * The head of each list is the item shown next; accepted or rejected items are removed by
	 * RemoveOneItem.
	 */
	private List<Request> mlstRequests = new ArrayList<Request>();
	/**
	 * Cache key to url. The first character of a key is the action letter read by GetInfoRunnable,
	 * and the rest is the server id. Only the key at keySet().toArray()[0] is handled at a time;
	 * HashMap gives no defined order among several keys.
	 */
	private Map<String, String> mUrlsNeedPro = new HashMap<String, String>();

	/**
	 * Message codes for mainHandler. Codes 1 to 3 show the item that GetInfoRunnable stored in
	 * mShare, mRequest or mUser, and 4 refreshes the share countdown.
	 */
	public final int HANDLERMSG_SHOW_SHARE = 1;
	public final int HANDLERMSG_SHOW_REQUEST = 2;
	public final int HANDLERMSG_SHOW_USER = 3;
	
	public final int REFRESH_TIME = 4;	// 刷新时间
	
	/**
	 * Looper thread "accept-url", created on the first url and reused to run each GetInfoRunnable
	 * in turn.
	 */
	private Handler mUrlParseHandler = null;
	
	/**
	 * One background looper shared by the countdown loop and all accept runnables. Because a
	 * looper runs one task at a time, an accept runnable posted while the loop is running waits
	 * until bExit ends the loop.
	 */
	private Handler mhandler = null;
	/**
	 * The countdown loop; null means none has been created or it was removed after the countdown
	 * stopped.
	 */
	private Runnable mrunnable = null;
	// Worker threads move on to the next item through this, on the UI thread where the buttons
	// and Back change the queues and the current item.
	private final Runnable mShowNextRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			startUserActivity();	// 显示下一条分享/请求
		}
	};
	/**
	 * Guards against double taps on accept and reject; startUserActivity clears both for each new
	 * item.
	 */
	boolean bAccepted = false;
	boolean bRejected = false;
	/**
	 * Checked by the countdown loop once per second; set to false just before the loop is posted
	 * and to true wherever the countdown must end.
	 */
	boolean bExit     = false;	// 是否退出显示时间信息线程

	/**
	 * The item on screen. startUserActivity clears all three and then sets at most one;
	 * GetInfoRunnable sets one from a parsed url.
	 */
	private Share mShare = null;
	private Request mRequest = null;
	private User mUser = null;
	/**
	 * Set when the destination picker returns, so that the next onResume keeps the queues and the
	 * item on screen instead of reloading them.
	 */
	private boolean bReturn = false;	// 从其他窗口返回

	/**
	 * Set when the launching intent carries flag 12; decides whether leaving starts MainActivity
	 * or returns a result.
	 */
	private boolean bUserActivity = false;	// 是否从UserActivity点击进入
	/**
	 * Single-item mode, on when the intent has a non-empty item_id. The queues then hold only that
	 * item, loaded from the database, and status writes use itemId.
	 */
	private boolean bOnlyProcessOneItem = false;	// 只处理一条分享/请求
	private String itemId = "";	// 只处理一条分享/请求
	/**
	 * Chooses whether itemId is loaded as a share or a request in single-item mode.
	 */
	private boolean bShare = false;

	/**
	 * Set once the single item has been removed, so that later refills skip it and the activity
	 * finishes.
	 */
	private boolean bHandled = false;	// 处理(接受/删除)掉一条Item

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_accept);
		
		// The custom title view fills the action bar and is centered; the default title is hidden
		// below.
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams( 
				ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT,
				Gravity.CENTER);
		View viewTitleBar = getLayoutInflater().inflate(R.layout.actionbar_title ,null); // 标题
		getSupportActionBar().setCustomView(viewTitleBar,lp);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setDisplayShowCustomEnabled(true);

		TextView title = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.title);
		title.setText(getString(R.string.app_name));

		// 获取flag
		Intent intent = getIntent();
		// Flag 12 is the only flag value read here; any other value or no extra leaves
		// bUserActivity false.
		if (null != intent && intent.getIntExtra("flag",0) == 12)
		{
			bUserActivity = true;
		}

		if (null != intent)
		{
			bShare = intent.getBooleanExtra("share", true);	// 默认是share
			itemId = intent.getStringExtra("item_id");
			// A null or empty item_id keeps the normal mode, which walks every pending item.
			if(itemId!=null && itemId.length() > 0)
			{
				bOnlyProcessOneItem = true;
			}
		}

		mLayoutNotify = (LinearLayout)findViewById(R.id.layout_notify);
        mCbNotify = (CheckBox)findViewById(R.id.cb_notify);
		imgView = (ImageView) findViewById(R.id.photo);

		// 获取MainApplication对象
		mApp = (MainApplication) getApplication();
		mApp.initApplication(true);
		mApp.SetUncaughtExceptionHandler("AcceptActivity");
		
		// 缓存管理器
		itemsManager = mApp.mItemsMgr;
		userManager = mApp.mUserMgr;
		unprocessedItemDB = mApp.mUnProcessItemDB;
		mChatMgr = mApp.mChatMgr;

		// 根据参数显示要显示的内容
		mTextViewTitle = (TextView) findViewById(R.id.textView_title);
		mTextViewInfo = (TextView) findViewById(R.id.text_info);
		mLayoutTimeInfo = (RelativeLayout) findViewById(R.id.layout_timeinfo);
		mSeekBar = (MySeekBar) findViewById(R.id.seek_sharetime);
		mTextViewTime = (TextView) findViewById(R.id.text_sharetime);
		mLayoutBtnInfo = (LinearLayout) findViewById(R.id.layout_button);
		mBtnAccept = (Button) findViewById(R.id.button_ok);
		
		mWaitLayout = (RelativeLayout) findViewById(R.id.waiting);
		mErrInfoLayout = (RelativeLayout) findViewById(R.id.layout_error);
		mTitleLayout = (RelativeLayout) findViewById(R.id.layout_title);
		text_errInfo = (TextView) findViewById(R.id.text_errinfo);
		text_errUrl = (TextView) findViewById(R.id.text_url);
		
		// 设置拒绝按钮点击事件
		Button btnDeny = (Button) findViewById(R.id.button_cancel);
		// Reject. For a share or request, the item is removed from its queue: its database row is
		// deleted if the sender is not a known user, and otherwise marked with state 4. The final
		// status is then written: itemId is marked rejected in single-item mode; a known sender's
		// item is marked rejected and a chat message carrying the item id is recorded; an unknown
		// sender's row is deleted. An invite or url item is simply dropped.
		btnDeny.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Ignores further taps until startUserActivity clears the flag for the next item.
				if (!bRejected)
				{
					if(null != mRequest)
					{
						boolean bExist = true;
						// The sender's presence in the local user store decides between deleting
						// and keeping the database row.
						if(!userManager.isUserExist(mRequest.mUser.mUserID))
						{
							bExist = false;
							RemoveOneItem(true, 4);	// 删除对应的item
						}
						else
						{
							RemoveOneItem(false, 4);	// 删除对应的item
						}
						
						if(bOnlyProcessOneItem)
						{
							unprocessedItemDB.UpdateOneUnprocessedRequestStatus(itemId, Typedef.PROCESS_REJECTED);
						}
						else if(bExist)
						{
							unprocessedItemDB.UpdateOneUnprocessedRequestStatus(mRequest.mRequestID, Typedef.PROCESS_REJECTED);	// 标记为拒绝
							String msg;
							msg = mRequest.mRequestID;
							mChatMgr.AddOneMessageToDB(
									userManager, mRequest.mUser.mUserID, 
									ChatMessage.OWNER_FRIEND, ChatMessage.MSG_TYPE_REQUEST,
									msg, System.currentTimeMillis(),
									ChatMessage.SEND_OK, false, false);
							// 更新最新最近会话显示的条数
							mChatMgr.PlusShowNum(mRequest.mUser.mUserID);
						}
						else
						{
							unprocessedItemDB.DeleteOneUnprocessedRequest(mRequest.mRequestID);	// 移除数据库中的未处理条目
						}
					}
					else if(null != mShare)
					{
						boolean bExist = true;
						if(!userManager.isUserExist(mShare.mUser.mUserID))
						{
							bExist = false;
							RemoveOneItem(true, 4);	// 删除对应的item
						}
						else
						{
							RemoveOneItem(false, 4);	// 删除对应的item
						}

						if(bOnlyProcessOneItem)
						{
							unprocessedItemDB.UpdateOneUnprocessedShareStatus(itemId, Typedef.PROCESS_REJECTED);
						}
						else if(bExist)
						{
							unprocessedItemDB.UpdateOneUnprocessedShareStatus(mShare.mShareID, Typedef.PROCESS_REJECTED);	// 标记为拒绝
							String msg;
							msg = mShare.mShareID;
							mChatMgr.AddOneMessageToDB(
									userManager, mShare.mUser.mUserID, 
									ChatMessage.OWNER_FRIEND, ChatMessage.MSG_TYPE_SHARE,
									msg, System.currentTimeMillis(),
									ChatMessage.SEND_OK, false, false);
							// 更新最新最近会话显示的条数
							mChatMgr.PlusShowNum(mShare.mUser.mUserID);
						}
						else
						{
							unprocessedItemDB.DeleteOneUnprocessedShare(mShare.mShareID);	// 移除数据库中的未处理条目
						}
					}
					else
					{
						// With neither a share nor a request set, in normal mode only the url
						// branch of RemoveOneItem acts: it drops the first cached url from the
						// file and the map.
						RemoveOneItem(true, 2);	// 删除对应的item
					}
					bRejected = true;
					// removeCallbacks drops only a loop that has not started yet; a running loop
					// ends by seeing bExit at its next check.
					bExit = true;
					if (mhandler != null && mrunnable != null)
					{
						mhandler.removeCallbacks(mrunnable);
						mrunnable = null;
					}
					if (getPhotoHandler != null && getPhotoRunnable != null)
					{
						getPhotoHandler.removeCallbacks(getPhotoRunnable);
						getPhotoRunnable = null;
					}
					// Shows the next pending item, or finishes when none is left.
					startUserActivity();
				}
			}
		});

		// Postpone. It stops the countdown and avatar fetch like reject, but marks the item with
		// state 1, the same value the accept buttons pass, without contacting the server, then
		// moves on.
		Button btn_background = (Button) findViewById(R.id.btn_background);
		btn_background.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				bRejected = true;
				bExit = true;
				if (mhandler != null && mrunnable != null)
				{
					mhandler.removeCallbacks(mrunnable);
					mrunnable = null;
				}
				if (getPhotoHandler != null && getPhotoRunnable != null)
				{
					getPhotoHandler.removeCallbacks(getPhotoRunnable);
					getPhotoRunnable = null;
				}
				RemoveOneItem(false, 1);	// 删除对应的item
				startUserActivity();
			}
		});
		
		// Dismisses the error panel, removes the current item with state 5, and moves on.
		Button btn_errOK = (Button) findViewById(R.id.btn_ok);
		btn_errOK.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				RemoveOneItem(false, 5);	// 删除对应的item，并改变状态为服务器错误
				startUserActivity();
			}
		});

		// 动态改变时间
		mainHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
					case HANDLERMSG_SHOW_SHARE:
					{
						ShowShareInfo();
						break;
					}
					case HANDLERMSG_SHOW_REQUEST:
					{
						ShowRequestInfo();
						break;
					}
					case HANDLERMSG_SHOW_USER:
					{
						ShowUserInfo();
						break;
					}
					case REFRESH_TIME:
					{
						// mShare is null once the item has changed; the loop can still post a few
						// refreshes before it sees bExit, and they do nothing here.
						if (mShare == null)	// 已经无需再显示时间了
						{
							;
						}
						else
						{
							TextView shareTime = (TextView) findViewById(R.id.text_time);
							String remainedTime = StringFormatUtil
									.convertExpireTimeToStringSecond(AcceptActivity.this, mShare.mExpireAt);
							// Equality with the Empty_time string is the expiry test. The share is
							// then shown as outdated, the loop is stopped and the buttons are
							// hidden; the text is still updated below.
							if(remainedTime.equals(getResources().getString(R.string.Empty_time)))
							{
								ShowShareError(R.string.share_outdated);
								
								bExit = true;
								if (mhandler != null && mrunnable != null)
								{
									mhandler.removeCallbacks(mrunnable);
									mrunnable = null;
								}
								// 隐藏layout_buttoninfo和waiting
								mWaitLayout.setVisibility(View.GONE);
								mLayoutBtnInfo.setVisibility(View.GONE);
							}
							
							shareTime.setText(remainedTime);
							shareTime.invalidate();
						}
						break;
					}
				}
			}

		};
	}

	/**
	 * 从list中和数据库中删除该活动的item
	 * @param bDeleteFromDB 是否从数据库中删除条目
	 * @param iShareState 分享、请求的状态(同意、拒绝、超时)
	 */
	private void RemoveOneItem(boolean bDeleteFromDB, int iShareState)
	{
		// 从大list中删除
		if(bOnlyProcessOneItem)
		{
			// Single-item mode only marks the item handled and empties both queues, so that
			// startUserActivity finishes. The caller writes the database status itself, using
			// itemId.
			bHandled = true;
			mlstShares.clear();
			mlstRequests.clear();
		}
		else if (!bComeFromwebAdr)	// 来自分享或请求的界面
		{
			// Normal mode: the shown share or request leaves its list and either its database row
			// is deleted or its status becomes iShareState.
			if(mShare != null)
			{
				mlstShares.remove(mShare);
				if (bDeleteFromDB)
				{
					unprocessedItemDB.DeleteOneUnprocessedShare(mShare.mShareID);	// 移除数据库中的未处理邀请条目
				}
				else
				{
					unprocessedItemDB.UpdateOneUnprocessedShareStatus(mShare.mShareID, iShareState);
				}
			}
			if(mRequest != null)
			{
				mlstRequests.remove(mRequest);
				if (bDeleteFromDB)
				{
					unprocessedItemDB.DeleteOneUnprocessedRequest(mRequest.mRequestID);	// 移除数据库中的未处理请求条目
				}
				else
				{
					unprocessedItemDB.UpdateOneUnprocessedRequestStatus(mRequest.mRequestID, iShareState);
				}
			}
		}
		else if(mUrlsNeedPro.size() > 0)
		{
			// 这个地方就处理一条
			String key = (String) mUrlsNeedPro.keySet().toArray()[0];
			// Url mode removes one key from the cache file and the map: the same key
			// startUserActivity picked, as long as the map has not changed since.
			CacheFile.RemoveOneUrl(this, key);	// 从文件中删除
			
			mUrlsNeedPro.remove(key);
		}
	}

	/*
	 * 清空state状态的布局
	 */
	public void ClearLayoutState()
	{
		// Only startUserActivity calls this, on the UI thread, so the runnable runs at once.
		runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				// 处理布局 文字
				
				mLayoutNotify.setVisibility(View.GONE);
				// Hiding the button row keeps the previous item's accept listener out of reach
				// until the next show method sets a new one.
				mLayoutBtnInfo.setVisibility(View.GONE);	// 避免开始出现按钮
				mTitleLayout.setVisibility(RelativeLayout.VISIBLE);
				mWaitLayout.setVisibility(View.GONE);
				mErrInfoLayout.setVisibility(View.GONE);
				text_errInfo.setVisibility(View.GONE);
				text_errUrl.setVisibility(View.GONE);

				//隐藏头像
				imgView.setVisibility(View.INVISIBLE);
				// 显示文字
				mTextViewTitle.setText(getResources().getString(R.string.accept_wait));
				mLayoutTimeInfo.setVisibility(View.GONE);
				mTextViewInfo.setVisibility(View.GONE);
				LinearLayout layout = (LinearLayout) AcceptActivity.this
						.findViewById(R.id.lin_sharetime);
				layout.setVisibility(View.GONE);
				mLayoutBtnInfo.setVisibility(View.GONE);
			}
		});
	}

	// 处理完或者放弃由外部url引入的消息准备启动下一个消息
	private void startUserActivity()
	{
		// 退出运行的handler and runnable
		if (getPhotoHandler != null && getPhotoRunnable != null)
		{
			// Drops an avatar fetch that has not started yet, so it does not run for an item no
			// longer shown.
			getPhotoHandler.removeCallbacks(getPhotoRunnable);
			getPhotoRunnable = null;
		}
		
		// 回收内存
		if(photo!=null) {
			// Frees the previous item's avatar before the next item is fetched.
			photo.recycle();
			photo=null;
		}

		// Clears the tap guards so the next item's buttons respond.
		bAccepted = false;
		bRejected = false;

		// After this the accept runnables' identity checks fail for the old item, so a late reply
		// does not skip the new one.
		mShare = null;
		mRequest = null;
		mUser = null;
		
		// The queues are refilled only when all three are empty. In single-item mode, after the
		// item is handled, bHandled prevents reloading and the activity finishes below.
		if (mlstRequests.size() + mlstShares.size() + mUrlsNeedPro.size() == 0)
		{
			if(bOnlyProcessOneItem)
			{
				if(bShare && !bHandled)
				{
					// 从数据库中找出 id为itemId的share加入
					Share share = new Share();
					// A return value of 0 is taken as found, and only then is the item queued.
					if(unprocessedItemDB.GetUnprocessedShare(itemId, share) == 0)
					{
						mlstShares.add(share);
					}
				}
				else if(!bShare && !bHandled)
				{
					// 从数据库中找出 id为itemId的request加入
					Request request = new Request();
					if(unprocessedItemDB.GetUnprocessedRequest(itemId, request) == 0)
					{
						mlstRequests.add(request);
					}
				}
			}
			else
			{
				// 最后考虑url解析
				// 获取缓存中本地有没处理的url请求
				mUrlsNeedPro.putAll(CacheFile.GetUnprocessedUrls(this, Typedef.URL_TYPE.URL_REQUEST));
				
				// 获取数据库中有没有未处理的分享请求
				unprocessedItemDB.GetAllUnprocessedRequest(mlstRequests, true);
				unprocessedItemDB.GetAllUnprocessedShare(mlstShares, true);
			}
		}
		
		// Set to true again below only when a url is chosen, so RemoveOneItem and Back treat the
		// item as coming from the database.
		bComeFromwebAdr = false;
		if (mUrlsNeedPro.size() > 0)
		{
			String id = (String) mUrlsNeedPro.keySet().toArray()[0];	// 获取这个key数组中的第一项
			// An empty or null key is removed and the method calls itself again. Each call removes
			// one key, so the recursion ends once the map runs out.
			if (id != null && !id.isEmpty())
			{
				ClearLayoutState();
				bComeFromwebAdr = true;
				GetInfoRunnable getInfoRunnable = new GetInfoRunnable(id);
				// The url thread is created once and reused for later urls.
				if (mUrlParseHandler == null)
				{
					HandlerThread thread = new HandlerThread("accept-url");
					mApp.mLogPrinter.P("accept", "new HandlerTHread_accept-url");
					thread.start();
					mUrlParseHandler = new Handler(thread.getLooper());
				}
				// GetInfoRunnable either posts a HANDLERMSG code to mainHandler or shows the error
				// panel.
				mUrlParseHandler.post(getInfoRunnable);
			}
			else
			{
				// 这里处理条目有问题的url
				mUrlsNeedPro.remove(id);
				bComeFromwebAdr = false;
				startUserActivity();
			}
		}
		else
		{
			// Shares come before requests. A null head falls through to the request check.
			if (mlstShares.size() > 0)
			{
				ClearLayoutState();
				// 含有分享
				mShare = mlstShares.get(0);
				if (mShare != null)
				{
					ShowShareInfo();
					return;
				}
			}
			if (mlstRequests.size() > 0)
			{
				ClearLayoutState();
				// 含有请求
				mRequest = mlstRequests.get(0);
				if (mRequest != null)
				{
					ShowRequestInfo();
					return;
				}
			}

			// Flag 12 on entry asks for MainActivity to be started with flag 13 on exit. Otherwise
			// result code ACCEPT is returned to the caller.
			if (bUserActivity)
			{
				// 启动UserActivity
				Intent intent = new Intent();
				intent.putExtra("flag", 13);
				intent.setClass(this, MainActivity.class);
				startActivity(intent);
			}
			else
			{
				// 没有任何未处理的消息
				setResult(Constants.ACCEPT);
			}
			// Finishes in both branches, since there is nothing left to show.
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
	}

	@Override
	public void onActivityResult(int iRequestCode, int iResultCode, Intent data)
	{
		// Request code ACCEPT is the destination picker. Result 11 moves on to the next item, and
		// result SELECT_DESTINATION reloads the last selected destination. bReturn stops onResume
		// from rebuilding the queues.
		if(iRequestCode == Constants.ACCEPT
				&& iResultCode == 11)
		{
			bReturn = true;
			startUserActivity();	// 显示下一条分享/请求
		}
		else if(iRequestCode == Constants.ACCEPT
				&& iResultCode == Constants.SELECT_DESTINATION)
		{
			bReturn = true;
			// The picker stores its choice in the cache; no stored choice clears the destination.
			Typedef.HistoryDestination destination = CacheFile.GetShareLastSelectedDes(this);
			if(destination != null)
			{
				mDesGeoPoint = destination.geoPoint;
				mStrSelDesName = destination.strDesName;
			}
			else
			{
				mDesGeoPoint = null;
				mStrSelDesName = "";
			}

			TextView textViewSelDestHeader = (TextView) findViewById(R.id.textview_seldest_header);
			TextView textViewSelDest = (TextView) findViewById(R.id.txtview_seldest);
			// With no name, only the header goes back to the default text; the name view keeps
			// whatever it held.
			if(mStrSelDesName == null || mStrSelDesName.isEmpty())
			{
				textViewSelDestHeader.setText(getResources().getString(R.string.btn_des));	// 回到"目的地"
			}
			else
			{
				textViewSelDestHeader.setText(getResources().getString(R.string.accept_dest_header));
				textViewSelDest.setText(mStrSelDesName);
			}
		}
	}

	/**
	 * Runs on the UI thread. strId is the full cache key, including the action letter, so the
	 * lookup can show the stored url; otherwise the key itself is shown, and with no key the url
	 * line is hidden.
	 */
	private void SetErrorInfo(final String strId, final String errinfo)
	{
		// 从其他线程更新UI
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// 隐藏其他layout，显示error layout
				
				mTitleLayout.setVisibility(RelativeLayout.GONE);
				String url = mUrlsNeedPro.get(strId);
				text_errUrl.setVisibility(View.VISIBLE);
				text_errInfo.setVisibility(View.VISIBLE);
				if (url != null && !url.isEmpty())
				{
					text_errUrl.setText(getString(R.string.url) + " "+url);
				}
				else if (strId != null)
				{
					text_errUrl.setText(getString(R.string.id)+strId);
				}
				else
				{
					text_errUrl.setVisibility(View.GONE);
				}
				text_errInfo.setText(errinfo);
				
				mErrInfoLayout.setVisibility(RelativeLayout.VISIBLE);
			}
		});
	}
	
	/**
	 * Same as the String overload, with the message taken from a string resource.
	 */
	private void SetErrorInfo(final String strId, final int resId)
	{
		// 从其他线程更新UI
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// 隐藏其他layout，显示error layout
				
				mTitleLayout.setVisibility(RelativeLayout.GONE);
				String url = mUrlsNeedPro.get(strId);
				text_errUrl.setVisibility(View.VISIBLE);
				text_errInfo.setVisibility(View.VISIBLE);
				if (url != null && !url.isEmpty())
				{
					text_errUrl.setText(getString(R.string.url) + " "+url);
				}
				else if (strId != null)
				{
					text_errUrl.setText(getString(R.string.id)+strId);
				}
				else
				{
					text_errUrl.setVisibility(View.GONE);
				}
				text_errInfo.setText(getString(resId));
				
				mErrInfoLayout.setVisibility(RelativeLayout.VISIBLE);
			}
		});
	}
	
	/**
	 * Lets the background accept runnables show a short toast on the UI thread.
	 */
	private void showToastShort(final int id)
	{
		// 从其他线程更新UI
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(AcceptActivity.this, getResources().getString(id), Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Fills the screen for mShare: a default icon by user type, the arrival-notify row, a
	 * background avatar fetch, the nickname and invite text, then either the outdated error or the
	 * countdown, the optional message, the destination and the accept button.
	 */
	private void ShowShareInfo()
	{
		// Every caller is on the UI thread, so the runnable runs at once.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (mShare == null)
				{
					Log.e(TAG, "No share to show.");
				}
				else
				{
					String msg;
					
					//头像
					imgView.setImageBitmap(null);
					
					// User type 0 gets the web icon; any other type gets the default person icon.
					if(mShare.mUser.mUserType == 0)
					{
						imgView.setImageResource(R.drawable.ic_action_person_web);
					}
					else
					{
						imgView.setImageResource(R.drawable.ic_action_person_default);
					}
					
					// 到达后获取通知功能
					mLayoutNotify.setVisibility(View.VISIBLE);
					// The checkbox shows the stored notify state for this sender. Tapping the row
					// flips it and saves it at once, and the accept button passes its state on to
					// AcceptShareRunnable.
					boolean bNotify = mApp.mUserMgr.GetUserNotifyState(mShare.mUser.mUserID, LocationNotifyMgr.LocNotifyType.CARED_PT_NEARBY);	// 是否开启了到达通知
					mCbNotify.setChecked(bNotify);
					mLayoutNotify.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							mCbNotify.toggle();
							mApp.mUserMgr.SetUserNotifyState(mShare.mUser.mUserID, LocationNotifyMgr.LocNotifyType.CARED_PT_NEARBY, mCbNotify.isChecked());
						}
					});
					
					imgView.setVisibility(View.VISIBLE);
					// 在后台线程获取用户头像
					if(getPhotoHandler == null)
					{
						HandlerThread thread = new HandlerThread("getPhoto");
						mApp.mLogPrinter.P("accept","new HandlerTHread_getphoto");
						thread.start();
						getPhotoHandler = new Handler(thread.getLooper());
					}
					// A new fetch runnable for each item, so GetPhoto answers only for the sender
					// now shown.
					getPhotoRunnable = new GetUserPhotoFromServerRunnable(mShare.mUser);
					getPhotoHandler.post(getPhotoRunnable);
					
					// 处理显示的文字
					// 用户昵称
					if (mShare.mUser.mUserNickName == null
							|| mShare.mUser.mUserNickName.equals(""))
					{
						msg = getResources().getString(R.string.friend);
					}
					else
					{
						msg = mShare.mUser.mUserNickName + " ";
					}
					
					mTextViewTitle.setText(msg);
					msg = getResources()
							.getString(R.string.invite_you_to_see);
					mTextViewInfo.setText(msg);
					mTextViewInfo.setVisibility(View.VISIBLE);

					// 处理显示时间信息(因为分享有个过期时间概念)
					{
						TextView shareTime = (TextView) findViewById(R.id.text_time);
						String remainedTime = StringFormatUtil.convertExpireTimeToStringSecond(AcceptActivity.this, mShare.mExpireAt);
						// An already expired share shows the outdated error at once, and no
						// countdown or accept button is set up.
						if(remainedTime.equals(getResources().getString(R.string.Empty_time)))
						{
							ShowShareError(R.string.share_outdated);
							// 隐藏layout_buttoninfo和waiting
							mWaitLayout.setVisibility(View.GONE);
							mLayoutBtnInfo.setVisibility(View.GONE);
						}
						else
						{
							shareTime.setText(remainedTime);
							// An existing loop runnable is reused; it is nulled whenever the
							// countdown is stopped.
							if (mrunnable == null)
							{
								mrunnable = new Runnable()
								{

									@Override
									public void run()
									{
										// Sleeps one second, then asks mainHandler to redraw the
										// remaining time, until bExit is true. An interrupt is
										// only logged, and the loop goes on.
										while (!bExit)
										{
											try
											{
												Thread.sleep(1000);
											}
											catch (InterruptedException e)
											{
												e.printStackTrace();
											}
											mainHandler.sendEmptyMessage(REFRESH_TIME); // 更新text_time显示分享需要过期的时间
										}
									}

								};
							}
							// 显示邀请消息
							if (mShare.mMessage != null )
							{
								if(!mShare.mMessage.isEmpty())	// 邀请消息不为空
								{
									TextView textViewMsg = (TextView) findViewById(R.id.textView_detail);
									textViewMsg.setText(mShare.mMessage);
									LinearLayout layout_msginfo = (LinearLayout) findViewById(R.id.layout_msginfo);
									layout_msginfo.setVisibility(View.VISIBLE);
								}
								else
								{
									LinearLayout layout_msginfo = (LinearLayout) findViewById(R.id.layout_msginfo);
									layout_msginfo.setVisibility(View.GONE);
								}
							}
							else
							{
								LinearLayout layout_msginfo = (LinearLayout) findViewById(R.id.layout_msginfo);
								layout_msginfo.setVisibility(View.GONE);
							}
							
							// bExit goes back to false before posting; a true value left from the
							// previous item would end the loop at once.
							if (mhandler == null)
							{
								HandlerThread thread = new HandlerThread(
										"timer");
								mApp.mLogPrinter.P("accept",
										"new HandlerTHread_timer");
								thread.start();
								mhandler = new Handler(thread.getLooper());
								bExit = false;
								mhandler.post(mrunnable);
							}
							else
							{
								bExit = false;
								mhandler.post(mrunnable);
							}

							LinearLayout layout = (LinearLayout) AcceptActivity.this
									.findViewById(R.id.lin_sharetime);
							layout.setVisibility(View.VISIBLE); // 显示分享到期时间

							mLayoutTimeInfo.setVisibility(View.GONE); // 不显示请求的时间选择条SeekBar

							// 显示目的地信息
							TextView textViewDest = (TextView) findViewById(R.id.txtview_dest);
							// A null and an empty destination name both hide the destination row.
							if (mShare != null
									&& mShare.mDestName == null)
							{
								textViewDest.setText(getResources().getString(
										R.string.Empty_content));
								LinearLayout layout_destinfo = (LinearLayout) findViewById(R.id.layout_destinfo);
								layout_destinfo.setVisibility(View.GONE);
							}
							else if (mShare.mDestName.isEmpty())
							{
								textViewDest.setText(getResources().getString(
										R.string.Empty_content));
								LinearLayout layout_destinfo = (LinearLayout) findViewById(R.id.layout_destinfo);
								layout_destinfo.setVisibility(View.GONE);
							}
							else
							{
								// 显示目的地
								textViewDest.setText(mShare.mDestName);
								LinearLayout layout_destinfo = (LinearLayout) findViewById(R.id.layout_destinfo);
								layout_destinfo.setVisibility(View.VISIBLE);
							}

							// 选择目的地在请求界面显示
							LinearLayout layout_seldest = (LinearLayout) findViewById(R.id.layout_seldest);
							layout_seldest.setVisibility(View.GONE);

							mLayoutBtnInfo.setVisibility(View.VISIBLE); // 显示接受按钮
							// The listener is replaced for each item shown, so it always acts on
							// the share current at the time of the tap.
							mBtnAccept.setOnClickListener(new Button.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									if (!bAccepted)
									{
										bAccepted = true;

										// 如果是来自外部配置的url还要更新本地数据库
										if(bComeFromwebAdr)
										{
											// 添加到unprocessedDB
											mShare.mProcessedStatus = 0;
											unprocessedItemDB.AddOneShareNeedPro(mShare);
										}

										// State 1 is written before the server call;
										// AcceptShareRunnable later writes accepted, 2 or 5.
										RemoveOneItem(false, 1);	// 删除对应的item并在数据库中标记为已接受邀请
										
										// When a countdown was started, mhandler already exists,
										// so the accept runnable queues on the timer thread and
										// runs once the loop ends, after bExit is set below.
										if (mhandler == null)
										{
											HandlerThread mAcceptThread = new HandlerThread("accept_share");
											mApp.mLogPrinter.P("accept","new HandlerTHread_accept_share");
											mAcceptThread.start();
											mhandler = new Handler(mAcceptThread.getLooper());
										}

										// The checkbox value is captured at the tap, not when the
										// runnable runs.
										AcceptShareRunnable acceptShareRunnable = new AcceptShareRunnable(mShare, mCbNotify.isChecked());
										mhandler.post(acceptShareRunnable);
										// Already on the UI thread, so this runs immediately and
										// swaps the buttons for the waiting view.
										runOnUiThread(new Runnable(){
											@Override
											public void run(){
												mLayoutBtnInfo.setVisibility(View.GONE);
												mWaitLayout.setVisibility(View.VISIBLE);
											}
										});

										// 停止刷新时间的线程
										bExit = true;
										if (mhandler != null && mrunnable != null)
										{
											mhandler.removeCallbacks(mrunnable);
											mrunnable = null;
										}
									}
								}
							});
						}
					}
				}
			}
		});
	}

	// 显示分享有异常的出错信息
	private void ShowShareError(final int iresId)
	{
		// Called only on the UI thread, from mainHandler and from ShowShareInfo's runnable; it
		// shows the error panel without the url line.
		text_errUrl.setVisibility(View.GONE);
		text_errInfo.setText(getString(iresId));
		text_errInfo.setVisibility(View.VISIBLE);
		mErrInfoLayout.setVisibility(RelativeLayout.VISIBLE);
	}

	/**
	 * Fills the screen for mRequest: avatar, nickname and request text, a seek bar for the share
	 * duration, a destination picker and the accept button. The share time and destination are
	 * read later by AcceptRequestRunnable.
	 */
	private void ShowRequestInfo()
	{
		// Every caller is on the UI thread, so the runnable runs at once.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (mRequest == null)
				{
					Log.e(TAG, "No request to show.");
				}
				else
				{
					String msg;
					//头像
					imgView.setImageBitmap(null);
					if(mRequest.mUser.mUserType == 0)
					{
						imgView.setImageResource(R.drawable.ic_action_person_web);
					}
					else
					{
						imgView.setImageResource(R.drawable.ic_action_person_default);
					}
					
					imgView.setVisibility(View.VISIBLE);
					// 在后台线程获取用户头像
					if(getPhotoHandler == null)
					{
						HandlerThread thread = new HandlerThread("getPhoto");
						mApp.mLogPrinter.P("accept","new HandlerTHread_getphoto");
						thread.start();
						getPhotoHandler = new Handler(thread.getLooper());
					}
					getPhotoRunnable = new GetUserPhotoFromServerRunnable(mRequest.mUser);
					getPhotoHandler.post(getPhotoRunnable);
						
					// 处理显示的文字
					// 昵称
					if (mRequest.mUser.mUserNickName == null
							|| mRequest.mUser.mUserNickName.equals(""))
					{
						msg = getResources().getString(R.string.friend);
					}
					else
					{
						msg = mRequest.mUser.mUserNickName + " ";
					}
					
					mTextViewTitle.setText(msg);
					msg = getResources().getString(R.string.request_your_location);
					mTextViewInfo.setText(msg);
					mTextViewInfo.setVisibility(View.VISIBLE);

					// 同意请求需要输入分享的目的地和分享时间
					// 不显示分享到期时间
					LinearLayout layout = (LinearLayout) findViewById(R.id.layout_destinfo);
					layout.setVisibility(View.GONE);
					layout = (LinearLayout) findViewById(R.id.lin_sharetime);
					layout.setVisibility(View.GONE);

					// One seek position per entry of Constants.keyValues; position i from 1 to
					// length picks keyValues[i - 1].
					mSeekBar.setMax(Constants.keyValues.length);
					mSeekBar.setVisibility(View.VISIBLE);
					// A listener left from an earlier request fires on this call, but the line
					// after it sets 60 minutes either way.
					mSeekBar.setProgress(7);
					mSeekBar.setClickable(true);
					miShareTime = 60; // 默认60分钟
					setTextViewTimeText(miShareTime); // 显示初始时间
					mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public void onProgressChanged(SeekBar seekBar,
													  int progress, boolean fromUser) // fromUser表示用户是否在手动的改变滚动条
						{
							if (progress != 0)
							{
								// Equivalent to keyValues[progress - 1] for progress 1 to length;
								// for example, progress 3 gives keyValues[2].
								for (int i = 1; i <= Constants.keyValues.length; ++i)
								{
									if (progress == i)
									{
										miShareTime = Constants.keyValues[i - 1];
										break;
									}
								}
							}
							else
							{
								// Position 0 is not allowed: it takes the smallest value and snaps
								// the bar to 1, which calls this listener again with progress 1
								// and the same value.
								miShareTime = Constants.keyValues[0]; // 取最小值
								seekBar.setProgress(1);
							}
							setTextViewTimeText(miShareTime);
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar)
						{
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar)
						{
						}
					});

					mLayoutTimeInfo.setVisibility(View.VISIBLE); // 显示请求的时间选择条
					// 添加选择目的地(默认为空)
					mDesGeoPoint = null;
					mStrSelDesName = "";
					TextView textViewSelDestHeader = (TextView) findViewById(R.id.textview_seldest_header);
					textViewSelDestHeader.setText(getResources().getString(R.string.btn_des));	// 回到"目的地"
					TextView textViewSelDest = (TextView) findViewById(R.id.txtview_seldest);
					textViewSelDest.setText("");
					LinearLayout layout_msginfo = (LinearLayout) findViewById(R.id.layout_msginfo);
					layout_msginfo.setVisibility(View.GONE);
					layout = (LinearLayout) findViewById(R.id.layout_seldest);
					layout.setVisibility(View.VISIBLE);
					layout.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							Intent intent = new Intent();
							intent.setClass(AcceptActivity.this, SelectDestinationActivity.class);
							// Request code ACCEPT routes the answer to onActivityResult, which
							// sets bReturn so that onResume keeps this request.
							startActivityForResult(intent, Constants.ACCEPT);
						}
					});
					
					mLayoutBtnInfo.setVisibility(View.VISIBLE); // 显示按钮
					mBtnAccept.setOnClickListener(new Button.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							if (!bAccepted)
							{
								bAccepted = true;

								// 如果是来自外部配置的url还要更新本地数据库
								if(bComeFromwebAdr)
								{
									// 添加到unprocessedDB
									mRequest.mProcessedStatus = 0;
									unprocessedItemDB.AddOneRequestNeedPro(mRequest);
								}

								// 删除对应的item
								RemoveOneItem(false, 1);	// 删除该条请求，并在数据库中标记为已接受(如果有)
								
								runOnUiThread(new Runnable(){
									@Override
									public void run(){
										// 设置按钮不可见
										mLayoutBtnInfo.setVisibility(View.GONE);
										mWaitLayout.setVisibility(View.VISIBLE);
									}
								});

								// mhandler is created here when no share countdown has created it
								// yet.
								if (mhandler == null)
								{
									HandlerThread mAcceptThread = new HandlerThread("accept_request");
									mApp.mLogPrinter.P("accept","new HandlerTHread_getphoto");
									mAcceptThread.start();
									mhandler = new Handler(mAcceptThread.getLooper());
								}

								// The runnable reads miShareTime, mDesGeoPoint and mStrSelDesName
								// when it runs, not at the tap.
								AcceptRequestRunnable runnable = new AcceptRequestRunnable(mRequest);
								mhandler.post(runnable);
								
								runOnUiThread(new Runnable(){
									@Override
									public void run(){
										// 设置按钮不可见
										mLayoutBtnInfo.setVisibility(View.GONE);
										mWaitLayout.setVisibility(View.VISIBLE);
									}
								});
							}
						}
					});
				}
			}
		});
	}

	// 显示收到的好友邀请
	private void ShowUserInfo()
	{
		// 从其他线程更新UI
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// mUser is set only by GetInfoRunnable for a "u" url, so invites come only from
				// cached urls.
				if (mUser == null)
				{
					Log.e(TAG, "No invite to show.");
				}
				else
				{
					String msg;
					//头像
					imgView.setImageBitmap(null);
					if(mUser.mUserType == 0)
					{
						imgView.setImageResource(R.drawable.ic_action_person_web);
					}
					else
					{
						imgView.setImageResource(R.drawable.ic_action_person_default);
					}
					
					imgView.setVisibility(View.VISIBLE);
					// 在后台线程获取用户头像
					if(getPhotoHandler == null)
					{
						HandlerThread thread = new HandlerThread("getPhoto");
						mApp.mLogPrinter.P("accept","new HandlerTHread_getphoto");
						thread.start();
						getPhotoHandler = new Handler(thread.getLooper());
					}
					getPhotoRunnable = new GetUserPhotoFromServerRunnable(mUser);
					getPhotoHandler.post(getPhotoRunnable);
					
					// 文字
					// 昵称
					if (mUser.mUserNickName == null
							|| mUser.mUserNickName.equals(""))
					{
						msg = getResources().getString(R.string.friend);
					}
					else
					{
						msg = mUser.mUserNickName + " ";
					}
					
					mTextViewTitle.setText(msg);
					msg = getResources().getString(R.string.user_invite);
					mTextViewInfo.setText(msg);
					mTextViewInfo.setVisibility(View.VISIBLE);

					// 按钮
					mLayoutBtnInfo.setVisibility(View.VISIBLE); // 显示按钮
					mBtnAccept.setOnClickListener(new Button.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							if (!bAccepted)
							{
								bAccepted = true;
								// In url mode this removes the cached url before the server call,
								// whatever its result.
								RemoveOneItem(true, 1);	// 删除对应的item

								runOnUiThread(new Runnable(){
									@Override
									public void run(){
										// 设置按钮不可见
										mLayoutBtnInfo.setVisibility(View.GONE);
										mWaitLayout.setVisibility(View.VISIBLE);
									}
								});

								// Same shared thread as the other accept runnables.
								if (mhandler == null)
								{
									HandlerThread mAcceptThread = new HandlerThread("accept_user_invite");
									mApp.mLogPrinter.P("accept","accept_user_invite");
									mAcceptThread.start();
									mhandler = new Handler(mAcceptThread.getLooper());
								}

								AcceptUserInviteRunnable runnable = new AcceptUserInviteRunnable(mUser);
								mhandler.post(runnable);
								
								runOnUiThread(new Runnable(){
									@Override
									public void run(){
										// 设置按钮不可见
										mLayoutBtnInfo.setVisibility(View.GONE);
										mWaitLayout.setVisibility(View.VISIBLE);
									}
								});
							}
						}
					});
				}
			}
		});
	}

	// 根据时间设置TextView文字
	private void setTextViewTimeText(int nTime)
	{
		// Splits minutes into hours and minutes. For example, 90 gives 1 hour 30 minutes, 120
		// gives 2 hours, 45 gives 45 minutes, and 0 leaves the text unchanged.
		int iHour, iMin;
		iHour = nTime / 60;
		iMin = nTime % 60;
		if (iHour != 0 && iMin != 0)
		{
			mTextViewTime.setText(getResources().getString(
					R.string.expire_time)
					+ iHour
					+ getResources().getString(R.string.hour)
					+ iMin
					+ getResources().getString(R.string.minute));
		}
		else if (iHour != 0)
		{
			mTextViewTime.setText(getResources().getString(
					R.string.expire_time)
					+ iHour
					+ getResources().getString(R.string.hour));
		}
		else if (iMin != 0)
		{
			mTextViewTime.setText(getResources().getString(
					R.string.expire_time)
					+ iMin
					+ getResources().getString(R.string.minute));
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// A forced update leaves the activity the same way as an empty queue.
		if (CacheFile.GetIfForceUpdate(this))
		{
			if (bUserActivity)
			{
				// 启动UserActivity
				Intent intent = new Intent();
				intent.putExtra("flag", 13);
				intent.setClass(this, MainActivity.class);
				startActivity(intent);
			}
			else
			{
				setResult(Constants.ACCEPT);
			}
			finish();
		}
		else if(bReturn)
		{
			// Coming back from the destination picker keeps the queues and the request on screen.
			bReturn = false;
		}
		else
		{
			// Any other resume rebuilds the queues from the database and cache and shows the first
			// item again, so the item that was on screen is shown afresh.
			mUrlsNeedPro.clear();
			mlstRequests.clear();
			mlstShares.clear();
			
			// Same refill as in startUserActivity, including the bHandled check in single-item
			// mode.
			if(bOnlyProcessOneItem)
			{
				if(bShare && !bHandled)
				{
					// 从数据库中找出 id为itemId的share加入
					Share share = new Share();
					if(unprocessedItemDB.GetUnprocessedShare(itemId, share) == 0)
					{
						mlstShares.add(share);
					}
				}
				else if(!bShare && !bHandled)
				{
					// 从数据库中找出 id为itemId的request加入
					Request request = new Request();
					if(unprocessedItemDB.GetUnprocessedRequest(itemId, request) == 0)
					{
						mlstRequests.add(request);
					}
				}
			}
			else
			{
				mUrlsNeedPro.putAll(CacheFile.GetUnprocessedUrls(this, Typedef.URL_TYPE.URL_REQUEST));
				// 获取数据库中有没有未处理的分享请求
				unprocessedItemDB.GetAllUnprocessedRequest(mlstRequests, true);
				unprocessedItemDB.GetAllUnprocessedShare(mlstShares, true);
			}

			startUserActivity();	// 显示下一条分享/请求
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Ends the countdown loop; the quit task below is queued behind it on the same thread and
		// could not run while the loop went on.
		bExit = true;	// 结束刷新时间的循环，使退出任务能够执行
		if(mhandler != null)
		{
			// Quitting is posted to mhandler so that any accept runnable already queued there
			// finishes first; the url and photo loopers are quit from that task too.
			mhandler.post(new Runnable()
			{
				@Override
				public void run(){
					if(mUrlParseHandler != null)
					{
						mUrlParseHandler.getLooper().quit();
					}
					if(getPhotoHandler != null)
					{
						getPhotoHandler.getLooper().quit();
					}
					if(mhandler != null)
					{
						mhandler.getLooper().quit();
					}
				}
			});
		}
		else
		{
			// With no shared thread ever created, the other two loopers are quit directly.
			if(mUrlParseHandler != null)
			{
				mUrlParseHandler.getLooper().quit();
			}

			if(getPhotoHandler != null)
			{
				getPhotoHandler.getLooper().quit();
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)  // 截获Back事件
	{
		// Only the first key-down of Back is handled; repeats and key-up go to the default
		// handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
		{
			if(event.getAction() == KeyEvent.ACTION_DOWN
					&& event.getRepeatCount() == 0)
			{
				// In single-item mode Back only sets result ACCEPT and falls through to the default
				// handling, which closes the activity.
				if(bOnlyProcessOneItem)
				{
					// 这里只显示接受按钮来自用户页面
					setResult(Constants.ACCEPT);
				}
				else
				{
					// In normal mode, a database share or request gets a chat message with its id,
					// as reject does, before it is removed with state 2.
					if(!bComeFromwebAdr)
					{
						if (mShare != null)
						{
							mChatMgr.AddOneMessageToDB(
									userManager, mShare.mUser.mUserID, 
									ChatMessage.OWNER_FRIEND, ChatMessage.MSG_TYPE_SHARE,
									mShare.mShareID, System.currentTimeMillis(),
									ChatMessage.SEND_OK, false, false);
							// 更新最新最近会话显示的条数
							mChatMgr.PlusShowNum(mShare.mUser.mUserID);
						}
						
						if(mRequest != null)
						{
							mChatMgr.AddOneMessageToDB(
                                    userManager, mRequest.mUser.mUserID, 
                                    ChatMessage.OWNER_FRIEND, ChatMessage.MSG_TYPE_REQUEST,
                                    mRequest.mRequestID, System.currentTimeMillis(),
                                    ChatMessage.SEND_OK, false, false);
                            // 更新最新最近会话显示的条数
							mChatMgr.PlusShowNum(mRequest.mUser.mUserID);
						}
					}
					// 停止刷新时间的线程
					bExit = true;
					if (mhandler != null && mrunnable != null)
					{
						mhandler.removeCallbacks(mrunnable);
						mrunnable = null;
					}
					// mUser is set only for url invites, whose cached url is deleted; other items
					// keep their database row with state 2.
					if(mUser != null)
					{
						RemoveOneItem(true, 2);
					}
					else
					{
						RemoveOneItem(false, 2);
					}
					startUserActivity();	// 显示下一条分享/请求
					// Consuming the event keeps the activity open to show the next item.
					return true;
				}
			}
		}
		
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
	// 网络访问部分
	private class GetUserPhotoFromServerRunnable implements Runnable
	{
		/**
		 * The user whose avatar is fetched; GetPhoto compares against it.
		 */
		private User mUser;
		public GetUserPhotoFromServerRunnable(User user)
		{
			mUser = user;
		}

		/**
		 * Returns the activity's photo field when userId matches this runnable's user and null
		 * otherwise; it never downloads.
		 */
		public Bitmap GetPhoto(String userId)
		{
			if(userId == null || mUser == null
					|| !mUser.mUserID.equals(userId))
			{
				return null;
			}
			else if(photo != null)
			{
				return photo;
			}
			else
			{
				return null;
			}
		}
		
		@Override
		public void run()
		{
			// 获取头像的下载地址
			User user1;
			Bitmap bmUserPhoto;
			if (mUser != null)
			{
				// With no profile path, the default icon set by the show method stays.
				if(mUser.mProfileImagePath == null
						|| mUser.mProfileImagePath.isEmpty())
				{
					return;
				}
				
				// The local copy is used when the stored profile path equals the item's path; if
				// the paths differ or no local bitmap exists, the avatar is downloaded.
				user1 = mApp.mUserMgr.GetUserFromID(mUser.mUserID);
				if(user1 != null && user1.mProfileImagePath != null
						&& user1.mProfileImagePath.equals(mUser.mProfileImagePath))	// url没变，本地最新
				{
					bmUserPhoto = mApp.mUserMgr.GetUserPhoto(mUser.mUserID, user1.mUserType);
					if(bmUserPhoto != null) {
						photo=bmUserPhoto;
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								imgView.setImageBitmap(null);
								imgView.setImageBitmap(photo);
								imgView.setVisibility(View.VISIBLE);
							}
						});
						return;
					}
				}
				
				try
				{
					//从网络上下载该用户的头像
					InputStream is = new URL(mUser.mProfileImagePath)
							.openStream();
					bmUserPhoto = BitmapFactory.decodeStream(is);
					is.close();
					photo=bmUserPhoto;
					if (photo != null)
					{
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								// 显示在imageItem上
								imgView.setImageBitmap(null);
								imgView.setImageBitmap(photo);
								imgView.setVisibility(View.VISIBLE);
							}
						});
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	// 接受用户邀请的访问网络线程
	private class AcceptUserInviteRunnable implements Runnable
	{
		/**
		 * The invite sender, saved locally and sent to the server as the accepted friend.
		 */
		private User user = null;
		
		AcceptUserInviteRunnable(User user1)
		{
			this.user = user1;
		}
		
		@Override
		public void run()
		{
			try
			{
				// 检查account是否为空
				if (mApp.mAccount == null)
				{	// 账户信息丢失
					showToastShort(R.string.accept_account_empty);
				}
				else
				{
					// The sender is stored locally before the server call, so the record exists
					// whatever the result.
					if(!userManager.isUserExist(user.mUserID))
					{
						// 保存一份用户信息到本地
						Bitmap tmpPhoto = null;
						if(getPhotoRunnable != null)
						{
							tmpPhoto = getPhotoRunnable.GetPhoto(user.mUserID);
						}
						userManager.AddOneUser(user, tmpPhoto);
					}
					
					FriendShipsAPI fShipApi = new FriendShipsAPI(
							CacheFile.GetServiceAdress());
					int mOK = ServerApiError.mOK;
					int errcode = fShipApi.AcceptUserInvite(
							mApp.mAccount.mAccessToken, 
							mApp.mAccount.mUserID, user.mUserID);
					// A return of 0 is success; then the avatar, if one was fetched, is saved for
					// the now known user.
					if (errcode == 0)	// 添加成功
					{
						mApp.mLogPrinter.P("CJC_ACCEPT", "接受一个好友邀请" + user.mUserID);
						// 保存一份用户信息到本地
						Bitmap tmpPhoto = null;
						if(getPhotoRunnable != null)
						{
							tmpPhoto = getPhotoRunnable.GetPhoto(user.mUserID);
						}
						
						if(mApp.mUserMgr.isUserExist(user.mUserID))
						{
							if(tmpPhoto != null)
							{
								UserPhotoManager.SaveUserPhoto(mApp, user.mUserID, tmpPhoto);
							}
						}
						else
						{
							userManager.AddOneUser(user, tmpPhoto);
						}
					}
					else
					{	// 接受邀请失败
						showToastShort(R.string.invite_accept_fail);
					}
				}
				
				// The next item is shown only while this invite is still on screen; the accept
				// button already removed the invite's item. The check and the move run on the UI
				// thread, where the buttons and Back change the current item and the queues.
				runOnUiThread(new Runnable(){
					@Override
					public void run(){
						if(mUser != null && mUser.mUserID.equals(user.mUserID))
						{
							startUserActivity();
						}
					}
				});
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// On any exception the activity moves on without checking which item is shown.
				runOnUiThread(mShowNextRunnable);	// 显示下一条分享/请求
			}
		}
	}
	
	// 接受请求的访问网络线程
	private class AcceptRequestRunnable implements Runnable
	{
		/**
		 * The request being accepted, captured when the button was tapped.
		 */
		private Request request = null;

		AcceptRequestRunnable(Request req)
		{
			this.request = req;
		}

		@Override
		public void run()
		{
			try
			{
				// 检查account是否为空
				if (mApp.mAccount == null)
				{	// 账户信息丢失
					showToastShort(R.string.accept_account_empty);
				}
				else
				{
					// 生成一个空的Share
					Share share = new Share();
					MyLocation destination = null;
					// The destination comes from the activity fields at run time and is null when
					// none was picked.
					if(mDesGeoPoint != null)
					{	// 用户选择了目的地
						destination = new MyLocation();
						destination.WGSPt = mDesGeoPoint;
						destination.addrStr = mStrSelDesName;
					}
					
					boolean bSendLoc = false;
					// Own location is sent only when its timestamp is at most 600000 ms old; for
					// example, a fix taken 9 minutes earlier is 540000 ms old and is sent, while
					// one 11 minutes old is not.
					if (mApp.mMyLocation != null
							&& mApp.mMyLocation.time != null
							&& !mApp.mMyLocation.time.isEmpty())
					{
						SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");
						java.util.Date date = new java.util.Date();
						try
						{
							date = simpleDateFormat.parse(mApp.mMyLocation.time);
						}
						catch (ParseException e)
						{
							bSendLoc = false;
							e.printStackTrace();
						}

						if (System.currentTimeMillis() - date.getTime() <= 600000L)	// 不超过10分钟
						{
							bSendLoc = true;
						}
					}
					
					if(bOnlyProcessOneItem)
					{	// 标记为已接受
						// Single-item mode marks the row as processing before the server answers.
						unprocessedItemDB.UpdateOneUnprocessedRequestStatus(itemId, Typedef.PROCESSING);
					}
					
					// The requester is stored locally before the call, with the fetched avatar if
					// one matches.
					if(!userManager.isUserExist(request.mUser.mUserID))
					{
						// 保存一份用户信息到本地
						Bitmap tmpPhoto = null;
						if(getPhotoRunnable != null)
						{
							tmpPhoto = getPhotoRunnable.GetPhoto(request.mUser.mUserID);
						}
						userManager.AddOneUser(request.mUser, tmpPhoto);
					}
					
					// 向服务器发送一个接受请求的消息
					RequestAPI requestApi = new RequestAPI(
							CacheFile.GetServiceAdress(), mApp.lTimeDiffWithServer);
					int mOK = ServerApiError.mOK;
					int errcode;
					if(bSendLoc)
					{
						// On success, Accept fills share with the new share created for this
						// request.
						errcode = requestApi.Accept(request.mRequestID,
								mApp.mAccount.mAccessToken, mbShareMyRoute,
								miShareTime, mApp.mMyLocation, destination, share);
					}
					else
					{
						errcode = requestApi.Accept(request.mRequestID,
								mApp.mAccount.mAccessToken, mbShareMyRoute,
								miShareTime, null, destination, share);
					}
					
					if (errcode == 0)
					{
						// 打开刷新位置开关
						MainService service = MainService.getInstance();
						if (service != null)
						{
							service.RunUploadLocTaskForAcceptActivity();
						}
						
						// 接受请求成功
						// 把请求者加入分享的好友列表
						share.mZhiweiFriends.add(request.mUser.mUserID);
						mApp.mLogPrinter.P("CJC_ACCEPT",
								"接受一个请求,保存分享ID" + share.mShareID);
						// 保存一份用户信息到本地
						Bitmap tmpPhoto = null;
						if(getPhotoRunnable != null)
						{
							tmpPhoto = getPhotoRunnable.GetPhoto(request.mUser.mUserID);
						}
						if(mApp.mUserMgr.isUserExist(request.mUser.mUserID))
						{
							if(tmpPhoto != null)
							{
								UserPhotoManager.SaveUserPhoto(mApp, request.mUser.mUserID, tmpPhoto);
							}
						}
						else
						{
							userManager.AddOneUser(request.mUser, tmpPhoto);
						}
						
						// 如果在未处理数据库中不存在，那么添加一条
						Request tmpRequest = new Request();
						// Status 3 is set on the request; an existing database row gets
						// PROCESS_ACCEPTED, and a missing row is inserted from the request.
						request.mProcessedStatus = 3;	// 已接受
						if(unprocessedItemDB.GetUnprocessedRequest(request.mRequestID, tmpRequest) == 0)	// 等于返回值0
						{
							unprocessedItemDB.UpdateOneUnprocessedRequestStatus(request.mRequestID, Typedef.PROCESS_ACCEPTED);
						}
						else
						{
							unprocessedItemDB.AddOneRequestNeedPro(request);
						}
						// Passed to AddOneShare; a non-empty content afterwards adds one more to
						// the conversation's show count.
						ChatMessage chatMsg = new ChatMessage();
						
						if(!bOnlyProcessOneItem)
						{
							String msg = request.mRequestID;
							mChatMgr.AddOneMessageToDB(
									userManager, request.mUser.mUserID, 
									ChatMessage.OWNER_FRIEND, ChatMessage.MSG_TYPE_REQUEST,
									msg, System.currentTimeMillis(),
									ChatMessage.SEND_OK, false, false);
							// 更新最新最近会话显示的条数
							mChatMgr.PlusShowNum(request.mUser.mUserID);
						}

						// 两个分享互添加,同时最新最近会话条数也加上
						if (itemsManager.AddOneShare(share, chatMsg))
						{
							if (chatMsg.content != null && !chatMsg.content.isEmpty())
							{
								mChatMgr.PlusShowNum(request.mUser.mUserID);
							}
						}
						// 不发送重要地点
					}
					else
					{
						showToastShort(R.string.request_accept_fail);	// 接受请求失败 
						// 恢复未处理数据库中request对应条目的状态(可能已经改变了)
						Request tmpRequest = new Request();
						int errCode;
						
						// errCode is the database lookup result and errcode the server result;
						// they differ only by case.
						errCode = unprocessedItemDB.GetUnprocessedRequest(request.mRequestID, tmpRequest);
						// Network and internal server errors store status 2; any other server
						// error stores 5.
						if(errcode == ServerApiError.mInternetException
								|| errcode == ServerApiError.mInternalServerError)
						{
							request.mProcessedStatus = 2;
						}
						else
						{
							request.mProcessedStatus = 5;
						}
						if(errCode == 0)
						{
							unprocessedItemDB.UpdateOneUnprocessedRequestStatus(request.mRequestID, request.mProcessedStatus);
						}
						else
						{
							unprocessedItemDB.AddOneRequestNeedPro(request);
						}

						// 如果该用户不在用户数据库中添加
						if(!userManager.isUserExist(request.mUser.mUserID))
						{
							// 保存一份用户信息到本地
							Bitmap tmpPhoto = null;
							if(getPhotoRunnable != null)
							{
								tmpPhoto = getPhotoRunnable.GetPhoto(request.mUser.mUserID);
							}
							userManager.AddOneUser(request.mUser, tmpPhoto);
						}
						
						// Failure records a chat message too, with the last two flags true where
						// success passes false.
						if(!bOnlyProcessOneItem)
						{
							String msg = request.mRequestID;
							mChatMgr.AddOneMessageToDB(
									userManager, request.mUser.mUserID, 
									ChatMessage.OWNER_FRIEND, ChatMessage.MSG_TYPE_REQUEST,
									msg, System.currentTimeMillis(),
									ChatMessage.SEND_OK, true, true);
							// 更新最新最近会话显示的条数
							mChatMgr.PlusShowNum(request.mUser.mUserID);
						}
					}
				}
				
				// Move on only if the screen still shows this request. If the user has already
				// gone on to another item, calling startUserActivity here would skip it. The check
				// and the move run on the UI thread, where the user's own moves happen.
				runOnUiThread(new Runnable(){
					@Override
					public void run(){
						if(mRequest != null
								&& mRequest.mRequestID.equals(request.mRequestID))
						{	// 当前显示的仍是该请求时显示下一条
							startUserActivity();	// 显示下一条分享/请求
						}
					}
				});
				
			}
			catch (Exception e)
			{
				e.printStackTrace();
				runOnUiThread(mShowNextRunnable);	// 显示下一条分享/请求
			}
		}
	}

	// 接受分享的访问网络线程
	private class AcceptShareRunnable implements Runnable
	{
		/**
		 * The share being accepted, captured at the tap.
		 */
		private Share share = null;
		/**
		 * The arrival-notify checkbox state at the tap; when true, a notify point is added for the
		 * sharer.
		 */
		private boolean bNotifyCurrentLoc = false;
		AcceptShareRunnable(Share share, boolean bNotifyCurrentLoc)
		{
			this.share = share;
			this.bNotifyCurrentLoc = bNotifyCurrentLoc;
		}

		@Override
		public void run()
		{
			if (share == null || mApp.mAccount == null)
			{
				// 出现异常
				Log.e(TAG, "Share or Account is null");
				runOnUiThread(mShowNextRunnable);	// 显示下一条分享/请求
			}
			else
			{
				try
				{
					// 检查account是否为空
					if (mApp.mAccount == null)
					{	// 账户信息丢失
						showToastShort(R.string.accept_account_empty);
					}
					else
					{
						// 服务器未处理之前，先暂且说成功了
						if(bOnlyProcessOneItem)
						{	// 标记为已接受
							unprocessedItemDB.UpdateOneUnprocessedShareStatus(itemId, Typedef.PROCESSING);
						}
						
						// 同意分享
						Request request = new Request();
						ShareAPI shareApi = new ShareAPI(
								CacheFile.GetServiceAdress(), mApp.lTimeDiffWithServer);
						// On success, the server fills request, whose shares are stored through
						// ItemsManager.
						int err = shareApi.Accept(share.mShareID,
								mApp.mAccount.mAccessToken, request);
						if (err == 0)
						{
							// 分享接受成功
							// 更新所有好友的分享时间,通过请求参加下来的分享时间
							List<Share> shares = itemsManager.GetShareFromUserID(share.mUser.mUserID, ItemsManager.GET_ITEMS_TYPE.GET_ACTIVATED);
							Date preCreateTime = null;
							if(shares != null && shares.size() > 0)
							{
								preCreateTime = shares.get(0).mCreateTime;
								if(preCreateTime.before(request.mCreateTime))	// 和原来的时间做比较
								{
									request.mCreateTime.setTime(preCreateTime.getTime());
								}
							}
							// 把分享者加入好友列表
							request.mZhiweiFriends.add(share.mUser.mUserID);
							// The loop variable shadows the share field inside the loop only;
							// after the loop, share is again the accepted share.
							for (Share share : request.mShareMap.values())
							{
								// 更新分享开始时间
								if(preCreateTime != null
										&& share.mUser.mUserID.equals(shares.get(0).mUser.mUserID))
								{
									if(preCreateTime.before(share.mCreateTime))
									{
										share.mCreateTime.setTime(preCreateTime.getTime());
									}
								}
															
								// 计算到目的地的距离
								if(share.mDestPt.isValid()
										&& share.mCurLocPt.isValid())	// 当前位置和目的地有效
								{
									// The distance to the destination is computed only when both
									// points are valid; otherwise it keeps its old value.
									share.mDistanceToDes = MapUtil.getDistance(share.mCurLocPt, share.mDestPt);
								}
							}
							
							// 更新未处理数据库中该分享的状态
							Share tmpShare = new Share();
							// Status 3 as for requests: the row is updated when present and added
							// when missing.
							share.mProcessedStatus = 3;
							if(unprocessedItemDB.GetUnprocessedShare(share.mShareID, tmpShare) == 0)
							{
								unprocessedItemDB.UpdateOneUnprocessedShareStatus(share.mShareID, Typedef.PROCESS_ACCEPTED);
							}
							else
							{
								unprocessedItemDB.AddOneShareNeedPro(share);	// 放到缓存数据库中
							}
							
							// 保存一份用户信息到本地
							Bitmap tmpPhoto = null;
							if(getPhotoRunnable != null)
							{
								tmpPhoto = getPhotoRunnable.GetPhoto(share.mUser.mUserID);
							}
							
							if(mApp.mUserMgr.isUserExist(share.mUser.mUserID))
							{
								if(tmpPhoto != null)
								{
									UserPhotoManager.SaveUserPhoto(mApp, share.mUser.mUserID, tmpPhoto);
								}
							}
							else
							{
								userManager.AddOneUser(share.mUser, tmpPhoto);
							}
							
							ChatMessage chatMsg = new ChatMessage();	// 这里无需知道到底是什么消息
							
							if(!bOnlyProcessOneItem)
							{
								String msg = share.mShareID;
								mChatMgr.AddOneMessageToDB(
										userManager, share.mUser.mUserID, 
										ChatMessage.OWNER_FRIEND, ChatMessage.MSG_TYPE_SHARE,
										msg, System.currentTimeMillis(),
										ChatMessage.SEND_OK, false, false);
								// 更新最新最近会话显示的条数
								mChatMgr.PlusShowNum(share.mUser.mUserID);
							}

							// 两个分享互添加
							if (itemsManager.AddOneRequest(request, chatMsg))
							{
								if (chatMsg.content != null && !chatMsg.content.isEmpty())
								{
									mChatMgr.PlusShowNum(share.mUser.mUserID);
								}
							}
							
							// A sharer's destination becomes a notify point at 1000 m and 500 m,
							// converted to WGS84 coordinates.
							if (share.mDestPt != null && share.mDestName != null
									&& !share.mDestName.isEmpty()) // 如果分享有目的地信息
							{
								// 给重要地点添加一串地址
								Typedef.MyNotifyPoint destination = new Typedef.MyNotifyPoint();
								destination.mNotifyDistances.add(1000); // 1000m
								destination.mNotifyDistances.add(500);  // 500m

								destination.mUserId = share.mUser.mUserID;
								destination.mStrAddr = share.mDestName;
								destination.mGeoPoint = new MyGeoPoint(Typedef.CoorType_WGS84);
								CoordTransform.convertGeoPt(
                                        share.mDestPt, destination.mGeoPoint);
								
								mApp.mNotifyPtsMgr.AddNewNotifyPointSetByMe(share.mUser.mUserID, destination, true);
							}
							
							// 把当前位置显示进入计算
							if(bNotifyCurrentLoc)
							{
								// Own location becomes a notify point only when its Radius is
								// below 100; otherwise the sharer's id is mapped to this share id
								// in mUserIDs.
								if(mApp.mMyLocation != null && mApp.mMyLocation.Radius < 100.0F)
								{
									Typedef.MyNotifyPoint caredPt = new Typedef.MyNotifyPoint();
									caredPt.mNotifyDistances.add(500); // 500m
									caredPt.mNotifyDistances.add(1000);  // 1000m
									
									caredPt.mUserId = share.mUser.mUserID;
									caredPt.mStrAddr = mApp.getString(R.string.my_location);

									caredPt.mGeoPoint = new MyGeoPoint(Typedef.CoorType_WGS84);
									CoordTransform.convertGeoPt(
											mApp.mMyLocation.WGSPt, caredPt.mGeoPoint);
									
									mApp.mNotifyPtsMgr.AddNewNotifyPointSetByMe(share.mUser.mUserID, caredPt, false);
								}
								else
								{
									mApp.mUserIDs.put(share.mUser.mUserID, share.mShareID);
								}
							}
							
							// 如果设置了常关注点，需要上传给服务器更新指定好友的分享
							new Thread(new Runnable() {
								
								@Override
								public void run() {
									// 刷新变更通知开关
									LocationAPI locApi = new LocationAPI(
											CacheFile.GetServiceAdress(), mApp);
									locApi.UploadNotifyLocation(
											"AcceptActivity",
											mApp.mAccount.mAccessToken,
											mApp.mNotifyPtsMgr,
											mApp.mUserMgr,
											share.mUser.mUserID,
											share.mShareID,
											mApp.lTimeDiffWithServer);
								}
							}).start(); // 不关心任何情况直接上传
						}
						else
						{
							showToastShort(R.string.share_accept_fail);	// 接受分享失败
							// 恢复未处理数据库中share对应条目的状态(可能已经改变了)
							Share tmpShare = new Share();
							int errCode;
							
							errCode = unprocessedItemDB.GetUnprocessedShare(share.mShareID, tmpShare);
							// Network and internal server errors store status 2; any other error
							// stores 5, on the existing row or a new one.
							if(err == ServerApiError.mInternetException
									|| err == ServerApiError.mInternalServerError)
							{
								share.mProcessedStatus = 2;
							}
							else
							{
								share.mProcessedStatus = 5;
							}
							if(errCode == 0)
							{
								unprocessedItemDB.UpdateOneUnprocessedShareStatus(share.mShareID, share.mProcessedStatus);
							}
							else
							{
								unprocessedItemDB.AddOneShareNeedPro(share);
							}
							// 如果该用户不在用户数据库中添加
							if(!userManager.isUserExist(share.mUser.mUserID))
							{
								// 保存一份用户信息到本地
								Bitmap tmpPhoto = null;
								if(getPhotoRunnable != null)
								{
									tmpPhoto = getPhotoRunnable.GetPhoto(share.mUser.mUserID);
								}
								userManager.AddOneUser(share.mUser, tmpPhoto);
							}
							if(!bOnlyProcessOneItem)
							{
								String msg = share.mShareID;
								mChatMgr.AddOneMessageToDB(
										userManager, share.mUser.mUserID, 
										ChatMessage.OWNER_FRIEND, ChatMessage.MSG_TYPE_SHARE,
										msg, System.currentTimeMillis(),
										ChatMessage.SEND_OK, true, true);
								// 更新最新最近会话显示的条数
								mChatMgr.PlusShowNum(share.mUser.mUserID);
							}
						}
					}
					
					// Move on only if the screen still shows this share. A late reply must not
					// skip past the item the user is now looking at. The check and the move run on
					// the UI thread, where the user's own moves happen.
					runOnUiThread(new Runnable(){
						@Override
						public void run(){
							if(mShare != null
									&& mShare.mShareID.equals(share.mShareID))
							{	// 当前显示的仍是该分享时显示下一条
								startUserActivity();	// 显示下一条分享/请求
							}
						}
					});
				}
				catch (Exception e)
				{
					e.printStackTrace();
					runOnUiThread(mShowNextRunnable);	// 显示下一条分享/请求
				}
			}
		}
	}

	/**
	 * Resolves one cached url key on the url thread. It makes sure an account exists, queries the
	 * server by action letter, and either hands the item to mainHandler or shows the error panel,
	 * which keeps the key until the error button removes it with state 5.
	 */
	public class GetInfoRunnable implements Runnable
	{
		private String mId;

		GetInfoRunnable(String id)
		{
			this.mId = id;
		}

		@Override
		public void run()
		{
			Log.d(TAG, "Accept a share/request when application not run.");
			String serverAdr = CacheFile.GetServiceAdress(); // 本地获取服务器地址，可能没更新
			// A key is one action letter followed by the id, so "s123" means share 123; keys
			// shorter than two characters are invalid.
			if (mId == null || mId.length() < 2)// id最小长度为2 "s/r/u" + id
			{
				SetErrorInfo(mId, R.string.invalid_url);
				return;
			}
			// errId keeps the full key, because mId is overwritten with the bare id and
			// SetErrorInfo needs the key to find the url.
			final String errId = mId;
			
			String strAct = mId.substring(0, 1);
			String strID = mId.substring(1);
			mId = strID;
			
			// With no account, one is initialised first; any result other than OK shows a
			// connection error and stops here.
			if (mApp.mAccount == null)
			{ // 初始化帐号
				int errCode = AccountManager.Init(mApp);
				if (errCode == ServerApiError.mInternetException)
				{
					SetErrorInfo(errId, R.string.connect_server_error);
					Log.e(TAG, "Account init failed with error " + errCode);
					return;
				}
				else if (errCode != ServerApiError.mOK)
				{
					SetErrorInfo(errId, R.string.connect_server_error);
					Log.e(TAG, "Account init failed with error " + errCode);
					return;
				}
			}

			String strAccessToken = mApp.mAccount.mAccessToken;
			String strUserId = mApp.mAccount.mUserID;

			// 处理错误码
			if (strAct.equals("s"))
			{ // 查看分享(查看详情)
				Share share = new Share();
				ShareAPI shareApi = new ShareAPI(serverAdr, mApp.lTimeDiffWithServer);
				// A failed query shows a timeout for network exceptions and an invalid share for
				// anything else.
				int errcode = shareApi.Query(mId, strAccessToken, share);
				if(errcode != 0)	// 出现错误
				{
					// 添加服务器判断
					if(errcode == ServerApiError.mInternetException)
					{
						SetErrorInfo(errId, R.string.timeout);
					}
					else
					{
						SetErrorInfo(errId, R.string.invalid_share);
					}
				}
				else
				{
					// 判断是否是自己的分享
					if (share.mUser.mUserID.equals(strUserId))
					{
						SetErrorInfo(errId, R.string.your_share);
					}
					// 已经接受过
					else if (share.mBeAccepted)
					{
						SetErrorInfo(errId, R.string.already_accept_share);
					}
					else
					{ // 显示相应的分享
						mShare = share;
						mainHandler.sendEmptyMessage(HANDLERMSG_SHOW_SHARE);
					}
				}
			}
			else if (strAct.equals("r"))
			{ // 查看请求(查看详情)
				Request request = new Request();
				RequestAPI requestApi = new RequestAPI(serverAdr, mApp.lTimeDiffWithServer);
				// Same handling as for shares: a network error shows a timeout, and any other
				// error shows an invalid request.
				int err = requestApi.Query(mId, strAccessToken, request);
				if(err != 0)
				{
					// 添加服务器判断
					if(err == ServerApiError.mInternetException)
					{
						SetErrorInfo(errId, R.string.timeout);
					}
					else
					{
						SetErrorInfo(errId, R.string.invalid_request);
					}
				}
				else
				{
					// The user's own request or an already accepted one becomes an error;
					// otherwise message 2 shows it.
					if (request.mUser.mUserID.equals(strUserId))
					{
						SetErrorInfo(errId, R.string.your_request);
					}
					else if (request.mBeAccepted)
					{
						SetErrorInfo(errId, R.string.already_accept_request);
					}
					else
					{ // 显示相应的请求
						mRequest = request;
						mainHandler.sendEmptyMessage(HANDLERMSG_SHOW_REQUEST);
					}
				}
			}
			else if (strAct.equals("u"))
			{
				// An invite carrying the user's own id is refused before any lookup.
				if(strUserId.equals(mId))
				{	// 如果是自己的邀请
					SetErrorInfo(errId, R.string.your_invite);
				}
				else
				{
					// A user already stored locally is treated as an existing friend, and that
					// user's nickname fills the error text.
					User userTmp = mApp.mUserMgr.GetUserFromID(mId);	// 本地先判断是不是已经是朋友了
					
					// 查看邀请(查看详情)
					if (userTmp != null)
					{
						// 錯誤條件為已加過該好友
						SetErrorInfo(errId, 
								String.format(getString(
										R.string.already_be_your_friend),
										userTmp.mUserNickName));
					}
					else
					{
						User user = new User();
						UserAPI userApi = new UserAPI(serverAdr, mApp.lTimeDiffWithServer);
						// A network error shows a timeout, and any other failure an invalid
						// invite.
						int err = userApi.GetUser(mId, strAccessToken, user);
						if(err != 0)
						{
							// 添加服务器判断
							if(err == ServerApiError.mInternetException)
							{
								SetErrorInfo(errId, R.string.timeout);
							}
							else
							{
								SetErrorInfo(errId, R.string.invalid_invite);
							}
						}
						else
						{
							// 不能加自己为好友
							if (user.mUserID.equals(strUserId))
							{
								SetErrorInfo(errId, R.string.your_invite);
							}
							else
							{
								mUser = user;
								mainHandler.sendEmptyMessage(HANDLERMSG_SHOW_USER);
							}
						}
					}
				}
			}
			else
			{ // 无效url,没有相应的解析内容
				// An unknown action letter deletes the cached url and moves straight on to the
				// next item without showing an error, on the UI thread like every queue change.
				runOnUiThread(new Runnable(){
					@Override
					public void run(){
						RemoveOneItem(true, 5);
						startUserActivity();	// 显示下一条分享/请求
					}
				});
			}
		}
	}
}
