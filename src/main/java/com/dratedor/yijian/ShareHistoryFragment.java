/*
 * Shows the user's shares in one list, both active ones and ended ones, and lets a long press on a
 * row open a context menu to stop, extend, modify, delete, resend or view a share. onCreateView
 * takes the items and user managers from the application and builds a DetailAdapter over
 * ItemsManager.GetAllItems. One Handler then does every list refresh, with messages from local
 * broadcasts, from the server listeners and from the adapter's own expiry check. Stopping and
 * extending are asynchronous: the share id sits in listDelId or listAddId while the request runs,
 * the row shows a busy layout, and the listener removes the id and redraws. onCreateView reads the
 * activity stored by onAttach. onResume reloads the data and registers the broadcast receiver, and
 * onStop removes it.
 */
package com.dratedor.yijian;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.ContextMenu;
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

import com.dratedor.yijian.MainApplication.NetWorkType;
import com.dratedor.yijian.manager.ItemsManager;
import com.dratedor.yijian.manager.ItemsManager.DeleteShareFromServerListener;
import com.dratedor.yijian.manager.ItemsManager.GET_ITEMS_TYPE;
import com.dratedor.yijian.manager.ItemsManager.UpdateOneShareOfServerListener;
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
import java.util.Map.Entry;
import java.util.Set;

public class ShareHistoryFragment extends Fragment {
	
	/**
	 * These three are copied from the application in onCreateView and stay null before it runs.
	 */
	private MainApplication app;
	private ItemsManager mItemMgr;
	private UserManager mUserMgr;
	
 	private ListView 					mDetailList;
	private DetailAdapter 				mDetailAdapter;
	/**
	 * Created anew by each RegisterRefreshItemReceiver call.
	 */
	private RefreshItemsReceiver 		mReceiver;
	
    /**
     * 分享加时
     */
    public static final int SHARE_ADD_TIME			= 11;
    /**
     * share重发
     */
    public static final int RESEND_SHARE			= 14;

	/**
	 * Created in onCreateView on the UI thread, so handleMessage runs there. The receiver and
	 * onResume check it for null and post nothing before the view exists.
	 */
	private Handler handler;
	//包含删除的分享集合
	private static Set<String> listDelId=new HashSet<String>();
	//包含修改的分享集合
	private static Set<String> listAddId=new HashSet<String>();
	//key是分享id value是该分享在列表中的位置
	private Map<String,Integer> pos = new HashMap<String,Integer>();

	/**
	 * Stored by onAttach and used as the context for inflating, popups, broadcasts, toasts and
	 * launching other activities.
	 */
	private Activity activity;
    public static final int MODIFY_SHARE			= 12;
    /**
     * Handler message that reloads every item from the manager, redraws the list and refreshes the
     * detail popup.
     */
    public static final int REFRESH_LIST			= 1;
    public static final int SHARE_DETAIL			= 15;
    /**
     * 删除分享
     */
    public static final int DELETE_SHARE			= 13;
    /**
     * First entry of mMenuId, so it is the menu id given to the stop item of an active share.
     */
    public static final int STOP_SHARE				= 10;
    
    /**
     * Set by SetCallback and cleared in onDetach; the interface declares no methods.
     */
    private OnShareHistoryListener mListener;
    
    // Add variable for context menu
    private final int[] mMenuId = {STOP_SHARE, SHARE_ADD_TIME, MODIFY_SHARE, DELETE_SHARE, RESEND_SHARE, SHARE_DETAIL};
    /**
     * Parallel to mMenuId, so index i gives the title for menu id i. The context menu uses indexes
     * 3, 4 and 5 for ended shares and 0, 1, 2 and 5 for active ones.
     */
    private int[] mMenu = {R.string.btn_stop, R.string.btn_add_time, R.string.btn_modify, R.string.del, R.string.redo, R.string.detail};
    
    //修改完成的分享id集合
    private List<String> listAddIdfinished = new ArrayList<String>();

    /**
     * Banner shown when the application reports no network; the handler toggles it.
     */
    private ErrorInfoLayout mErrinfoLayout = null;
    /**
     * Handler message posted by CalculateTime when an active share has run out; msg.obj carries
     * that Share.
     */
    private final int DELETE_ONE_SHARE				= 5;
    /**
     * Handler message posted after the server confirms an update; the handler then takes the
     * oldest id from listAddIdfinished.
     */
    private final int ADD_TIME						= 4;
    
	/**
	 * Created at the end of onCreateView with the fragment's handler, so it exists only once the
	 * handler does.
	 */
	private Sending          		mSend				= null;
	/**
	 * Refreshed after each full reload so an open popup follows the list; Detail shows it.
	 */
	private DetailInfoPopup 		detailPopup 		= null;
	
