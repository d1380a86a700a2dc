/*
 * Shows a tappable banner for a mobile data error. The two-argument constructor inflates the error
 * layout into this view, sets its message, and makes a tap open the system settings screen. Show
 * and Gone change only the inner banner's visibility, never this outer layout's.
 */
package com.dratedor.yijian;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class ErrorDatalinkLayout extends LinearLayout {

    //  -移动数据错误显示
    RelativeLayout mErrLayout = null;

    /**
     * Inflates nothing, so mErrLayout stays null and Show and Gone have no effect for views built
     * this way.
     */
    public ErrorDatalinkLayout(Context context)
    {
        super(context);
    }

    public ErrorDatalinkLayout(final Context context, AttributeSet attrs)
    {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.error_info_layout, this);

        mErrLayout = (RelativeLayout)findViewById(R.id.relative_error);

        MyTextView TxtDatalinkInfo = (MyTextView)mErrLayout.findViewById(R.id.text_errinfo);
        TxtDatalinkInfo.setText(R.string.text_error_datalink);

        mErrLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View v)
            {
                // Launches through the context captured at construction rather than getContext(),
                // and without a new-task flag.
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
