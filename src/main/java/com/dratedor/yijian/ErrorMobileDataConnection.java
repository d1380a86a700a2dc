/*
 * Shows a note that mobile data is connected. The two-argument constructor inflates the note
 * layout into this view and gives its banner an empty click listener, which makes the banner take
 * taps without acting on them. Show and Gone toggle only that inner banner.
 */
package com.dratedor.yijian;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class ErrorMobileDataConnection extends LinearLayout {
    //  -移动数据已连接
    RelativeLayout mErrLayout = null;

    /**
     * Inflates nothing, so mErrLayout stays null and Show and Gone do nothing.
     */
    public ErrorMobileDataConnection(Context context)
    {
        super(context);
    }

    public ErrorMobileDataConnection(final Context context, AttributeSet attrs)
    {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.note_mobile_date, this);

        mErrLayout = (RelativeLayout)findViewById(R.id.relative_error);

        mErrLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View v)
            {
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
