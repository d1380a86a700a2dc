/*
 * Shows the driving routes of a Baidu route search as an expandable list: one group per route with
 * its distance and time, and that route's steps as children. The host pushes a new result through
 * Refresh, which copies the route lines into the adapter and redraws the list. Tapping a group
 * passes the full result and that route to the callback set with SetCallback, while the group's
 * detail area expands or collapses its steps. Refresh relies on onCreateView having created the
 * adapter, and rows are inflated with the activity saved in onAttach.
 */
package com.dratedor.yijian;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.search.route.DrivingRouteLine;
import com.baidu.mapapi.search.route.DrivingRouteResult;

import java.util.ArrayList;
import java.util.List;

public class DrivingFragment extends Fragment {

	private OnFragmentInteractionListener mListener;

	private ExpandableListView mLstDrivingLines;
	private MyAdapter mAdapter;
	/**
	 * Kept so that a route tap can hand back the whole search result together with the chosen
	 * line.
	 */
	private DrivingRouteResult mResult = null;// 保存当前的routeresult

	private Activity mActivity;

	public static DrivingFragment newInstance() {
		DrivingFragment fragment = new DrivingFragment();
		return fragment;
	}

	public DrivingFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_driving, container,
				false);

		mLstDrivingLines = (ExpandableListView) view
				.findViewById(R.id.lst_driving);
		mAdapter = new MyAdapter();
		mLstDrivingLines.setAdapter(mAdapter);

		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		mActivity = activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Drops the callback on detach, so taps after that reach no listener.
		mListener = null;
	}

	/**
	 * Must run after onCreateView, since mAdapter is created there; a null result empties the
	 * list.
	 */
	public void Refresh(DrivingRouteResult pResult) {
		mResult = pResult;
		if (pResult == null) {
			mAdapter.SetDate(null);
		} else {
			mAdapter.SetDate(pResult.getRouteLines());
		}
		mAdapter.notifyDataSetChanged();
	}

	public interface OnFragmentInteractionListener {
		void SaveResult(DrivingRouteResult pResult, DrivingRouteLine pLine);
	}

	public void SetCallback(OnFragmentInteractionListener pLst) {
		mListener = pLst;
	}

	public int GetLineCount() {
		// Returns 0 before the view exists, while there is no adapter yet.
		return mAdapter != null ? mAdapter.getGroupCount() : 0;
	}

	/**
	 * 适配器
	 * 
	 */
	public class MyAdapter extends BaseExpandableListAdapter {
		List<DrivingRouteLine> mLines = new ArrayList<DrivingRouteLine>();

		/**
		 * Copies the lines into the adapter's own list, so later changes to the caller's list
		 * don't affect it; the caller still has to notify the adapter.
		 */
		public void SetDate(List<DrivingRouteLine> pResult) {
			if (pResult == null) {
				mLines.clear();
			} else {
				mLines.clear();
				mLines.addAll(pResult);
			}
		}

		public Object getChild(int groupPosition, int childPosition) {
			List<DrivingRouteLine.DrivingStep> steps = mLines.get(groupPosition).getAllStep();
			return steps == null ? null : steps.get(childPosition);
		}

		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		/**
		 * Returns the route's step count, or 0 when the route or its step list is null.
		 */
		public int getChildrenCount(int groupPosition) {
			return mLines != null
					&& mLines.get(groupPosition) != null
					&& mLines.get(groupPosition).getAllStep() == null ? 0
					: (mLines == null || mLines.get(groupPosition) == null
							|| mLines.get(groupPosition).getAllStep() == null ? 0
							: mLines.get(groupPosition).getAllStep().size());
		}

		class ChildHolder {
			TextView mTxt;
		}

		@Override
		public View getChildView(final int groupPosition,
				final int childPosition, boolean isLastChild, View view,
				ViewGroup viewGroup) {
			ChildHolder holder;
			// A recycled row is reused with its holder; only new rows are inflated and tagged.
			if (view == null) {
				holder = new ChildHolder();
				view = mActivity.getLayoutInflater().inflate(
						R.layout.list_item_line_child, null);

				holder.mTxt = (TextView) view.findViewById(R.id.text_detail);

				view.setTag(holder);
			} else
				holder = (ChildHolder) view.getTag();
			final DrivingRouteLine.DrivingStep step = mLines.get(groupPosition)
					.getAllStep().get(childPosition);
			// Each child row shows the instruction text of one step.
			holder.mTxt.setText(step.getInstructions());

			// An empty listener makes the row clickable, so it takes taps itself and does nothing
			// with them.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
				}
			});

			return view;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {

			return true;
		}

		@Override
		public boolean hasStableIds() {
			// IDs are positions, so they change whenever Refresh replaces the lines.
			return false;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return mLines.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return mLines == null ? 0 : mLines.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public class GroupHolder {
			ImageView mLineMark;
			TextView mTxtTime;
			TextView mTxtDistance;
			TextView mTxtDetail;
			LinearLayout mLinearDetail;
		}

		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			GroupHolder holder;
			final DrivingRouteLine line = mLines.get(groupPosition);
			if (convertView == null) {
				holder = new GroupHolder();
				convertView = mActivity.getLayoutInflater().inflate(
						R.layout.list_item_drivingline, null);

				holder.mLineMark = (ImageView) convertView
						.findViewById(R.id.img_line_mark);
				holder.mTxtTime = (TextView) convertView
						.findViewById(R.id.text_time);
				holder.mTxtDistance = (TextView) convertView
						.findViewById(R.id.text_distance);
				holder.mTxtDetail = (TextView) convertView
						.findViewById(R.id.text_detail);
				holder.mLinearDetail = (LinearLayout) convertView
						.findViewById(R.id.linear_detail);

				convertView.setTag(holder);
			} else
				holder = (GroupHolder) convertView.getTag();

			// Every route row shows the same car icon.
			holder.mLineMark
					.setImageDrawable(getResources().getDrawable(R.drawable.car));

			int iDistance;
			iDistance = line.getDistance();
			// Distance and duration come straight from the route line and are formatted by
			// StringFormatUtil with the activity as context.
			holder.mTxtDistance.setText(StringFormatUtil.FormatDistance(
					iDistance, mActivity));

			int iTime;
			iTime = line.getDuration();
			holder.mTxtTime.setText(StringFormatUtil.FormatTime(iTime,
					mActivity));

			// Listeners are set on every bind, not only on inflation, because a recycled row may
			// now show a different route.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null) {
						mListener.SaveResult(mResult, line);
					}
				}
			});

			// The detail area toggles the group itself, checking its current expanded state on
			// each tap.
			holder.mLinearDetail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mLstDrivingLines.isGroupExpanded(groupPosition)) {
						mLstDrivingLines.collapseGroup(groupPosition);
					} else {
						mLstDrivingLines.expandGroup(groupPosition);
					}
				}
			});

			return convertView;
		}
	}

}
