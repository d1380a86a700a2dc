/*
 * Holds one row's text and icon views for a transit route step and binds a Baidu TransitStep into
 * them, setting the instructions as text and choosing an icon by step type.
 */
package com.dratedor.yijian;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.search.route.TransitRouteLine;

public class TransitChildHolderView
{
   /**
    * The caller assigns both views before BindData runs.
    */
   TextView mTxt;
   ImageView mImg;
   public void BindData(TransitRouteLine.TransitStep step,Context context)
   {
	   mTxt.setText(step.getInstructions());
	   // The icon is cleared first so a recycled row shows no stale image when the step type
	   // matches none of the cases.
	   mImg.setImageDrawable(null);
	   switch(step.getStepType())
	   {
	    case WAKLING:
	    	mImg.setImageDrawable(context.getResources().getDrawable(R.drawable.walk));
	    	break;
	    case SUBWAY:
	    	mImg.setImageDrawable(context.getResources().getDrawable(R.drawable.train));
	    	break;
	    case BUSLINE:
	    	mImg.setImageDrawable(context.getResources().getDrawable(R.drawable.bus));
	    	break;
	   }
   }
}
