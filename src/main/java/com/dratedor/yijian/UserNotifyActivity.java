/*
 * Screen where one user turns three kinds of location notifications on or off and manages the list
 * of marked points that are checked when passed. The user ID comes from the "user_id" intent
 * extra. The switch states are read from app.mUserSettingDB, and each toggle writes the new state
 * back and uploads the notification points on a background thread. The list shows the points from
 * app.mNotifyPtsMgr plus a trailing add row that opens SelectDestinationActivity. It is reloaded
 * when a selection returns, after a delete, and when a location-notified broadcast makes the
 * receiver send REFRESH_LIST to mainHandler.
 */
package com.dratedor.yijian;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dratedor.yijian.manager.ActionBarManager;
import com.dratedor.yijian.manager.ItemsManager;
import com.dratedor.yijian.manager.LocationNotifyMgr;
import com.dratedor.yijian.mymap.MyPoiInfo;
import com.dratedor.yijian.qqSwitchButton.SwitchButton;
import com.dratedor.yijian.server.LocationAPI;
import com.dratedor.yijian.server.Share;
import com.dratedor.yijian.server.User;

import java.util.ArrayList;
import java.util.List;

public class UserNotifyActivity extends BaseActivity {
    private MainApplication app;
    private SwitchButton btn_des;
    private SwitchButton btn_passed;
    private SwitchButton btn_around;
    
    private NotifyAdapter mAdapter;
    private LocNotifyReceiver mReceiver;
    private ListView lstView;
    /**
     * Every lookup, setting and upload below is keyed by this ID; it stays null when the activity
     * starts without an intent.
     */
    private String mUserID;
    
