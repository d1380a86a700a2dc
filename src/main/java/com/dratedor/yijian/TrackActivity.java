/*
 * Shows the user's recorded tracks as a list grouped by day, beside a map widget, and draws a
 * chosen track on the map. onCreate loads the list from the application's MyTrackManager and binds
 * it through TrackAdapter. It then picks a Google or Baidu map layout and registers a map-loaded
 * callback that redraws mTrack. Tapping a row fetches the full track, shows it and slides the list
 * out through ShowAnimation; the index button toggles the list. Long-pressing a row opens a delete
 * menu whose intent carries the track id, handled in onContextItemSelected, while location updates
 * pass through mainHandler to the map overlay.
 */
package com.dratedor.yijian;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dratedor.yijian.manager.ActionBarManager;
import com.dratedor.yijian.manager.MyTrackManager;
import com.dratedor.yijian.mymap.Baidu.BaiduMapViewLayout;
import com.dratedor.yijian.mymap.Google.GoogleMapViewLayout;
import com.dratedor.yijian.mymap.MyLocation;
import com.dratedor.yijian.mymap.MyLocator;
import com.dratedor.yijian.mymap.MyMapManager;
import com.dratedor.yijian.mymap.MyMapViewLayout;
import com.dratedor.yijian.mymap.MyTrack;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class TrackActivity extends BaseActivity {

	final String TAG = "TrackActivity";

	private MyLocationListener myLocationListener = null;
	/**
	 * Message code posted by MyLocationListener and handled by mainHandler to redraw the user's
	 * position and speed.
	 */
	private final int REFRESH_MY_LOC = 1;
	/**
	 * Latest non-null location, written by the listener and read inside mainHandler.
	 */
	private MyLocation mCurLocation = null;
	private MyTrackManager mTrackMgr;
	private ListView mLstTracks = null;
	/**
	 * Track currently drawn; null until a row is tapped, and redrawn by MyMapLoadedListener when
	 * the map finishes loading.
	 */
	private MyTrack mTrack;
	private TrackAdapter mAdapter = null;
	/**
	 * Parallel arrays: menuId[0] is the item id matched by case 1 in onContextItemSelected and
	 * menuName[0] is its label.
	 */
	private int[] menuId = { 1 };
	private int[] menuName = { R.string.delete };
	private LinearLayout mListLayout;
	/**
	 * Replaced as a whole after a delete, so the adapter always reads this field rather than
	 * keeping its own reference.
	 */
	private List<MyTrack> mTracks;
	private Button mBtnIdx = null;
	/**
	 * True while the list is on screen; ShowAnimation flips it before starting each slide.
	 */
	private boolean bListShown = true;
	/**
	 * Concrete map widget chosen in onCreate; every map call goes through this shared base type.
	 */
	private MyMapViewLayout mMapViewLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_track);
		ActionBarManager.SetMyActionBar(this);
		ActionBarManager.SetDisplayHomeAsUpEnabled(this, true,
				new ActionBarManager.OnBackButtonClickListener() {
					@Override
					public void onClicked() {
						TrackActivity.this.finish();
					}
				});
		ActionBarManager.SetTitle(this, R.string.history_track);
		MainApplication app = (MainApplication) getApplication();
		this.mTrackMgr = app.mMyTrackManager;
		this.mLstTracks = (ListView) findViewById(R.id.list_track);

		// Tracks are loaded before the adapter is attached so the first getCount already sees
		// them.
		mTracks = mTrackMgr.GetMyTracks(true);
		this.mAdapter = new TrackAdapter();
		this.mLstTracks.setAdapter(mAdapter);
		mListLayout = (LinearLayout) findViewById(R.id.track_layout);
		this.mBtnIdx = (Button) findViewById(R.id.btn_track_list);
		mBtnIdx.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
                 ShowAnimation();		
			}
		});
		RelativeLayout layout_map = (RelativeLayout) findViewById(R.id.layout_mapview);

		// The map provider is chosen at runtime; the TRACK widget type sets the layout up for
		// showing a track.
		Typedef.MAP_TYPE mapType = MyMapManager.getUsedMap(app, false);
		if (mapType == Typedef.MAP_TYPE.MAP_GOOGLE) {
			mMapViewLayout = new GoogleMapViewLayout(this,MyMapViewLayout.MAP_WIDGET_TYPE.TRACK);
		} else if (mapType == Typedef.MAP_TYPE.MAP_BAIDU) {
			mMapViewLayout = new BaiduMapViewLayout(this,MyMapViewLayout.MAP_WIDGET_TYPE.TRACK);
		} else if (mapType == Typedef.MAP_TYPE.MAP_GAODE) {
		}
		layout_map.addView(mMapViewLayout);
		// The callback redraws mTrack once loading completes, so a track chosen before the map is
		// ready still appears.
		mMapViewLayout.SetMapLoadedCallback(new MyMapLoadedListener());
      // Handler on the main thread; location callbacks only post REFRESH_MY_LOC, and all overlay
      // drawing happens here.
      mainHandler = new Handler() {
          
          @Override
          public void handleMessage(Message msg) {
              switch (msg.what) {
                  case REFRESH_MY_LOC:
                	  // The overlay update runs even when mCurLocation is null; only the speed
                	  // readout needs a location.
                	  mMapViewLayout.UpdateMyOverlay(mCurLocation);                    
                      if(mCurLocation != null)
                      {
                    	  mMapViewLayout.setMySpeed(mCurLocation.speed);
                      }
                      break;
                 
                  default:
                      break;
              }
          }
      };
		// Fixes reach the map through MyLocationListener, removed again in onDestroy.
		myLocationListener = new MyLocationListener();
		if (app.mLocator != null)
			app.mLocator.RegisterMyLocationListener(TAG, myLocationListener);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {

		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The map layout is released after the activity's own teardown.
		mMapViewLayout.onDestroy();
		MainApplication app = (MainApplication) getApplication();
		if (app.mLocator != null)
			app.mLocator.UnRegisterMyLocationListener(TAG);


	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true with no items added; the home button is handled in onOptionsItemSelected
		// and through ActionBarManager.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		default:
			break;
		}
		return true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The id comes from the intent attached in TrackAdapter's context menu listener; -1 if the
		// extra is absent.
		Intent i = item.getIntent();
		long idx = i.getLongExtra("track_id", -1);

		switch (item.getItemId()) {

		case 1: {
			// After deleting, the list is queried again and the adapter notified, so row positions
			// shift to match the new list.
			mTrackMgr.DeleteOneMyTrack(idx);
			mTracks = mTrackMgr.GetMyTracks(true);
			mAdapter.notifyDataSetChanged();
		}
			break;
		}
		return true;
	}

	/**
	 * Caches a row's child views in the row's tag so recycled rows skip findViewById.
	 */
	class ViewHolder {
		View mLine;
		TextView mTxtStartTime;
		TextView mTxtEndTime;
		TextView mTxtIndex;
		TextView mTxtName;
		TextView mTxtTime;

	}

	public class TrackAdapter extends BaseAdapter {
		/**
		 * Only style 1 is bound; for any other value a recycled row keeps its old contents.
		 */
		private int bShowstyle = 1;

		@Override
		public int getCount() {
			return (mTracks == null) ? 0 : mTracks.size();
		}

		@Override
		public Object getItem(int position) {

			// No item object is returned; rows read tracks from mTracks by position.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.list_item_track, null);
				holder.mTxtStartTime = (TextView) convertView
						.findViewById(R.id.start_time);
				holder.mTxtEndTime = (TextView) convertView
						.findViewById(R.id.end_time);
				holder.mTxtIndex = (TextView) convertView
						.findViewById(R.id.index);
				holder.mTxtName = (TextView) convertView.findViewById(R.id.name);
				holder.mTxtTime = (TextView) convertView.findViewById(R.id.time);
				holder.mLine = (View) convertView.findViewById(R.id.line);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Date headers and connector lines compare neighbouring rows, so they group correctly
			// only when same-day tracks sit next to each other in mTracks.
			final MyTrack track = mTracks.get(position);
			if (bShowstyle == 1) {

				// Date header shows on the first row and wherever the day differs from the
				// previous row; days Mon, Mon, Tue give headers on rows 0 and 2.
				if(position == 0)
				{
					holder.mTxtTime.setVisibility(View.VISIBLE);
					holder.mTxtTime.setText(StringFormatUtil.FormatTimeToDate(track.createTime));
				}else
				{
					MyTrack pre = mTracks.get(position-1);
					if(StringFormatUtil.IsTheSameDay(pre.createTime, track.createTime)==true)
					{
						holder.mTxtTime.setVisibility(View.GONE);
					}else
					{
						holder.mTxtTime.setVisibility(View.VISIBLE);
						holder.mTxtTime.setText(StringFormatUtil.FormatTimeToDate(track.createTime));
					}
				}
				
				// Connector line shows only when the next row has the same day, so the last row of
				// each day and of the list has none.
				if(position == mTracks.size()-1)
				{
					holder.mLine.setVisibility(View.GONE);
				}else
				{
					MyTrack next =  mTracks.get(position+1);
					if(StringFormatUtil.IsTheSameDay(track.createTime, next.createTime)==true)
					{
						holder.mLine.setVisibility(View.VISIBLE);
					}else
					{
						holder.mLine.setVisibility(View.GONE);
					}
				}

				// Index is 1-based: position 0 shows "1)".
				holder.mTxtIndex.setText(Integer.toString((position + 1)) + ")");
				holder.mTxtName.setText(track.name);
				holder.mTxtStartTime.setText(GetTime(track.createTime));
				// Duration in milliseconds, divided by 1000 for formatting; a 90,500 ms track
				// becomes 90 seconds.
				Long millSeconds = track.endTime.getTime()
						- track.createTime.getTime();
				holder.mTxtEndTime.setText(StringFormatUtil.formatTimeForTrack(millSeconds/1000,
						TrackActivity.this));
				// Listeners are set again on every bind, because a recycled view would otherwise
				// keep the previous row's captured track.
				convertView
						.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
							@Override
							public void onCreateContextMenu(ContextMenu menu,
									View v, ContextMenu.ContextMenuInfo menuInfo) {
								menu.setHeaderTitle(getString(R.string.manifest));
								Intent intent = new Intent();
								// The id rides in the intent so the selection handler finds the
								// track without needing the row position.
								intent.putExtra("track_id", track.id);
								String strMenu = String
										.format(getString(menuName[0]));
								menu.add(0, menuId[0], 0, strMenu)
										.setIntent(intent);
							}
						});
				convertView.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						v.showContextMenu();
						return true;
					}
				});
				convertView.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						// Fetches the full track by id and keeps it in mTrack for the map-loaded
						// callback, then draws it and hides the list.
						mTrack = mTrackMgr.GetOneMyTrack(track.id);
				     	mMapViewLayout.ShowMyTrack(mTrack);	
					    ShowAnimation();
				
					}});
			} 
			return convertView;
		}

	}

    /**
     * Time of day only, on a 24-hour clock; null gives an empty string.
     */
    private String GetTime(Date time)
    {
    	String strTime ="";
    	if(time==null)
    	{
    		return "";
    	}
    	SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
   	 	strTime =  simpleDateFormat.format(time);
    	return strTime;
    }

    // Formats the end time relative to the start time: time only within a day,
    // otherwise with date (and year when the years differ).
    private String FormatTime(Date startTime, Date endTime)
    {
    	String strTime = "";
    	if(endTime==null || startTime==null)
    	{
    		return "";
    	}
    	// A negative span, where the end comes before the start, yields an empty string.
    	long differ = endTime.getTime() - startTime.getTime();
    	if(differ < 0)
    	{
    		return "";
    	}
    	// Whole days by integer division: 30 hours gives 1, 47 hours gives 1 and 48 hours gives 2.
    	long dayDiffer = differ / 1000 / 60 / 60 / 24;
    	if(dayDiffer <= 1)
    	{
    		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
    		strTime = simpleDateFormat.format(endTime);
    		// Exactly one whole day puts the secondday label before the time.
    		if(dayDiffer != 0 && dayDiffer == 1)
    		{
    			strTime = getString(R.string.secondday) + strTime;
    		}
    	}else
    	{
    		SimpleDateFormat year = new SimpleDateFormat("yyyy");
    		year.format(new Date());
    		String startYear = year.format(startTime);
    		String endYear = year.format(endTime);
    		// Years are compared as formatted strings; differing years add the year to the output
    		// pattern.
    		if(!startYear.equals(endYear))
    		{
    			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy\u5e74MM\u6708dd\u65e5 HH:mm:ss");
    			strTime = simpleDateFormat.format(endTime);
    		}else
    		{
    			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM\u6708dd\u65e5 HH:mm:ss");
    			strTime = simpleDateFormat.format(endTime);
    		}
    	}
    	return strTime;
    }

    private class MyLocationListener implements MyLocator.MyLocationListener
    {
		@Override
		public void onReceiveLocation(MyLocation location) {
			 // Null locations are dropped; the location is stored and the drawing is left to
			 // mainHandler.
			 if(location!=null)
			  {
				  mCurLocation = location;
	                // mainHandler is assigned in onCreate; the check skips posting while it is
	                // still null.
	                if (mainHandler != null) {
	                     mainHandler.sendEmptyMessage(REFRESH_MY_LOC);
	                }
			  }
		}

		@Override
		public void onReceivePoi(MyLocation location) {
			
		}
    	
    }
    private void ShowAnimation()
    {
        // The slide distance is the list's measured width, so before the first layout pass it is 0
        // and nothing visibly moves.
        int  w = mLstTracks.getMeasuredWidth();
        // Hiding slides right by w over 1000 ms, then sets the list GONE when the animation ends.
        if(bListShown == true)
        {
        	bListShown = false;
        	TranslateAnimation animation = new TranslateAnimation(0.0f,w,0.0f,0.0f);
    		animation.setDuration(1000);
    		animation.setAnimationListener(new Animation.AnimationListener(){

    			@Override
    			public void onAnimationEnd(Animation animation) {
    				mLstTracks.setVisibility(View.GONE);
    			}

    			@Override
    			public void onAnimationRepeat(Animation animation) {
    				
    			}

    			@Override
    			public void onAnimationStart(Animation animation) {
    				
    			}});
        	mListLayout.startAnimation(animation);
        }else
        {
        	// Showing makes the list VISIBLE as the animation starts, then slides it from w back
        	// to 0.
        	bListShown = true;
        	TranslateAnimation animation = new TranslateAnimation(w,0.0f,0.0f,0.0f);
    		animation.setDuration(1000);
    		animation.setAnimationListener(new Animation.AnimationListener(){

    			@Override
    			public void onAnimationEnd(Animation animation) {
    				
    			}

    			@Override
    			public void onAnimationRepeat(Animation animation) {
    				
    			}

    			@Override
    			public void onAnimationStart(Animation animation) {
    				mLstTracks.setVisibility(View.VISIBLE);
    			}});
        	mListLayout.startAnimation(animation);
        }
    }
    
    class MyMapLoadedListener implements MyMapViewLayout.MapLoadedListener {
        @Override
        public void onMapLoaded() {
        	 // mTrack is still null here if no row has been tapped yet.
        	 mMapViewLayout.ShowMyTrack(TrackActivity.this.mTrack);	
        }
    }
}