    /**
     * Returns a fragment whose arguments are an empty Bundle.
     */
    public static ShareHistoryFragment newInstance(String param1, String param2) {
        ShareHistoryFragment fragment = new ShareHistoryFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public ShareHistoryFragment() {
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
        
        // onAttach has already stored activity. initApplication(true) runs before the managers are
        // read from the application.
        app = (MainApplication)activity.getApplication();
        app.initApplication(true);

        mItemMgr = app.mItemsMgr;
        mUserMgr = app.mUserMgr;
        
        // Loads items synchronously for the first draw; onResume later reloads them through
        // LoadData.
        ArrayList<MyItem> items = mItemMgr.GetAllItems(true, false, GET_ITEMS_TYPE.GET_ALL);
        
        detailPopup = new DetailInfoPopup(activity);

        // Inflate the layout for this fragment
    	View view = inflater.inflate(R.layout.activity_detail, container, false);

    	mDetailList = (ListView)view.findViewById(R.id.listView_detail);
        mDetailAdapter = new DetailAdapter(activity.getLayoutInflater());
        mDetailAdapter.SetItems(items);
        mDetailList.setAdapter(mDetailAdapter);
        
        mErrinfoLayout = (ErrorInfoLayout)view.findViewById(R.id.errorinfo_layout);
		// Sets the banner's first state from the network type known at creation time.
		if (app.mNetWorkType == NetWorkType.NO_NET_WORK) {
			mErrinfoLayout.Show();
		} else {
			mErrinfoLayout.Gone();
		}
        
        // Every message here touches views or the adapter. Senders on other threads post here so
        // that the work runs on the UI thread.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                
                switch (msg.what) {
                    case REFRESH_LIST:
                    	mDetailAdapter.SetItems(mItemMgr.GetAllItems(true, false, GET_ITEMS_TYPE.GET_ALL));
        				mDetailAdapter.notifyDataSetChanged();
        				detailPopup.Refresh(activity);
                        break;
                    // Posted by DeleteShare after a history item is removed. If the long-pressed
                    // share still resolves, the selection is cleared, and then the list is
                    // reloaded.
                    case 2:
                        {
                            Share share=mDetailAdapter.GetDeleteShare();                       
                            if(share!=null){
                                mDetailAdapter.ClearSelectedState();
                            }
                            mDetailAdapter.SetItems(mItemMgr.GetAllItems(true, false, GET_ITEMS_TYPE.GET_ALL));
                            mDetailAdapter.notifyDataSetChanged();
                        }
                        break;
                    case ADD_TIME:
                        {
                           // Ids are taken first in, first out. Each confirmed update appends one
                           // id and each message removes index 0, so two confirmations queue two
                           // messages that each redraw one row.
                           if(listAddIdfinished.size()<=0){
                               app.mLogPrinter.P("DetailActivity","\u4fee\u6539\u5b8c\u6210share\u5217\u8868\u4e3a\u7a7a");
                               return;
                           }
                           String strShareID=listAddIdfinished.get(0);
                           app.mLogPrinter.P("DetailActivity","\u4fee\u6539\u5b8c\u6210share\u2014\u2014\u2014\u2014"+strShareID);
                           (listAddIdfinished).remove(0);
                           Share share_modify = mDetailAdapter.GetModifyShare(strShareID);
                           if(share_modify!=null) {
                               // pos holds the share's adapter position. Subtracting the first
                               // visible position gives the on-screen child index: position 7 with
                               // first visible 5 is child 2. A row scrolled off screen gives null,
                               // and the next getView redraws it from the data.
                               View view = mDetailList.getChildAt(pos.get(strShareID)-mDetailList.getFirstVisiblePosition()); 
                               if(view==null){
                                   Log.d("", "\u66f4\u65b0share\u65f6\u83b7\u53d6\u7684list\u89c6\u56fe\u4e3a\u7a7a");
                                   return;
                               }
               				   // Swaps the busy layout back to the normal one, then redraws the
               				   // remaining time from the share's updated expiry.
               				   RelativeLayout normal_lay=(RelativeLayout) view.findViewById(R.id.linear_normal);
        					   RelativeLayout del_lay=(RelativeLayout) view.findViewById(R.id.linear_del);
        					   normal_lay.setVisibility(View.VISIBLE);
        					   del_lay.setVisibility(View.GONE);
        					   
        					   String remained = mDetailAdapter.CalculateTime(share_modify.mExpireAt, share_modify.bHistory, share_modify);
            					TextView remaining = (TextView) view.findViewById(R.id.text_remaining_time);
            					remaining.setText(remained);
           					    view.invalidate();
                           }else{   
                               app.mLogPrinter.P("DetailActivity","\u5237\u65b0\u754c\u9762\u83b7\u53d6\u4fee\u6539\u7684share\u4e3a\u7a7a__"+strShareID);
                           }
                        }
                        break;
                    // RESEND_OK removes from history the share chosen for resending, if it can
                    // still be resolved.
                    case Constants.RESEND_OK:
                    	{
                    		Share share = mDetailAdapter.GetResendShare();
                    		if (share != null) {
                    			app.mItemsMgr.RemoveOneHistoryShare(share);
                    		}
                    	}
                    	break;
                    // Drops the expired share from the active set and rebuilds the list from the
                    // manager.
                    case DELETE_ONE_SHARE: {
                        Share share = (Share) msg.obj;
                        mItemMgr.RemoveOneActivatedShare(share, null);
        				mDetailAdapter.SetItems(mItemMgr.GetAllItems(true, false, GET_ITEMS_TYPE.GET_ALL));
        				mDetailAdapter.notifyDataSetChanged();
        				detailPopup.Refresh(activity);
                    }
                    	break;
                    // SHOW_NETWORK_ERRINFO and HIDE_NETWORK_ERRINFO show and hide the no-network
                    // banner. They are sent from onResume and from the network-changed broadcast.
                    case Constants.SHOW_NETWORK_ERRINFO:
        				mErrinfoLayout.Show();
        				break;
        			case Constants.HIDE_NETWORK_ERRINFO:
        				mErrinfoLayout.Gone();
        				break;
                }
                
            }
        };

        // Built last so that Sending receives the handler that was just created.
        mSend = new Sending((BaseActivity)activity, handler, Constants.SHARE_HISTORY_ATART_APP);
        
        return view;
    }
    
