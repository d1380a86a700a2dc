/*
 * Plain holder for a user's id, nickname and shared and requested counts.
 */
package com.dratedor.yijian.server;

public class MessageInfo {
	public int   mSharedNum = 0;
	public int   mRequestedNum = 0;
	public String mUserNickName;
	public String mUserID;
}