    /**
     * The adapter reads this list directly, so every refresh clears it and refills it in place
     * through GetMarkedPtsSetByMe before calling notifyDataSetChanged.
     */
    private List<MyPoiInfo> lstPts = new ArrayList<MyPoiInfo>();
    private boolean bShowPts = true;
    /**
     * Message code that mainHandler treats as a request to reload the marked-point list.
     */
    private final int REFRESH_LIST=1;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_notify);
        ActionBarManager.SetMyActionBar(this);
        ActionBarManager.SetDisplayHomeAsUpEnabled(this, true, new ActionBarManager.OnBackButtonClickListener() {
            @Override
            public void onClicked() {
                finish();
            }
        });
        ActionBarManager.SetTitle(this, R.string.user_loc_notify);
        app = (MainApplication)getApplication();
    
        Intent intent = this.getIntent();
        if( intent != null ){
            mUserID = intent.getStringExtra("user_id");
        }
    
        // Created with no looper argument, the handler is bound to the thread running onCreate,
        // the main thread, so the reload and notifyDataSetChanged happen there even though the
        // request comes from the receiver.
        mainHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case REFRESH_LIST:
                        lstPts.clear();
                        app.mNotifyPtsMgr.GetMarkedPtsSetByMe( mUserID, lstPts );
                        mAdapter.notifyDataSetChanged();
                        break;
                }
            }
        };
        
        btn_des = (SwitchButton)findViewById( R.id.btn_arrival );
        btn_around = (SwitchButton)findViewById( R.id.btn_around );
        btn_passed = (SwitchButton)findViewById( R.id.btn_passed );

        // The stored states are applied before any listener is attached, so loading them neither
        // writes a setting nor starts an upload.
        btn_des.setChecked(app.mUserSettingDB.GetUserNotifyState( mUserID, LocationNotifyMgr.LocNotifyType.ARRIVE_DEST ));
        btn_around.setChecked( app.mUserSettingDB.GetUserNotifyState( mUserID, LocationNotifyMgr.LocNotifyType.CARED_PT_NEARBY ) );
        btn_passed.setChecked( app.mUserSettingDB.GetUserNotifyState( mUserID, LocationNotifyMgr.LocNotifyType.MARKED_PT_NEARBY ) );
        // Turning passed-point alerts off only hides the list. Turning them on reloads the list
        // before showing it, so it reflects current points. Both cases upload the new settings.
        btn_passed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                app.mUserSettingDB.SetUserNotifyState( mUserID, LocationNotifyMgr.LocNotifyType.MARKED_PT_NEARBY, isChecked );
                if (!isChecked){
                    lstView.setVisibility(View.GONE);
                }else{
                    lstPts.clear();
                    app.mNotifyPtsMgr.GetMarkedPtsSetByMe( mUserID, lstPts );
                    mAdapter.notifyDataSetChanged();
                    lstView.setVisibility(View.VISIBLE);
                }
                UploadNotifyPoints("更改路过点提醒设置");
            }
        });
        btn_around.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                app.mUserSettingDB.SetUserNotifyState( mUserID, LocationNotifyMgr.LocNotifyType.CARED_PT_NEARBY, isChecked );
                // When turned on, an upload happens only if GetCaredPtBasedOnUserID returns true;
                // otherwise the share ID of the first activated share for this user, if any, is
                // stored in app.mUserIDs and nothing is uploaded. Turning it off always uploads.
                if( isChecked ){
                    List<Typedef.MyNotifyPoint> caredPts = new ArrayList<Typedef.MyNotifyPoint>();
                    if( app.mNotifyPtsMgr.GetCaredPtBasedOnUserID(mUserID, caredPts, true) ){
                        UploadNotifyPoints("更改当前位置提醒的设置");
                    }else{
                        List<Share> shares = app.mItemsMgr.GetShareFromUserID(mUserID, ItemsManager.GET_ITEMS_TYPE.GET_ACTIVATED);
                        if( shares != null && shares.size() > 0 ){
                            app.mUserIDs.put(mUserID, shares.get(0).mShareID);
                        }
                    }
                }else{
                    UploadNotifyPoints("更改当前位置提醒的设置");
                }
            }
        });
        btn_des.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                app.mUserSettingDB.SetUserNotifyState( mUserID, LocationNotifyMgr.LocNotifyType.ARRIVE_DEST, isChecked );
                UploadNotifyPoints("更改目的地提醒设置");
            }
        });
        

        lstView = (ListView)findViewById( R.id.lst_marked_points );
        app.mNotifyPtsMgr.GetMarkedPtsSetByMe( mUserID, lstPts );
        if( mAdapter == null ){
            mAdapter = new NotifyAdapter();
        }
        lstView.setAdapter(mAdapter);
        // The list starts hidden when passed-point alerts are off, the same rule the passed-point
        // switch applies when toggled.
        if( !btn_passed.isChecked() ){
            lstView.setVisibility(View.GONE);
        }
    
        // Registered last, after mainHandler and mAdapter exist, because a broadcast leads to a
        // message that uses both.
        RegisterReceiver();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        
        if (id == R.id.action_settings) {
            return true;
        }else if( id == android.R.id.home ){
            this.finish();
            return true;
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onSaveInstanceState( Bundle outState ){
        super.onSaveInstanceState(outState);
    }
    
    protected void onStop() {
        super.onStop();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, pairing with the registration in onCreate so no
        // broadcast reaches this destroyed screen's handler.
        UnRegisterReceiver();
        super.onDestroy();
    }

    /**
     * Each call starts its own thread, so uploads can overlap and finish in any order; tag is
     * passed to UploadNotifyLocation unchanged, and nothing is sent when the user has no share ID.
     */
    private void UploadNotifyPoints( final String tag ){
        (new Thread(new Runnable() {
            @Override
            public void run() {
                LocationAPI locApi = new LocationAPI(CacheFile.GetServiceAdress(), app);
                User user = app.mUserMgr.GetUserFromID( mUserID );
                if( user.mShareID != null && !user.mShareID.isEmpty() ) {
                    locApi.UploadNotifyLocation(tag, app.mAccount.mAccessToken, app.mNotifyPtsMgr, app.mUserMgr, mUserID, user.mShareID, app.lTimeDiffWithServer );
                }
            }
        })).start();
    }
    
    @Override
    public void onActivityResult(int iRequestCode, int iResultCode, Intent data){
        // Only a result code of SELECT_DESTINATION carrying selected=true refreshes the list. Any
        // other result is ignored.
        if( iResultCode != Constants.SELECT_DESTINATION){
            return;
        }
        
        if( data == null ){
            return;
        }
        boolean bSelected = data.getBooleanExtra("selected", false);
        if( !bSelected ){
            return;
        }
        
        if( mAdapter == null ){
            return;
        }
        
        // The request code is never checked, so only the result code and the "selected" extra
        // decide whether this reload runs.
        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                lstPts.clear();
                app.mNotifyPtsMgr.GetMarkedPtsSetByMe( mUserID, lstPts );
                mAdapter.notifyDataSetChanged();
            }
        });
    }
    
    /**
     * Reuses one receiver instance and listens through lbm for the location-notified action only.
     */
    private void RegisterReceiver(){
        if( mReceiver == null ){
            mReceiver = new LocNotifyReceiver();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.location.notified");
        lbm.registerReceiver(mReceiver, filter);
    }
    
    private void UnRegisterReceiver(){
        if( mReceiver != null ){
            lbm.unregisterReceiver( mReceiver );
        }
    }
    
    /**
     * Lists every marked point followed by one add row, so getCount is the point count plus one
     * and the last position is always the add row.
     */
    public class NotifyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return lstPts.size() + 1;
        }
    
        @Override
        public Object getItem( int pos ) {
            return null;
        }
    
        @Override
        public long getItemId( int pos ) {
            return pos;
        }
    
        @Override
        public int getViewTypeCount(){
            // With no points the add row is the only row, so one type is reported; otherwise point
            // rows and the add row make two types.
            return lstPts.size() == 0 ? 1 : 2;
        }
    
        @Override
        public int getItemViewType( int position ) {
            // Example: with 3 points, positions 0 to 2 are point rows (type 0) and position 3,
            // equal to lstPts.size(), is the add row (type 1).
            return position == lstPts.size() ? 1 : 0;
        }
    
        @Override
        public View getView(int pos, View v, ViewGroup viewGroup) {
            ViewHolder holder;
        
            // A recycled view is reused only when its holder was built for the same row type,
            // because a point row has no text_add and the add row has none of the point widgets;
            // otherwise the matching layout is inflated.
            if(v != null && ((ViewHolder)v.getTag()).iType == getItemViewType(pos)) {
                holder = (ViewHolder)v.getTag();
            }else{
                holder = new ViewHolder();
                if( getItemViewType(pos) == 0 ){
                    v = getLayoutInflater().inflate(R.layout.list_item_user_notify, null);
    
                    holder.text_PtInfo = (TextView)v.findViewById(R.id.text_info);
                    holder.btn_del = (Button)v.findViewById(R.id.btn_del);
                    holder.text_Notified = (TextView)v.findViewById(R.id.text_notified);
                    holder.iType = 0;
                    v.setTag(holder);
                }else{
                    v = getLayoutInflater().inflate( R.layout.list_item_clear, null );
                    holder.text_add = (TextView) v.findViewById( R.id.list_item_clear );
                    holder.iType = 1;
                    v.setTag(holder);
                }
                
            }
        
            if( getItemViewType(pos) == 0 ){
                final MyPoiInfo poiInfo = lstPts.get(pos);
                holder.text_PtInfo.setText(poiInfo.name);
                
                // The listener captures this row's poiInfo. After a successful delete the list is
                // reloaded from the manager rather than edited locally, and then the change is
                // uploaded.
                holder.btn_del.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (app.mNotifyPtsMgr.DeleteOneMarkedPoint( mUserID, poiInfo, true) ) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    lstPts.clear();
                                    app.mNotifyPtsMgr.GetMarkedPtsSetByMe(mUserID, lstPts);
                                    mAdapter.notifyDataSetChanged();
                                }
                            });
                            UploadNotifyPoints("删除一个路过点");
                        }
                    }
                });
            
                // The notified label is shown only for points whose beNotified flag is set, and
                // hidden otherwise so a recycled row does not keep a stale label.
                if( poiInfo.beNotified ){
                    holder.text_Notified.setVisibility( View.VISIBLE );
                }else{
                    holder.text_Notified.setVisibility( View.GONE );
                }
            }else{
                holder.text_add.setText( getString( R.string.add ) );
                holder.text_add.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens destination selection in user-notify mode for this user; the
                        // chosen point comes back through onActivityResult, which reloads the
                        // list.
                        Intent intent = new Intent();
                        intent.putExtra("user_notify", true);
                        intent.putExtra("user_id", mUserID);
                        intent.setClass( UserNotifyActivity.this, SelectDestinationActivity.class );
                        startActivityForResult( intent, 23 );
                    }
                });
            
            }
        
            return v;
        }
    
        private class ViewHolder {
            Button btn_del = null;
            TextView text_PtInfo = null;
            TextView text_add = null;
            TextView text_Notified = null;
            int iType = 0;
        }
    }
    
    /**
     * Turns each location-notified broadcast into a REFRESH_LIST message on mainHandler instead of
     * changing the list from here.
     */
    private class LocNotifyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            if (intent.getAction().equals("android.intent.action.location.notified")) {
                //刷新列表
                mainHandler.sendEmptyMessage( REFRESH_LIST );
            }
        }
    }
}
