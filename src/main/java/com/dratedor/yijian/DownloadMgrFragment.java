/*
 * Shows offline-map downloads in two lists: one for downloads still in progress and one for
 * finished downloads. The data comes from an OfflineMapManager. A REFRESH_LIST message, handled on
 * the main thread, reads every record from the manager, splits the records between the two
 * adapters and hides whichever section is empty. Each adapter draws its rows with a collapsible
 * action bar whose buttons call the manager, post a new refresh and tell the hosting activity
 * through OnDownloadFragmentListener. onCreateView must run before RefreshListview,
 * SetOfflineMapMgr or RefreshStatus, because those methods use the handler and lists it creates.
 */
package com.dratedor.yijian;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dratedor.yijian.mymap.OLUpdateElement;
import com.dratedor.yijian.mymap.OfflineMapManager;

import java.util.ArrayList;
import java.util.HashMap;

public class DownloadMgrFragment extends Fragment {
    private LinearLayout mLayoutDownloading;
    private LinearLayout mLayoutDownloaded;
    private MyListView mLstDownloading;
    private MyListView mLstDownloaded;
    private DownloadingAdapter mAdapterDownloading;
    private DownloadedAdapter mAdapterDownloaded;
    /**
     * Every refresh and every button action reads this manager, so it has to be assigned through
     * SetOfflineMapMgr before the lists are refreshed or clicked.
     */
    public OfflineMapManager mOfflineMapMgr;
    /**
     * Stays null until onCreateView runs. It is bound to the main looper, so a message sent from
     * any thread is handled on the UI thread.
     */
    private Handler mHandler;
    /**
     * The only message code the handler acts on; any other code falls through to the empty default
     * case.
     */
    private final int REFRESH_LIST = 1;
    /**
     * Receives delete, pause and start notifications. onDetach clears it, so every caller checks
     * it for null before use.
     */
    private OnDownloadFragmentListener mListener;
    /**
     * Set in onAttach. The start buttons read its network type, and it serves as the Toast
     * context.
     */
    private MainApplication mApp;

    /**
     * Takes no arguments, so nothing is put into a Bundle. The fragment's state comes only from
     * SetOfflineMapMgr and SetCallback.
     */
    public static DownloadMgrFragment newInstance() {
        DownloadMgrFragment fragment = new DownloadMgrFragment();
        return fragment;
    }

