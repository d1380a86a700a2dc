/*
 * Adapts a View click into a call on an ActionBarManager back-button callback; a null callback
 * makes clicks do nothing.
 */
package com.dratedor.yijian.manager;

import android.view.View;

final class  BackButtonClickListener implements View.OnClickListener
{
	final ActionBarManager.OnBackButtonClickListener listener;
	
	BackButtonClickListener(ActionBarManager.OnBackButtonClickListener listener)
	{
		this.listener = listener;
	}
	
    public void onClick(View v)
    {
    	if(listener != null)
    		listener.onClicked();
    }
}
