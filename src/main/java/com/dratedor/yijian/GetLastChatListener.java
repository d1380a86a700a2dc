/*
 * Receives the last chat message for a user from LastChatMessageReader and writes it into that
 * user's row of a list view. The row's views are looked up by tags built from the user ID, so if
 * the list currently holds no such views, nothing changes.
 */
package com.dratedor.yijian;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class GetLastChatListener implements LastChatMessageReader.ChatCallBack
{
    private Activity mActivity;
    private ListView mListview;
    private UserAdapter mUserAdapter;

    public GetLastChatListener(Activity activity, ListView listview, UserAdapter useradapter)
    {
        mActivity = activity;
        mListview = listview;
        mUserAdapter = useradapter;
    }

    @Override
    public void GetLastChatInfo(final LastChatMessageReader.LastChatMsg lastChatMsg)
    {
        // Null or empty messages are dropped before anything is posted to the UI thread.
        if (null == lastChatMsg || null == lastChatMsg.strMsg || lastChatMsg.strMsg.isEmpty())
        {
            return;
        }

        // View updates are posted to the UI thread with runOnUiThread. Any exception there is
        // printed rather than thrown, and the message view and its container must both be found
        // before either one changes.
        mActivity.runOnUiThread(new Runnable() {
            public void run()
            {
                try
                {
                    TextView txtMsg = (TextView) mListview.findViewWithTag(lastChatMsg.strUserID + "msg");
                    LinearLayout Lin_msg = (LinearLayout) mListview.findViewWithTag(lastChatMsg.strUserID + "lin_msg");

                    if (txtMsg != null && Lin_msg != null)
                    {
                        String strMsg = mUserAdapter.FormatLastChatMsg(lastChatMsg);
                        txtMsg.setText(strMsg);

                        Lin_msg.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }
}
