/*
 * Shows a server error banner with an optional countdown and a retry button. A positive count
 * passed to Show displays the button and starts a chronometer whose tick listener lowers the count
 * once a second, rewriting the message, and hides the banner when it reaches zero. A count of zero
 * or less shows a plain message with no button. Pressing retry hides the banner and restarts the
 * main background service through MainApplication.
 */
package com.dratedor.yijian;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ErrorServerLayout extends LinearLayout
{
    /**
     * Remaining countdown seconds; zero means no countdown is running, which Show checks before
     * stopping the chronometer.
     */
    private int mCurRetryCnt = 0;
    private TextView mTxtViewRetryInfo;
    private Button mBtnRetry;
    private Chronometer mChronometerRetry;

    public ErrorServerLayout(Context context)
    {
        super(context);
    }

    public ErrorServerLayout(final Context context, AttributeSet attrs)
    {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.error_server_layout, this);

        mTxtViewRetryInfo = (TextView)view.findViewById(R.id.text_retryinfo);

        mBtnRetry = (Button)view.findViewById(R.id.btn_retry);
        mBtnRetry.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // Hides the banner before asking MainApplication's service manager to restart,
                // passing a tag that names this caller.
                setVisibility(View.GONE);

                MainApplication mainApplication = (MainApplication) context.getApplicationContext();
                // 停止和打开后台服务
                mainApplication.mMainServiceMgr.Restart("ErrorServerLayout_0");
            }
        });

        mChronometerRetry = (Chronometer)view.findViewById(R.id.chronometer_retry);
        mChronometerRetry.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener(){
            public void onChronometerTick(Chronometer chronom)
            {
                // Measuring from a base that is reset after each decrement keeps steps at least a
                // second apart: Show(3) displays 3, then the ticks display 2, then 1, then stop
                // the chronometer and hide the view.
                if (SystemClock.elapsedRealtime() - chronom.getBase() >= 1000)
                {
                    --mCurRetryCnt;

                    if (0 == mCurRetryCnt)
                    {
                        mChronometerRetry.stop();
                        setVisibility(View.GONE);
                    }
                    else
                    {
                        String strInfo = String.format(context.getResources().getString(R.string.text_errsrvinfo_with_rety),
                                String.valueOf(mCurRetryCnt));
                        mTxtViewRetryInfo.setText(strInfo);

                        mChronometerRetry.setBase(SystemClock.elapsedRealtime());
                    }
                }
            }
        });
    }


    public void Show(int nRetryCount)
    {
        // Stops a countdown left from an earlier call before the new count replaces it; the
        // chronometer is started again below only for a positive count.
        if (0 != mCurRetryCnt)
        {
            mChronometerRetry.stop();
        }

        mCurRetryCnt = nRetryCount;

        String strInfo;
        if (mCurRetryCnt > 0)
        {
            strInfo = String.format(getContext().getResources().getString(R.string.text_errsrvinfo_with_rety), 
        		String.valueOf(mCurRetryCnt));
            
            mTxtViewRetryInfo.setText(strInfo);
            mChronometerRetry.setBase(SystemClock.elapsedRealtime());
            mChronometerRetry.start();
            mBtnRetry.setVisibility(View.VISIBLE);
        }
        else
        {
            strInfo = String.format(getContext().getResources().getString(R.string.text_errsrvinfo));
            mTxtViewRetryInfo.setText(strInfo);

            mBtnRetry.setVisibility(View.GONE);
        }

        this.setVisibility(View.VISIBLE);
    }
}
