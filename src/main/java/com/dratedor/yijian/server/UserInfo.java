package com.dratedor.yijian.server;

import android.graphics.Bitmap;

/**
 * UserInfo class encapsulate objects of a user which we need on server
 */
public class UserInfo {
	public User				user = null;
	public Bitmap			bmUserPhoto=null;

	public Share			share = null;
	public Request			request = null;
}