    public DownloadMgrFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_download_mgr, container, false);

        // Each adapter starts with null data, so getCount returns 0 and the list is empty until
        // the first REFRESH_LIST is handled.
        mLstDownloading = (MyListView) view.findViewById(R.id.lst_downloading);
        mAdapterDownloading = new DownloadingAdapter();
        mLstDownloading.setAdapter(mAdapterDownloading);

        //已经下载
        mLstDownloaded = (MyListView) view.findViewById(R.id.lst_downloaded);
        mAdapterDownloaded = new DownloadedAdapter();
        mLstDownloaded.setAdapter(mAdapterDownloaded);

        // Section containers that the refresh shows or hides as a whole, depending on whether
        // their list has any rows.
        mLayoutDownloading = (LinearLayout) view.findViewById(R.id.linear_downloading);
        mLayoutDownloaded = (LinearLayout) view.findViewById(R.id.linear_downloaded);

        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case REFRESH_LIST:
                        // Records are sorted by status. For example, if datas is [A(status 1,
                        // ratio 50), B(ratio 100), C(status 3, ratio 20)], the backward loop
                        // visits C, B, A, which gives dataLoading = [C, A] and dataLoaded = [B].
                        ArrayList<OLUpdateElement> datas = mOfflineMapMgr.GetAllUpdateInfo();
                        ArrayList<OLUpdateElement> dataLoading = new ArrayList<OLUpdateElement>();
                        ArrayList<OLUpdateElement> dataLoaded = new ArrayList<OLUpdateElement>();

                        if (datas != null) {
                            // Iterating from the last index makes both lists come out in reverse
                            // manager order.
                            for (int i = (datas.size() - 1); i >= 0; i--) {
                                OLUpdateElement element = datas.get(i);
                                // A record counts as downloaded when its ratio reaches 100 or its
                                // status is 4, even if the status is something else.
                                if (element.ratio == 100 || element.status == 4) {
                                    dataLoaded.add(dataLoaded.size(), element);
                                } else if (element.status == 1) {
                                    dataLoading.add(element);
                                } else {
                                    dataLoading.add(dataLoading.size(), element);
                                }
                            }
                        }

                        // GONE (not INVISIBLE) frees the space, so an empty section takes up no
                        // room.
                        if (dataLoaded.size() == 0) {
                            mLayoutDownloaded.setVisibility(View.GONE);
                        } else {
                            mLayoutDownloaded.setVisibility(View.VISIBLE);
                        }

                        if (dataLoading.size() == 0) {
                            mLayoutDownloading.setVisibility(View.GONE);
                        } else {
                            mLayoutDownloading.setVisibility(View.VISIBLE);
                        }

                        // SetData also resets the adapter's expanded-row state, so any open action
                        // bar closes after every refresh.
                        mAdapterDownloading.SetData(dataLoading, getActivity());
                        mAdapterDownloading.notifyDataSetChanged();

                        mAdapterDownloaded.SetData(dataLoaded, getActivity());
                        mAdapterDownloaded.notifyDataSetChanged();
                        break;
                    default:
                        break;
                }
            }
        };

        return view;
    }

    /**
     * 提供给activity用于，刷新列表
     */
    public void RefreshListview() {
        // Sending a message rather than refreshing directly lets the activity call this from a
        // non-UI thread.
        mHandler.sendEmptyMessage(REFRESH_LIST);
    }

    /**
     * 提供给activity用于刷新更新进度
     *
     * @param cityId 要刷新的cityId
     */
    public void RefreshStatus(final int cityId) {
        // Updates a single row without rebuilding the list. If getActivity() returns null, the
        // resulting exception is caught and printed here.
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The views are found by the tag strings that getView set. If the row is not
                    // currently bound to a view, these lookups return null and SetDownloadState
                    // skips the update because of its null check.
                    TextView txtStatus = (TextView) mLstDownloading.findViewWithTag(mAdapterDownloading.GetTxtViewDownloadStatetag(cityId));
                    Button btnStatus = (Button) mLstDownloading.findViewWithTag(mAdapterDownloading.GetBtnViewDownloadStateTag(cityId));
                    ProgressBar progressBar = (ProgressBar) mLstDownloading.findViewWithTag(mAdapterDownloading.GetProgressBarTag(cityId));
                    mAdapterDownloading.SetDownloadState(cityId, txtStatus, btnStatus, progressBar);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Assigns the manager and then posts a refresh, so the lists fill as soon as a manager exists.
     * The handler must already exist, so call this only after onCreateView.
     */
    public void SetOfflineMapMgr(OfflineMapManager offlineMapMgr) {
        mOfflineMapMgr = offlineMapMgr;
        mHandler.sendEmptyMessage(REFRESH_LIST);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast assumes the application class is MainApplication; anything else throws
        // ClassCastException here.
        mApp = (MainApplication) activity.getApplication();
    }

    /**
     * 设置callback
     */
    public void SetCallback(OnDownloadFragmentListener listener) {
        mListener = listener;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Prevents callbacks to a detached activity; the listener calls are guarded by null
        // checks.
        mListener = null;
    }

    /**
     * Does nothing when no manager is set. Otherwise the record is removed, a refresh rebuilds
     * both lists from the manager, and the listener is told afterwards.
     */
    private void Delete(int cityId) {
        if (mOfflineMapMgr != null) {
            mOfflineMapMgr.Remove(cityId);
            mHandler.sendEmptyMessage(REFRESH_LIST);

            if (mListener != null) {
                mListener.onDelete(cityId);
            }
        }
    }

    /**
     * 下载操作的回调
     */
    public interface OnDownloadFragmentListener {
        /**
         * Called after the manager has removed the city and a refresh has been posted.
         */
        void onDelete(int cityId);

        /**
         * Called after PauseDownload, before the row's labels are redrawn.
         */
        void onPause(int cityId);

        /**
         * Called after StartDownload. It is not called when the network type is NO_NET_WORK,
         * because the download is then not started.
         */
        void onStart(int cityId);
    }

    /**
     * Adapter for the in-progress list. Row views carry string tags built from the city id so that
     * RefreshStatus and CityInfoClicked can find them with findViewWithTag.
     */
    public class DownloadingAdapter extends BaseAdapter {
        ArrayList<OLUpdateElement> mDatas;
        Activity mActivity;
        /**
         * clickStatus maps city id to whether its action bar is open, and showPos holds the
         * position of the open row or null. CityInfoClicked leaves at most one entry in
         * clickStatus.
         */
        HashMap<Integer, Boolean> clickStatus = new HashMap<Integer, Boolean>();
        Integer showPos = null;

        public class ViewHolder {
            RelativeLayout mLayoutInfo;
            LinearLayout mLayoutAction;
            TextView mTxtCity;
            TextView mTxtState;
            ImageView mImgGroupMark;
            ProgressBar mProgressbar;
            Button btnDelete;
            Button btnStart;
        }

        /**
         * Tags are built from the id and a suffix; city 12 gives "12progressbar". findViewWithTag
         * compares tags with equals, so a newly built string with the same text matches.
         */
        public Object GetProgressBarTag(int cityId) {
            return cityId + "progressbar";
        }

        public Object GetTxtViewDownloadStatetag(int cityId) {
            return cityId + "textview";
        }

        public Object GetBtnViewDownloadStateTag(int cityId) {
            return cityId + "btn";
        }

        public Object GetInfoViewTag(int cityId) {
            return cityId + "info";
        }

        public Object GetActionViewTag(int cityId) {
            return cityId + "action";
        }

        public Object GetExpandableMarkTag(int cityId) {
            return cityId + "icon";
        }

        /**
         * Replaces the rows and clears the expand state, so stale positions in showPos never point
         * into the new list.
         */
        public void SetData(ArrayList<OLUpdateElement> data, Activity activity) {
            mDatas = data;
            mActivity = activity;
            clickStatus.clear();
            showPos = null;
        }

        @Override
        public int getCount() {
            // A null list (before the first refresh) counts as zero rows.
            return mDatas == null ? 0 : mDatas.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int postion) {
            // Rows are read from mDatas by position inside getView, so this returned value is not
            // used by the code here.
            return null;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup group) {
            ViewHolder holder;
            // View-holder pattern: a new row is inflated only when there is no recycled view, and
            // the holder is stored as the view's tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mActivity.getLayoutInflater().inflate(R.layout.list_item_download_loading, null);
                holder.mLayoutInfo = (RelativeLayout) convertView.findViewById(R.id.layout_info);
                holder.mLayoutAction = (LinearLayout) convertView.findViewById(R.id.linear_action);
                holder.mTxtCity = (TextView) convertView.findViewById(R.id.text_city);
                holder.mTxtState = (TextView) convertView.findViewById(R.id.text_state);
                holder.mImgGroupMark = (ImageView) convertView.findViewById(R.id.img_group_mark);
                holder.mProgressbar = (ProgressBar) convertView.findViewById(R.id.progressBar);
                holder.btnDelete = (Button) convertView.findViewById(R.id.btn_delete);
                holder.btnStart = (Button) convertView.findViewById(R.id.btn_download);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final OLUpdateElement record = mDatas.get(position);
            // Tags are set on every bind because a recycled view may still carry the tags of the
            // city it showed before.
            holder.mLayoutInfo.setTag(GetInfoViewTag(record.cityID));
            holder.mLayoutAction.setTag(GetActionViewTag(record.cityID));
            holder.mImgGroupMark.setTag(GetExpandableMarkTag(record.cityID));
            holder.mProgressbar.setTag(GetProgressBarTag(record.cityID));
            holder.mTxtState.setTag(GetTxtViewDownloadStatetag(record.cityID));
            holder.mProgressbar.setProgress(record.ratio);
            holder.btnStart.setTag(GetBtnViewDownloadStateTag(record.cityID));

            holder.mTxtCity.setText(record.cityName);
            // Called after setProgress, so the label, button text and progress are overwritten
            // from the manager's current record rather than from this possibly stale list entry.
            SetDownloadState(record.cityID, holder.mTxtState, holder.btnStart, holder.mProgressbar);
            if (record.ratio == 100) {
            }

            //显示状态
            Boolean bclicked = clickStatus.get(record.cityID);
            // A city seen for the first time is recorded as collapsed, so later CityInfoClicked
            // calls find a non-null entry and simply toggle it.
            if (bclicked == null) {
                clickStatus.put(record.cityID, false);
                bclicked = false;
            }
            // Restores an open action bar when its row is rebound after scrolling, and re-syncs
            // showPos to that row's current position.
            if (bclicked) {
                showPos = position;
                holder.mLayoutAction.setVisibility(View.VISIBLE);
                holder.mImgGroupMark.setImageDrawable(getResources().getDrawable(R.drawable.expander_close_holo_light));
            } else {
                holder.mLayoutAction.setVisibility(View.GONE);
                holder.mImgGroupMark.setImageDrawable(getResources().getDrawable(R.drawable.expander_open_holo_light));
            }

            // Tapping the info area toggles this row's action bar and collapses any other open
            // row.
            holder.mLayoutInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CityInfoClicked(record.cityID, position);
                }
            });
            holder.btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row is dropped from the adapter's list first. Delete then posts a
                    // refresh that rebuilds the list from the manager.
                    mDatas.remove(position);
                    Delete(record.cityID);
                }
            });
            final ViewHolder finalHolder = holder;
            holder.btnStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The action depends on the label that SetDownloadState last wrote: the pause
                    // label pauses, while the start and continue labels start the download. Any
                    // other label does nothing.
                    String btnText = finalHolder.btnStart.getText().toString();
                    if (btnText.equals(getString(R.string.pause_download))) {
                        mOfflineMapMgr.PauseDownload(record.cityID);

                        if (mListener != null) {
                            mListener.onPause(record.cityID);
                        }
                        SetDownloadState(record.cityID, finalHolder.mTxtState, finalHolder.btnStart, finalHolder.mProgressbar);
                    } else if (btnText.equals(getString(R.string.start_download)) ||
                            btnText.equals(getString(R.string.continue_to_download))) {
                        // Without a network only a toast is shown; the manager and listener are
                        // not called.
                        if (mApp.mNetWorkType == MainApplication.NetWorkType.NO_NET_WORK) {
                            Toast.makeText(mApp, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                        } else {
                            if (mOfflineMapMgr != null) {
                                // The start label calls Remove before StartDownload. The continue
                                // label goes straight to StartDownload, so the manager's existing
                                // record for the city is kept.
                                if (btnText.equals(getString(R.string.start_download))) {
                                    mOfflineMapMgr.Remove(record.cityID);
                                }
                            }
                            // After starting, the row is redrawn from the manager's new status
                            // rather than waiting for the next RefreshStatus.
                            mOfflineMapMgr.StartDownload(record.cityID);

                            if (mListener != null) {
                                mListener.onStart(record.cityID);
                            }
                            SetDownloadState(record.cityID, finalHolder.mTxtState, finalHolder.btnStart, finalHolder.mProgressbar);
                        }
                    }
                }
            });
            return convertView;
        }

        /**
         * city被点击
         *
         * @param position 为了标记控件，节省取控件时间
         */
        private void CityInfoClicked(int cityId, int position) {
            // Trace for cityId 7 at position 2, then cityId 9 at position 3. The first tap toggles
            // 7 from false to true and sets showPos to 2. A tap on 9 finds no entry (clearing left
            // only 7), stores 9 as true, hides row 2 and sets showPos to 3. A second tap on the
            // same row resets everything to collapsed.
            Boolean bclicked = clickStatus.get(cityId);
            if (bclicked == null) {
                clickStatus.clear();
                clickStatus.put(cityId, true);
                bclicked = true;
            } else {
                clickStatus.clear();
                bclicked = !bclicked;
                clickStatus.put(cityId, bclicked);
            }

            // showPos is compared by value after unboxing. Tapping the open row always collapses
            // it and clears all state, whatever the toggle above produced.
            if (showPos == null) {
                showPos = position;
            } else {
                if (showPos == position) {
                    bclicked = false;
                    clickStatus.clear();
                    showPos = null;
                } else {
                    //隐藏原来的控件
                    try {
                        // Collapses the previously open row through its tags. If that row is
                        // scrolled off or the index is out of range, the exception is printed and
                        // only the state moves to the new row.
                        OLUpdateElement element = mDatas.get(showPos);
                        LinearLayout layoutAction = (LinearLayout) mLstDownloading.findViewWithTag(GetActionViewTag(element.cityID));
                        ImageView imgGroupMark = (ImageView) mLstDownloading.findViewWithTag(GetExpandableMarkTag(element.cityID));
                        layoutAction.setVisibility(View.GONE);
                        imgGroupMark.setImageDrawable(getResources().getDrawable(R.drawable.expander_open_holo_light));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    showPos = position;
                }
            }

            try {
                // These lookups return null when the row is not bound; the resulting exception is
                // caught, so only clickStatus and showPos change.
                LinearLayout layoutAction = (LinearLayout) mLstDownloading.findViewWithTag(GetActionViewTag(cityId));
                ImageView imgGroupMark = (ImageView) mLstDownloading.findViewWithTag(GetExpandableMarkTag(cityId));
                //界面控制
                if (bclicked) {
                    layoutAction.setVisibility(View.VISIBLE);
                    imgGroupMark.setImageDrawable(getResources().getDrawable(R.drawable.expander_close_holo_light));
                } else {
                    layoutAction.setVisibility(View.GONE);
                    imgGroupMark.setImageDrawable(getResources().getDrawable(R.drawable.expander_open_holo_light));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * 设置下载状态
         *
         * @param cityId 城市id
         */
        public void SetDownloadState(int cityId, TextView textView, Button button, ProgressBar progressBar) {
            // Maps the manager's current status code to a label, a button text and a progress
            // value. The button text chosen here decides what the start button does on its next
            // tap.
            String textstatus = "";
            String buttonstatus = "";
            int iProgress = 0;
            // If any of the three views is missing, nothing is read or drawn. When the manager has
            // no record, the label and button are set to empty text and the progress to 0.
            if (textView != null && button != null && progressBar != null) {
                OLUpdateElement updateInfo = mOfflineMapMgr.GetUpdateInfo(cityId);
                if (updateInfo != null) {
                    iProgress = updateInfo.ratio;
                    // Codes 0 and 5 set the start label, and code 3 sets start or continue
                    // depending on ratio. Every other code, including unknown ones, sets the pause
                    // label.
                    switch (updateInfo.status) {
                        case 0:
                            textstatus = mActivity.getString(R.string.pause);
                            buttonstatus = getString(R.string.start_download);
                            break;
                        case 1:
                            textstatus = mActivity.getString(R.string.downloading) + String.format("%d%%", updateInfo.ratio);
                            buttonstatus = getString(R.string.pause_download);
                            // A record reaching ratio 100 belongs in the downloaded list, so a
                            // refresh is posted to move it there.
                            if (updateInfo.ratio == 100) {
                                mHandler.sendEmptyMessage(REFRESH_LIST);
                            }
                            break;
                        case 2:
                            textstatus = mActivity.getString(R.string.wait_download);
                            buttonstatus = getString(R.string.pause_download);
                            break;
                        case 3:
                            textstatus = mActivity.getString(R.string.pause) + String.format("%d%%", updateInfo.ratio);
                            if (updateInfo.ratio == 0) {
                                buttonstatus = getString(R.string.start_download);
                            } else {
                                buttonstatus = getString(R.string.continue_to_download);
                            }
                            break;
                        // Status 4 always triggers a refresh, because the partition treats status
                        // 4 as downloaded and the row leaves this list.
                        case 4: {
                            textstatus = mActivity.getString(R.string.downloading) + String.format("%d%%", updateInfo.ratio);
                            buttonstatus = getString(R.string.pause_download);
                            //绘制下载的状态，然后本控件隐藏掉，刷新列表
                            mHandler.sendEmptyMessage(REFRESH_LIST);
                            break;
                        }
                        case 5:
                            textstatus = mActivity.getString(R.string.md5_error);
                            buttonstatus = getString(R.string.start_download);
                            break;
                        case 6:
                            textstatus = mActivity.getString(R.string.net_error);
                            buttonstatus = getString(R.string.pause_download);
                            break;
                        case 7:
                            textstatus = mActivity.getString(R.string.read_error);
                            buttonstatus = getString(R.string.pause_download);
                            break;
                        case 8:
                            textstatus = mActivity.getString(R.string.wifi_error);
                            buttonstatus = getString(R.string.pause_download);
                            break;
                        case 9:
                            textstatus = mActivity.getString(R.string.data_miss);
                            buttonstatus = getString(R.string.pause_download);
                            break;
                        default:
                            textstatus = mActivity.getString(R.string.downloading) + String.format("%d%%", updateInfo.ratio);
                            buttonstatus = getString(R.string.pause_download);
                            break;
                    }
                }

                // Final copies let the Runnable capture the values chosen above.
                final String status = textstatus;
                final String buttonstate = buttonstatus;
                final int progress = iProgress;
                // Marshals the update onto the UI thread, so RefreshStatus and getView can share
                // this method.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        textView.setText(status);
                        button.setText(buttonstate);
                        progressBar.setProgress(progress);
                    }
                });

            }
        }
    }

    /**
     * Adapter for finished downloads. It uses the same expand and collapse logic as
     * DownloadingAdapter, but its tag suffixes start with an underscore, and its only download
     * action is to fetch the city again.
     */
    public class DownloadedAdapter extends BaseAdapter {
        ArrayList<OLUpdateElement> mDatas;
        Activity mActivity;
        HashMap<Integer, Boolean> clickStatus = new HashMap<Integer, Boolean>();
        Integer showPos = null;

        private class ViewHolder {
            RelativeLayout mLayoutInfo;
            LinearLayout mLayoutAction;
            TextView mTxtCity;
            TextView mTxtState;
            ImageView mImgGroupMark;
            Button btnDelete;
            Button btnStart;
        }

        /**
         * City 12 gives "12_info". Lookups go through mLstDownloaded, so these tags only have to
         * be unique within this list.
         */
        public Object GetInfoViewTag(int cityId) {
            return cityId + "_info";
        }

        public Object GetActionViewTag(int cityId) {
            return cityId + "_action";
        }

        public Object GetExpandableMarkTag(int cityId) {
            return cityId + "_icon";
        }

        public Object GetTxtViewDownloadStatetag(int cityId) {
            return cityId + "_textview";
        }

        public void SetData(ArrayList<OLUpdateElement> data, Activity activity) {
            mDatas = data;
            mActivity = activity;
            clickStatus.clear();
            showPos = null;
        }

        @Override
        public int getCount() {
            return mDatas == null ? 0 : mDatas.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int postion) {
            return null;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup group) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mActivity.getLayoutInflater().inflate(R.layout.list_item_download_loaded, null);
                holder.mLayoutInfo = (RelativeLayout) convertView.findViewById(R.id.layout_info);
                holder.mLayoutAction = (LinearLayout) convertView.findViewById(R.id.linear_action);
                holder.mTxtCity = (TextView) convertView.findViewById(R.id.text_city);
                holder.mImgGroupMark = (ImageView) convertView.findViewById(R.id.img_group_mark);
                holder.mTxtState = (TextView) convertView.findViewById(R.id.text_state);
                holder.btnDelete = (Button) convertView.findViewById(R.id.btn_delete);
                holder.btnStart = (Button) convertView.findViewById(R.id.btn_download);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final OLUpdateElement record = mDatas.get(position);
            holder.mLayoutInfo.setTag(GetInfoViewTag(record.cityID));
            holder.mLayoutAction.setTag(GetActionViewTag(record.cityID));
            holder.mImgGroupMark.setTag(GetExpandableMarkTag(record.cityID));
            holder.mTxtState.setTag(GetTxtViewDownloadStatetag(record.cityID));
            holder.mTxtCity.setText(record.cityName);

            // The returned status is not read here; the call only sets the label and the button's
            // visibility.
            SetDownloadState(record.cityID, holder.mTxtState, holder.btnStart);
            if (record.ratio == 100) {
            }

            //显示状态
            Boolean bclicked = clickStatus.get(record.cityID);
            if (bclicked == null) {
                clickStatus.put(record.cityID, false);
                bclicked = false;
            }
            if (bclicked) {
                showPos = position;
                holder.mLayoutAction.setVisibility(View.VISIBLE);
                holder.mImgGroupMark.setImageDrawable(getResources().getDrawable(R.drawable.expander_close_holo_light));
            } else {
                holder.mLayoutAction.setVisibility(View.GONE);
                holder.mImgGroupMark.setImageDrawable(getResources().getDrawable(R.drawable.expander_open_holo_light));
            }

            holder.mLayoutInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CityInfoClicked(record.cityID, position);
                }
            });
            holder.btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDatas.remove(position);
                    Delete(record.cityID);
                }
            });
            holder.btnStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The same network check as the in-progress list. Without a network, the
                    // manager is not called and no refresh is posted.
                    if (mApp.mNetWorkType == MainApplication.NetWorkType.NO_NET_WORK) {
                        Toast.makeText(mApp, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                    } else {
                        // The city's record is removed before the new download starts. The refresh
                        // then re-sorts the rows, so this city lands in whichever list its new
                        // ratio and status select.
                        mOfflineMapMgr.Remove(record.cityID);
                        mOfflineMapMgr.StartDownload(record.cityID);
                        mHandler.sendEmptyMessage(REFRESH_LIST);
                    }
                }
            });

            final ViewHolder finalHolder = holder;
            // A tap anywhere on a collapsed row opens it. When the action bar is already visible,
            // the tap is ignored, so only the info area can collapse it.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //已经显示的不用处理
                    if (finalHolder.mLayoutAction.getVisibility() == View.GONE) {
                        CityInfoClicked(record.cityID, position);
                    }
                }
            });

            return convertView;
        }

        /**
         * city被点击
         *
         * @param position 为了标记控件，节省取控件时间
         */
        private void CityInfoClicked(int cityId, int position) {
            // The same toggle and single-open-row logic as DownloadingAdapter.CityInfoClicked, but
            // the views are searched in mLstDownloaded with this adapter's underscore tags.
            Boolean bclicked = clickStatus.get(cityId);
            if (bclicked == null) {
                clickStatus.clear();
                clickStatus.put(cityId, true);
                bclicked = true;
            } else {
                clickStatus.clear();
                bclicked = !bclicked;
                clickStatus.put(cityId, bclicked);
            }

            if (showPos == null) {
                showPos = position;
            } else {
                if (showPos == position) {
                    bclicked = false;
                    clickStatus.clear();
                    showPos = null;
                } else {
                    //隐藏原来的控件
                    try {
                        OLUpdateElement element = mDatas.get(showPos);
                        LinearLayout layoutAction = (LinearLayout) mLstDownloaded.findViewWithTag(GetActionViewTag(element.cityID));
                        ImageView imgGroupMark = (ImageView) mLstDownloaded.findViewWithTag(GetExpandableMarkTag(element.cityID));
                        layoutAction.setVisibility(View.GONE);
                        imgGroupMark.setImageDrawable(getResources().getDrawable(R.drawable.expander_open_holo_light));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    showPos = position;
                }
            }

            try {
                LinearLayout layoutAction = (LinearLayout) mLstDownloaded.findViewWithTag(GetActionViewTag(cityId));
                ImageView imgGroupMark = (ImageView) mLstDownloaded.findViewWithTag(GetExpandableMarkTag(cityId));
                //界面控制
                if (bclicked) {
                    layoutAction.setVisibility(View.VISIBLE);
                    imgGroupMark.setImageDrawable(getResources().getDrawable(R.drawable.expander_close_holo_light));
                } else {
                    layoutAction.setVisibility(View.GONE);
                    imgGroupMark.setImageDrawable(getResources().getDrawable(R.drawable.expander_open_holo_light));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * 设置下载状态
         *
         * @param cityId 城市id
         */
        private int SetDownloadState(int cityId, TextView textView, Button button) {
            // status stays 0 when either view is missing or the manager has no record for the
            // city.
            String textstatus = "";
            int status = 0;
            if (textView != null && button != null) {
                OLUpdateElement updateInfo = mOfflineMapMgr.GetUpdateInfo(cityId);
                if (updateInfo != null) {
                    int ratio = updateInfo.ratio;
                    status = updateInfo.status;
                    // Only status 4 and codes outside 0 to 9 can produce text. Every listed code
                    // leaves textstatus empty.
                    switch (updateInfo.status) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                            break;
                        case 4:
                        default:
                            // A record flagged as updatable gets the has_update label, which keeps
                            // the download button visible for fetching the map again.
                            if (updateInfo.update) {
                                textstatus = mActivity.getString(R.string.has_update);
                            } else {
                                textstatus = "";
                            }
                            break;
                    }

                }

                final String textstatus1 = textstatus;
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Empty text hides and disables the button and shows the already_download
                        // label. Any other text shows the enabled button under that text.
                        if (textstatus1.equals("")) {
                            button.setEnabled(false);
                            textView.setText(getString(R.string.already_download));
                            button.setVisibility(View.GONE);
                        } else {
                            button.setVisibility(View.VISIBLE);
                            button.setEnabled(true);
                            textView.setText(textstatus1);
                        }
                    }
                });

            }
            // Returns the manager's raw status code for the city, or 0 as described above.
            return status;
        }
    }

}
