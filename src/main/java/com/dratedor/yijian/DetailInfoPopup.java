/*
 * Shows one share's details in a reusable dialog: when it started, how long it lasts, the time
 * left, who it was sent to, which requests were accepted, its destination and its message. The
 * constructor inflates the view tree once and builds the dialog and a UI handler. Show fills the
 * views from a given Share and opens the dialog. Refresh reloads the same share by ID from the
 * items manager and fills the views again, but only while the dialog is open. For an active share,
 * StartTimer runs a loop on a background HandlerThread that sends REFRESH_TIME to the UI handler
 * once a second. The shared bExit flag and the handlerTimer field let dismissal stop that loop.
 */
package com.dratedor.yijian;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dratedor.yijian.Database.UserDB;
import com.dratedor.yijian.manager.ItemsManager;
import com.dratedor.yijian.manager.UserManager;
import com.dratedor.yijian.manager.UserPhotoManager;
import com.dratedor.yijian.sendUtility.Contact;
import com.dratedor.yijian.server.Request;
import com.dratedor.yijian.server.Share;
import com.dratedor.yijian.server.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * One instance keeps a single dialog and view tree, and Show and Refresh refill them in place
 * instead of building new ones.
 */
public class DetailInfoPopup 
{
	/**
	 * Replaced by the non-null activity passed to Show or Refresh, and used for strings, inflation
	 * and runOnUiThread.
	 */
	private Activity  	mActivity;
	private View         mView;
	private LinearLayout  mContentLayout;
	/**
	 * Created once in the constructor; its dismiss listener tears down the timer thread.
	 */
	private AlertDialog   mAlerdlg = null;
	private AlertDialog.Builder builder;
	private MainApplication app = null;
	
	private MyListView		mlistSharedTo;
	private MyListView		mlistAccepted;
	/**
	 * Built without a Looper argument, so it is bound to the looper of the thread that runs the
	 * constructor, and its messages are handled there.
	 */
	private Handler handler;
	
	/**
	 * Non-null only while a timer HandlerThread exists; set to null on dismiss after its looper is
	 * quit, so the next StartTimer creates a fresh thread.
	 */
	private Handler         handlerTimer = null;
	private Runnable        mrunnable;
	/**
	 * Written on the UI thread and read by the timer loop; true makes the loop stop at its next
	 * check.
	 */
	private boolean         bExit = false;
	
    private final int       MOVE_SCROLL_TOP = 0;
    private final int       REFRESH_TIME = 1;
    
	/**
	 * The share being shown; Refresh swaps it for the copy held by the items manager, found by its
	 * ID.
	 */
	private Share mShare;
	
    // 所发送的联系人列表
    private List<Contact> mlstCurRecentInList;	
    private AdapterSharedto    adapterSharedto = null;
    private AdapterAccepted      adapterAccepted = null;
    private UserDB                            userDB;
    private ItemsManager		mItemMgr = null;
    private UserManager mUserMgr = null;
	
