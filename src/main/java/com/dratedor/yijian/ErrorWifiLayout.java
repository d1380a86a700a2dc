/*
 * Displays a Wi-Fi problem banner driven by a MyLocator.WifiStatus value. The two-argument
 * constructor inflates it and makes a tap open the Wi-Fi settings screen, falling back to the
 * general settings screen when no activity handles that. show first makes the banner non-clickable
 * with the settings icon hidden. Only CLOSED turns the tap and icon back on, NONE shows a message
 * alone, and any other status hides the view.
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

public class ErrorWifiLayout extends LinearLayout
{
    private RelativeLayout  mRelativeErrWifi = null;
    private ImageView mImgSetting = null;
    private Context mContext = null;
    private TextView mTxtWifiInfo = null;

    /**
     * Leaves every field null, so show relies on the attribute-set constructor.
     */
    public ErrorWifiLayout(Context context)
    {
        super(context);
    }

    public ErrorWifiLayout(final Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.error_wifi_layout, this);

        mRelativeErrWifi = (RelativeLayout)view.findViewById(R.id.relative_err_wifi);

        mRelativeErrWifi.setOnClickListener(new OnClickListener()
        {
            public void onClick(View view)
            {
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_WIFI_SETTINGS);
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

        mImgSetting = (ImageView)view.findViewById(R.id.img_err_wifi_setting);
        mTxtWifiInfo = (TextView)view.findViewById(R.id.txt_err_wifi);
    }

    public void show(MyLocator.WifiStatus wifiStatus)
    {
        String strInfo = null;

        mImgSetting.setVisibility(GONE);
        mRelativeErrWifi.setClickable(false);

        // The clickable and icon reset above runs for every status, so only the CLOSED case ends
        // up tappable.
        switch (wifiStatus)
        {
            case CLOSED:
            {
                strInfo = mContext.getResources().getString(R.string.wifi_closed);
                mRelativeErrWifi.setClickable(true);
                mImgSetting.setVisibility(VISIBLE);
            }
            break;

            case NONE:
            {
                strInfo = mContext.getResources().getString(R.string.wifi_not_exist);
            }
            break;

            // Hides the view and returns before setText, so the previous message is left
            // untouched.
            default:
            {
                this.setVisibility(View.GONE);
                return;
            }
        }

        mTxtWifiInfo.setText(strInfo);
        this.setVisibility(View.VISIBLE);
    }
}
