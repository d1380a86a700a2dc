/*
 * Shows a dialog for naming a location track and choosing how long it records, using a seek bar
 * over Constants.keyValues plus a no-limit position. On Start it either extends the track held in
 * app.mMyTrackManager.mCurMyTrack or creates a new MyTrack and starts it. On success it sends
 * UPDATE_TRACK_LAYOUT and REFRESH_MENU to the host BaseActivity's handler, then closes the dialog.
 * The dialog is built once in the constructor and reused by Show, Dismiss and IsShown.
 */
package com.dratedor.yijian;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dratedor.yijian.mymap.MyTrack;

import java.util.Date;

public class CreateMyTrackPopup {

    private Activity mActivity;
    private View mView;
    private AlertDialog.Builder builder = null;
    private AlertDialog mAlerdlg = null;
    LinearLayout mContentLayout;
    private Button mStartBtn;
    private TextView mRecordTimeTextView;
    private SeekBar mSeekBar;
    private EditText mEditName;
    /**
     * Minutes to record, set only by the seek bar listener; Integer.MAX_VALUE means no time limit.
     */
    private int mRecordTime;

    private MainApplication app = null;


    public CreateMyTrackPopup(Activity activity) {
        mActivity = activity;
        app = (MainApplication)mActivity.getApplication();


        mView = mActivity.getLayoutInflater().inflate(R.layout.popup_create_mytrack, null);;

        mContentLayout = (LinearLayout) mView.findViewById(R.id.layout_create_mytrack);

        mEditName = (EditText) mView.findViewById(R.id.edit_name);
        mSeekBar = (SeekBar) mView.findViewById(R.id.seek_recordtime);
        mRecordTimeTextView = (TextView) mView.findViewById(R.id.text_recordtime);
        mStartBtn = (Button) mView.findViewById(R.id.btn_start);

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        // With 15 keyValues the maximum is 16: positions 1 to 15 select a duration, 16 means no
        // limit, and 0 is not allowed to stay.
        mSeekBar.setMax(Constants.keyValues.length +1);

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b){

                // The loop amounts to mRecordTime = keyValues[progress-1], or MAX_VALUE at the
                // last position. Example: position 7 gives keyValues[6] = 60.
                if(progress != 0){
                    for(int i = 1 ;i <= Constants.keyValues.length +1; i++){
                        if(progress == i){

                            if(progress == Constants.keyValues.length +1){
                                mRecordTime = Integer.MAX_VALUE;
                                break;
                            }
                            mRecordTime = Constants.keyValues[i-1];
                            break;
                        }
                    }
                }else{
                    mRecordTime = Constants.keyValues[0];
                    // Snaps the slider back to 1, which fires this listener again with progress 1
                    // and leaves mRecordTime at 5.
                    seekBar.setProgress(1);
                }

                if(mRecordTime == Integer.MAX_VALUE){
                    mRecordTimeTextView.setText(mActivity.getString(R.string.no_time_limit));
                }else {

                    // Example: 75 gives 1 hour 15 minutes and 120 gives 2 hours. The both-zero
                    // case cannot occur, because the smallest choice is 5.
                    int iHour = mRecordTime/60;
                    int iMin = mRecordTime%60;

                    String label = mActivity.getResources().getString(R.string.expire_time);
                    // The wording changes while a track is active, since the value is then read as
                    // time remaining rather than a total.
                    if(app.mMyTrackManager.mCurMyTrack != null)
                        label = mActivity.getResources().getString(R.string.left_time);
                    if(iHour != 0 && iMin != 0){


                        mRecordTimeTextView.setText(label + iHour +
                                mActivity.getResources().getString(R.string.hour) +
                                iMin +
                                mActivity.getResources().getString(R.string.minute));
                    }else if(iHour != 0 && iMin == 0){


                        mRecordTimeTextView.setText(label + iHour +
                                mActivity.getResources().getString(R.string.hour));
                    }else if(iHour == 0 && iMin != 0){

                        mRecordTimeTextView.setText(label + iMin +
                                mActivity.getResources().getString(R.string.minute));
                    }
                 }

            }


            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        mStartBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

