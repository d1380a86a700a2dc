/*
 * Shows the offline-map city catalogue in four lists: the device's current city, hot cities,
 * search matches and a province-grouped list of all cities. A tap on a row either starts a city
 * download or opens the download manager. The host must call SetOfflineMapMgr after the view
 * exists; it fills shared lists that the adapters hold by reference. Every row's status text comes
 * from GetDownloadState, and a row click passes that text to DownLoad, which chooses the action
 * from it. Typing in the search box swaps the sections for a filtered list, and RefreshStatus lets
 * the host update one city's label in place.
 */
package com.dratedor.yijian;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dratedor.yijian.mymap.OLSearchRecord;
import com.dratedor.yijian.mymap.OLUpdateElement;
import com.dratedor.yijian.mymap.OfflineMapManager;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class CitylistFragment extends Fragment {

	/**
	 * Set in onAttach. onCreateView and the adapters use it, so they rely on attachment having
	 * happened first.
	 */
	private Activity mActivity;
	private ExpandInfoAdapter mAdapterWhole;
	private MyAdapter mAdapterHotcity;
	private MyAdapter mAdapterCurCity;
	private MyAdapter mAdapterMatchedcity;
	
	private MyExpandableListview mLstWhole;
	private MyListView mLstHotcity;
	private MyListView mLstMatchedCity;
	private MyListView mLstCurCity;
	private LinearLayout mLayoutCurrentCity;
	private LinearLayout mLayoutWhole;
	private LinearLayout mLayoutHotcity;
	private EditText mEditSeatch;
	private Button mBtnSearch;
	
	private ArrayList<OLSearchRecord> mMatchedCities = new ArrayList<OLSearchRecord>();
	/**
	 * The hot-city and all-city lists are handed to their adapters by reference, so
	 * SetOfflineMapMgr refills them in place and only needs notifyDataSetChanged. mAllcities is
	 * also the source that the search filters.
	 */
	private ArrayList<OLSearchRecord> mHotcities = new ArrayList<OLSearchRecord>();
	private ArrayList<OLSearchRecord> mAllcities = new ArrayList<OLSearchRecord>();
	/**
	 * Stays null until SetOfflineMapMgr runs, and GetDownloadState dereferences it without a
	 * check. No rows exist to bind until SetOfflineMapMgr has filled the lists, which happens
	 * after this is set.
	 */
	private OfflineMapManager mOfflineMapMgr;
	private OnCitylistFragmentListener mListener;

	private MainApplication mApp;
	
	public static CitylistFragment newInstance() {
		CitylistFragment fragment = new CitylistFragment();
		return fragment;
	}

	public CitylistFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_citylist, container,
				false);

		// mActivity comes from onAttach, which runs before onCreateView.
		mApp = (MainApplication)mActivity.getApplication();
		
		mLayoutCurrentCity = (LinearLayout)view.findViewById(R.id.linear_current_city);
		mLstCurCity = (MyListView)view.findViewById(R.id.lst_cur_city);
		// The current-city section starts hidden when no located city name is known;
		// SetOfflineMapMgr can show it later.
		if(mApp==null || mApp.mMyLocation==null || mApp.mMyLocation.city==null || mApp.mMyLocation.city.isEmpty())
		{
			mLayoutCurrentCity.setVisibility(View.GONE);
		}
		mAdapterCurCity = new MyAdapter();
		mLstCurCity.setAdapter(mAdapterCurCity);
		
		mLstMatchedCity = (MyListView)view.findViewById(R.id.lst_match_city);
		mAdapterMatchedcity = new MyAdapter();
		mLstMatchedCity.setAdapter(mAdapterMatchedcity);
		
		mLayoutHotcity = (LinearLayout)view.findViewById(R.id.linear_hot_city);
		mLstHotcity = (MyListView) view.findViewById(R.id.lst_hot_city);
		mAdapterHotcity = new MyAdapter();
		mAdapterHotcity.SetData(mHotcities);
		mLstHotcity.setAdapter(mAdapterHotcity);

		mLayoutWhole = (LinearLayout)view.findViewById(R.id.linear_whole);
		mLstWhole = (MyExpandableListview) view.findViewById(R.id.lst_whole);
		mAdapterWhole = new ExpandInfoAdapter();
		mAdapterWhole.SetData(mAllcities);
		mLstWhole.setAdapter(mAdapterWhole);
		
		mEditSeatch = (EditText)view.findViewById(R.id.actv_search);
		// Every edit to the search box goes through Watcher, which filters as the user types.
		mEditSeatch.addTextChangedListener(new Watcher());
		mBtnSearch = (Button)view.findViewById(R.id.btn_search);
		// The button stays hidden because filtering needs no explicit submit.
		mBtnSearch.setVisibility(View.GONE);
		return view;
	}

	
	/**
	 * Recomputes the status text on the calling thread and posts only the setText to the UI
	 * thread.
	 */
	public void RefreshStatus(int cityId)
	{
		try{
			// Each list's status label carries its city id as a tag (set in the adapters), so
			// findViewWithTag reaches the row now on screen; a scrolled-off row yields null and is
			// skipped. The four lists are tried separately so a failure in one still updates the
			// others.
			final TextView state = (TextView) mLstCurCity.findViewWithTag(cityId);
			final String strState = GetDownloadState(cityId);
			mActivity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if(state!=null)
						state.setText(strState);	
				}});
					
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}

		try{
			final TextView state = (TextView) mLstHotcity.findViewWithTag(cityId);
			final String strState = GetDownloadState(cityId);
			mActivity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if(state!=null)
						state.setText(strState);	
				}});
					
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		try{
			final TextView state = (TextView) mLstMatchedCity.findViewWithTag(cityId);
			final String strState = GetDownloadState(cityId);
			mActivity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if(state!=null)
						state.setText(strState);	
				}});
					
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		try{
			final TextView state = (TextView) mLstWhole.findViewWithTag(cityId);
			final String strState = GetDownloadState(cityId);
			mActivity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if(state!=null)
						state.setText(strState);	
				}});
					
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}
	
	/**
	 * The listener receives download starts and requests to open the download manager. onDetach
	 * clears it, so it must be set again after reattaching.
	 */
	public void SetCallBack(OnCitylistFragmentListener listener)
	{
		mListener = listener;
	}
	
	/**
	 * onDownload fires only after StartDownload succeeds. onShowDownloadMgrFragment fires when a
	 * tapped row's label is neither of the two download prompts.
	 */
	public interface OnCitylistFragmentListener {
		void onShowDownloadMgrFragment();
		void onDownload(int cityId);
	}
	
	/**
	 * Must run after onCreateView, since it writes to the layout and adapters created there. The
	 * current-city section is shown only when SearchCity returns exactly one record for the
	 * located city name; zero or several matches hide it. A null list from the manager leaves the
	 * matching list empty rather than keeping old entries.
	 */
	public void SetOfflineMapMgr(OfflineMapManager offlineMapMgr)
	{
		mOfflineMapMgr = offlineMapMgr;
		
		if(mApp!=null && mApp.mMyLocation!=null && mApp.mMyLocation.city!=null && !mApp.mMyLocation.city.isEmpty())
		{
			ArrayList<OLSearchRecord> result = mOfflineMapMgr.SearchCity(mApp.mMyLocation.city);
			if(result!=null && result.size()==1)
			{
				mLayoutCurrentCity.setVisibility(View.VISIBLE);
				mAdapterCurCity.SetData(result);
				mAdapterCurCity.notifyDataSetChanged();
			}else
			{
				mLayoutCurrentCity.setVisibility(View.GONE);;
			}
		}
		
		mHotcities.clear();
		ArrayList<OLSearchRecord> data = mOfflineMapMgr.GetHotCityList();
		if(data!=null)
			mHotcities.addAll(data);
		mAdapterHotcity.SetData(mHotcities);
		mAdapterHotcity.notifyDataSetChanged();
		
		mAllcities.clear();
		 data = mOfflineMapMgr.GetOfflineCityList();
		if(data!=null)
			mAllcities.addAll(data);
		mAdapterWhole.SetData(mAllcities);
		mAdapterWhole.notifyDataSetChanged();
	}

	/**
	 * Maps the manager's update record for a city to the label shown in its row; a city with no
	 * record gets the plain download prompt. Status 1 shows the downloading text plus a
	 * percentage, e.g. ratio 42 appends ": 42%", but ratio 100 shows the already-downloaded text
	 * instead. Status 4 and any unlisted status consult the update flag; an unlisted status
	 * without an update yields the empty string.
	 */
	private String GetDownloadState(int cityId) {
		String strState = "";
		OLUpdateElement updateInfo = mOfflineMapMgr.GetUpdateInfo(cityId);
		if (updateInfo == null) {
			strState = getString(R.string.download);
		} else {
			switch (updateInfo.status) {
			case 0:
				strState = getString(R.string.download_update);
				break;
			case 1:
				strState = getString(R.string.downloading)
						+ String.format(": %d%%", updateInfo.ratio);
				if (updateInfo.ratio == 100) {
					strState = getString(R.string.already_download);
				}
				break;
			case 2:
				strState = getString(R.string.wait);
				break;
			case 3:
				strState = getString(R.string.paused);
				break;
			case 4:
				if (updateInfo.update) {
					strState = getString(R.string.download_update);
				} else {
					strState = getString(R.string.already_download);
				}
				break;
			case 5:
				strState = mActivity.getString(R.string.md5_error);
				break;
			case 6:
				strState = mActivity.getString(R.string.net_error);
				break;
			case 7:
				strState = mActivity.getString(R.string.read_error);
				break;
			case 8:
				strState = mActivity.getString(R.string.wifi_error);
				break;
			case 9:
				strState = mActivity.getString(R.string.data_miss);
				break;
			
			default:
				if (updateInfo.update) {
					strState = getString(R.string.download_update);
				}
				break;
			}
		}
		return strState;
	}

	/**
	 * Chooses the action from the tapped label's text, so that text must equal the download or
	 * download_update string exactly for a download to start. With no network it only shows a
	 * toast, and it does nothing until the manager is set.
	 */
	private void DownLoad(final TextView view,String state,int cityId,int cityType)
	{
		if(mOfflineMapMgr==null)
			return;
		if(mApp.mNetWorkType==MainApplication.NetWorkType.NO_NET_WORK)
		{
			Toast.makeText(mApp, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
		}else
		{
			if(state.equals(getString(R.string.download)) || state.equals(getString(R.string.download_update)))
			{
				mOfflineMapMgr.Remove(cityId);
				// The listener is told and the label refreshed only when StartDownload reports
				// success; otherwise the label keeps its old text.
				if (mOfflineMapMgr.StartDownload(cityId)) {
					if(mListener!=null)
						mListener.onDownload(cityId);
					final String status = GetDownloadState(cityId);
					mActivity.runOnUiThread(new Runnable(){
						@Override
						public void run() {
							view.setText(status);	
						}});
				}
			}else
			{
				// cityType 1 is a province entry that only groups child cities
				if (mListener!=null && cityType!=1) {
					mListener.onShowDownloadMgrFragment();
				}
			}
		}
	}
	
	/**
	 * Returns null for a null, empty or whitespace-only key, and otherwise a possibly empty list.
	 * Pattern.quote makes the key match literally, and find() accepts it anywhere in the name,
	 * case-sensitively: key " ab " trims to "ab" and matches "Cabo" but not "AB". Entries of type
	 * 1 are never matched themselves; their child cities are searched instead.
	 */
	private ArrayList<OLSearchRecord> CalculateMatchItems(String key) {
		ArrayList<OLSearchRecord> lstMatches = null;
		if (key == null || key.isEmpty())
			return lstMatches;
		
		lstMatches = new ArrayList<OLSearchRecord>();
		key = key.trim();
		if (key.length() == 0)
			return null;

		Pattern p = Pattern.compile(Pattern.quote(key));
		
		if(mAllcities!=null)
		{
			for(OLSearchRecord rec:mAllcities)
			{
				if(rec.cityType==1)
				{
					if(rec.childCities!=null)
					{
						for(OLSearchRecord child:rec.childCities)
						{
							String desName = child.cityName;
							if (p.matcher(desName).find())
								lstMatches.add(child);
						}
					}
				}else
				{
					String desName = rec.cityName;
					if (p.matcher(desName).find())
						lstMatches.add(rec);
				}
			}
		}
		
	    return lstMatches;
	}
	
	/**
	 * Does all the filtering in onTextChanged; the other two callbacks are empty.
	 */
	class Watcher implements TextWatcher {  
	    @Override  
	    public void afterTextChanged(final Editable arg0) {  
	    }  
	  
	    @Override  
	    public void beforeTextChanged(CharSequence s, int start, int count,  
	            int after) {  
	    }  
	  
	    @Override  
	    public void onTextChanged(final CharSequence s, int start, int before,  
	            final int count) {  
	    	getActivity().runOnUiThread(new Runnable(){
				@Override
				public void run() {
					String key= s.toString();
					key = key.trim();
					// Whitespace-only text counts as empty. The match list is hidden, and each
					// browse section reappears only if its adapter has rows, so a current-city
					// section with no data stays hidden.
					if(s.length()<=0 || key.length()<=0)
					{
						mLstMatchedCity.setVisibility(View.GONE);
						if(mAdapterCurCity.getCount()>0)
							mLayoutCurrentCity.setVisibility(View.VISIBLE);
						if(mAdapterHotcity.getCount()>0)
							mLayoutHotcity.setVisibility(View.VISIBLE);
						if(mAdapterWhole.getGroupCount()>0)
							mLayoutWhole.setVisibility(View.VISIBLE);
					}else
					{
						// CalculateMatchItems may return null; the adapter then reports zero rows,
						// so the match list is shown empty.
						ArrayList<OLSearchRecord> records = CalculateMatchItems(s.toString());  
						mAdapterMatchedcity.SetData(records);
						mAdapterMatchedcity.notifyDataSetChanged();	
						mLstMatchedCity.setVisibility(View.VISIBLE);
						mLayoutCurrentCity.setVisibility(View.GONE);
						mLayoutHotcity.setVisibility(View.GONE);
						mLayoutWhole.setVisibility(View.GONE);
					}
				}
	    	});
	    }  
		  
	}

	/**
	 * Cached on each row view via setTag so recycled rows skip findViewById. The state label
	 * carries a separate tag of its own, the city id.
	 */
	public class ViewHolder {
		public TextView mTxtCity;
		public TextView mTxtState;
	}

	
	/**
	 * Flat list of city rows; a null mDatas gives zero rows.
	 */
	class MyAdapter extends BaseAdapter {
		ArrayList<OLSearchRecord> mDatas;

		public void SetData(ArrayList<OLSearchRecord> data) {
			mDatas = data;
		}

		@Override
		public int getCount() {
			return mDatas == null ? 0 : mDatas.size();
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public Object getItem(int pos) {
			return null;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup group) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mActivity.getLayoutInflater().inflate(R.layout.list_item_offlinemap,null);

				holder.mTxtCity = (TextView) convertView.findViewById(R.id.text_city);
				holder.mTxtState = (TextView) convertView.findViewById(R.id.text_state);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final TextView stateView = holder.mTxtState;
			final OLSearchRecord record = mDatas.get(position);
			// The label's tag is reset on every bind, so RefreshStatus finds a recycled row by the
			// new city's id rather than the old one.
			holder.mTxtState.setTag(record.cityID);
			holder.mTxtCity.setText(record.cityName);
			String strState = GetDownloadState(record.cityID);
			holder.mTxtState.setText(strState);
			
			// A new listener is attached on each bind so the click uses this position's record.
			// The label text is read at click time, so a status changed later by RefreshStatus
			// decides the action.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DownLoad(stateView,stateView.getText().toString(),record.cityID,record.cityType);
				}
			});

			return convertView;
		}
	}

	/**
	 * Groups are the top-level entries of mAllcities, and children come from each group's
	 * childCities.
	 */
	public class ExpandInfoAdapter extends BaseExpandableListAdapter {
		ArrayList<OLSearchRecord> mDatas;

		public void SetData(ArrayList<OLSearchRecord> data) {
			mDatas = data;
		}
		
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return mDatas.get(groupPosition).childCities.get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// A null list, a null group or a null childCities all count as zero children.
			return mDatas==null ? 0 : mDatas.get(groupPosition)==null ? 0 : mDatas.get(groupPosition).childCities==null ? 0 : mDatas.get(groupPosition).childCities.size();
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mActivity.getLayoutInflater().inflate(R.layout.list_item_offlinemap,null);

				holder.mTxtCity = (TextView) convertView.findViewById(R.id.text_city);
				holder.mTxtState = (TextView) convertView.findViewById(R.id.text_state);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final TextView stateView = holder.mTxtState;
			final OLSearchRecord record = mDatas.get(groupPosition).childCities.get(childPosition);
			holder.mTxtState.setTag(record.cityID);
			holder.mTxtCity.setText(record.cityName);
			String strState = GetDownloadState(record.cityID);
			holder.mTxtState.setText(strState);
			
			final ViewHolder clickHolder = holder;
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DownLoad(stateView,clickHolder.mTxtState.getText().toString(),record.cityID,record.cityType);
				}
			});

			return convertView;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return mDatas.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return mDatas==null ? 0 : mDatas.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public class GroupHolder {
			TextView mTxtCity;
			TextView mTxtState;
			ImageView mImgGroupMark;
		}

		@Override
		public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView,
				ViewGroup parent) {
			GroupHolder holder;
			if (convertView == null) {
				holder = new GroupHolder();
				convertView = mActivity.getLayoutInflater().inflate(R.layout.list_item_citylist_group,null);

				holder.mTxtCity = (TextView) convertView.findViewById(R.id.text_city);
				holder.mTxtState = (TextView) convertView.findViewById(R.id.text_state);
				holder.mImgGroupMark = (ImageView)convertView.findViewById(R.id.img_group_mark);
				convertView.setTag(holder);
			} else {
				holder = (GroupHolder) convertView.getTag();
			}

			
			final OLSearchRecord record = mDatas.get(groupPosition);
			holder.mTxtState.setTag(record.cityID);
			holder.mTxtCity.setText(record.cityName);
			final TextView stateView = holder.mTxtState;
			
			// Type 1 groups hide the status label and act as expanders. Because the row consumes
			// the click itself, expansion is toggled here by hand, and the icon reflects the state
			// at bind time.
			if(record.cityType==1)
			{
				holder.mTxtState.setVisibility(View.INVISIBLE);
				holder.mImgGroupMark.setVisibility(View.VISIBLE);
				holder.mImgGroupMark.setImageDrawable(null);
				
				 if (isExpanded) {
		    	    holder.mImgGroupMark.setImageDrawable(getResources().getDrawable(R.drawable.expander_close_holo_light));
		        } else {
		    	    holder.mImgGroupMark.setImageDrawable(getResources().getDrawable(R.drawable.expander_open_holo_light));
		        }
				 convertView.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View view) {
						if(isExpanded)
							mLstWhole.collapseGroup(groupPosition);
						else
							mLstWhole.expandGroup(groupPosition);
					}});
			}else
			{
				// Other groups are downloadable cities; their label and click work as in
				// MyAdapter.
				holder.mTxtState.setVisibility(View.VISIBLE);
				holder.mImgGroupMark.setVisibility(View.INVISIBLE);
				String strState = GetDownloadState(record.cityID);
				holder.mTxtState.setText(strState);
				
				final GroupHolder clickHolder = holder;
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DownLoad(stateView,clickHolder.mTxtState.getText().toString(),record.cityID,record.cityType);
					}
				});
			}
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		/**
		 * Ids are positions, which change when the data is refilled, so they are reported as
		 * unstable.
		 */
		@Override
		public boolean hasStableIds() {
			return false;
		}
	}

}
