/*
 * Holds the inputs for deleting one share or request item from the server: IDs, kind, access
 * token, listener and reason code.
 */
package com.dratedor.yijian;

import com.dratedor.yijian.manager.ItemsManager;

public class DeleteItemTask {
	public enum TASK_TYPE {
		DEL_SHARE, DEL_REQUEST, DEL_CHILD_SHARE, DEL_CHILD_REQUEST
	};

	public String mStrID = null;
	public String mStrParentID = null;
	public TASK_TYPE mTaskType;
	public String mAccessToken = null;

	public ItemsManager.DeleteItemFromServerListener mDelItemListener = null;
	public int mDelReason = 0;
}
