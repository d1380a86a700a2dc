/*
 * Handles ShareReader's callback. The label and the remaining-time text are resolved on the
 * calling thread. The UI thread then writes them into the two text views tagged with the user ID
 * plus a suffix. A null share shows the empty-time string instead of a formatted expiry.
 */
package com.dratedor.yijian;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dratedor.yijian.server.Share;

/**
 * 设置用户列表中分享请求的状态和剩余时间
 */
public class GetParentShareListener implements ShareReader.ShareCallBack
{
	private Activity mActivity;
	
	private ListView mListView;

    public GetParentShareListener(Activity activity, ListView listView)
    {
        mActivity = activity;     
        mListView = listView;
    }

    @Override
    public void SetShareRelatedInfo(Share share, final String userId)
    {
    	final String strReqExist = mActivity.getResources().getString(R.string.Request_exist);
    	
    	// Worked out before posting, so the Runnable only has to touch views.
    	String strRemainTime;
    	if(share == null) {
    		strRemainTime = mActivity.getResources().getString(R.string.Empty_time);
    	} else {
    		strRemainTime = StringFormatUtil.convertExpireTimeToString(mActivity, share.mExpireAt);
    	}
    	
        mActivity.runOnUiThread(new Runnable() 
		{
			public void run()
			{
                // If either tagged view is missing, neither is updated, so the label and the time
                // always change together.
                View viewReqExist = mListView.findViewWithTag(userId + "_req_exist");
                if (null == viewReqExist)
                {
                    return;
                }
                TextView mTxtReqExist = (TextView) viewReqExist;
                
                View viewReqRemainTime = mListView.findViewWithTag(userId + "_req_remain_time");
                if (null == viewReqRemainTime)
                {
                    return;
                }
                TextView mTxtReqRemainTime = (TextView) viewReqRemainTime;
                
                if(null != mTxtReqExist) {
                	mTxtReqExist.setText(strReqExist);
                }
                
                if(null != mTxtReqRemainTime) {
                	mTxtReqRemainTime.setText(strRemainTime);
                	mTxtReqRemainTime.setVisibility(View.VISIBLE);
                }
			}
		});
    }
}
