/*
 * Lists the walking route lines of a WalkingRouteResult in an expandable list. Each group row
 * shows one line's distance and duration, and its children are that line's step instructions.
 * Refresh copies the result's lines into the adapter and redraws the list, which works only after
 * onCreateView has made the adapter. Tapping a group row passes the last refreshed result and that
 * line to the listener set by SetCallback, while tapping its detail area expands or collapses the
 * group. The attached activity supplies the layout inflater and the context used for formatting.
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

import com.baidu.mapapi.search.route.WalkingRouteLine;
import com.baidu.mapapi.search.route.WalkingRouteResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the walking route lines of a {@link WalkingRouteResult}. Use the
 * {@link WalkingFragment#newInstance} factory method to create an instance of
 * this fragment.
 */
public class WalkingFragment extends Fragment {

    /**
     * Set only through SetCallback and cleared in onDetach. While it is null, group taps do
     * nothing.
     */
    private OnFragmentInteractionListener mListener;
    private ExpandableListView mLstWalkingLines;
    private Activity mActivity;
    private MyAdapter mAdapter;
    /**
     * Kept so a group tap can pass the whole result along with the chosen line.
     */
    private WalkingRouteResult mResult;

    public static WalkingFragment newInstance() {
        WalkingFragment fragment = new WalkingFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view;

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_walking, container, false);
        mLstWalkingLines = (ExpandableListView)view.findViewById(R.id.lst_walking);
        mAdapter = new MyAdapter();
        mLstWalkingLines.setAdapter(mAdapter);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The stored activity supplies the adapter's layout inflater and the context for
        // StringFormatUtil.
        mActivity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Requires onCreateView to have run, since the adapter is created there. A null result empties
     * the list, and notifyDataSetChanged makes the list view query counts and rows again.
     */
    public void Refresh(WalkingRouteResult result)
    {
        mResult = result;
        if (result == null)
        {
            mAdapter.SetData(null);
        }
        else
        {
            mAdapter.SetData(result.getRouteLines());
        }
        mAdapter.notifyDataSetChanged();
    }

    public class MyAdapter extends BaseExpandableListAdapter {
        /**
         * The adapter keeps its own list. SetData clears it and then refills it, so the list
         * passed in is not kept.
         */
        List<WalkingRouteLine> mLines = new ArrayList<WalkingRouteLine>();

        public void SetData(List<WalkingRouteLine> result) {
            if (result == null) {
                mLines.clear();
            } else {
                mLines.clear();
                mLines.addAll(result);
            }
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Children are the line's steps, in the order given by getAllStep.
            return mLines.get(groupPosition).getAllStep().get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Positions serve as ids, which hasStableIds declares unstable.
            return childPosition;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // mLines is always non-null because it is assigned at construction and only cleared or
            // refilled. A null line or null step list therefore gives zero children.
            if (mLines != null) {
                return mLines.get(groupPosition) == null ? 0 : mLines
                        .get(groupPosition).getAllStep() == null ? 0 : mLines
                        .get(groupPosition).getAllStep().size();
            } else
                return 0;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            View view;
            ChildHolder holder;

            // A row is inflated only when no convertView is offered. The holder in the tag caches
            // the TextView so a recycled row skips findViewById.
            if (convertView == null) {
                holder = new ChildHolder();
                view = mActivity.getLayoutInflater().inflate(R.layout.list_item_line_child, null);
                holder.mTxt = (TextView) view.findViewById(R.id.text_detail);
                view.setTag(holder);
            }
            else
            {
                view = convertView;
                holder = (ChildHolder) view.getTag();
            }

            // Fetches the step again by position, so a recycled row always shows the instruction
            // for its current slot.
            WalkingRouteLine.WalkingStep step = mLines.get(groupPosition)
                    .getAllStep().get(childPosition);
            holder.mTxt.setText(step.getInstructions());
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            return view;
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

        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            // Declared final so the click listener below captures the line at this position.
            final WalkingRouteLine line = mLines.get(groupPosition);
            GroupHolder holder;
            View view;
            if (convertView == null) {
                holder = new GroupHolder();
                // Group rows reuse the driving list item layout, with their views cached in a
                // GroupHolder.
                view = mActivity.getLayoutInflater().inflate(R.layout.list_item_drivingline, null);
                holder.mLineMark = (ImageView) view
                        .findViewById(R.id.img_line_mark);
                holder.mTxtTime = (TextView) view.findViewById(R.id.text_time);
                holder.mTxtDistance = (TextView) view
                        .findViewById(R.id.text_distance);
                holder.mTxtDetail = (TextView) view
                        .findViewById(R.id.text_detail);
                holder.mLinearDetail = (LinearLayout) view
                        .findViewById(R.id.linear_detail);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (GroupHolder) view.getTag();
            }

            // Set on every bind, because a recycled row may come from any group.
            holder.mLineMark.setImageDrawable(getResources().getDrawable(R.drawable.walk));
            // Raw distance and duration values from the line are turned into display text by
            // StringFormatUtil, using the activity as context.
            int iDistance = line.getDistance();
            holder.mTxtDistance
                    .setText(StringFormatUtil.FormatDistance(iDistance, mActivity));
            int iTime = line.getDuration();
            holder.mTxtTime.setText(StringFormatUtil.FormatTime(iTime, mActivity));
            // Listeners are replaced on each bind, so a recycled row reports its current line. The
            // row tap sends mResult from the last Refresh together with this line.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.SaveResult(mResult, line);
                    }
                }
            });
            // Tapping the detail area toggles this group's expansion based on its current state,
            // instead of selecting the line.
            holder.mLinearDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mLstWalkingLines.isGroupExpanded(groupPosition)) {
                        mLstWalkingLines.collapseGroup(groupPosition);
                    } else {
                        mLstWalkingLines.expandGroup(groupPosition);
                    }
                }
            });
            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Returning true lets child rows receive clicks.
            return true;
        }

        /**
         * Caches the views of one group row in the row's tag, so a reused row skips the lookups.
         */
        public class GroupHolder {
            ImageView mLineMark;
            TextView mTxtTime;
            TextView mTxtDistance;
            TextView mTxtDetail;
            LinearLayout mLinearDetail;
        }

        class ChildHolder {
            TextView mTxt;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }
    }

    public void SetCallback(OnFragmentInteractionListener l)
    {
        mListener = l;
    }

    /**
     * Returns 0 before onCreateView has created the adapter; after that, the number of lines from
     * the last Refresh.
     */
    public int GetLineCount()
    {
        return mAdapter != null ? mAdapter.getGroupCount() : 0;
    }

    /**
     * Implemented by the host to receive the route line the user picked together with the full
     * result.
     */
    public interface OnFragmentInteractionListener {

        void SaveResult(WalkingRouteResult result, WalkingRouteLine line);
    }

}
