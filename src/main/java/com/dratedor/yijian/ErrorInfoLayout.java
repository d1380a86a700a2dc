package com.dratedor.yijian;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * Banner for no network connection. Tapping it opens the system settings screen.
 */
public class ErrorInfoLayout extends LinearLayout {

    RelativeLayout mErrLayout = null;

    public ErrorInfoLayout(final Context context, AttributeSet attrs)
    {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.error_info_layout, this);

        mErrLayout = (RelativeLayout)findViewById(R.id.relative_error);

        MyTextView TxtErrInfo = (MyTextView)mErrLayout.findViewById(R.id.text_errinfo);
        TxtErrInfo.setText(R.string.net_error);

        mErrLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View v)
            {
                Intent it=new Intent(android.provider.Settings.ACTION_SETTINGS);
                context.startActivity(it);
            }});
    }

    public void Show()
    {
        if (null != mErrLayout)
        {
            mErrLayout.setVisibility(VISIBLE);
        }
    }

    public void Gone()
    {
        if (null != mErrLayout)
        {
            mErrLayout.setVisibility(GONE);
        }
    }
}
