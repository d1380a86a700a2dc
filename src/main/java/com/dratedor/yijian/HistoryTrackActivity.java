/*
 * Shows the saved tracks from the application's shared MyTrackManager in a list, grouped under
 * date headers, and lets the user open or delete a track. onCreate reads the list once into
 * mTracks and binds TrackAdapter, which reads that outer field on every getView call. A long press
 * on a row builds a context menu whose item carries the track id in an Intent.
 * onContextItemSelected reads that id back, deletes the track through the manager, re-reads
 * mTracks and notifies the adapter. Tapping a row starts TrackActivity with the same "track_id"
 * extra.
 */
package com.dratedor.yijian;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dratedor.yijian.manager.ActionBarManager;
import com.dratedor.yijian.manager.MyTrackManager;
import com.dratedor.yijian.mymap.MyTrack;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class HistoryTrackActivity extends BaseActivity{
	private ListView mLstTracks = null;
	private TrackAdapter mAdapter = null;
	private List<MyTrack> mTracks;
	private MyTrackManager mTrackMgr = null;
	/**
	 * menuId and menuName are parallel arrays: index 0 pairs item id 1, which
	 * onContextItemSelected switches on, with the delete label shown in the menu.
	 */
	private int[] menuId =
	{
			1
	};
	private int[] menuName =
	{
			R.string.delete
	};

	@Override
	protected void onCreate(Bundle savedInstance)
	{
		super.onCreate(savedInstance);
		setContentView(R.layout.activity_historytrack);
		ActionBarManager.SetMyActionBar(this);
		ActionBarManager.SetDisplayHomeAsUpEnabled(this, true,
				new ActionBarManager.OnBackButtonClickListener() {
					@Override
					public void onClicked() {
						finish();
					}
				});
		ActionBarManager.SetTitle(HistoryTrackActivity.this, R.string.history_track);
		mLstTracks = (ListView)findViewById(R.id.list_tracks);
		mTrackMgr = (((MainApplication)getApplication()).mMyTrackManager);
		// The list is read here and re-read only after a delete made in this activity.
		mTracks = mTrackMgr.GetMyTracks(true);
		mAdapter = new TrackAdapter();
		mLstTracks.setAdapter(mAdapter);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return true;
	}


	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent = item.getIntent();
		// The id comes from the Intent attached in onCreateContextMenu; -1 is the fallback when
		// the extra is absent.
		long id = intent.getLongExtra("track_id", -1);
		switch(item.getItemId())
		{
		case 1:
			//删除选中行
			mTrackMgr.DeleteOneMyTrack(id);
			// Reassigning the field is enough, because TrackAdapter reads mTracks directly instead
			// of keeping its own copy; notifyDataSetChanged then rebinds the rows, which also
			// recomputes the date headers.
			mTracks = mTrackMgr.GetMyTracks(true);
			mAdapter.notifyDataSetChanged();
			break;
		}
		return true;
	}

	public void onResume() {
		super.onResume();
	}
	
	public void onStop() {
		super.onStop();
	}
	
	public void onPause() {
		super.onPause();
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Formats only the time of day, such as 14:05:09; a null date gives an empty string, so the
	 * row shows blank instead of throwing.
	 */
	private String GetTime(Date date)
	{
		String strTime ;
		if(date == null)
		{
			strTime="";
		}else
		{
			SimpleDateFormat defaultDate = new SimpleDateFormat("HH:mm:ss");
			strTime = defaultDate.format(date);
		}
		return strTime;
		
	}
	
	/**
	 * Labels endDate by its distance from startDate; a null date or a negative gap gives an empty string.
	 * days counts whole 24-hour periods, so a 5-hour gap gives 0 and only the time, while a
	 * 30-hour gap gives 1 and the time prefixed with the secondday string.
	 */
	private String FormatTime(Date startDate,Date endDate)
	{
		String strTime;
		 
        if(endDate == null || startDate == null)
        {
        	strTime="";
        }else
        {
        	long start = startDate.getTime();
        	long end = endDate.getTime();
        	long diff;
        	diff = end - start;
        	
        	if(diff< 0 ){
        		strTime="";
        	}else
        	{
        		long days = diff/1000/60/60/24;  
        		SimpleDateFormat defaultDate;
        		if(days <= 1)
        		{
        			 defaultDate = new SimpleDateFormat("HH:mm:ss");
        			 strTime = defaultDate.format(endDate);
        			 if(days == 0)
        			 {
        			
        			 }else if(days == 1)
        			 {
        				 strTime = getString(R.string.secondday) + strTime;
        			 }
             	}
        		else
        		{
        			// For gaps over one day, the year of startDate is compared with the year of endDate:
        			// the same year drops the year from the pattern, different years keep it.
        			SimpleDateFormat df2 = new SimpleDateFormat("yyyy");
        			Date now = new Date();
        			String yearNow = df2.format(now);
        			String yearLast = df2.format(startDate);
        			String yearTime = df2.format(endDate);
        			
        			if(!yearLast.equals(yearTime)){
        				defaultDate = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
        				strTime = defaultDate.format(endDate);
        			}else{
        				defaultDate = new SimpleDateFormat("MM月dd日 HH:mm:ss");
        				strTime = defaultDate.format(endDate);
        			}
        		}
        }
    }  
    return strTime;  
	}
	
	
     /**
      * Holds a row's TextViews in the view's tag, so a recycled row skips the findViewById
      * lookups.
      */
     class ViewHolder
	{
			TextView mTxtTime;
			TextView mTxtIndex;
			TextView mTxtName;
			TextView mTxtStartTime;
			TextView mTxtEndTime;
	}
	
	public class TrackAdapter extends BaseAdapter
	{
		/**
		 * Rows are bound only while this is 1; it is never reassigned in this class.
		 */
		private  int bShowstyle= 1;
		@Override
		public int getCount() {
			return mTracks == null ? 0: mTracks.size();
		}

		@Override
		public Object getItem(int pos) {
			// Callers must index mTracks themselves; getItemId returns the position, not the track
			// id, which menus and clicks take from the track itself.
			return null;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View conertView, ViewGroup group) {

			ViewHolder holder;

			if (conertView == null)
			{
				holder = new ViewHolder();				
				conertView = getLayoutInflater().inflate(R.layout.list_item_track,
						null);
				holder.mTxtStartTime = (TextView)conertView.findViewById(R.id.start_time);
				holder.mTxtEndTime = (TextView)conertView.findViewById(R.id.end_time);
				holder.mTxtIndex = (TextView)conertView.findViewById(R.id.index);
				holder.mTxtName = (TextView)conertView.findViewById(R.id.name);
				holder.mTxtTime = (TextView)conertView.findViewById(R.id.time);
				conertView.setTag(holder);
			} else
			{
				holder = (ViewHolder) conertView.getTag();
			}

			final MyTrack track = mTracks.get(pos);
			if(bShowstyle == 1)
			{
				// A header shows for the first row and for any row whose createTime falls on a
				// different day than the row above. Rows dated Mon, Mon, Tue therefore show
				// headers on rows 0 and 2 only, so one day's tracks must be adjacent for the
				// grouping to read correctly.
				if(pos == 0){
					//第一条记录或 与上一条记录不在同一天
					holder.mTxtTime.setVisibility(View.VISIBLE);
					holder.mTxtTime.setText(StringFormatUtil.FormatTimeToDate(track.createTime));
				}else
				{
					MyTrack t = mTracks.get(pos-1);
				 if( StringFormatUtil.IsTheSameDay(t.createTime,track.createTime))
				 {
					 holder.mTxtTime.setVisibility(View.GONE);
				 }else
				 {
					 holder.mTxtTime.setVisibility(View.VISIBLE);
					 holder.mTxtTime.setText(StringFormatUtil.FormatTimeToDate(track.createTime));
				 }
				}
				
				// The index is 1-based: position 0 shows "1)".
				holder.mTxtIndex.setText(Integer.toString(pos+1)+")");
				holder.mTxtName.setText(track.name);
				holder.mTxtStartTime.setText(GetTime(track.createTime));
				// The duration is in milliseconds, and a null createTime gives 0. It is divided by
				// 1000 before formatting, so 90500 ms is shown as 90 seconds.
				Long millSeconds = track.createTime == null ? 0L : track.endTime.getTime() - track.createTime.getTime();
				holder.mTxtEndTime.setText(StringFormatUtil.formatTimeForTrack(millSeconds/1000,HistoryTrackActivity.this));
			
				// Listeners are attached again on every bind because the row view may be recycled
				// from another position. The anonymous classes capture this row's final track, so
				// a listener left from an earlier bind would act on the wrong track.
				conertView
						.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
							@Override
							public void onCreateContextMenu(ContextMenu menu,
									View v, ContextMenu.ContextMenuInfo menuInfo) {
								menu.setHeaderTitle(getString(R.string.manifest)); // 长按弹出菜单标题
								
								Intent intent = new Intent();
								intent.putExtra("track_id", track.id );
								
								String strMenu = null;	
								// With no format arguments this returns the resource text
								// unchanged.
								strMenu = String.format(getString(menuName[0] ));
								menu.add(0, menuId[0], 0, strMenu).setIntent(intent);
							}
						});
			
				// The long press opens the context menu directly; returning true consumes the
				// event, so no click follows it.
				conertView.setOnLongClickListener(new View.OnLongClickListener()
				{
					@Override
					public boolean onLongClick(View v)
					{
						v.showContextMenu();
						return true;
					}
				});
				
				conertView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Intent intent = new Intent();
						// The id travels in the same "track_id" extra that the delete menu uses.
						intent.putExtra("track_id", track.id );
						intent.setClass(HistoryTrackActivity.this, TrackActivity.class);
						startActivityForResult(intent, 24);
					}
				});
			}
			return conertView;
		}
	}

}
