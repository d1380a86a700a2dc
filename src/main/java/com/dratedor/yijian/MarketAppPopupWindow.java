/*
 * Shows a dialog that lists the app markets returned by T3dAppManager and reports the tapped entry
 * to a caller-supplied onClickListener. The constructor inflates the popup layout, wires the close
 * button, gives the content a first size and creates an empty AlertDialog. Show reloads the market
 * list into mlstAppInfos, which the inner adapter reads directly. Then, on the UI thread, it sizes
 * the dialog to fit the list, capped against the screen height, and installs mView as the dialog
 * window's content. Dismiss and the close button both close the dialog on the UI thread.
 */
package com.dratedor.yijian;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dratedor.yijian.manager.T3dAppManager;
import com.dratedor.yijian.sendUtility.Contact;

import java.util.List;

public class MarketAppPopupWindow {
	public MarketAppAdapter mAdapter = null;
	private Activity mActivity = null;
	private View mView = null;
	private ListView mListView = null;
	private AlertDialog mAlerdlg = null;
	private MainApplication app = null;
	private RelativeLayout mContentLayout;
	private List<Contact.AppInfo> mlstAppInfos;
	
	public MarketAppPopupWindow(Activity activity) {
		mActivity = activity;
		
		mView = mActivity.getLayoutInflater().inflate(R.layout.popup_send_state, null);
		TextView title = (TextView)mView.findViewById(R.id.text_send_state);
		title.setText(mActivity.getString(R.string.markets));
		mContentLayout = (RelativeLayout)mView.findViewById(R.id.layout_popup_sendstate);
		mListView = (ListView)mView.findViewById(R.id.list_state);
		app = (MainApplication) mActivity.getApplication();
		
		ImageView button = (ImageView)mContentLayout.findViewById(R.id.btn_close);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mActivity.runOnUiThread(new Runnable() {	
					@Override
					public void run() {
						mAlerdlg.dismiss();
					}
				});
			}
		});
		
		DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        ViewGroup.LayoutParams layoutParams = mContentLayout.getLayoutParams();
        if(layoutParams == null){
        	layoutParams = new ViewGroup.LayoutParams(
            		dm.widthPixels - 100, dm.heightPixels - 200);
        }else{
        	layoutParams.width = dm.widthPixels - 100;
        	layoutParams.height = dm.heightPixels - 200;
        }
        
        mContentLayout.setLayoutParams(layoutParams);
		
		// The dialog is created without content here; Show supplies mView as its window content
		// each time it is shown.
		mAlerdlg = new AlertDialog.Builder(mActivity).create();
		mAlerdlg.setCanceledOnTouchOutside(true);
		mAlerdlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });
	}
	
	public void Dismiss(){
		mActivity.runOnUiThread(new Runnable() {	
			@Override
			public void run() {
				if(mAlerdlg != null){
					// Uses cancel rather than dismiss, and the null check covers calls made before
					// the dialog exists.
					mAlerdlg.cancel();
				}
			}
		});
	}
	
	public boolean IsShow(){
		return mAlerdlg.isShowing();
	}
	
	public void Show(final onClickListener listener){
		T3dAppManager appManager = new T3dAppManager();
		// mlstAppInfos is replaced before the empty check, so an empty result also leaves the
		// adapter with a count of 0.
		mlstAppInfos = appManager.getAppMarketsList(mActivity);
		if(mlstAppInfos == null || mlstAppInfos.size() <= 0){
			return;
		}
		mActivity.runOnUiThread(new Runnable() {	
			@Override
			public void run() {
				// The adapter is built only once, so the listener passed to the first Show that
				// gets this far is kept and listeners from later calls are ignored.
				if(mAdapter == null){
					mAdapter = new MarketAppAdapter(listener); 
				}
				mListView.setAdapter(mAdapter);
				
		        TextView title = (TextView)mView.findViewById(R.id.text_send_state);
		        // measure(0, 0) passes an UNSPECIFIED spec, giving the title its natural height
		        // before the dialog has been laid out.
		        title.measure(0, 0);
		        
		        int iHeight = GetListViewHeight(mListView);
		        iHeight += title.getMeasuredHeight();
		        
		        DisplayMetrics dm = new DisplayMetrics();
		        mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		        ViewGroup.LayoutParams layoutParams = mContentLayout.getLayoutParams();
		        int iScreenW = dm.widthPixels - 100;
		        int iScreenH = dm.heightPixels;
		        
		        // Adds 8dp converted to pixels, e.g. 16px on a density of 2.0.
		        iHeight += (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
						 8, mView.getResources().getDisplayMetrics());
		        
		        
		        // Heights above two thirds of the screen drop to three fifths. On a 1920px screen,
		        // 1400 becomes 1152, while 1200 stays 1200 because it does not exceed 1280.
		        if(iHeight > iScreenH*2/3) 
		        	iHeight = iScreenH*3/5;
				layoutParams.height = iHeight;
				layoutParams.width = iScreenW;

				mContentLayout.setLayoutParams(layoutParams);
				
		        // The content view is set after show(), once the dialog has built its own layout,
		        // so mView replaces that layout inside the sized window.
		        mAlerdlg.show();
		        mAlerdlg.getWindow().setGravity(Gravity.CENTER);
		        
		        mAlerdlg.getWindow().setLayout(iScreenW, iHeight);
				mAlerdlg.getWindow().setContentView(mView);
			}
		});
	}
	
	/**
	 * Sums the unconstrained height of every row plus the dividers between rows. For example, 3
	 * rows of 100px with 2px dividers give 300 + 2*2 = 304. A row that throws while building or
	 * measuring is left out, but its divider is still counted.
	 */
	public int GetListViewHeight(ListView listView) {
		int totalHeight = 0;
		ListAdapter listAdapter = listView.getAdapter(); 
		if (listAdapter == null) {
			return totalHeight;
		}
		int iTotalItems = listAdapter.getCount();
		if(iTotalItems == 0){
			return totalHeight;
		}
		View listItem = null;
		// Each row is built fresh with a null convertView so it can be measured outside the
		// ListView.
		for (int i = 0; i < iTotalItems; i++) {
			try {
				listItem = listAdapter.getView(i, null, listView);
				listItem.measure(0, 0);
				totalHeight += listItem.getMeasuredHeight();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		totalHeight += listView.getDividerHeight() *(iTotalItems - 1);
		
		return totalHeight;
	}
	
	public class MarketAppAdapter extends BaseAdapter{
		private onClickListener mListener;
		
		public MarketAppAdapter(onClickListener listener) {
			mListener = listener;
		}
		
		@Override
		public int getCount() {
			int iCount = 0;
			if(mlstAppInfos != null){
				iCount = mlstAppInfos.size();
			}
			return iCount;
		}

		@Override
		public Object getItem(int position){
			return mlstAppInfos.get(position);
		}

		@Override
		public long getItemId(int position){
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			ViewHolder viewHolder = null;
			if(convertView == null){
				viewHolder = new ViewHolder();
				convertView = mActivity.getLayoutInflater().inflate(R.layout.list_item_market_app, null);
                viewHolder.photo = (ImageView) convertView.findViewById(R.id.img_photo);
                viewHolder.textName = (TextView) convertView.findViewById(R.id.text_name);

                convertView.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder) convertView.getTag();
            }

			final Contact.AppInfo appInfo = mlstAppInfos.get(position);

			viewHolder.photo.setImageBitmap(appInfo.getAppIcon());
			viewHolder.textName.setText(appInfo.getAppName());
			
			// The click listener is set again on every bind, so a recycled row reports the AppInfo
			// it currently shows, not the one it was first created for.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(mListener != null){
						mListener.onClicked(appInfo);
					}
				}
			});

			return convertView;
		}
		
		public class ViewHolder{
			ImageView photo;
			TextView textName;
		}
	}
	
	public interface onClickListener{
		public void onClicked(Contact.AppInfo info);
	}
}
