/*
 * Shows Baidu transit route search results as an expandable list: each group row is one route line
 * with its transfer text, duration, distance and at most one best-in-class label, and its children
 * are that line's steps. The host calls Refresh with a new result, which hands the lines to the
 * inner adapter; the adapter recomputes the per-line transfer text and the labels in SetData
 * before the list redraws. Tapping a group row passes the whole result and the tapped line to the
 * listener set through SetCallback, while tapping the row's detail strip expands or collapses its
 * steps.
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

import com.baidu.mapapi.search.route.TransitRouteLine;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.dratedor.yijian.manager.MapRouteCacheManager;
import com.dratedor.yijian.mymap.LineInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransitFragment extends Fragment {
    /**
     * Set by SetCallback and cleared in onDetach; group row clicks do nothing while it is null.
     */
    private OnFragmentInteractionListener mListener;
    private ExpandableListView mLstTransitLines;
    private MyAdapter mAdapter;

    /**
     * Captured in onAttach; the adapter inflates its rows through this activity's layout inflater
     * and passes it to the formatters and the child holder.
     */
    private Activity mActivity;
    /**
     * Kept so that a row click can hand the listener the full search result, not only the chosen
     * line.
     */
    private TransitRouteResult mResult;

    public static TransitFragment newInstance() {
        TransitFragment fragment = new TransitFragment();
        return fragment;
    }

    public TransitFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_transit, container, false);


        mLstTransitLines = (ExpandableListView) view.findViewById(R.id.lst_transit);
        // The adapter exists only from here on; Refresh uses it directly, while GetLineCount
        // checks it for null.
        mAdapter = new MyAdapter();
        mLstTransitLines.setAdapter(mAdapter);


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
        mListener = null;
    }

    /**
     * Replaces the listed lines with those of result, or empties the list when result is null,
     * then asks the list to redraw. It uses mAdapter, so onCreateView must have run first.
     */
    public void Refresh(TransitRouteResult result) {
        mResult = result;
        if (result == null) {
            mAdapter.SetData(null);
        } else {
            mAdapter.SetData(result.getRouteLines());
        }
        mAdapter.notifyDataSetChanged();
    }

    public void SetCallback(OnFragmentInteractionListener listener) {
        mListener = listener;
    }

    /**
     * Reports zero until the view, and with it the adapter, has been created.
     */
    public int GetLineCount() {
        return (mAdapter != null) ? mAdapter.getGroupCount() : 0;
    }

    /**
     * Receives the route line the user picked from the list.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives mResult as it stood at the last Refresh, together with the line of the tapped
         * group.
         */
        public void SaveResult(TransitRouteResult result, TransitRouteLine sltLine);
    }


    public class MyAdapter extends BaseExpandableListAdapter {

        /**
         * Lines of the latest result in their search order; group positions index into this list
         * and into both maps below.
         */
        List<TransitRouteLine> mLines = new ArrayList<>();

        private final String SHORT_TIME = "short_time";
        private final String SHORT_DISTANCE = "short_distance";
        private final String LESS_TRANSFER = "less_transfer";
        private final String LESS_WALKING = "less_walking";

        Map<String, Integer> mLineOptimalState = new HashMap<>();//保存各种线路策略对应的索引号.key值有short_time（最短时间）、short_distance（最短距离）、
        // less_transfer（最少换乘次数）、less_walking（最少步行）
        Map<Integer, String> mLineTransferInfo = new HashMap<>();//key为mLines的index，value为对应线路的换乘数、换乘站名等信息

        /**
         * Clears the lines and both maps before loading, so no label or transfer text from an
         * earlier result survives; a null list leaves everything empty. The caller must then call
         * notifyDataSetChanged, as Refresh does.
         */
        public void SetData(List<TransitRouteLine> result) {
            mLines.clear();
            mLineOptimalState.clear();
            mLineTransferInfo.clear();

            if (result != null) {
                mLines.addAll(result);
            }

            CaculateLineOptimalAspect(mLines);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // This returns the step at childPosition of the group.
            return mLines.get(groupPosition).getAllStep().get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // A missing step list counts as zero children, so that line's group opens onto
            // nothing.
            return (mLines == null || mLines.get(groupPosition) == null) ? 0 :
                    ((mLines.get(groupPosition).getAllStep() == null) ? 0 : mLines.get(groupPosition).getAllStep().size());
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
            TransitChildHolderView holder;
            // A recycled row brings its holder in the tag; only a fresh row is inflated and has
            // its views looked up.
            if (view == null) {
                holder = new TransitChildHolderView();
                view = mActivity.getLayoutInflater().inflate(R.layout.list_item_line_child, null);
                holder.mImg = (ImageView) view.findViewById(R.id.img_line_mark);
                holder.mTxt = (TextView) view.findViewById(R.id.text_detail);
                view.setTag(holder);
            } else
                holder = (TransitChildHolderView) view.getTag();

            TransitRouteLine.TransitStep step = mLines.get(groupPosition).getAllStep().get(childPosition);
            holder.BindData(step, mActivity);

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
            return (mLines == null) ? 0 : mLines.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }


        public class GroupHolder {
            TextView mTxtLineInfo;
            TextView mTxtState;
            TextView mTxtTime;
            TextView mTxtDistance;
            LinearLayout mLinearDetail;
        }

        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
            // Final so the click listener below reports exactly this line, not whatever the row
            // shows later.
            final TransitRouteLine line = mLines.get(groupPosition);
            GroupHolder holder;
            if (view == null) {
                holder = new GroupHolder();

                view = mActivity.getLayoutInflater().inflate(R.layout.list_item_transitline, null);
                holder.mTxtLineInfo = (TextView) view.findViewById(R.id.text_line);
                holder.mTxtState = (TextView) view.findViewById(R.id.text_line_state);
                holder.mTxtTime = (TextView) view.findViewById(R.id.text_time);
                holder.mTxtDistance = (TextView) view.findViewById(R.id.text_distance);
                holder.mLinearDetail = (LinearLayout) view.findViewById(R.id.linear_detail);
                view.setTag(holder);
            } else
                holder = (GroupHolder) view.getTag();

            // At most one label is shown, checked in a fixed order: shortest time, then shortest
            // distance, then fewest transfers, then least walking. Example: a line that is best on
            // both time and walking reads only as shortest time.
            boolean bStateShowed = false;
            Integer iPos = mLineOptimalState.get(SHORT_TIME);
            if (iPos != null && iPos == groupPosition) {
                holder.mTxtState.setText(getString(R.string.short_time));
                bStateShowed = true;
            }
            if (!bStateShowed) {
                iPos = mLineOptimalState.get(SHORT_DISTANCE);
                if (iPos != null && iPos == groupPosition) {
                    holder.mTxtState.setText(getString(R.string.short_distance));
                    bStateShowed = true;
                }
            }
            if (!bStateShowed) {
                iPos = mLineOptimalState.get(LESS_TRANSFER);
                if (iPos != null && iPos == groupPosition) {
                    holder.mTxtState.setText(getString(R.string.less_transfer));
                    bStateShowed = true;
                }
            }
            if (!bStateShowed) {
                iPos = mLineOptimalState.get(LESS_WALKING);
                if (iPos != null && iPos == groupPosition) {
                    holder.mTxtState.setText(getString(R.string.less_walking));
                    bStateShowed = true;
                }
            }
            // GONE removes the label space on unmarked lines and also hides a label left over on a
            // recycled row.
            if (bStateShowed)
                holder.mTxtState.setVisibility(View.VISIBLE);
            else
                holder.mTxtState.setVisibility(View.GONE);


            // The transfer text of this line, filled by CaculateLineOptimalAspect.
            holder.mTxtLineInfo.setText(mLineTransferInfo.get(groupPosition));
            int iDistance = line.getDistance();
            holder.mTxtDistance.setText(StringFormatUtil.FormatDistance(iDistance, mActivity));
            int iTime = line.getDuration();
            holder.mTxtTime.setText(StringFormatUtil.FormatTime(iTime, mActivity));


            // Listeners are set again on every bind because a recycled row would otherwise keep
            // the line and position of the row it last showed.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null)
                        mListener.SaveResult(mResult, line);
                }
            });
            // Only the detail strip toggles expansion; a tap elsewhere on the row reports the line
            // to the listener instead.
            holder.mLinearDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mLstTransitLines.isGroupExpanded(groupPosition))
                        mLstTransitLines.collapseGroup(groupPosition);
                    else
                        mLstTransitLines.expandGroup(groupPosition);
                }
            });
            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Ids are just positions, which change whenever SetData loads new lines.
         */
        @Override
        public boolean hasStableIds() {
            return false;
        }


        // A line is marked for an aspect only if it is strictly better than every other line; a
        // lone line is marked for none.
        private void CaculateLineOptimalAspect(List<TransitRouteLine> listRoute) {
            if (listRoute == null || listRoute.isEmpty())
                return;

            for (int pos = 0; pos < listRoute.size(); pos++) {
                TransitRouteLine curLine = listRoute.get(pos);
                int distance = curLine.getDistance();
                int time = curLine.getDuration();
                // Transfer count, transfer text and walking distance come from
                // MapRouteCacheManager.CalculateLineInfo; distance and duration come straight from
                // the route line.
                LineInfo info = MapRouteCacheManager.CalculateLineInfo(curLine);
                int transit = info.transferNo;
                String strLine = info.strTransferInfo;
                int walkingDis = info.walkDistance;

                mLineTransferInfo.put(pos, strLine);
                if (listRoute.size() == 1)
                    break; // a lone line gets its transfer text but no label

                boolean bShortTime = true;
                boolean bShortDistance = true;
                boolean bLessTransfer = true;
                boolean bLessWalking = true;
                for (int i = 0; i < listRoute.size(); i++) {
                    if (i != pos) {
                        TransitRouteLine tmpLine = listRoute.get(i);
                        int tmpDistance = tmpLine.getDistance();
                        if (tmpDistance <= distance)
                            bShortDistance = false;
                        int tmpTime = tmpLine.getDuration();
                        if (tmpTime <= time)
                            bShortTime = false;
                        LineInfo tmpLineinfo = MapRouteCacheManager.CalculateLineInfo(tmpLine);
                        int tmpTransit = tmpLineinfo.transferNo;
                        if (tmpTransit <= transit)
                            bLessTransfer = false;
                        int tmpWalking = tmpLineinfo.walkDistance;
                        if (tmpWalking <= walkingDis)
                            bLessWalking = false;
                    }
                }
                // A flag survives only for a strict best, so at most one position sets each key
                // and no later line overwrites an earlier one.
                if (bShortTime)
                    mLineOptimalState.put(SHORT_TIME, pos);
                if (bShortDistance)
                    mLineOptimalState.put(SHORT_DISTANCE, pos);
                if (bLessTransfer)
                    mLineOptimalState.put(LESS_TRANSFER, pos);
                if (bLessWalking)
                    mLineOptimalState.put(LESS_WALKING, pos);
            }
        }


    }
}
