/*
 * Shows one route (transit, driving or walking) in a full-screen dialog that is built once from
 * popup_line and refilled on each Show call. Show reads the start and end places from the
 * application's route cache. Then, on the UI thread, it hands the chosen route to the inner
 * adapter, sets the mode icon, the title and the distance/time line, and shows the dialog. The
 * adapter lists the start place, each step of the route and the destination. It reads the places
 * that Show stored in mStartPos and mEndPos, and it has no rows until SetData has run.
 */
package com.dratedor.yijian;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.search.route.DrivingRouteLine;
import com.baidu.mapapi.search.route.DrivingRouteLine.DrivingStep;
import com.baidu.mapapi.search.route.TransitRouteLine;
import com.baidu.mapapi.search.route.TransitRouteLine.TransitStep;
import com.baidu.mapapi.search.route.WalkingRouteLine;
import com.baidu.mapapi.search.route.WalkingRouteLine.WalkingStep;
import com.dratedor.yijian.manager.MapRouteCacheManager;
import com.dratedor.yijian.mymap.MyPoiInfo;

import java.util.List;

public class LineDetailPopup {

	private AlertDialog mAlerdlg = null;
	private AlertDialog.Builder builder;
	private Activity mActivity=null;
	private View mView = null;
	private ImageView			mImgLineMark;
	private TextView 			mTxtLineTitle;
	private TextView 			mTxtLineInfo;
	private ListView  			mLv_transitline;
	private MyAdapter 			mAdapter;
	
	private MyPoiInfo			mStartPos;
	private MyPoiInfo			mEndPos;
	
	/**
	 * Inflates the layout and builds the dialog only once; each Show reuses these views and
	 * overwrites their text and icon instead of recreating them.
	 */
	public LineDetailPopup(Activity activity){
		mActivity=activity;
        mView = mActivity.getLayoutInflater().inflate(R.layout.popup_line, null);
        
        mImgLineMark = (ImageView)mView.findViewById(R.id.imageview_type);
        mTxtLineTitle = (TextView)mView.findViewById(R.id.textView_line_title);
        mTxtLineInfo = (TextView)mView.findViewById(R.id.textView_line_info);
		mLv_transitline = (ListView)mView.findViewById(R.id.lv_detail);
		mAdapter = new MyAdapter();
		mLv_transitline.setAdapter(mAdapter);
        
        builder = new AlertDialog.Builder(mActivity);
		mAlerdlg = builder.create();
		mAlerdlg.setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
        
	}