/******************************************************广播接收处理********************************************************/
	public class RefreshItemsReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (!(handler == null)) {
				if (action.equals("android.intent.action.refreshItems.detail")) {
					handler.sendEmptyMessage(REFRESH_LIST);
				}else if (action.equals("android.intent.action.networkchanged")) {
					// The network type is read from the application when the broadcast arrives,
					// not taken from the intent.
					if (app.mNetWorkType == NetWorkType.NO_NET_WORK) {
						handler.sendEmptyMessage(Constants.SHOW_NETWORK_ERRINFO);
					} else {
						handler.sendEmptyMessage(Constants.HIDE_NETWORK_ERRINFO);
					}
				}
			}	
		}		
	}
	
	/**
	 * Unregisters any earlier receiver first, so repeated onResume calls leave a single
	 * registration on the host's local broadcast manager. The host must be a BaseActivity.
	 */
	private void RegisterRefreshItemReceiver() {
		if (mReceiver != null) {
			UnregistRefreshItemReceiver();
		} 
		mReceiver = new RefreshItemsReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.refreshItems.detail");
		filter.addAction("android.intent.action.networkchanged");
		((BaseActivity)activity).lbm.registerReceiver(mReceiver, filter);
	}

	/**
	 * Removes the current receiver from the same BaseActivity broadcast manager it was registered
	 * with.
	 */
	private void UnregistRefreshItemReceiver() {
		if (mReceiver != null)  {
			((BaseActivity)activity).lbm.unregisterReceiver(mReceiver);
		}
	}
