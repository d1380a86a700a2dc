/*
 * Shows the user's location shares in a list: active shares with stop, extend, modify and detail
 * actions, and expired (history) shares with delete, resend and detail. The inner DetailAdapter
 * reads items from ItemsManager and tracks per-share progress in shared ID sets: shares being
 * deleted, shares being modified, and modified shares waiting for their row to be redrawn. Server
 * listeners, broadcast receivers and the row timer all post numbered messages to mainHandler. The
 * handler then reloads the list or patches a single row on the main thread. Modify and resend open
 * other activities with request code DETAIL, and onActivityResult completes those flows.
 */
package com.dratedor.yijian;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dratedor.yijian.manager.ItemsManager;
import com.dratedor.yijian.manager.UserManager;
import com.dratedor.yijian.mymap.MyGeoPoint;
import com.dratedor.yijian.mymap.MyPoiInfo;
import com.dratedor.yijian.sendUtility.Sending;
import com.dratedor.yijian.server.Request;
import com.dratedor.yijian.server.Share;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DetailActivity extends BaseActivity
{	
	/**
	 * Turns local broadcasts into handler messages so every list and error-bar change runs through
	 * mainHandler. The refresh action reloads the list. The network-changed action shows or hides
	 * the error bar according to app.mNetWorkType as read when the broadcast arrives.
	 */
	public class RefreshItemsReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if (action.equals("android.intent.action.refreshItems.detail")) 
			{
				mainHandler.sendEmptyMessage(REFRESH_LIST);			
			} 
			else if (action.equals("android.intent.action.networkchanged"))
			{
				if (app.mNetWorkType == MainApplication.NetWorkType.NO_NET_WORK)
				{
					//没有网络时弹出无网络错误条
					mainHandler.sendEmptyMessage(Constants.SHOW_NETWORK_ERRINFO);
				}
				else
				{
					//有网络时取消出错条显示
					mainHandler.sendEmptyMessage(Constants.HIDE_NETWORK_ERRINFO);
				}
			}
		}
	}
	
	// Mainhandler使用到的常量
	public static final int REFRESH_LIST =1;
	/**
	 * Message codes handled by mainHandler; the code 2 is used as a bare literal elsewhere in this
	 * class, and Constants.SHOW_NETWORK_ERRINFO (16), HIDE_NETWORK_ERRINFO (17) and RESEND_OK (21)
	 * are handled too, so a new code must not reuse any of them.
	 */
	private final int DELETE_ONE_SHARE = 5;			//删除一个过期的分享
	private final int ADD_TIME = 4;					//增加share过期时间

	// 被删除掉的share的ID
	private static Set<String> listDelId = new HashSet<String>();
	
	// 需要修改的share的ID
	private static Set<String> listAddId = new HashSet<String>();

	/**
	 * Maps a share ID to the adapter position it was last drawn at. getView fills it, and the
	 * row-patching code subtracts getFirstVisiblePosition from it to reach the on-screen child.
	 * Entries are only added or overwritten here.
	 */
	private Map<String,Integer> pos = new HashMap<String,Integer>();
	
	// share修改完成，等待更新界面的ID
	private List<String> listAddIdfinished = new ArrayList<String>();

	private MainApplication app;
	private UserManager mUserMgr;
	private ItemsManager mItemMgr;
	private RefreshItemsReceiver mReceiver;
	/**
	 * The adapter and list, like mSend and the receiver, are only created when onCreate finds at
	 * least one item.
	 */
	private DetailAdapter mDetailAdapter;
	private ListView mDetailList;
	
	// 错误信息提示栏
	private ErrorInfoLayout mErrinfoLayout=null;
	
	private Runnable mRunnableDelItem=null;
	
	// 发送工具
	private Sending mSend=null;
	
	// share具体信息弹框
	private DetailInfoPopup detailPopup=null;
	
	/**
	 * Loads every item once. An empty result shows the no-item layout and stops there, so no
	 * adapter, handler, sender or receiver exists for that instance. Otherwise it builds the list
	 * and sets the error bar from the current network type. It creates mainHandler and only then
	 * registers the receiver, because the receiver posts to that handler.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);

        //显示返回按钮
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	
        app = (MainApplication)getApplication();
        app.initApplication(true);

        mItemMgr = app.mItemsMgr;
        mUserMgr = app.mUserMgr;
        ArrayList<MyItem> items = mItemMgr.GetAllItems(true, false, ItemsManager.GET_ITEMS_TYPE.GET_ALL);
        
        // The popup is created before the branch, so onConfigurationChanged can use it even when
        // the list is empty.
        detailPopup=new DetailInfoPopup(this);
        if (items.size() <= 0) 
        {
            setContentView(R.layout.detail_noitem_layout);
            //destroy items
			if (items != null)
			{
				items.clear();
			}
        } 
        else 
        {
	        setContentView(R.layout.activity_detail);
			
	        mDetailList = (ListView)findViewById(R.id.listView_detail);
	    	mDetailAdapter = new DetailAdapter(getLayoutInflater());
	    	mDetailAdapter.SetItems(items);
	    	mDetailList.setAdapter(mDetailAdapter);
	    	
	    	mErrinfoLayout=(ErrorInfoLayout) findViewById(R.id.errorinfo_layout);
			if (app.mNetWorkType == MainApplication.NetWorkType.NO_NET_WORK)
			{
				//没有网络时弹出无网络错误条
				mErrinfoLayout.Show();
			}
			else
			{
				//有网络时取消出错条显示
				mErrinfoLayout.Gone();
			}
			
			// Built on the main thread inside onCreate, so a Handler with no explicit looper
			// delivers every message there; listeners and receivers post to it instead of touching
			// views directly.
			mainHandler = new Handler() 
			{
				@Override
				public void handleMessage(Message msg) 
				{
					switch (msg.what) 
					{
						case Constants.SHOW_NETWORK_ERRINFO:
							{
								//弹出无网络错误框
								mErrinfoLayout.Show();
							}
							break;
						case Constants.HIDE_NETWORK_ERRINFO:
							{
								//无网络错误框取消显示
								mErrinfoLayout.Gone();
							}
							break;
						// Reloads the full item set rather than patching one row, then refreshes
						// the popup so an open detail view shows the same data.
						case REFRESH_LIST:
							{
								mDetailAdapter.SetItems(mItemMgr.GetAllItems(true, false, ItemsManager.GET_ITEMS_TYPE.GET_ALL));
								mDetailAdapter.notifyDataSetChanged();
								//及时更新详细信息
								detailPopup.Refresh(DetailActivity.this);
							}
							break;
						// Sent after a history item is removed; the selection is cleared only when
						// the selected key still resolves to a share, then the list is reloaded.
						case 2:	
							{
								//删除历史记录后取消选中状态并刷新列表
								Share share = mDetailAdapter.GetDeleteShare();
								if (share != null)
								{
									mDetailAdapter.ClearSelectedState();
								}
								mDetailAdapter.SetItems(mItemMgr.GetAllItems(true, false, ItemsManager.GET_ITEMS_TYPE.GET_ALL));
								mDetailAdapter.notifyDataSetChanged();
							}
							break;
						// Posted by CalculateTime 200 ms after an active share runs out, with the
						// share carried in msg.obj. Every redraw of an expired row posts another
						// one, so this case can run more than once for the same share.
						case DELETE_ONE_SHARE:
							{
								Share share = (Share) msg.obj;
								
								//删除当前share
								mItemMgr.RemoveOneActivatedShare(share, null);
								//更新以激活分享列表
								mDetailAdapter.SetItems(mItemMgr.GetAllItems(true, false, ItemsManager.GET_ITEMS_TYPE.GET_ALL));
								//及时更新界面
								mDetailAdapter.notifyDataSetChanged();
								//及时更新详细信息
								detailPopup.Refresh(DetailActivity.this);
							}
							break;
						// One message is posted per successful server update, and each one
						// consumes the oldest ID in listAddIdfinished, so rows are patched in the
						// order the server confirmed them.
						case ADD_TIME:
							{
								// The labelled block lets each missing piece jump past the view
								// update without leaving the switch: an empty queue, a share never
								// drawn, or a row scrolled off screen.
								done:{
									
									if (listAddIdfinished.size() <= 0)
									{
										//当从服务器收到消息，有完成的id，但是listview中没有
										app.mLogPrinter.P("DetailActivity", "修改完成share列表为空");
										break done;
									}
									
									String strShareID=listAddIdfinished.get(0);
									app.mLogPrinter.P("DetailActivity", "修改完成share————————"+strShareID);
									listAddIdfinished.remove(0);
									Share share_modify = mDetailAdapter.GetModifyShare(strShareID);
									if(share_modify == null)
									{
										app.mLogPrinter.P("DetailActivity", "刷新界面获取修改的share为空__"+strShareID);
										break done;
									}

									
									// GetModifyShare returned non-null, so pos holds this ID.
									// Subtracting the first visible position turns the adapter
									// position into a child index, and getChildAt gives null when
									// the row is off screen. Example: position 12 with first
									// visible position 9 gives child 2.
									View view = mDetailList.getChildAt(pos.get(strShareID) - mDetailList.getFirstVisiblePosition());
									if (view == null)
									{
										Log.d("", "更新share时获取的list视图为空");
										break done;
									}
									
									// Switches the row from the modifying overlay back to its
									// normal layout and redraws the remaining time from the
									// updated mExpireAt.
									RelativeLayout normal_lay = (RelativeLayout) view.findViewById(R.id.linear_normal);
									RelativeLayout del_lay = (RelativeLayout) view.findViewById(R.id.linear_del);
									normal_lay.setVisibility(View.VISIBLE);
									del_lay.setVisibility(View.GONE);
									
									String remained = mDetailAdapter.CalculateTime(share_modify.mExpireAt, share_modify.bHistory, share_modify);
									TextView remaining = (TextView) view.findViewById(R.id.text_remaining_time);
									remaining.setText(remained);

									view.invalidate();
								}
							}
							break;
						// Sent once a resend completes; the history entry that was resent is
						// removed from ItemsManager.
						case Constants.RESEND_OK:
							{
								//重发完成后删除对应的历史记录
								Share shareResend = mDetailAdapter.GetResendShare();
								if (shareResend != null)
								{
									app.mItemsMgr.RemoveOneHistoryShare(shareResend);
								}
							}
							break;
					}
				}
			};
			
			// START_APP is also the request code onActivityResult checks before calling
			// SendViaAppDone.
			mSend = new Sending(this, mainHandler, Constants.START_APP);
			// Registered only after mainHandler exists, because every receiver action posts to it.
			RegisterRefreshItemReceiver();
        }
    }
	
	@Override
    public void onPause() {
		
		super.onPause();
		
    }
	
	/**
	 * Unregisters any earlier receiver first, so a repeated call does not leave two receivers
	 * handling the same broadcast.
	 */
	private void RegisterRefreshItemReceiver() 
	{
		UnregistRefreshItemReceiver();
		mReceiver = new RefreshItemsReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.refreshItems.detail");
		filter.addAction("android.intent.action.networkchanged");
		
		lbm.registerReceiver(mReceiver, filter);		
	}

	private void UnregistRefreshItemReceiver() 
	{
		if (mReceiver != null) 
		{
			lbm.unregisterReceiver(mReceiver);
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
	
	/**
	 * On the no-item path mReceiver is null, so nothing is unregistered.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mReceiver != null) 
		{
			UnregistRefreshItemReceiver();
		}
	}
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
		
    }
	
	/**
	 * Refreshes the detail popup only while it is showing, so its layout follows the new
	 * configuration.
	 */
	@Override  
	public void onConfigurationChanged(Configuration newConfig) {  
	    super.onConfigurationChanged(newConfig);  
	   
	    if(detailPopup!=null&&detailPopup.IsShown())
	    {
	    	detailPopup.Refresh(this);
	    }
	}
	
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
		
		super.onRestoreInstanceState(savedInstanceState);
    }
		
	/**
	 * Request code DETAIL covers both the share screen (result SHARE) and the modify screen
	 * (result 19).
	 * Request code START_APP finishes a send made through another app.
	 */
	@Override
	public void onActivityResult(int iRequestCode, int iResultCode, Intent data) {
		
		if (iRequestCode == Constants.DETAIL && iResultCode == Constants.SHARE) {
			boolean bHasAppSelected = data.getExtras().getBoolean("app_selected");

			if (bHasAppSelected) {
				// Sends only when the returning screen reports that an app was chosen.
				mSend.SendShare(false, true);
			}
			
		} else if (iRequestCode == Constants.START_APP) {
			// mainHandler is only created on the path that also creates mSend.
			if(null != mainHandler) {
				mSend.SendViaAppDone();
			}
		}
		else if(iRequestCode==Constants.DETAIL&&iResultCode==19)
		{
			if(data!=null)
			{
				//是否已被编辑
				if(data.getBooleanExtra("changed", false))
				{
					String shareId=data.getStringExtra("shareId");
					app.mLogPrinter.P("DetailActivity", "SHARE_CHANGED___"+shareId);
					Share share = app.mItemsMgr.GetShareFromShareID(shareId);
					if(share!=null)
					{
						// 360.0 is the fallback when an extra is missing; the values are copied as
						// returned.
						double dLat = data.getDoubleExtra("latitude", 360.0);
						double dLon = data.getDoubleExtra("longitude", 360.0);
						String des = data.getStringExtra("destination");
						String strAddr = data.getStringExtra("destination_addr");
						int iExpireTime=data.getIntExtra("share_time", 0);
						// A non-positive duration is logged and the row restored; the share is
						// neither edited nor sent.
						if(iExpireTime<=0)
						{
							app.mLogPrinter.P("DetailActivity", "SHARE_CHANGED_分享时间小于0"+shareId);
							mDetailAdapter.UndoModify(shareId,false);
						}
						else
						{
							share.mExpireTime=iExpireTime;
							share.mDestAddr=strAddr;
							share.mDestName=des;
							share.mDestPt.dGeoPtLon=dLon;
							share.mDestPt.dGeoPtLat=dLat;

							mDetailAdapter.UpdateShare(share);
						}
					}
					else
					{
						mDetailAdapter.UndoModify(shareId,false);
					}
				}
				else
				{
					//更改界面
					String shareId=data.getStringExtra("shareId");
					// Nothing was edited, so the row is restored at once and no error toast is
					// shown.
					mDetailAdapter.UndoModify(shareId,false);
					
					app.mLogPrinter.P("DetailActivity", "SHARE_UNCHANGED___"+shareId);
				}
				
			}
		}
	}
	
	
	/**
	 * Consumes only the first press of Back and finishes the activity; repeats and key releases go
	 * to the default handling.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) 
	{
		if((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getRepeatCount() == 0)) 
		{
			finish();

			return true;
		}
		else 
		{
			return super.dispatchKeyEvent(event);
		}		
	}
	
	/**
	 * The action-bar home button finishes like Back. Every item returns true, so all of them count
	 * as handled here.
	 */
	@Override  
	public boolean onOptionsItemSelected(MenuItem item) {  
	       
		switch(item.getItemId()){  
		case android.R.id.home:  
			finish();
			break;  
		default:;  
			break;  
		}  
		return true;  
	}
	
	/**
	 * Binds each MyItem to one of two row layouts, active or history, and owns the row selection.
	 * strShowDelBtnKey and selectedView name the single row whose action bar is open. It also
	 * holds the server listeners that clear the pending ID sets and post to mainHandler when a
	 * delete or update finishes.
	 */
	public class DetailAdapter extends BaseAdapter 
	{		
		private ArrayList<MyItem> myItems = new ArrayList<MyItem>();
		private LayoutInflater mInflater;

		private ItemsManager.DeleteShareFromServerListener delListener=null;
		private ItemsManager.UpdateOneShareOfServerListener updateListener=null;
		
		public DetailAdapter(LayoutInflater inflater) 
		{
			mInflater = inflater;
			
			// On success the user screen is told to refresh and the ID leaves listDelId before the
			// reload, so the reload no longer draws the deleting overlay. On failure the toast and
			// reload happen only while the ID is still pending, so a repeated failure report for
			// the same ID is silent.
			delListener= new ItemsManager.DeleteShareFromServerListener() 
			{
				@Override
				public void onReceiveDeleteShareStatus(int error, String strShareID) 
				{
					if (error == 0) 
					{
						//发送通知刷新user界面
                		Intent intent = new Intent();
                		intent.setAction("android.intent.action.refreshItems.user");
                		//发送广播
                		lbm.sendBroadcast(intent);
                		listDelId.remove(strShareID);
						mainHandler.sendEmptyMessage(REFRESH_LIST);
						
					} 
					else 
					{
						if(listDelId.contains(strShareID))
						{
							listDelId.remove(strShareID);
							mainHandler.sendEmptyMessage(REFRESH_LIST);
							//删除失败及时通知原因
							Toast.makeText(DetailActivity.this, String.format(getResources().getString(R.string.delete_share_failed),strShareID),Toast.LENGTH_SHORT).show();
						}
					}
				}
			};
			
			// On success the ID moves from listAddId to the finished queue and one ADD_TIME
			// message is posted to patch its row. On failure UndoModify restores the row and shows
			// the error toast.
			updateListener=new ItemsManager.UpdateOneShareOfServerListener() {
				
				@Override
				public void onReceiveUpdateShareStatus(int error, String strShareID) {
					if (error == 0)
					{
						app.mLogPrinter.P("DetailActivity", "SHARE_CHANGED___服务器修改成功___"+strShareID);
						listAddId.remove(strShareID);
						listAddIdfinished.add(strShareID);
						mainHandler.sendEmptyMessage(ADD_TIME);
					}
					else
					{
						// 恢复原有的布局
						UndoModify(strShareID,true);
						app.mLogPrinter.P("DetailActivity", "SHARE_CHANGED___服务器修改失败___"+strShareID);
					}
					
				}
			};
		}
		
		// 恢复界面，通知失败原因
		public void UndoModify(final String strShareID,final boolean showErr)
		{
			// Posted to the UI thread so callers on any thread can use it. It does nothing unless
			// the ID is still in listAddId, and it removes the ID first, so a second call for the
			// same ID does nothing.
			DetailActivity.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (listAddId.contains(strShareID)) 
					{
						listAddId.remove(strShareID);
						Share share_modify = mDetailAdapter.GetModifyShare(strShareID);
						if(share_modify != null)
						{
							// Same row lookup as the ADD_TIME case; an off-screen row returns
							// early, and the toast is skipped along with the redraw.
							View view = mDetailList.getChildAt(pos.get(strShareID) - mDetailList.getFirstVisiblePosition());
							if (view == null)
							{
								Log.d("", "更新share时获取的list视图为空");
								return;
							}
							
							RelativeLayout normal_lay = (RelativeLayout) view.findViewById(R.id.linear_normal);
							RelativeLayout del_lay = (RelativeLayout) view.findViewById(R.id.linear_del);
							normal_lay.setVisibility(View.VISIBLE);
							del_lay.setVisibility(View.GONE);
							
							String remained = mDetailAdapter.CalculateTime(share_modify.mExpireAt, share_modify.bHistory, share_modify);
							TextView remaining = (TextView) view.findViewById(R.id.text_remaining_time);
							remaining.setText(remained);

							view.invalidate();
						}
						
						if(showErr)
						{
							//提示修改失败
							Toast.makeText(DetailActivity.this, String.format(getResources().getString(R.string.add_time_failed),strShareID),Toast.LENGTH_SHORT).show();
						}
					}
				}});
		}
		
		// 将数据全部加载到列表里
		public void SetItems(ArrayList<MyItem> items)
		{
			// Clears the previous list before replacing the reference. GetAllItemsContact runs on
			// the new items so their friend text is ready when getView reads mStrFriends.
			myItems.clear();
			//获得所有联系人名字
			app.mItemsMgr.GetAllItemsContact(items);
			//设置所有的items
			myItems=items;
		}


		@Override
		public int getCount() {
			return myItems.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}
		
		/**
		 * Sends the already edited share; the reply arrives through updateListener, the same way
		 * as an extend request.
		 */
		public void UpdateShare(Share share)
		{
			app.mLogPrinter.P("DetailActivity", "SHARE_CHANGED___请求服务器修改___"+share.mShareID);
			//发送修改
			mItemMgr.UpdateOneShareToServer(share, updateListener);
		}

		/**
		 * On every bind this refreshes the share's request map and follower nicknames from the
		 * managers, picks or reuses the row view, then fills text, icon and click handlers. The
		 * handlers capture this position's item and share, so they are rebuilt on each bind.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			ViewHolder holder;
			final MyItem item=myItems.get(position);
			final Share share=(Share)item.mObject;
			share.mRequestMap = mItemMgr.GetRequestMap(share.mShareID);
			if(share.mRequestMap != null && share.mRequestMap.size() !=0) 
			{
				for(Request request : share.mRequestMap.values()) 
				{
					request.mUser.mUserNickName = mUserMgr.GetUserNickName(request.mUser.mUserID);
				}
			}
			
			// A recycled view is reused only when it was built for the same kind of share. Active
			// and history rows have different layouts and holder fields, so a mismatch inflates a
			// new view.
			if (convertView == null || ((ViewHolder) convertView.getTag()).bHistory != share.bHistory)
			{
				holder = new ViewHolder();
				holder.bHistory = share.bHistory;
				
				if (!share.bHistory)
				{
					// Active rows fill btn_stop, btn_add_time and btn_modify; btn_del and
					// btn_resend stay null in their holder.
					convertView = mInflater.inflate(R.layout.list_item_detail, null);
					
					holder.photos = (LinearLayout) convertView.findViewById(R.id.linear_photos);
					holder.action_layout = (LinearLayout) convertView.findViewById(R.id.linear_modify);
					
					holder.text_active = (TextView) convertView.findViewById(R.id.text_state);
					holder.text_friends = (TextView) convertView.findViewById(R.id.text_friends_toshare);
					holder.state = (TextView) convertView.findViewById(R.id.text_online_state);
					holder.remaining = (TextView) convertView.findViewById(R.id.text_remaining_time);
					holder.btn_stop = (Button) convertView.findViewById(R.id.btn_stop);
					holder.btn_add_time = (Button) convertView.findViewById(R.id.btn_add_time);
					holder.btn_modify = (Button) convertView.findViewById(R.id.btn_modify);
					holder.btn_detail= (Button) convertView.findViewById(R.id.btn_detail);
					
					holder.photo = (ImageView) convertView.findViewById(R.id.photo);
					holder.normal_lay=(RelativeLayout) convertView.findViewById(R.id.linear_normal);
					holder.del_lay=(RelativeLayout) convertView.findViewById(R.id.linear_del);

				} 
				else
				{
					// History rows fill btn_del and btn_resend instead, and their action bar is
					// linear_redo.
					convertView = mInflater.inflate(R.layout.list_item_detail_history, null);
					
					holder.photos = (LinearLayout) convertView.findViewById(R.id.linear_photos);
					holder.action_layout = (LinearLayout) convertView.findViewById(R.id.linear_redo);
					
					holder.text_active = (TextView) convertView.findViewById(R.id.text_state);
					holder.text_friends = (TextView) convertView.findViewById(R.id.text_friends_toshare);
					holder.state = (TextView) convertView.findViewById(R.id.text_online_state);
					holder.remaining = (TextView) convertView.findViewById(R.id.text_remaining_time);
					holder.btn_del = (Button) convertView.findViewById(R.id.btn_del_history);
					holder.btn_resend = (Button) convertView.findViewById(R.id.btn_redo);
					
					holder.photo = (ImageView) convertView.findViewById(R.id.photo);
					holder.normal_lay=(RelativeLayout) convertView.findViewById(R.id.linear_normal);
					holder.del_lay=(RelativeLayout) convertView.findViewById(R.id.linear_del);
					holder.btn_detail= (Button) convertView.findViewById(R.id.btn_info);
				}
				
				convertView.setTag(holder);
			}
			else 
			{
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Every bind starts with the action bar hidden and the plain background; the selected
			// row gets both back further down.
			holder.action_layout.setVisibility(View.GONE);
			final Button btn_del = holder.btn_del;
			final Button btn_resend = holder.btn_resend;
			convertView.setBackgroundDrawable(
					convertView.getResources().getDrawable(R.drawable.listitem_detail_background));
			
			holder.text_friends.setText(item.mStrFriends);
			
			// 处于正在删除share或正在修改share状态时，屏蔽操作
			if(listDelId.contains(share.mShareID)||listAddId.contains(share.mShareID))
			{
				holder.normal_lay.setVisibility(View.GONE);
				holder.del_lay.setVisibility(View.VISIBLE);
				TextView text_info=(TextView) holder.del_lay.findViewById(R.id.text_info);
				if(listDelId.contains(share.mShareID))
					text_info.setText(getResources().getString(R.string.deleting));
				else
					text_info.setText(getResources().getString(R.string.modifying));
			}
			else
			{
				holder.normal_lay.setVisibility(View.VISIBLE);
				holder.del_lay.setVisibility(View.GONE);
			}
			
			boolean bShow = false;
			holder.photo.setImageBitmap(null);
			

			// Records where this share is drawn, so later row patches and the Get*Share lookups
			// can find it.
			pos.put(share.mShareID, position);

			// The selected row is re-highlighted only while a network is present, which matches
			// the click handler, where the action bar opens only with a network.
			if (strShowDelBtnKey.equals(share.mShareID)&&app.mNetWorkType != MainApplication.NetWorkType.NO_NET_WORK)
			{
				bShow = true;
			} 
			String remained = CalculateTime(share.mExpireAt, share.bHistory, share);
			holder.remaining.setText(remained);

			// History rows are drawn grey: the app icon, or the person or group icon, is passed
			// through ImageProcess.Grey.
			if (share.bHistory)
			{
				if (share.mAppInfo != null)
				{
					holder.photo.setImageBitmap(ImageProcess.Grey(share.mAppInfo.getAppIcon()));
				} 
				else 
				{
					int iContactNo = 0;
					if(share.mContacts != null) 
					{
						iContactNo = share.mContacts.size();
					}
					if(share.mZhiweiFriends != null) 
					{
						iContactNo += share.mZhiweiFriends.size();
					}
					
					Drawable photo;
					// More than one recipient, counting contacts and friends together, picks the
					// group icon; zero or one picks the person icon. Example: 1 contact plus 1
					// friend gives 2, so the group icon is used.
					if(iContactNo > 1) 
					{
						// mutate() gives this drawable its own state before its bitmap is taken
						// for greying.
						photo = (Drawable) getResources().getDrawable(R.drawable.ic_action_group).mutate();
					} 
					else 
					{
						photo = (Drawable) getResources().getDrawable(R.drawable.ic_action_person_default).mutate();
					}
					BitmapDrawable bitmapDrawable = ((BitmapDrawable)photo);
					
					holder.photo.setImageBitmap(ImageProcess.Grey(bitmapDrawable.getBitmap()));					
				}
				holder.remaining.setTextColor(getResources().getColor(R.color.gray));
				holder.text_active.setText(getResources().getString(R.string.outdate));
				holder.text_active.setTextColor(getResources().getColor(R.color.gray));
				// The history state line shows the share's duration: mExpireTime followed by the
				// minute string.
				holder.state.setText(getResources().getString(R.string.expire_time) + share.mExpireTime + getResources().getString(R.string.minute));
				holder.state.setTextColor(getResources().getColor(R.color.gray));
				holder.remaining.setVisibility(View.VISIBLE);

				holder.btn_del.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						// The buttons are disabled and re-enabled within the same click. The
						// reload is queued as message 2 and runs after this handler returns.
						btn_del.setEnabled(false);
						btn_resend.setEnabled(false);

						mItemMgr.RemoveOneHistoryItem(item);
						mainHandler.sendEmptyMessage(2);
								
						btn_del.setEnabled(true);
						btn_resend.setEnabled(true);

						//隐藏效果
						ClearSelectedState();
					}
				});

				holder.btn_resend.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						// Resend needs a network and a share item; otherwise the click does
						// nothing.
						if (app.mNetWorkType == MainApplication.NetWorkType.NO_NET_WORK || !item.bShare) 
						{
							return;
						}
						
						final Share share = (Share)item.mObject;
						// Remembered so that RESEND_OK can later remove this history entry.
						strResendId=share.mShareID;
						CacheFile.SetCurSelectedFriends(DetailActivity.this, share.mZhiweiFriends, share.mContacts, share.mAppInfo, true);
						CacheFile.SetShareCurOtherSelectedInfo(DetailActivity.this, share.mExpireTime, share.bUpdateLocation,share.mMessage);

						MyPoiInfo poiInfo = new MyPoiInfo();
						poiInfo.PoiPt = new MyGeoPoint(share.mDestPt.dGeoPtLat, share.mDestPt.dGeoPtLon, Typedef.CoorType_WGS84, null);						
						poiInfo.name = share.mDestName;
						poiInfo.address = share.mDestAddr;
						// Builds the destination sentence. Name, dot, address and period when both
						// exist; name and period with no address; address and period with no name;
						// empty when both are missing.
						String strDestInfo = "";
						if (share.mDestName != null && !share.mDestName.isEmpty()) 
						{
							strDestInfo = share.mDestName;
							if (share.mDestAddr != null && !share.mDestAddr.isEmpty()) 
							{
								strDestInfo += getString(R.string.dot) + share.mDestAddr + getString(R.string.period);
							} 
							else 
							{
								strDestInfo += getString(R.string.period);
							}
						}
						else if (share.mDestAddr != null && !share.mDestAddr.isEmpty()) 
						{
							strDestInfo += share.mDestAddr + getString(R.string.period);
						}				
						CacheFile.SetShareCurSelectedDes(DetailActivity.this, poiInfo, strDestInfo);
						
						Intent intent = new Intent();
						intent.setClass(DetailActivity.this, ShareActivity.class);
						// Request code DETAIL routes the share screen's result back into
						// onActivityResult.
						startActivityForResult(intent, Constants.DETAIL);
					}
				});
				
				holder.btn_detail.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						// Fetches the share again by ID, so the popup shows the manager's current
						// copy rather than the one captured at bind time.
						Share tempShare=mItemMgr.GetShareFromShareID(share.mShareID);
						detailPopup.Show(tempShare,DetailActivity.this);
					}
				});
			}
			else 
			{
				if (share.mAppInfo != null)
				{
					holder.photo.setImageBitmap(share.mAppInfo.getAppIcon());
				} 
				else 
				{
					int iContactNo = 0;
					if(share.mContacts != null) 
					{
						iContactNo = share.mContacts.size();
					}
					if(share.mZhiweiFriends != null) 
					{
						iContactNo += share.mZhiweiFriends.size();
					}
					if(iContactNo > 1) 
					{
						holder.photo.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_group));
					} 
					else 
					{
						holder.photo.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_person_default));
					}
				}
				holder.remaining.setTextColor(getResources().getColor(R.color.green));
				holder.text_active.setText(getResources().getString(R.string.text_state));				
				holder.text_active.setTextColor(getResources().getColor(R.color.black));
				// Accepted requests turn the state line into a follower list; with none it shows
				// the waiting text.
				if (share.mRequestMap.size() > 0) 
				{
					holder.state.setText(GetFollowers(share, null));
				}
				else 
				{
					holder.state.setText(getResources().getString(R.string.waiting_for_accepted));
				}

				// Action buttons are shown only in the selected row, so selectedView is that row.
				// Adding the ID to listDelId first means a rebind also draws the deleting overlay,
				// and a second tap on stop is ignored.
				holder.btn_stop.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{		
						if (app.mNetWorkType != MainApplication.NetWorkType.NO_NET_WORK&&!listDelId.contains(share.mShareID))
						{
							ViewHolder selectedViewHolder = (ViewHolder) selectedView.getTag();
							listDelId.add(share.mShareID);
							
							mDetailList.getChildAt(position);
							
							ViewHolder delViewHolder = (ViewHolder) selectedView.getTag();
							delViewHolder.normal_lay.setVisibility(View.GONE);
							delViewHolder.del_lay.setVisibility(View.VISIBLE);
							TextView text_info=(TextView) delViewHolder.del_lay.findViewById(R.id.text_info);
							text_info.setText(getResources().getString(R.string.deleting));
							
							selectedViewHolder.action_layout.setVisibility(View.GONE);
							selectedView.setBackgroundDrawable(v.getResources().getDrawable(R.drawable.listitem_detail_background));
							
							// The reply comes through delListener, which clears the ID and reloads
							// the list.
							mItemMgr.DeleteShareFromServer(share.mShareID, app.mAccount.mAccessToken, 0, delListener);
							
							// 隐藏其余的删除等按钮
							ClearSelectedState();
						}
					}
				});
				
				// Blocked while a delete is pending. Otherwise it marks the row as modifying and
				// extends the share by 15 minutes before asking the server.
				holder.btn_add_time.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						
						if (app.mNetWorkType != MainApplication.NetWorkType.NO_NET_WORK&&!listDelId.contains(share.mShareID))
						{
							ViewHolder selectedViewHolder = (ViewHolder) selectedView.getTag();
							listAddId.add(share.mShareID);

							//改变该shareID状态为processing
							ViewHolder delViewHolder = (ViewHolder) selectedView.getTag();
							delViewHolder.normal_lay.setVisibility(View.GONE);
							delViewHolder.del_lay.setVisibility(View.VISIBLE);
							TextView text_info=(TextView) delViewHolder.del_lay.findViewById(R.id.text_info);
							text_info.setText(getResources().getString(R.string.modifying));
							
							selectedViewHolder.action_layout.setVisibility(View.GONE);
							selectedView.setBackgroundDrawable(v.getResources().getDrawable(R.drawable.listitem_detail_background));
							
							// mExpireTime is in minutes, as the history line shows, and mExpireAt
							// is in milliseconds: 15 minutes is 15*60*1000 = 900000 ms. Both
							// fields change on the shared Share object before the request is sent.
							share.mExpireTime=share.mExpireTime+15;
							share.mExpireAt=share.mExpireAt+15*60*1000;
							
							mItemMgr.UpdateOneShareToServer(share, new ItemsManager.UpdateOneShareOfServerListener() {
								@Override
								public void onReceiveUpdateShareStatus(int error, String strShareID) {
									if (error != 0)
									{
										share.mExpireTime=share.mExpireTime-15;
										share.mExpireAt=share.mExpireAt-15*60*1000;
									}
									updateListener.onReceiveUpdateShareStatus(error, strShareID);
								}
							});					
							
							// 隐藏其余的删除等按钮
							ClearSelectedState();
						}
					}
				});
				
				// Marks the row as modifying and opens ModifyActivity with the share ID. A result
				// of 19 then either sends the edit or undoes the overlay.
				holder.btn_modify.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						
						if (app.mNetWorkType != MainApplication.NetWorkType.NO_NET_WORK&&!listDelId.contains(share.mShareID))
						{
							ViewHolder selectedViewHolder = (ViewHolder) selectedView.getTag();
							listAddId.add(share.mShareID);
							
							//改变该shareID状态为processing
							ViewHolder delViewHolder = (ViewHolder) selectedView.getTag();
							delViewHolder.normal_lay.setVisibility(View.GONE);
							delViewHolder.del_lay.setVisibility(View.VISIBLE);
							TextView text_info=(TextView) delViewHolder.del_lay.findViewById(R.id.text_info);
							text_info.setText(getResources().getString(R.string.modifying));
							
							selectedViewHolder.action_layout.setVisibility(View.GONE);
							selectedView.setBackgroundDrawable(v.getResources().getDrawable(R.drawable.listitem_detail_background));
							
							// 隐藏其余的删除等按钮
							ClearSelectedState();
							
							Intent intent=new Intent();
							intent.putExtra("shareId", share.mShareID);
							intent.setClass(DetailActivity.this, ModifyActivity.class);
							startActivityForResult(intent,Constants.DETAIL);
						}
					}
				});
				
				holder.btn_detail.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						Share tempShare=mItemMgr.GetShareFromShareID(share.mShareID);
						detailPopup.Show(tempShare,DetailActivity.this);
					}
				});
			}

			// For the selected share the action bar returns only if nothing is pending.
			// selectedView is pointed at this view because a recycled view may now be the one
			// holding the row.
			if(bShow) 
			{
				if (listDelId.contains(share.mShareID)||listAddId.contains(share.mShareID)) 
				{
					holder.action_layout.setVisibility(View.GONE);
				}
				else 
				{
					holder.action_layout.setVisibility(View.VISIBLE);
				}
				
				convertView.setBackgroundDrawable(convertView.getResources().getDrawable(R.drawable.listitem_detail_pressed));
				
				selectedView = convertView;
			}

			// Row taps toggle a single selection. Tapping the selected row again with the same
			// share closes it. Tapping that view after it was rebound to another share, or tapping
			// a different row, closes the old bar and selects this row. With nothing selected, the
			// tap just selects. The bar opens only with a network and no pending delete or modify,
			// but the highlight and key are set either way.
			convertView.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					boolean bNetwork = true;
					if (app.mNetWorkType == MainApplication.NetWorkType.NO_NET_WORK) 
					{
						bNetwork = false;
					}
					boolean bActing=false;
					ViewHolder curViewHolder = (ViewHolder) v.getTag();
					
					if(listDelId.contains(share.mShareID)||listAddId.contains(share.mShareID))
						bActing=true;
					
					if (selectedView != null && selectedView == v) 
					{
						//关闭原有的
						//再次点击已选定的share，关闭该布局按钮
						if (strShowDelBtnKey.equals(share.mShareID)) 
						{
							ViewHolder selectedViewHolder = (ViewHolder) selectedView.getTag();
							selectedViewHolder.action_layout.setVisibility(View.GONE);
							selectedView.setBackgroundDrawable(v.getResources().getDrawable(R.drawable.listitem_detail_background));
							
							selectedView = null;
							strShowDelBtnKey = "";
						} 
						//视图已对应另一个share，隐藏原有的显示新的
						else 
						{
							ViewHolder selectedViewHolder = (ViewHolder) selectedView.getTag();
							selectedViewHolder.action_layout.setVisibility(View.GONE);
							selectedView.setBackgroundDrawable(v.getResources().getDrawable(R.drawable.listitem_detail_background));
							
							// 只有有网络未处于删除修改状态才显示按钮
							if(!bActing&&bNetwork)
								curViewHolder.action_layout.setVisibility(View.VISIBLE);
							
							//保存当前选中图片的view
							selectedView = v;
							
							v.setBackgroundDrawable(v.getResources().getDrawable(R.drawable.listitem_detail_pressed));
							strShowDelBtnKey = share.mShareID;
						}
					} 
					else if (selectedView != null && selectedView != v)
					{
						ViewHolder selectedViewHolder = (ViewHolder) selectedView.getTag();
						selectedViewHolder.action_layout.setVisibility(View.GONE);
						selectedView.setBackgroundDrawable(v.getResources().getDrawable(R.drawable.listitem_detail_background));
						
						// 只有有网络未处于删除状态才显示按钮
						if(!bActing&&bNetwork)
							curViewHolder.action_layout.setVisibility(View.VISIBLE);
						//保存当前选中图片的view
						selectedView = v;
						
						v.setBackgroundDrawable(v.getResources().getDrawable(R.drawable.listitem_detail_pressed));
						
						strShowDelBtnKey = share.mShareID;
					} 
					else 
					{
						//显示删除等按钮
						if(!bActing&&bNetwork)
							curViewHolder.action_layout.setVisibility(View.VISIBLE);
						//保存当前选中图片的view
						selectedView = v;
						v.setBackgroundDrawable(v.getResources().getDrawable(R.drawable.listitem_detail_pressed));
						strShowDelBtnKey = share.mShareID;
					}
				}
			});

			return convertView;
		}
		
		/**
		 * Returns remaining time as hours:minutes; history shares get --:--. Seconds are dropped,
		 * except that leftover seconds with a zero minute field count as one minute. Example:
		 * 3725000 ms is 3725 s, which is 62 min 5 s, so 1 h 2 min and "01:02". Likewise 30000 ms
		 * is 0 min 30 s and shows "00:01".
		 */
		private String CalculateTime(long endTime, boolean bHistory, Share share)
		{
			String remained = "--:--";
			if (!bHistory)
			{		
				long currentTime = System.currentTimeMillis();
				long remainTime = endTime - currentTime;
				// An expired active share shows 00:00 and queues its own removal through
				// DELETE_ONE_SHARE after 200 ms, so the list changes outside the current bind.
				if (remainTime <= 0)
				{
					remained = "00:00";
					//删除该share
					Message msg=new Message();
					msg.obj=share;
					msg.what=DELETE_ONE_SHARE;
					mainHandler.sendMessageDelayed(msg, 200);
				}
				else
				{
					remainTime /= 1000; 
					int iSec = (int)remainTime%60;			
					int iMin = (int)(remainTime/60);
					int iHour = iMin / 60; 
					iMin = iMin % 60;
					// The bump looks at the minute field alone. 3630000 ms is 1 h 0 min 30 s and
					// shows 01:01. 3690000 ms is 1 h 1 min 30 s and also shows 01:01.
					if (iSec > 0 && iMin == 0) 
					{
						iMin += 1;
					}
					remained = String.format("%02d:%02d", iHour, iMin);			
				}				
			}
			return remained;
		}

		/**
		 * Joins up to three follower nicknames with commas. With four or more requests, the fourth
		 * entry triggers the followers template with the names and the total count; for example,
		 * five requests give A,B,C and 5. With zero, one, two or three, the follower template
		 * wraps the names.
		 */
		private String GetFollowers(Share share, Request request)
		{
			String followers = "";
			if (share != null)
			{
				Map<String, Request> requests = share.mRequestMap;

				Set<Map.Entry<String, Request>> entrySet = requests.entrySet(); 
				int i = 1;
				Iterator<Map.Entry<String, Request>> iter = entrySet.iterator();	
				Request req;
				while (iter.hasNext()) 
				{ 		
					Map.Entry<String, Request> entry = iter.next(); 
					req = entry.getValue();
					if (i == 4) 
					{
						followers = String.format(getResources().getString(R.string.followers), followers, requests.size());
			    		break;
					}

					if (1 == i) 
					{
						followers += req.mUser.mUserNickName;
					} 
					else 
					{
						followers += ("," + req.mUser.mUserNickName);
					}
					i++;
				}
				if (requests.size() <= 3)
				{
					followers = String.format(getResources().getString(R.string.follower), followers);				
				}
				return followers;
			}
			return followers;
		}

		
		/**
		 * Needs a pending resend ID, a selected row and a drawn position for that ID; strResendId
		 * is cleared only on that path.
		 */
		public Share GetResendShare()
		{
			Share share = null;
			if (!strResendId.isEmpty() && selectedView != null)
			{
				Integer iPos = pos.get(strResendId);
				if (iPos != null)
				{
					share = mItemMgr.GetShareFromShareID(strResendId);
					strResendId="";
				}			
			}

			return share;
		}
		
		/**
		 * Resolves the selected share, or gives null when nothing is selected or the key was never
		 * drawn.
		 */
		public Share GetDeleteShare()
		{
			Share share = null;
			if (!strShowDelBtnKey.isEmpty() && selectedView != null)
			{
				Integer iPos = pos.get(strShowDelBtnKey);
				if (iPos != null)
				{
					share = mItemMgr.GetShareFromShareID(strShowDelBtnKey);
				}			
			}

			return share;
		}
		
		/**
		 * Non-null only for IDs drawn at least once, which lets callers read pos for that ID
		 * without a missing entry.
		 */
		private Share GetModifyShare(String shareId)
		{
			Integer iPos = pos.get(shareId);
			if (iPos != null)
			{
				return mItemMgr.GetShareFromShareID(shareId);
			}
			
			return null;
		}

		/**
		 * Closes the open action bar and forgets the selection; with no selection it does nothing.
		 */
		public void ClearSelectedState()
		{
			if (!strShowDelBtnKey.isEmpty() && selectedView != null)
			{
				ViewHolder selectedViewHolder = (ViewHolder) selectedView.getTag();
				selectedViewHolder.action_layout.setVisibility(View.GONE);
				selectedView.setBackgroundDrawable(getResources().getDrawable(R.drawable.listitem_detail_background));
				
				selectedView = null;
				strShowDelBtnKey = "";			
			}
		}
		
		//当前选中的shareID
		private String strShowDelBtnKey = "";
		//重发的对应shareID
		private String strResendId="";
		//选择的那个view，背景变色
		public View selectedView = null;
		
		/**
		 * Caches one row's views. bHistory records which layout was inflated so getView never
		 * recycles across kinds, and the fields that belong to the other layout stay null.
		 */
		class ViewHolder
		{
			boolean bHistory;
			ImageView photo;
			Button btn_stop;
			Button btn_add_time;
			Button btn_modify;
			Button btn_del;
			Button btn_resend;
			
			LinearLayout photos;
			LinearLayout action_layout;// 处于正常状态时的底部按钮

			TextView text_active;	    //状态文字
			TextView text_friends; 	//分享对象
			TextView state; 	    //跟随者或等待接受
			TextView remaining;     // 时间
			
			RelativeLayout normal_lay;//show normal layout when normal
			RelativeLayout del_lay;	//show deleting layout when delete
			
			Button btn_detail;
		}
	}
	
}