	/**
	 * Only the first non-null route is shown, in the order transit, driving, walking; with all
	 * three null nothing changes. The activity passed here replaces the constructor's one and is
	 * used for resources, row inflation and the UI thread.
	 */
	public void Show(TransitRouteLine transitline,DrivingRouteLine driveLine,WalkingRouteLine walkingLine,Activity activity){
		if(transitline==null&&driveLine==null&&walkingLine==null) 
			return;
		mActivity=activity;
		MainApplication app = (MainApplication)mActivity.getApplication();
		mStartPos = app.mRouteCacheMgr.mFromLoc;
		mEndPos = app.mRouteCacheMgr.mToLoc;
		
		// All view updates and the dialog itself run inside runOnUiThread, so Show may be called
		// from a non-UI thread.
		mActivity.runOnUiThread(
			new Runnable(){
				@Override
				public void run() {
					mAdapter.SetData(transitline,driveLine,walkingLine);
					
					String strDistance="";
					String strTime="";
					if(transitline!=null){
						mImgLineMark.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.bus));
						// Only transit routes get a title, the transfer summary from the route
						// cache manager; the other modes clear it so an earlier transit title does
						// not remain.
						mTxtLineTitle.setText(MapRouteCacheManager.CalculateLineInfo(transitline).strTransferInfo);
						strDistance = StringFormatUtil.FormatDistance(transitline.getDistance(), mActivity);
						strTime = StringFormatUtil.FormatTime(transitline.getDuration(),mActivity);
					}
					else if(driveLine!=null){
						mImgLineMark.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.car));
						mTxtLineTitle.setText("");
						strDistance = StringFormatUtil.FormatDistance(driveLine.getDistance(), mActivity);
						strTime = StringFormatUtil.FormatTime(driveLine.getDuration(),mActivity);
					}
					else if(walkingLine!=null){
						mImgLineMark.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.walk));
						mTxtLineTitle.setText("");
						strDistance = StringFormatUtil.FormatDistance(walkingLine.getDistance(), mActivity);
						strTime = StringFormatUtil.FormatTime(walkingLine.getDuration(),mActivity);
					}
					// Distance and duration share one line, joined by a slash.
					mTxtLineInfo.setText(strDistance + "/" + strTime);	
					
					// Screen size in pixels, used below to make the dialog fill the display.
					DisplayMetrics dm = new DisplayMetrics();
					mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
					int iHeight = dm.heightPixels;
					int iWidth = dm.widthPixels;
					
					
					mAlerdlg.show();
					
	    			mAlerdlg.getWindow().setGravity(Gravity.CENTER);
	    			mAlerdlg.getWindow().setLayout(iWidth, iHeight);
	    			
					// Because this runs after show(), it swaps the alert dialog's own content for
					// the inflated popup view.
					mAlerdlg.getWindow().setContentView(mView);
				}
			}
		);
	}
	
	/**
	 * Adapter for the step list; SetData leaves at most one of the three step lists non-null, and
	 * that list sets both the row count and how each middle row is filled.
	 */
	class MyAdapter extends BaseAdapter
	{
		private List<TransitStep> 	transitSteps;
		private List<DrivingStep> 	drivingSteps;
		private List<WalkingStep> 	walkingSteps;

		/**
		 * Keeps the steps of the first non-null route and clears the other two lists, in the same
		 * transit, driving, walking order as Show; with all three null the earlier lists stay.
		 */
		public void SetData(TransitRouteLine transitLine,DrivingRouteLine driveLine,WalkingRouteLine walkingLine){
			if(transitLine==null&&driveLine==null&&walkingLine==null)
				return;
			
			if(transitLine!=null){
				transitSteps = transitLine.getAllStep();
				drivingSteps=null;
				walkingSteps=null;
				return;
			}
			else if(driveLine!=null){
				transitSteps = null;
				drivingSteps=driveLine.getAllStep();
				walkingSteps=null;
				return;
			}
			else{
				transitSteps = null;
				drivingSteps=null;
				walkingSteps=walkingLine.getAllStep();
				return;
			}
		}
		
		
		@Override
		public int getCount(){
			// The two extra rows hold the start and the destination: a route with 3 steps gives 5
			// rows, row 0 for the start, rows 1 to 3 for the steps and row 4 for the destination.
			// With no list set, the list is empty.
			if(transitSteps!=null)
				return transitSteps.size()+2;
			else if(drivingSteps!=null)
				return drivingSteps.size()+2;
			else if(walkingSteps!=null)
				return walkingSteps.size()+2;
			else
				return 0;
		}
		
		@Override
		public Object getItem(int pos) {
			return null;
		}
		
		@Override
		public long getItemId(int pos) {
			return pos;
		}
		
		@Override
		public View getView(int position, View convertview, ViewGroup group) {
			// Rows are recycled: a new row is inflated only when convertview is null, and its
			// image and text views are cached in the tag so a reused row skips the lookups.
			TransitChildHolderView holdview=null;
			if(convertview==null){
				holdview = new TransitChildHolderView();
				convertview=mActivity.getLayoutInflater().inflate(R.layout.list_item_line_child, null);
				holdview.mImg = (ImageView)convertview.findViewById(R.id.img_line_mark);
				holdview.mTxt = (TextView)convertview.findViewById(R.id.text_detail);
				convertview.setTag(holdview);
			}
			else
				holdview=(TransitChildHolderView)convertview.getTag();

			// first row is the start point, last row the destination, the rest are route steps
			if(position==0){
				// The icon is cleared first because a recycled row may still carry another row's
				// icon.
				holdview.mImg.setImageDrawable(null);
				// The start row shows the my-location icon when its name equals the my_location
				// string, otherwise a red pin; the destination row follows the same rule.
				if(mStartPos.name.equals(mActivity.getString(R.string.my_location))){
					holdview.mImg.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.my_location));
				}
				else{
					holdview.mImg.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.pin_red));
				}
				holdview.mTxt.setText(mStartPos.name);	
			}
			else if(position==getCount()-1){
				holdview.mImg.setImageDrawable(null);
				if(mEndPos.name.equals(mActivity.getString(R.string.my_location))){
					holdview.mImg.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.my_location));
				}
				else{
					holdview.mImg.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.pin_red));
				}
				holdview.mTxt.setText(mEndPos.name);
			}
			else{
				holdview.mImg.setImageDrawable(null);
				
				if(transitSteps!=null){
					// Row positions run one ahead of step indexes because row 0 is the start: row
					// 1 shows step 0.
					TransitStep step = transitSteps.get(position-1);
					// Transit steps are filled by the holder's BindData; driving and walking steps
					// show only their instruction text and no icon.
					holdview.BindData(step, mActivity);
				}
				else if(drivingSteps!=null){
					DrivingStep step = drivingSteps.get(position-1);
					holdview.mTxt.setText(step.getInstructions());
				}
				else if(walkingSteps!=null){
					WalkingStep step = walkingSteps.get(position-1);
					holdview.mTxt.setText(step.getInstructions());
				}
			}
			return convertview;
		}
	}
}