	/**
	 * Must run on a thread with a looper, normally the UI thread, because the handler created here
	 * binds to it.
	 */
	public DetailInfoPopup(Activity act) {
		mItemMgr = null;
		mUserMgr = null;
		
		mActivity = act;
		
		app = (MainApplication) mActivity.getApplication();
		mItemMgr = app.mItemsMgr;		
		mUserMgr = app.mUserMgr;
		userDB = new UserDB(app.mContentResolver);

		mView = mActivity.getLayoutInflater().inflate(R.layout.popup_detail_info, null);
        mContentLayout = (LinearLayout)mView.findViewById(R.id.layout_detail_info);
		mlistSharedTo = (MyListView) mContentLayout.findViewById(R.id.list_friends);
		mlistAccepted = (MyListView) mContentLayout.findViewById(R.id.list_friends_in);

		// Sizes the content to the screen minus 100 px each way, for example 1080x1920 gives
		// 980x1820; Show later sizes the dialog window separately.
		DisplayMetrics dm = new DisplayMetrics();  
        act.getWindowManager().getDefaultDisplay().getMetrics(dm);  
        ViewGroup.LayoutParams layoutParams = mContentLayout.getLayoutParams();  
        if (layoutParams == null) {  
        	layoutParams = new ViewGroup.LayoutParams(dm.widthPixels-100, dm.heightPixels-100);
        } else {  
        	layoutParams.width = dm.widthPixels-100;  
        	layoutParams.height = dm.heightPixels-100;  
        }  
        
        ImageView button = (ImageView) mContentLayout.findViewById(R.id.btn_close);
        // Dismissal is posted to the UI thread, and bExit is set first so the timer loop stops on
        // its next one-second wake-up.
        button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						bExit = true;
				 		mAlerdlg.dismiss();
					}
					
				});
			}
		});
        
        mContentLayout.setLayoutParams(layoutParams);
		builder = new AlertDialog.Builder(mActivity);
		mAlerdlg = builder.create();  
		// Quitting the looper and clearing handlerTimer makes a running loop's looper check fail,
		// so it breaks; bExit is set as well because a runnable that is already running is not
		// stopped by the quit.
		mAlerdlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
	        @Override
	        public void onDismiss(DialogInterface arg0) {
	        	if (handlerTimer != null) {
	        		handlerTimer.getLooper().quit();
	        		handlerTimer = null;
	        	}
	        	bExit = true;
	        }
		});
		
		// Touching outside the dialog dismisses it through the same listener, so the timer is
		// stopped either way.
		mAlerdlg.setCanceledOnTouchOutside(true);
		
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
			    switch (msg.what) 
			    {
					// Sent after the content is set, so the detail view opens scrolled to the top.
					case MOVE_SCROLL_TOP:
					{
						ScrollView sv = (ScrollView)mContentLayout.findViewById(R.id.scrollview); 
					    sv.scrollTo(0,0); 	
					}
					break;
					
					// Arrives about once a second from the timer loop and rewrites the
					// remaining-time text on the UI thread.
					case REFRESH_TIME:
					{
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (mShare != null) {
									TextView txt = (TextView) mContentLayout.findViewById(R.id.text_remained);
									String str = StringFormatUtil.convertExpireTimeToStringSecond(mActivity, 
										mShare.mExpireAt);
									// An expired share is removed from the active set, and the
									// refresh broadcast tells the share list to update. bExit stops
									// the timer, so this branch runs at most once per timer loop.
									if (str.equals(mActivity.getResources().getString(R.string.Empty_time))) {
										bExit = true;
										
										mItemMgr.RemoveOneActivatedShare(mShare, null);
										((BaseActivity) mActivity).lbm.sendBroadcast(new Intent("android.intent.action.refreshItems.detail"));
									} else {
										// While time remains, the label reads the remaining-time
										// prefix followed by the formatted countdown.
										txt.setText(mActivity.getString(R.string.remained_time)+str);
									}
									
									txt.invalidate();	
								}	
							}
						});
					}
					break;
					
					default:
						break;
			    }
			}
			
		};
	}
	
	/**
	 * The work is posted to the UI thread, so the views are filled and the dialog shown there
	 * whatever thread calls this; a null act leaves the new share stored but shows nothing.
	 */
	public void Show(Share share, Activity act) {
		// A null share is ignored and leaves the previous one in place, so nothing is shown.
		if (share == null) {
			return;
		}
		mShare = share;
		if (act == null) {
			return;
		}
		
		mActivity = act;
		
		mActivity.runOnUiThread(new Runnable() {
		
			@Override
			public void run() {
				// 最近联系人列表
				mlstCurRecentInList = GetRecentContacts();
				adapterSharedto = new AdapterSharedto();
				mlistSharedTo = (MyListView) mContentLayout.findViewById(R.id.list_friends);
				mlistAccepted = (MyListView) mContentLayout.findViewById(R.id.list_friends_in);
				mlistSharedTo.setAdapter(adapterSharedto);
				
				// start time
				TextView tv = (TextView) mContentLayout.findViewById(R.id.text_start_time);
				tv.setText(mActivity.getString(R.string.start_time)+FormatShareCreateTime(mShare.mCreateTime));
				
				// share time
				tv = (TextView) mContentLayout.findViewById(R.id.text_share_time);
				// The share length is shown as mExpireTime followed by the minute string; for
				// example, 30 is shown as the share-time prefix, then 30, then the minute unit.
				tv.setText(mActivity.getString(R.string.share_time)+mShare.mExpireTime+
						mActivity.getString(R.string.minute));
				
				boolean bShowAccept = true;
				tv = (TextView) mContentLayout.findViewById(R.id.text_remained);
				// History shares and shares whose countdown is already empty show the outdated
				// text and hide the accepted list; only a share with time left starts the timer.
				if (mShare.bHistory) {
					bShowAccept = false;
					tv.setText(mActivity.getString(R.string.outdate));
				} else {					
					String str = StringFormatUtil.convertExpireTimeToStringSecond(mActivity, 
							mShare.mExpireAt);
					
					if (str.equals(mActivity.getResources().getString(R.string.Empty_time))) {
						bExit = true;
						bShowAccept = false;
						tv.setText(mActivity.getString(R.string.outdate));
					} else {
						tv.setText(mActivity.getString(R.string.remained_time)+str);
						// Each Show starts a timer loop, either on the existing timer thread or on
						// a new one.
						StartTimer();	
					}						
				}
				
				
				
				// The accepted section is shown only when there is at least one request and the
				// share is still active.
				if (mShare.mRequestMap != null && mShare.mRequestMap.size() > 0
						&& bShowAccept) {
					((LinearLayout) mContentLayout.findViewById(R.id.linear_accepted_friends)).setVisibility(View.VISIBLE);
					adapterAccepted = new AdapterAccepted();
					mlistAccepted.setAdapter(adapterAccepted);
				} else {
					((LinearLayout) mContentLayout.findViewById(R.id.linear_accepted_friends)).setVisibility(View.GONE);	
				}
				
				if (mShare.mDestName != null && !mShare.mDestName.isEmpty()) {
					((LinearLayout) mContentLayout.findViewById(R.id.linear_des)).setVisibility(View.VISIBLE);
					((TextView) mContentLayout.findViewById(R.id.txtview_dest)).setText(mShare.mDestName);
				} else {
					((LinearLayout) mContentLayout.findViewById(R.id.linear_des)).setVisibility(View.GONE);
				}
				
				if (mShare.mMessage != null && !mShare.mMessage.isEmpty()) {
					((LinearLayout) mContentLayout.findViewById(R.id.layout_msginfo)).setVisibility(View.VISIBLE);
					((TextView) mContentLayout.findViewById(R.id.textView_detail)).setText(mShare.mMessage);
				} else {
					((LinearLayout) mContentLayout.findViewById(R.id.layout_msginfo)).setVisibility(View.GONE);
				}
					
				// 定义窗口的宽度和高度
		        DisplayMetrics dm = new DisplayMetrics();  
		        mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);  
		        int iScreenH = dm.heightPixels;  
		        int iHeight = iScreenH-200;  
		        int iWidth = dm.widthPixels-100;  
		       
				// The window is sized and given mView only after show, and the same mView is
				// reused on every call.
				mAlerdlg.show();	
				
				mAlerdlg.getWindow().setGravity(Gravity.CENTER);
				mAlerdlg.getWindow().setLayout(iWidth, iHeight);  
				mAlerdlg.getWindow().setContentView(mView);
				
				// 列表滚动到顶点
				handler.sendEmptyMessage(MOVE_SCROLL_TOP);
			}

		});
	}
	
	/**
	 * Creates a new loop runnable on each call; if a timer thread already exists, the runnable is
	 * queued on it behind any loop still running there.
	 */
	private void StartTimer() {
		mrunnable = new Runnable() {
			
			@Override
			public void run() {
				// The loop runs on the timer thread and only posts to the UI handler; it ends when
				// bExit turns true or its thread is no longer the current timer thread, since
				// quitting the looper does not stop a runnable that is already running.
				final Looper looper = Looper.myLooper();
				// Each pass sleeps one second, so refresh messages arrive roughly once a second
				// until bExit is true.
				while (!bExit) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					// The field is read into a local so the null check and the looper comparison
					// see the same value.
					Handler timer = handlerTimer;
					if (timer == null || timer.getLooper() != looper) {
						break;
					}
					
					handler.sendEmptyMessage(REFRESH_TIME);
				}
			}
		};
		// With no timer thread, one is started, and its looper backs handlerTimer.
		if (handlerTimer == null) {
			HandlerThread thread = new HandlerThread("detailInfoPopup_timer");
			thread.start();
			
			handlerTimer = new Handler(thread.getLooper());
			
			// bExit is cleared before posting so the new loop does not exit at once after an
			// earlier dismiss.
			bExit = false;
			handlerTimer.post(mrunnable);
		} else {
			bExit = false;
			handlerTimer.post(mrunnable);
		}
	}
	
	/**
	 * Sets bExit before dismissing; the dismiss listener then quits the timer looper.
	 */
	public void Dismiss() {
		bExit = true;
		mAlerdlg.dismiss();
	}
	
	public boolean IsShown() {
		return mAlerdlg.isShowing();
	}
	
	/**
	 * Does nothing unless the dialog is showing. It re-reads the share by ID and closes the dialog
	 * if the manager no longer has it. Unlike Show, it starts no timer, and an existing loop keeps
	 * running.
	 */
	public void Refresh(Activity act) {
		if (IsShown()) {
			if (act == null) {
				return;
			}
			
			mActivity = act;
			
			// The ID is taken before mShare is replaced by the lookup result.
			String strID = mShare.mShareID;
			mShare = mItemMgr.GetShareFromShareID(strID);
			
			if (mShare == null) {
				Dismiss();
			} else {
				mActivity.runOnUiThread(new Runnable() {
			
					@Override
					public void run() {
						// 最近联系人列表
						mlstCurRecentInList = GetRecentContacts();
						adapterSharedto = new AdapterSharedto();
						mlistSharedTo = (MyListView) mContentLayout.findViewById(R.id.list_friends);
						mlistAccepted = (MyListView) mContentLayout.findViewById(R.id.list_friends_in);
						mlistSharedTo.setAdapter(adapterSharedto);
						
						// start time
						TextView tv = (TextView) mContentLayout.findViewById(R.id.text_start_time);
						tv.setText(mActivity.getString(R.string.start_time)+FormatShareCreateTime(mShare.mCreateTime));
						
						// share time
						tv = (TextView) mContentLayout.findViewById(R.id.text_share_time);
						tv.setText(mActivity.getString(R.string.share_time)+mShare.mExpireTime+
								mActivity.getString(R.string.minute));
						
						tv = (TextView) mContentLayout.findViewById(R.id.text_remained);
						
						boolean bShowAccept = true;
						if (mShare.bHistory) {
							bShowAccept = false;
							tv.setText(mActivity.getString(R.string.outdate));
						} else {
							String str = StringFormatUtil.convertExpireTimeToStringSecond(mActivity, 
									mShare.mExpireAt);
							
							// An expired share sets bExit, which ends the running timer loop and
							// hides the accepted list.
							if (str.equals(mActivity.getResources().getString(R.string.Empty_time))) {
								bExit = true;
								bShowAccept = false;
								tv.setText(mActivity.getString(R.string.outdate));
							} else {
								tv.setText(mActivity.getString(R.string.remained_time)+str);
							}
							
						}
						
						
						
						if (mShare.mRequestMap != null && mShare.mRequestMap.size() > 0
								&& bShowAccept) {
							((LinearLayout) mContentLayout.findViewById(R.id.linear_accepted_friends)).setVisibility(View.VISIBLE);
							adapterAccepted = new AdapterAccepted();
							mlistAccepted.setAdapter(adapterAccepted);	
						} else {
							((LinearLayout) mContentLayout.findViewById(R.id.linear_accepted_friends)).setVisibility(View.GONE);	
						}
						
						if (mShare.mDestName != null && !mShare.mDestName.isEmpty()) {
							((LinearLayout) mContentLayout.findViewById(R.id.linear_des)).setVisibility(View.VISIBLE);
							((TextView) mContentLayout.findViewById(R.id.txtview_dest)).setText(mShare.mDestName);
						} else {
							((LinearLayout) mContentLayout.findViewById(R.id.linear_des)).setVisibility(View.GONE);
						}
						
						if (mShare.mMessage != null && !mShare.mMessage.isEmpty()) {
							((LinearLayout) mContentLayout.findViewById(R.id.layout_msginfo)).setVisibility(View.VISIBLE);
							((TextView) mContentLayout.findViewById(R.id.textView_detail)).setText(mShare.mMessage);
						} else {
							((LinearLayout) mContentLayout.findViewById(R.id.layout_msginfo)).setVisibility(View.GONE);
						}
							
						// 定义窗口的宽度和高度
				        DisplayMetrics dm = new DisplayMetrics();  
				        mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);  
				        int iScreenH = dm.heightPixels;  
				        int iHeight = iScreenH-200;  
				        int iWidth = dm.widthPixels-100;  
				       
						// Calling show on a dialog that is already open keeps it open while the
						// window is sized and given its content again.
						mAlerdlg.show();	
						
						mAlerdlg.getWindow().setGravity(Gravity.CENTER);
						mAlerdlg.getWindow().setLayout(iWidth, iHeight);  
						mAlerdlg.getWindow().setContentView(mView);
						
						// 列表滚动到顶点
						handler.sendEmptyMessage(MOVE_SCROLL_TOP);
					}

				});
			}
		}
	}
	
	/**
	 * Compares the four-digit year of now with that of creatTime, both in the default time zone.
	 * If they match, the year is left out; otherwise the pattern starts with the year and the 年
	 * marker.
	 */
	public String FormatShareCreateTime(Date creatTime) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy");
        String now = simpleDateFormat.format(new Date());
        String str;
        
        if (now.equals(simpleDateFormat.format(creatTime))) {
            simpleDateFormat = new SimpleDateFormat("MM月dd日 HH:mm");
            str = simpleDateFormat.format(creatTime);
        } else {        	
            simpleDateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");    
            str = simpleDateFormat.format(creatTime);
        }
		
		return str;
	}
	
	/**
	 * Sets the list's height so it shows every row. With isCountAll, each row is measured;
	 * otherwise row 0 is measured and multiplied by the count. For example, 3 rows of 60 px with 2
	 * px dividers give 180 + 2*2 = 184. It returns 0 when there is no adapter, and sets height 0
	 * for an empty one.
	 */
	private int setListViewHeightBasedOnChildren(ListView listView, boolean isCountAll) {
		  // 获取ListView对应的Adapter
		  ListAdapter listAdapter = listView.getAdapter();
		  if (listAdapter == null) {
		   return 0;
		  }
		  ViewGroup.LayoutParams params = listView.getLayoutParams();
		  int totalHeight = 0;
		  
		  if (listAdapter.getCount() == 0) {
		   params.height = 0;
		  } else {
		    if(isCountAll) { 			
					for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目
						View listItem = listAdapter.getView(i, null, listView);
						listItem.measure(0, 0); // 计算子项View 的宽高
						totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
					}
		    } else {
				View listItem = listAdapter.getView(0, null, listView);
				listItem.measure(0, 0); // 计算子项View 的宽高
				totalHeight += listItem.getMeasuredHeight()*listAdapter.getCount(); // 统计所有子项的总高度
		    }
		   // A list of n rows has n-1 dividers, so only the gaps between rows are added.
		   params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		  }
		  
		  listView.setLayoutParams(params);
		
		  return params.height;
	}

	//返回当前分享所发送的联系人
	private List<Contact> GetRecentContacts() {
		
		List<Contact> recenContactInfos = new ArrayList<Contact>();
        do
        {
            // APPs List
        	if (mShare.mAppInfo != null) {
        		Contact recentContact = new Contact(Contact.ContactType.APP, mShare.mAppInfo);
                 recenContactInfos.add(recentContact);
        	}
           
            // Contacts List
        	if (mShare.mContacts != null) {
        		for (int i = 0; i < mShare.mContacts.size(); i++)
                {
                	Contact recentContact = new Contact(Contact.ContactType.PHONE, mShare.mContacts.get(i));
                    recenContactInfos.add(recentContact);
                }
        	}
        	
        	//zhiwei user
        	if (mShare.mZhiweiFriends != null) {
        		for (int i = 0; i < mShare.mZhiweiFriends.size(); i++)
                {
                	Contact recentContact = new Contact(Contact.ContactType.USER, mShare.mZhiweiFriends.get(i));
                    recenContactInfos.add(recentContact);
                }
        	}
        } while (false);
        return recenContactInfos;
	}
	
	/**
	 * Backs the sent-to list from mlstCurRecentInList. getView ignores convertView and inflates a
	 * new row each time, picking the layout by contact type.
	 */
	public class AdapterSharedto extends BaseAdapter {

		@Override
		public int getCount() {
			return mlstCurRecentInList == null ? 0 : mlstCurRecentInList.size();
		}

		@Override
		public Object getItem(int position) {
			return mlstCurRecentInList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
	        // 当前遍历的列表项
			final Contact recentContactInfo =  mlstCurRecentInList.get(position);
	        // App rows show the app's icon and name, and hide the delete button, the state text
	        // and the checkbox.
	        if (recentContactInfo.GetType() == Contact.ContactType.APP)
	        {
	        	view = LayoutInflater.from(mActivity).inflate(R.layout.list_item_zhiwei_user, null);
	        	ImageView imgview = (ImageView) view.findViewById(R.id.send_app_image);
	        	TextView txt      = (TextView) view.findViewById(R.id.send_app_name);
	        	TextView txtState = (TextView) view.findViewById(R.id.text_user_state);
	        	CheckBox cb = (CheckBox) view.findViewById(R.id.cb_sendapps);	
	        	Button btn =  (Button) view.findViewById(R.id.btn_deleted_sel_app);
	        	
	        	btn.setVisibility(View.GONE);
	        	txtState.setVisibility(View.GONE);
	        	Contact.AppInfo appInfo = (Contact.AppInfo)recentContactInfo.getObject();

	        	imgview.setImageBitmap(appInfo.getAppIcon());
	        	
	        	txt.setText(appInfo.getAppName());
	        	
	        	cb.setVisibility(View.GONE);
	        }
	        else if (recentContactInfo.GetType() == Contact.ContactType.USER) {
		    	view = LayoutInflater.from(mActivity).inflate(R.layout.list_item_zhiwei_user, null);
	        	ImageView imgview = (ImageView) view.findViewById(R.id.send_app_image);
	        	TextView txt      = (TextView) view.findViewById(R.id.send_app_name);
	        	TextView txtState = (TextView) view.findViewById(R.id.text_user_state);
	        	CheckBox cb = (CheckBox) view.findViewById(R.id.cb_sendapps);	
	        	Button btn =  (Button) view.findViewById(R.id.btn_deleted_sel_app);
	        	
	        	btn.setVisibility(View.GONE);
	        	String strUserID = (String)recentContactInfo.getObject();
	        	
	        	User user = new User();
	        	userDB.GetUserFromID(strUserID, user);

	        	String strState;
	        	if (user.mIsOffline) {
	        		strState = mActivity.getString(R.string.user_offline);
	        	} else {
	        		strState = mActivity.getString(R.string.user_online);
	        	}
	        	txtState.setText(strState);
	        	
	        	imgview.setImageBitmap(UserPhotoManager.GetUserPhoto(mActivity, strUserID, 
	        			user.mUserType));
	        	
	        	if (user.mUserNickName != null && !user.mUserNickName.isEmpty()) {
	        		txt.setText(user.mUserNickName);		        			
				}  else {
					// Without a nickname, the ID is shown with an "(ID)" suffix; for example, ID
					// abc is shown as abc(ID).
					txt.setText(strUserID+"(ID)");
				}
	        	
	        	cb.setVisibility(View.GONE);
		    }
	        else 
	        {
	        	// Any other type is treated as a phone contact. The number is shown if present,
	        	// else the email; if both are null, the detail text keeps its layout default.
	        	view = LayoutInflater.from(mActivity).inflate(R.layout.list_item_contact, null);
	        	TextView txt = (TextView) view.findViewById(R.id.text_name);
	        	TextView txtnmber = (TextView) view.findViewById(R.id.text_detail);
	        	CheckBox cb = (CheckBox) view.findViewById(R.id.cb_contact);	
	        	Button btn =  (Button) view.findViewById(R.id.btn_deleted_sel_contact);
	        	btn.setVisibility(View.GONE);
	        	Contact.ContactInfo contactInfo = (Contact.ContactInfo)(recentContactInfo.getObject());
	        	txt.setText(contactInfo.StrDisplayName);
	        	if (contactInfo.StrNumber != null) {
					txtnmber.setText(contactInfo.StrNumber);
	        	} else if (contactInfo.StrEmail != null) {
	        		txtnmber.setText(contactInfo.StrEmail);
	        	}
	        	
	        	cb.setVisibility(View.GONE);
	        }

			return view;
		}
	}
	/**
	 * Backs the accepted list from mShare.mRequestMap and reuses rows through ViewHolder.
	 */
	public class AdapterAccepted extends BaseAdapter {

		@Override
		public int getCount() {
			return mShare.mRequestMap != null ? mShare.mRequestMap.size() : 0;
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
			ViewHolder holder;
			if (convertView == null) {
	            holder = new ViewHolder();
	            convertView = mActivity.getLayoutInflater().inflate(R.layout.list_item_zhiwei_user, null);
	            holder.title = (TextView)convertView.findViewById(R.id.send_app_name);
	            holder.photo = (ImageView)convertView.findViewById(R.id.send_app_image);
	            holder.state = (TextView)convertView.findViewById(R.id.text_user_state);
	            holder.btn =  (Button) convertView.findViewById(R.id.btn_deleted_sel_app);
	            holder.checkBox = (CheckBox)convertView.findViewById(R.id.cb_sendapps);
	            convertView.setTag(holder);
	        } else {
	            holder = (ViewHolder) convertView.getTag();
	        }
			
			holder.btn.setVisibility(View.GONE);
			holder.checkBox.setVisibility(View.GONE);
			Map<String, Request> mapTmp = mShare.mRequestMap;
			
			// A key list is built on each call and the key at this position is taken, so row order
			// follows the map's key-set iteration order.
			List<String> reqNames = new ArrayList<String>(mapTmp.keySet());
			
			String strKey = reqNames.get(position);
			Request req = mapTmp.get(strKey);
			// A request that carries a user shows its nickname and online state. The photo uses
			// the user manager's record for that ID when it has one, and falls back to the user in
			// the request otherwise.
			if (req.mUser != null) {
				holder.title.setText(req.mUser.mUserNickName); // 好友名
				if (req.mUser.mIsOffline) {
					holder.state.setText(mActivity.getString(R.string.user_offline));
				} else {
					holder.state.setText(mActivity.getString(R.string.user_online));
				}
				
				holder.state.setVisibility(View.VISIBLE);
				
				//头像
	            
	            User user = app.mUserMgr.GetUserFromID(req.mUser.mUserID);
	            if (user != null) {
	            	holder.photo.setImageBitmap(app.mUserMgr.GetUserPhoto(user.mUserID,
	            		user.mUserType));	            	
	            } else {
	            	holder.photo.setImageBitmap(app.mUserMgr.GetUserPhoto(req.mUser.mUserID, 
            			req.mUser.mUserType));
	            }
			} else {
				// A request without a user shows its request ID and the default person icon, and
				// hides the state text.
				holder.title.setText(req.mRequestID); // 请求id
				holder.state.setVisibility(View.GONE);
				Resources r = mActivity.getResources();
				Drawable p = r.getDrawable(R.drawable.ic_action_person_default);
				BitmapDrawable bd = (BitmapDrawable)p;
				holder.photo.setImageBitmap(bd.getBitmap());
			}

			return convertView;
		}
		
		/**
		 * Caches the row's child views in the row tag so reused rows skip findViewById.
		 */
		public class ViewHolder{  
		    TextView title;  
		    TextView state;
		    ImageView photo;
		    Button btn;
		    CheckBox checkBox;
		} 
		
	}	
}
