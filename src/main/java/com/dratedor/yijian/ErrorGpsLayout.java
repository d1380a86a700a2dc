/*
 * Displays a GPS problem banner whose message and tap behaviour follow a MyLocator.GpsStatus
 * value. The two-argument constructor inflates the banner and wires a tap to open the location
 * source settings, falling back to the general settings screen if no activity handles that. show
 * first makes the banner non-clickable with its settings icon hidden, then each handled status
 * picks a message and, for the closed states, turns the tap and icon back on; any other status
 * hides the whole view.
 */
package com.dratedor.yijian;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dratedor.yijian.mymap.MyLocator;

public class ErrorGpsLayout extends LinearLayout
{
    private RelativeLayout  mRelativeErrGps = null;
    private ImageView mImgSetting = null;
    private Context mContext = null;
    private TextView mTxtGpsInfo = null;

    /**
     * Inflates nothing and leaves every field null, so show relies on the attribute-set
     * constructor having run.
     */
    public ErrorGpsLayout(Context context)
    {
        super(context);
    }

    public ErrorGpsLayout(final Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.error_gps_layout, this);

        mRelativeErrGps = (RelativeLayout)view.findViewById(R.id.relative_err_gps);

        mRelativeErrGps.setOnClickListener(new OnClickListener()
        {
            public void onClick(View view)
            {
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // The new-task flag lets the launch work even when the view's context is not an
                // Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try
                {
                    getContext().startActivity(intent);
                }
                catch (ActivityNotFoundException e)
                {
                    intent.setAction(android.provider.Settings.ACTION_SETTINGS);
                    try
                    {
                        getContext().startActivity(intent);
                    }
                    catch (Exception e1)
                    {
                    }
                }
            }
        });

        mImgSetting = (ImageView)view.findViewById(R.id.img_err_gps_setting);
        mTxtGpsInfo = (TextView)view.findViewById(R.id.txt_err_gps);
    }


    public void show(MyLocator.GpsStatus gpsStatus)
    {
        String strInfo = null;

        // Reset first, so a status such as WEAK leaves the banner inert even if an earlier CLOSED
        // call made it clickable.
        mImgSetting.setVisibility(GONE);
        mRelativeErrGps.setClickable(false);

        switch (gpsStatus)
        {
            case A_GPS_ONLY:
            {
                strInfo = mContext.getResources().getString(R.string.gps_closed);
                mRelativeErrGps.setClickable(true);
                mImgSetting.setVisibility(VISIBLE);
            }
            break;

            case CLOSED:
            {
                strInfo = mContext.getResources().getString(R.string.gps_closed);
                mRelativeErrGps.setClickable(true);
                mImgSetting.setVisibility(VISIBLE);
            }
            break;

            case NONE:
            {
                strInfo = mContext.getResources().getString(R.string.gps_not_exist);
            }
            break;

            case WEAK:
            {
                strInfo = mContext.getResources().getString(R.string.gps_weak);
            }
            break;

            // Any status without a case hides the whole view and returns before setText, so the
            // old text stays in place.
            default:
            {
                this.setVisibility(View.GONE);
                return;
            }
        }

        mTxtGpsInfo.setText(strInfo);
        this.setVisibility(View.VISIBLE);
    }
}