               String trackName = mEditName.getText().toString();
               // An empty name becomes null, so an existing track keeps its name and a new one
               // gets a name made from its creation time.
               if(trackName == null || trackName.isEmpty())
                    trackName = null;

                if(app.mMyTrackManager.mCurMyTrack != null){
                    Log.e("test","点击开始记录按钮更新轨迹");
                    Date curDate = new Date();
                    //由创建时间,以及选择时间的到的最终可以记录的时间
                    if(mRecordTime == Integer.MAX_VALUE){
                        // 不限时，避免与已记录时长相加溢出
                        app.mMyTrackManager.mCurMyTrack.expireTime = Integer.MAX_VALUE;
                    }else{
                        // Adds the chosen minutes to the whole minutes already elapsed, so the
                        // choice counts from now. Example: created 40.5 minutes ago with 30 chosen
                        // gives 40 + 30 = 70.
                        app.mMyTrackManager.mCurMyTrack.expireTime = (int)((curDate.getTime() - app.mMyTrackManager.mCurMyTrack.createTime.getTime())/1000/60) + mRecordTime;
                    }

                    if(trackName != null)
                    app.mMyTrackManager.mCurMyTrack.name = trackName;

                    // 1000L forces long arithmetic; even Integer.MAX_VALUE minutes × 60,000 fits
                    // in a long, while the int product would overflow.
                    app.mMyTrackManager.mCurMyTrack.endTime = new Date(app.mMyTrackManager.mCurMyTrack.createTime.getTime()
                            + app.mMyTrackManager.mCurMyTrack.expireTime*1000L*60);

                    // The handler messages are sent only when the manager reports success; the
                    // dialog closes either way.
                    if(app.mMyTrackManager.UpdateOneMyTrack(app.mMyTrackManager.mCurMyTrack)){
                        ((BaseActivity)mActivity).mainHandler.sendEmptyMessage(Constants.UPDATE_TRACK_LAYOUT);
                        ((BaseActivity)mActivity).mainHandler.sendEmptyMessage(Constants.REFRESH_MENU);
                    }
                } else{
                    MyTrack myTrack = new MyTrack();
                    myTrack.createTime = new Date();
                    myTrack.expireTime = mRecordTime;
                    if(trackName != null)
                        myTrack.name = trackName;
                    else
                        myTrack.name = StringFormatUtil.formatTimeToDateForTrackname(myTrack.createTime);

                    myTrack.endTime = new Date(myTrack.createTime.getTime() + myTrack.expireTime*1000L*60);

                    if(app.mMyTrackManager.StartOneMyTrack(myTrack)){
                        ((BaseActivity)mActivity).mainHandler.sendEmptyMessage(Constants.UPDATE_TRACK_LAYOUT);
                        ((BaseActivity)mActivity).mainHandler.sendEmptyMessage(Constants.REFRESH_MENU);
                    }
                }

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAlerdlg.dismiss();
                    }
                });
            }

        });

        // Looked up in mContentLayout rather than mView, so the close button must sit inside that
        // layout.
        final ImageView button = (ImageView) mContentLayout.findViewById(R.id.btn_close);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAlerdlg.dismiss();
                    }
                });
            }
        });

        // create the alert dialog
        builder = new AlertDialog.Builder(mActivity).setView(mContentLayout);

        // create the dialog
        mAlerdlg = builder.create();
        mAlerdlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });
        // Touching outside the dialog dismisses it, like the close button.
        mAlerdlg.setCanceledOnTouchOutside(true);

    }


    public void Show(){
        // A new track, or a running one in a popup not yet set, defaults to position 7. Otherwise
        // the last chosen position is kept.
        if(app.mMyTrackManager.mCurMyTrack == null || mSeekBar.getProgress() == 0)
            mSeekBar.setProgress(7);
        // When the position has just changed, the listener has already run, so mRecordTime and the
        // label match the slider; otherwise both keep their values from the last use.
        mAlerdlg.show();
    }

    public void Dismiss(){

        mAlerdlg.dismiss();
    }

    public boolean IsShown(){

        return mAlerdlg.isShowing();
    }

}