/*******************************************************************************************************************/	
	public void SetCallback(OnShareHistoryListener listener) {
		mListener = listener;
	}
	
	/**
	 * Sends an edited share to the server. The adapter's updateListener later clears its busy
	 * state or rolls it back.
	 */
	public void UpdateShare(Share share) {
		mDetailAdapter.UpdateShare(share);
	}
	
	public void SendViaAppDone() {
		mSend.SendViaAppDone();
	}

	public void SendShare(boolean bSendViaId) {
		mSend.SendShare(bSendViaId, true);
	}
	
	/**
	 * Rolls back a pending modify without showing the failure toast.
	 */
	public void UndoModify(String shareId) {
		mDetailAdapter.UndoModify(shareId, false);
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }
    
	/**
	 * Fetches the items in onRun and applies them in onResult. The update is skipped when the
	 * adapter has not been created yet.
	 */
	public void LoadData() {
		new CsqBackgroundTask<ArrayList<MyItem>>(activity) {
			@Override
			protected ArrayList<MyItem> onRun() {
				ArrayList<MyItem> items = mItemMgr.GetAllItems(true, false, GET_ITEMS_TYPE.GET_ALL);
				return items;
			}

			@Override
			protected void onResult(ArrayList<MyItem> result) {
				if (mDetailAdapter != null) {
					mDetailAdapter.SetItems(result);
					mDetailAdapter.notifyDataSetChanged();
					detailPopup.Refresh(activity);
				}
			}
		}.execute();
	}
	
	/**
	 * Each of these six menu actions forwards to the adapter and does nothing while mDetailAdapter
	 * is still null.
	 */
	public void StopShare(int position, View view) {
		if (mDetailAdapter != null) {
			mDetailAdapter.StopShare(position, view);
		}
	}
	
	public void DeleteShare(int position, View view) {
		if (mDetailAdapter != null) {
			mDetailAdapter.DeleteShare(position, view);
		}
	}
	
	public void ModifyShare(int position, View view) {
		if (mDetailAdapter != null) {
			mDetailAdapter.ModifyShare(position, view);
		}
	}
	
    public void AddTime(int position, View view) {
		if (mDetailAdapter != null) {
			mDetailAdapter.AddTime(position, view);
		}
	}
	
	public void Detail(int position, View view) {
		if (mDetailAdapter != null) {
			mDetailAdapter.Detail(position, view);
		}
	}
	
	public void ResendShare(int position, View view) {
		if (mDetailAdapter != null) {
			mDetailAdapter.ResendShare(position, view);
		}
	}
	
	/**
	 * Posts the banner state only once the handler exists, reloads the list, then registers for
	 * refresh and network broadcasts.
	 */
	@Override
    public void onResume() {
		super.onResume();
		
		if (!(handler == null)) {
			if (app.mNetWorkType == NetWorkType.NO_NET_WORK) {
				handler.sendEmptyMessage(Constants.SHOW_NETWORK_ERRINFO);
			} else {
				handler.sendEmptyMessage(Constants.HIDE_NETWORK_ERRINFO);
			}
		}
		
		LoadData();
		RegisterRefreshItemReceiver();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        if (mReceiver != null) {
        	UnregistRefreshItemReceiver();
        }
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
    
    public interface OnShareHistoryListener {
    	
    }

/********************************************************List Adapter************************************************************/
    public class DetailAdapter extends BaseAdapter{
		/**
		 * Caches a row's views. bHistory records which layout was inflated, so a recycled row is
		 * reused only for a share of the same kind. Button fields belonging to the other layout
		 * stay null.
		 */
		class ViewHolder {
			boolean				bHistory;
			LinearLayout 		photos;
			RelativeLayout normal_lay;
			RelativeLayout del_lay;
			LinearLayout		action_layout;
			TextView			text_active;
			TextView			text_friends;
			TextView    		state;
			TextView    		remaining;
			Button				btn_stop;
			Button				btn_add_time;
			Button				btn_modify;
			Button				btn_del;
			Button				btn_resend;
			Button              btn_detail;
			ImageView			photo;
		};

		/**
		 * One instance serves every StopShare request; it reports by share id.
		 */
		private ItemsManager.DeleteShareFromServerListener delListener = null;
		/**
		 * Used directly by UpdateShare and wrapped by AddTime; it reports by share id.
		 */
		private ItemsManager.UpdateOneShareOfServerListener updateListener = null;

		/**
		 * Id of the last long-pressed share; empty means none. GetDeleteShare reads it and
		 * ClearSelectedState empties it.
		 */
		private String strShowDelBtnKey = "";
		private LayoutInflater mInflater;
		private ArrayList<MyItem> myItems = new ArrayList<MyItem>();

		/**
		 * Set by ResendShare before ShareActivity opens and consumed once by GetResendShare.
		 */
		private String strResendId = "";

		public DetailAdapter(LayoutInflater layoutKeyguardInflater) {

			mInflater = layoutKeyguardInflater;
			delListener = new DeleteShareFromServerListener() {

				@Override
				public void onReceiveDeleteShareStatus(final int error, final String strShareID) {
					// The body runs through runOnUiThread, so view and handler work happens on the
					// UI thread whatever thread reports the result.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// On success a refreshItems.user local broadcast goes out, the id
							// leaves listDelId, and the reload brings the row out of its busy
							// layout.
							if (error == 0) {
								Intent intent = new Intent();
								intent.setAction("android.intent.action.refreshItems.user");
								LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);	// the activity's lbm is gone once it is destroyed
								listDelId.remove(strShareID);
								handler.sendEmptyMessage(REFRESH_LIST);
							} else {
								// On failure the listener acts only while the id is still pending,
								// so a repeated report for one id neither reloads nor toasts
								// twice.
								if(listDelId.contains(strShareID)){
								    listDelId.remove(strShareID);
				                    handler.sendEmptyMessage(REFRESH_LIST);
									String result = ShareHistoryFragment.this.getResources().getString(R.string.delete_share_failed);
									Toast.makeText(activity, String.format(result, strShareID), Toast.LENGTH_SHORT).show();
								}
							}
						}
					});
				}
			};
			
			// On success the listener hops to the UI thread and moves the id from listAddId to
			// listAddIdfinished before posting ADD_TIME, so the handler finds it. On failure
			// UndoModify makes its own hop.
			updateListener = new UpdateOneShareOfServerListener() {
				@Override
				public void onReceiveUpdateShareStatus(int error, final String strShareID) {
					if (error == 0) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								app.mLogPrinter.P("DetailActivity", "SHARE_CHANGED___\u670d\u52a1\u5668\u4fee\u6539\u6210\u529f___" + strShareID);
								listAddId.remove(strShareID);
								listAddIdfinished.add(strShareID);
								handler.sendEmptyMessage(ADD_TIME);
							}
						});
					} else {
				    	UndoModify(strShareID, true);
						app.mLogPrinter.P("DetailActivity", "SHARE_CHANGED___\u670d\u52a1\u5668\u4fee\u6539\u5931\u8d25___" + strShareID);
					}
				}
			};
		}
		
		/**
		 * Acts only while the id is in listAddId, so each pending change is undone at most once.
		 * It restores the row's normal layout, redraws the remaining time from the share the
		 * manager now holds, and shows a toast only when showErr is true.
		 */
		public void UndoModify(final String strShareID, final boolean showErr) {
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if(listAddId.contains(strShareID)){
						listAddId.remove(strShareID);
						Share share_modify = mDetailAdapter.GetModifyShare(strShareID);
						if(share_modify!=null) {
							// Uses the same position-to-child arithmetic as the ADD_TIME case; an
							// off-screen row returns early.
							View view = mDetailList.getChildAt(pos.get(strShareID)-mDetailList.getFirstVisiblePosition()); 
							if(view==null){
							    Log.d("", "\u66f4\u65b0share\u65f6\u83b7\u53d6\u7684list\u89c6\u56fe\u4e3a\u7a7a");
							    return;
							}
							RelativeLayout normal_lay=(RelativeLayout) view.findViewById(R.id.linear_normal);
							RelativeLayout del_lay=(RelativeLayout) view.findViewById(R.id.linear_del);
							normal_lay.setVisibility(View.VISIBLE);
							del_lay.setVisibility(View.GONE);
							
							String remained = mDetailAdapter.CalculateTime(share_modify.mExpireAt, share_modify.bHistory, share_modify);
							TextView remaining = (TextView) view.findViewById(R.id.text_remaining_time);
							remaining.setText(remained);
							view.invalidate();
						}
						if (showErr) {
							String result = ShareHistoryFragment.this.getResources().getString(R.string.add_time_failed);
							Toast.makeText(activity, String.format(result, strShareID), Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
		}

		/**
		 * Empties the previous list, passes the new items to GetAllItemsContact, and then keeps
		 * the new list object itself. Callers that already show the list follow this with
		 * notifyDataSetChanged.
		 */
		public void SetItems(ArrayList<MyItem> items) {
			myItems.clear();
			app.mItemsMgr.GetAllItemsContact(items);
			myItems = items;
		}

		@Override
		public int getCount() {
			return myItems.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	
		/**
		 * Logs the share id and then sends the share with updateListener, which ends the busy
		 * state either way.
		 */
		public void UpdateShare(Share share) {
			app.mLogPrinter.P("DetailActivity", "SHARE_CHANGED___\u8bf7\u6c42\u670d\u52a1\u5668\u4fee\u6539___" + share.mShareID);
			mItemMgr.UpdateOneShareToServer(share, updateListener);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			Share share;
			Map<String, Request> requestMap;
			
			MyItem item = myItems.get(position);
			share = (Share)item.mObject;
			// Reloads the share's request map from the manager on every draw and fills in each
			// requester's nickname from the user manager, so the follower text uses current names.
			share.mRequestMap = mItemMgr.GetRequestMap(share.mShareID);
			requestMap = share.mRequestMap;
			if (requestMap != null && requestMap.size() != 0) {
				for (Request request : requestMap.values()) {
					request.mUser.mUserNickName = mUserMgr.GetUserNickName(request.mUser.mUserID);
				}
			}

			// A recycled row is kept only if its holder matches this share's kind; otherwise a
			// fresh row of the right layout is inflated below.
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
				if (holder.bHistory != share.bHistory) {
					holder = null;
				}
			}

			if (holder == null) {
				holder = new ViewHolder();
				holder.bHistory = share.bHistory;
				if (share.bHistory == false) {
					convertView = mInflater.inflate(R.layout.list_item_detail, null);
					holder.photos       = (LinearLayout)convertView.findViewById(R.id.linear_photos);
					holder.action_layout = (LinearLayout)convertView.findViewById(R.id.linear_modify);
					holder.text_active		= (TextView)convertView.findViewById(R.id.text_state);
					holder.text_friends	= (TextView)convertView.findViewById(R.id.text_friends_toshare);
					holder.state		= (TextView)convertView.findViewById(R.id.text_online_state);
					holder.remaining    = (TextView)convertView.findViewById(R.id.text_remaining_time);
					holder.btn_stop	    = (Button)convertView.findViewById(R.id.btn_stop);
					holder.btn_add_time = (Button)convertView.findViewById(R.id.btn_add_time);
					holder.btn_modify	= (Button)convertView.findViewById(R.id.btn_modify);
					holder.btn_detail    = (Button)convertView.findViewById(R.id.btn_detail);
					holder.photo		= (ImageView)convertView.findViewById(R.id.photo);
					holder.normal_lay   = (RelativeLayout)convertView.findViewById(R.id.linear_normal);
					holder.del_lay   = (RelativeLayout)convertView.findViewById(R.id.linear_del);

					
				} else {
					convertView = mInflater.inflate(R.layout.list_item_detail_history, null);
					holder.photos       = (LinearLayout)convertView.findViewById(R.id.linear_photos);
					holder.action_layout = (LinearLayout)convertView.findViewById(R.id.linear_redo);
					holder.text_active		= (TextView)convertView.findViewById(R.id.text_state);
					holder.text_friends	= (TextView)convertView.findViewById(R.id.text_friends_toshare);
					holder.state		= (TextView)convertView.findViewById(R.id.text_online_state);
					holder.remaining    = (TextView)convertView.findViewById(R.id.text_remaining_time);
					holder.btn_del	    = (Button)convertView.findViewById(R.id.btn_del_history);
					holder.btn_resend 	= (Button)convertView.findViewById(R.id.btn_redo);
					holder.photo		= (ImageView)convertView.findViewById(R.id.photo);
					holder.normal_lay   = (RelativeLayout)convertView.findViewById(R.id.linear_normal);
					holder.del_lay   = (RelativeLayout)convertView.findViewById(R.id.linear_del);
					holder.btn_detail    = (Button)convertView.findViewById(R.id.btn_info);
				}
				convertView.setTag(holder);
			}
			// The action buttons start hidden on every bind, since the same view may be recycled
			// from a row that showed them.
			holder.action_layout.setVisibility(View.GONE);
			Button btn_del = holder.btn_del;
			Button btn_resend = holder.btn_resend;
			
		    // The background is reset because recycled views can carry another row's background.
		    convertView.setBackgroundDrawable(convertView.getResources().getDrawable(R.drawable.listitem_detail_background));
		    holder.text_friends.setText(item.mStrFriends);

			// A share waiting for a delete or update reply shows the busy layout instead of the
			// normal one. When an id is in both sets, the deleting text wins.
			if(listDelId.contains(share.mShareID)||listAddId.contains(share.mShareID)){
				holder.normal_lay.setVisibility(View.GONE);
				holder.del_lay.setVisibility(View.VISIBLE);
				TextView text_info = (TextView)holder.del_lay.findViewById(R.id.text_info);
				if(listDelId.contains(share.mShareID)){
					text_info.setText(getResources().getString(R.string.deleting));
				}else{
					text_info.setText(getResources().getString(R.string.modifying));
				}
				
			}else{
				holder.normal_lay.setVisibility(View.VISIBLE);
				holder.del_lay.setVisibility(View.GONE);
			}
			

			holder.photo.setImageBitmap(null);
			// Records where this share was drawn for the later row lookups in the handler, in
			// UndoModify and in the Get*Share methods. Entries are overwritten on each draw.
			pos.put(share.mShareID, position);
			if (strShowDelBtnKey.equals(share.mShareID) && app.mNetWorkType != NetWorkType.NO_NET_WORK) {
			}

			// For an active share that has run out, this call also posts DELETE_ONE_SHARE, so
			// drawing the row leads to its removal.
			String remained = CalculateTime(share.mExpireAt, share.bHistory, share);
			holder.remaining.setText(remained);

			// 分享结束
			if (share.bHistory) {
				if (share.mAppInfo != null) {
					holder.photo.setImageBitmap(ImageProcess.Grey(share.mAppInfo.getAppIcon()));
				} else {
					// Recipients are counted as contacts plus friends. More than one gets the
					// group icon, for example 1 contact and 1 friend gives 2; zero or one gets the
					// single-person icon.
					int iContactNo = 0;
					if (share.mContacts != null) {
						iContactNo = share.mContacts.size();
					}
					if (share.mZhiweiFriends != null) {
						iContactNo = iContactNo + share.mZhiweiFriends.size();
					}
					Drawable photo;
					if (iContactNo > 1) {
						photo = getResources().getDrawable(R.drawable.ic_action_group).mutate();
					} else {
						photo = getResources().getDrawable(R.drawable.ic_action_person_default).mutate();
					}
					// This cast requires both icon resources to load as BitmapDrawable.
					BitmapDrawable bitmapDrawable = (BitmapDrawable) photo;
					holder.photo.setImageBitmap(ImageProcess.Grey(bitmapDrawable.getBitmap()));
				}
				holder.remaining.setTextColor(getResources().getColor(R.color.gray));
										
				holder.text_active.setText(getResources().getString(R.string.outdate));
				holder.text_active.setTextColor(getResources().getColor(R.color.gray));
				
				// The ended row shows the share's original duration: the expire_time label,
				// mExpireTime, then the minute unit.
				holder.state.setText(getResources().getString(R.string.expire_time) + share.mExpireTime + ShareHistoryFragment.this.getResources().getString(R.string.minute));
                holder.state.setTextColor(getResources().getColor(R.color.gray));

				holder.remaining.setVisibility(View.VISIBLE);
			} else {
				// photo
				if (share.mAppInfo != null) {
					holder.photo.setImageBitmap(share.mAppInfo.getAppIcon());
				} else {
					int iContactNo = 0;
					if (share.mContacts != null) {
						iContactNo = share.mContacts.size();
					}
					if (share.mZhiweiFriends != null) {
						iContactNo = iContactNo + share.mZhiweiFriends.size();
					}
					if (iContactNo > 1) {
                        holder.photo.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_group));
					} else {
                        holder.photo.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_person_default));
					}
				}
				holder.remaining.setTextColor(getResources().getColor(R.color.green));
				
				holder.text_active.setText(getResources().getString(R.string.text_state));
				holder.text_active.setTextColor(getResources().getColor(R.color.black));
				// With at least one request the row lists followers; otherwise it shows the
				// waiting text.
				if (share.mRequestMap != null && share.mRequestMap.size() > 0) {
					holder.state.setText(GetFollowers(share, null));
				} else {
					holder.state.setText(ShareHistoryFragment.this.getResources().getString(R.string.waiting_for_accepted));
				}
			}
			
			//  长按
			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					boolean bNetwork = true, bActing = false;
					if (app.mNetWorkType == NetWorkType.NO_NET_WORK) {
						bNetwork = false;
					} 
					if(listDelId.contains(share.mShareID)||listAddId.contains(share.mShareID)){
						bActing = true;
					}
					if (bNetwork && !bActing) {
						view.showContextMenu();
					}
					strShowDelBtnKey = share.mShareID;
					return true;
				}
			});

			//  打开context menu
			convertView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener(){
				@Override
				public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
					//Set context menu
					ViewHolder curViewHolder = (ViewHolder)view.getTag();
					menu.setHeaderTitle(getString(R.string.action));
					Intent intent = new Intent();
					intent.putExtra("position", position);
					MenuItem menuItem;
					String strMenu;
					if (curViewHolder.bHistory) {
						strMenu = String.format(getString(mMenu[3]));
						menuItem = menu.add(0, mMenuId[3], 0, strMenu).setIntent(intent);
						MenuItemCompat.setActionView(menuItem, view);
						
						strMenu = String.format(getString(mMenu[4]));
						menuItem = menu.add(0, mMenuId[4], 0, strMenu).setIntent(intent);
						MenuItemCompat.setActionView(menuItem, view);
						
						strMenu = String.format(getString(mMenu[5]));
						menuItem = menu.add(0, mMenuId[5], 0, strMenu).setIntent(intent);
						MenuItemCompat.setActionView(menuItem, view);
					} else {
						strMenu = String.format(getString(mMenu[0]));
						menuItem = menu.add(0, mMenuId[0], 0, strMenu).setIntent(intent);
						MenuItemCompat.setActionView(menuItem, view);
						
						strMenu = String.format(getString(mMenu[1]));
						menuItem = menu.add(0, mMenuId[1], 0, strMenu).setIntent(intent);
						MenuItemCompat.setActionView(menuItem, view);
						
						strMenu = String.format(getString(mMenu[2]));
						menuItem = menu.add(0, mMenuId[2], 0, strMenu).setIntent(intent);
						MenuItemCompat.setActionView(menuItem, view);
						
						strMenu = String.format(getString(mMenu[5]));
						menuItem = menu.add(0, mMenuId[5], 0, strMenu).setIntent(intent);
						MenuItemCompat.setActionView(menuItem, view);
					}
				}
			});

			return convertView;
		}
		
		/**
		 * Formats the hours and minutes left until endTime as HH:MM. Ended shares always get
		 * "--:--" and active shares past their end get "00:00".
		 */
		private String CalculateTime(long endTime, boolean bHistory, final Share share) {
			
			String remained = "--:--";
			long currentTime;
			long remainTime = 0, tmpTime = 0;
			int iSec = 0;
			int iMin = 0;
			int iHour = 0;

			if (bHistory == false) {
				currentTime = System.currentTimeMillis();
				remainTime = endTime - currentTime;
				// Expired: the share is handed to the handler 200 ms later as DELETE_ONE_SHARE, so
				// the removal and reload run after this draw.
				if (remainTime <= 0) {
					remained = "00:00";
					
					Message msg = new Message();
					msg.obj = share;
					msg.what = DELETE_ONE_SHARE;
					handler.sendMessageDelayed(msg, 200);
				} else {
					// Example: 3,725,000 ms is 3725 s, giving 5 s, 62 whole minutes, 1 hour and 2
					// minutes, shown as "01:02"; the leftover seconds are dropped.
					remainTime = remainTime / 1000;
					tmpTime = remainTime;
					iSec = (int) tmpTime % 60;
					tmpTime = tmpTime / 60;
					iMin = (int) tmpTime;
					iHour = iMin / 60;
					iMin = iMin % 60;

					// Seconds round up only when the minute field is zero. 30 s shows "00:01" and
					// 3630 s shows "01:01", but 150 s shows "00:02".
					if (iSec > 0 && iMin == 0) {
						iMin = iMin + 1; // 不足一分钟时按一分钟计算
					}

					remained = String.format("%02d:%02d", iHour, iMin);
				}
			}
			return remained; 
		}

		/**
		 * Requires share.mRequestMap to be non-null; getView calls this only when the map has at
		 * least one entry. Nicknames are joined with commas in map iteration order. On reaching a
		 * fourth entry, the first three names and the total count go into R.string.followers and
		 * the loop stops: A, B, C, D gives "A,B,C" and 4.
		 */
		private String GetFollowers(Share share, Request request) {
			String followers = "";
			Iterator<Entry<String, Request>> iter;
			Map<String, Request> requests;

			// A null share gives the empty string.
			if (null == share) {
				return followers;
			}
			requests = share.mRequestMap;
			Set<Entry<String, Request>> entrySet = requests.entrySet();
			iter = entrySet.iterator();
			
			int i;
			i = 1;
			while (iter.hasNext()) {
				Map.Entry<String, Request> entry = iter.next();
				Request req = entry.getValue();
				if (i == 4) {
					followers = String.format(ShareHistoryFragment.this.getResources().getString(R.string.followers), followers, requests.size());
					break;
				}
				if (1 == i) {
					followers = followers + req.mUser.mUserNickName;
				} else {
					followers = followers + "," + req.mUser.mUserNickName;
				}
				i++;
			}
			// This applies R.string.follower when there are three requests or fewer.
			if (requests.size() <= 3) {
				followers = String.format(ShareHistoryFragment.this.getResources().getString(R.string.follower), followers);
			} 
			return followers;
		}
		
		/**
		 * This returns the share only while strResendId is set and has a recorded position, and it
		 * then clears the id.
		 */
		public Share GetResendShare() {
			Share share = null;
			if (!strResendId.isEmpty()) {
				Integer iPos = pos.get(strResendId);
				if (iPos != null) {
					share = mItemMgr.GetShareFromShareID(strResendId);
					strResendId = "";
				}
			}
			return share;
		}
		
		
		/**
		 * Returns the long-pressed share if it has a recorded position. Unlike GetResendShare, it
		 * leaves the key set.
		 */
		public Share GetDeleteShare() {
			Share share = null;
			if (!strShowDelBtnKey.isEmpty()) {
				Integer iPos = pos.get(strShowDelBtnKey);
				if (iPos != null) {
					share = mItemMgr.GetShareFromShareID(strShowDelBtnKey);
				}
			}
			return share;
		}

		/**
		 * Returns null for a share that has never been drawn; otherwise the share comes fresh from
		 * the manager by id.
		 */
		private Share GetModifyShare(String shareId) {
			Integer iPos = pos.get(shareId);
			if(iPos == null)
			{
				return null;
			}
			return mItemMgr.GetShareFromShareID(shareId);
		}
		
		public View selectedView = null;

		
		/**
		 * The action layout and background of selectedView are restored only when a key and a
		 * selected view both exist, but the key is emptied in every case.
		 */
		public void ClearSelectedState() {
			if (!strShowDelBtnKey.isEmpty() && selectedView != null) {
				ViewHolder selectedViewHolder = (ViewHolder) selectedView.getTag();
				selectedViewHolder.action_layout.setVisibility(View.GONE);
				selectedView.setBackgroundDrawable(getResources().getDrawable(R.drawable.listitem_detail_background));
				selectedView = null;
				this.strShowDelBtnKey = "";
			}
			strShowDelBtnKey = "";
		}
		
		/**
		 * Copies the ended share's recipients, expiry, location flag, message and destination into
		 * CacheFile, then opens ShareActivity for a result. strResendId is set first so that the
		 * RESEND_OK case can find the share through GetResendShare.
		 */
		private void ResendShare(int position, View view) {
			if (position < 0 || position >= myItems.size() || view == null || (app.mNetWorkType == NetWorkType.NO_NET_WORK)) {
				return;
			}
			
			MyItem item = myItems.get(position);
			Share share = (Share)item.mObject;
			
			strResendId = share.mShareID;
			
			// 给接力发布赋值
			CacheFile.SetCurSelectedFriends(activity, share.mZhiweiFriends, share.mContacts, share.mAppInfo, true);
			CacheFile.SetShareCurOtherSelectedInfo(activity, share.mExpireTime, share.bUpdateLocation, share.mMessage);
			MyPoiInfo poiInfo = new MyPoiInfo();
			// The destination point is rebuilt from the share's latitude and longitude as WGS84
			// coordinates.
			poiInfo.PoiPt = new MyGeoPoint(share.mDestPt.dGeoPtLat, share.mDestPt.dGeoPtLon, Typedef.CoorType_WGS84, null);
			poiInfo.name = share.mDestName;
			poiInfo.address = share.mDestAddr;
			String msg = "";
			// The message joins name and address with R.string.dot and ends with R.string.period.
			// With only one of them it is that one plus the period, and with neither it stays
			// empty.
			if (share.mDestName != null && !share.mDestName.isEmpty()) {
				if (share.mDestAddr != null && !share.mDestAddr.isEmpty()) {
					msg = share.mDestName + getString(R.string.dot) + share.mDestAddr + getString(R.string.period);
				} else {
					msg = share.mDestName + getString(R.string.period);
				}
			} else if (share.mDestAddr != null && !share.mDestAddr.isEmpty()) {
				msg =share.mDestAddr +  getString(R.string.period);
			}
			CacheFile.SetShareCurSelectedDes(activity, poiInfo, msg);

			
			Intent intent = new Intent();
			intent.setClass(activity, ShareActivity.class);
			activity.startActivityForResult(intent, RESEND_SHARE);
		}
		  /**
	     * List加时
	     * @param position
	     * @param view
	     */
		private void AddTime(int position, View view){
			// Out-of-range positions, a missing view or no network make this a no-op.
			if (position < 0 || position >= myItems.size() || view == null || (app.mNetWorkType == NetWorkType.NO_NET_WORK)) {
				return;
			}

			MyItem item = myItems.get(position);
			final Share share = (Share)item.mObject;
			// A share already awaiting deletion cannot be extended.
			if(listDelId.contains(share.mShareID)){
				return;
			}
		    	       
			// The view must be a row built by getView, because its tag is read as a ViewHolder.
			ViewHolder selectedViewHolder = (ViewHolder) view.getTag();
	
			
			// Marks the share pending, so getView draws it busy and long presses skip it until
			// updateListener or UndoModify clears the id.
			listAddId.add(share.mShareID);
			
			selectedViewHolder.normal_lay.setVisibility(View.GONE);
			selectedViewHolder.del_lay.setVisibility(View.VISIBLE);
			TextView text_info = (TextView)selectedViewHolder.del_lay.findViewById(R.id.text_info);
			text_info.setText(getResources().getString(R.string.modifying));
			
			selectedViewHolder.action_layout.setVisibility(View.GONE);
			
			// mExpireTime counts minutes and mExpireAt counts milliseconds, so both move forward
			// by the same 15 minutes (15 * 60 * 1000 = 900000 ms). This changes the local share
			// before the server replies, and a failed reply takes it back.
			share.mExpireTime += 15;
			share.mExpireAt += 15 * 60 * 1000L;
			
			// On failure the 15 minutes are removed before the result is passed to updateListener,
			// so the UndoModify it triggers redraws the old time.
			mItemMgr.UpdateOneShareToServer(share, new UpdateOneShareOfServerListener() {
				@Override
				public void onReceiveUpdateShareStatus(int error, String strShareID) {
					if (error != 0) {
						share.mExpireTime -= 15;
						share.mExpireAt -= 15 * 60 * 1000L;
					}
					updateListener.onReceiveUpdateShareStatus(error, strShareID);
				}
			});
		    // Clears the long-press selection once the request has been sent.
		    ClearSelectedState();
		    

		}
	    /**
	     * 删除share
	     * @param position
	     * @param view
	     */
		private void StopShare(int position, View view){
			// Out-of-range positions, a missing view or no network make this a no-op.
			if (position < 0 || position >= myItems.size() || view == null || (app.mNetWorkType == NetWorkType.NO_NET_WORK)) {
				return;
			}
			
			MyItem item = myItems.get(position);
			final Share share = (Share)item.mObject;
			 // A share already awaiting deletion is skipped, so a repeated stop sends no second
			 // request.
			 if(listDelId.contains(share.mShareID)){
		            return;
		     }
			ViewHolder selectedViewHolder = (ViewHolder) view.getTag();			
			// The id stays in listDelId until delListener reports; meanwhile getView and the
			// long-press check treat the share as busy.
			listDelId.add(share.mShareID);
			mDetailList.getChildAt(position);
			selectedViewHolder.normal_lay.setVisibility(View.GONE);
			selectedViewHolder.del_lay.setVisibility(View.VISIBLE);
			TextView text_info = (TextView)selectedViewHolder.del_lay.findViewById(R.id.text_info);
			text_info.setText(getResources().getString(R.string.deleting));
		    // Sends the delete with the account's access token; delListener then reloads the list
		    // or shows the failure toast.
		    mItemMgr.DeleteShareFromServer(share.mShareID, app.mAccount.mAccessToken, 0, delListener);

			ClearSelectedState();
		}
	

	    
	    /**
	     * Unlike the other actions, this works without a network connection. It looks the share up
	     * in the manager by id rather than using the list's copy.
	     */
	    private void Detail(int position, View view) {
	    	if (position < 0 || position >= myItems.size() || view == null) {
				return;
			}
        
			MyItem item = myItems.get(position);
			final Share share = (Share)item.mObject;
			Share tempShare = mItemMgr.GetShareFromShareID(share.mShareID);
            
            detailPopup.Show(tempShare, activity);
	    }

		
	    /**
	     * 从历史删除share
	     * @param position
	     * @param view
	     */
		private void DeleteShare(int position, View view){
			
			// Works offline and makes no server call. It removes the ended item locally and posts
			// message 2, so the handler clears the selection and reloads.
			if (position < 0 || position >= myItems.size() || view == null) {
				return;
			}
			
			MyItem item = myItems.get(position);
			
			ViewHolder selectedViewHolder = (ViewHolder) view.getTag();
			
			// The view must be a history row, since only that layout sets btn_del and btn_resend.
			selectedViewHolder.btn_del.setEnabled(false);
			selectedViewHolder.btn_resend.setEnabled(false);
			mItemMgr.RemoveOneHistoryItem(item);	
			handler.sendEmptyMessage(2);
			selectedViewHolder.btn_del.setEnabled(true);
			selectedViewHolder.btn_resend.setEnabled(true);

			ClearSelectedState();
		}
	    /**
	     * 跳到修改界面
	     * @param position
	     * @param view
	     */
		private void ModifyShare(int position, View view){
			// Out-of-range positions, a missing view, no network or a pending delete make this a
			// no-op.
			if (position < 0 || position >= myItems.size() || view == null || (app.mNetWorkType == NetWorkType.NO_NET_WORK)) {
				return;
			}

			MyItem item = myItems.get(position);
			final Share share = (Share)item.mObject;
			if(listDelId.contains(share.mShareID)){
				return;
			}		
			ViewHolder selectedViewHolder = (ViewHolder) view.getTag();
			
			// Marks the share pending as AddTime does. The fragment's UpdateShare or UndoModify
			// later ends that state.
			listAddId.add(share.mShareID);

			selectedViewHolder.normal_lay.setVisibility(View.GONE);
			selectedViewHolder.del_lay.setVisibility(View.VISIBLE);
			TextView text_info = (TextView)selectedViewHolder.del_lay.findViewById(R.id.text_info);
			text_info.setText(getResources().getString(R.string.modifying));

			selectedViewHolder.action_layout.setVisibility(View.GONE);
			
			ClearSelectedState();
			
			// Opens ModifyActivity with the share id under "shareId", using RESEND_SHARE as the
			// request code, the same one ResendShare uses.
			Intent intent = new Intent();		
			intent.putExtra("shareId", share.mShareID);
			intent.setClass(activity, ModifyActivity.class);		
			activity.startActivityForResult(intent, RESEND_SHARE);
		}

	}
}
