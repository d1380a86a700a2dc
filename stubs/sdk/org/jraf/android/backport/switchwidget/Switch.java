// Stand-in for the org.jraf switch-widget backport (not served here): the platform Switch does the work.
package org.jraf.android.backport.switchwidget;

import android.content.Context;
import android.util.AttributeSet;

public class Switch extends android.widget.Switch {
	public Switch(Context context) {
		super(context);
	}

	public Switch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
