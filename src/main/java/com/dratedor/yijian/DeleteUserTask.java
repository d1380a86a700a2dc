/*
 * Holds the IDs, access token and listener for one request to delete an activated user.
 */
package com.dratedor.yijian;

import com.dratedor.yijian.manager.UserManager;

public class DeleteUserTask {
	public String mStrUserID = null;
	public String mStrShareID = null;
	public String mStrRequestID = null;
	public String mAccessToken = null;

	public UserManager.DeleteActivatedUserStatusListener mDelUserListener = null;
}
