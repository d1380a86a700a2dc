/*
 * Turns a send-state broadcast into a success or failure callback on the listener supplied at
 * construction.
 */
package com.dratedor.yijian;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AppSendStateReceiver extends BroadcastReceiver {

    AppSendStateListener mListener;
    public static final String action = "android.intent.action.app.send.state"; 

    public AppSendStateReceiver(AppSendStateListener listener)
    {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only an intent with exactly this action and a true send_state extra counts as success. A
        // null intent, any other action, or a missing or false extra all report failure, and a
        // null listener makes every case a no-op.
        if (intent == null)
        {
            if (mListener != null)
                mListener.onSendFailed();
        }
        else
        {
            String strAction = intent.getAction();
            if (strAction.equals(action))
            {
                if (intent.getBooleanExtra("send_state", false))
                {
                    if (mListener != null)
                        mListener.onSendSuccess();
                }
                else
                {
                    if (mListener != null)
                        mListener.onSendFailed();
                }
            }
            else
            {
                if (mListener != null)
                    mListener.onSendFailed();
            }
        }
    }
    /**
     * Exactly one of the two methods fires for each received broadcast, unless the listener is
     * null.
     */
    public interface AppSendStateListener
    {
        public void onSendSuccess();
        public void onSendFailed();
    }

}
