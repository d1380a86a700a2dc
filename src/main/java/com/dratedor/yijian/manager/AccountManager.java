/*
 * Brings the application's account to a signed-in state at startup and returns a server result
 * code. Credentials are loaded from local storage, possibly from a backup file as reported through
 * a MyBoolean flag, and checked with Auth. If there are none, or the server rejects them, a
 * temporary user is created and authenticated instead. Each failure clears at least the token on
 * mApp.mAccount and returns the server's code before anything is saved. On success the user with
 * ID "0" is fetched if not stored yet, its invitation is accepted, the account is saved locally
 * and to the backup, and a profile photo may be downloaded in the background.
 */
package com.dratedor.yijian.manager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.LocalBroadcastManager;

import com.dratedor.yijian.CacheFile;
import com.dratedor.yijian.DataType.MyBoolean;
import com.dratedor.yijian.MainApplication;
import com.dratedor.yijian.MyLocalAccount;
import com.dratedor.yijian.server.FriendShipsAPI;
import com.dratedor.yijian.server.ServerApiError;
import com.dratedor.yijian.server.User;
import com.dratedor.yijian.server.UserAPI;

import java.io.InputStream;
import java.net.URL;

public class AccountManager
{
	
	public static int Init(final MainApplication mApp)
	{
		UserAPI userApi = new UserAPI(CacheFile.GetServiceAdress(), mApp.lTimeDiffWithServer);
		mApp.mAccount = new User();
		
		MyLocalAccount localAccount = new MyLocalAccount();
		
		// Set by GetAccountInfo when the credentials came from the backup file; its value is
		// passed to Auth and later decides whether the profile photo is downloaded.
		MyBoolean bGetFromBakFile = new MyBoolean(false);
		localAccount.GetAccountInfo(mApp, mApp.mAccount
				, bGetFromBakFile);
		
		PackageInfo appInfo = VersionManager.GetPackageInfo(mApp);
		int iResult;
		boolean bNeedCreateUser = true;
		// Both user name and password must be non-empty to try them; otherwise bNeedCreateUser
		// stays true and a temporary account is created.
		if (	(mApp.mAccount.mUserName != null) && (!mApp.mAccount.mUserName.equals(""))
			&& 	(mApp.mAccount.mPassword != null) && (!mApp.mAccount.mPassword.equals("")) )
		{
			iResult = userApi.Auth(mApp.mAccount.mUserName, mApp.mAccount.mPassword
							, bGetFromBakFile.val, appInfo.versionCode, mApp.mAccount);
			if (iResult == ServerApiError.mOK)
			{
				bNeedCreateUser = false;
			}else if (	(iResult == ServerApiError.mUserNotFound)
					|| 	(iResult == ServerApiError.mInvalidUserOrPassword) )
			{
				// Local data belongs to the old account, so it is cleared before the new temporary
				// user is stored. A first start has none, and keeps the links it was opened with.
				mApp.ClearDB();
				bNeedCreateUser = true;
				mApp.mAccount.mUserName = null;
				mApp.mAccount.mPassword = null;
				mApp.mAccount.mAccessToken = null;
			}else
			{	
				// A network failure and any other unexpected code are handled alike: only the
				// token is dropped and the code is returned, leaving name and password in memory.
				if (iResult == ServerApiError.mInternetException)
				{
					mApp.mAccount.mAccessToken = null;
					return iResult;
				}
				
				mApp.mAccount.mAccessToken = null;
				return iResult;
			}
		}
		
		if (bNeedCreateUser)
		{
			String strphotoPath = MyLocalAccount.GetPhotoPath(mApp.getApplicationContext());
			iResult = userApi.CreateTemp(localAccount.GetNickName(mApp)
									, strphotoPath
									, mApp.mAccount);	
			// On either failure the partly filled account is wiped and the method returns before
			// the save steps below, so no half-created credentials reach storage.
			if (iResult == ServerApiError.mInternetException)
			{
				mApp.mAccount.mUserName = null;
				mApp.mAccount.mPassword = null;
				mApp.mAccount.mAccessToken = null;
				return iResult;
			}else if (iResult != ServerApiError.mOK)
			{
				mApp.mAccount.mUserName = null;
				mApp.mAccount.mPassword = null;
				mApp.mAccount.mAccessToken = null;
				return iResult;
			}
			
			// The new temporary account is authenticated straight away so that it gets a token;
			// a failed Auth returns its error.
			if (	(iResult != 0)
					||
					((iResult = userApi.Auth(mApp.mAccount.mUserName
					, mApp.mAccount.mPassword, false
					, appInfo.versionCode, mApp.mAccount)) != 0) )
			{
				mApp.mAccount.mUserName = null;
				mApp.mAccount.mPassword = null;
				mApp.mAccount.mAccessToken = null;
				return iResult;
			}
		}
		
		// Runs only with a token and while user "0" is not yet stored locally, so later starts
		// skip the lookup once it has been saved.
		if (	(mApp.mAccount != null)
				&&
				(mApp.mAccount.mAccessToken != null)
				&&
				(!mApp.mUserMgr.isUserExist("0")))
		{
			//获取客服信息
			User kefu = new User();
			iResult = userApi.GetUser("0", mApp.mAccount.mAccessToken, kefu);
			if (iResult == ServerApiError.mOK)
			{
				// Existence is checked again with the ID the server returned, choosing between
				// update and add; a newly added user also gets a photo download task when
				// mItemsMgr exists.
				if (mApp.mUserMgr.isUserExist(kefu.mUserID))
				{
					mApp.mUserMgr.UpdateOneUser(kefu, false);
				}else
				{
					mApp.mUserMgr.AddOneUser(kefu, null);
					if (mApp.mItemsMgr != null)
						mApp.mItemsMgr.AddGetUserPhotoFromSvrTask(kefu.mUserID
									, kefu.mProfileImagePath);
				}
				
				//接受客服的好友邀请
				FriendShipsAPI fShipApi = new FriendShipsAPI(CacheFile.GetServiceAdress());
				fShipApi.AcceptUserInvite(mApp.mAccount.mAccessToken, mApp.mAccount.mUserID
					, kefu.mUserID);
			}
		}
		
		//保存基本信息
		MyLocalAccount.SaveAccountInfo(mApp, mApp.mAccount);
		
		//保存基本信息到备份文件中
		localAccount.SaveAccountInBak(mApp.mAccount);
		
		// Only for accounts restored from the backup file with a known image path.
		if (	(bGetFromBakFile.val)
				&&
				(mApp.mAccount != null)
				&&
				(mApp.mAccount.mProfileImagePath != null))
		{
			final Context ctx = mApp.getApplicationContext();
			final String strImagePath = mApp.mAccount.mProfileImagePath;
			// A separate thread is used because the photo is read from a network stream. After
			// saving, the bitmap is recycled and a local broadcast asks screens to refresh the
			// user's own info. Any exception is printed and dropped.
			Thread th = new Thread("accountmgr_thread")
			{
				@Override
				public void run()
				{
					try
					{
						InputStream is = new URL(strImagePath).openStream();
						Bitmap bmUserPhoto  = BitmapFactory.decodeStream(is);
						is.close();						
						
						MyLocalAccount.SavePhoto(ctx, bmUserPhoto);
						
						bmUserPhoto.recycle();
						
						//广播通知刷新自己的信息
						Intent intent = new Intent();
						intent.setAction("android.intent.action.refreshItems.user.myself");
						
						LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(mApp);
						lbm.sendBroadcast(intent);
					}catch (Exception e)
					{e.printStackTrace();}	
				}
			};
			th.start();
		}
		
		// Reached only after authentication succeeded; the outcome of the user "0" fetch and
		// invitation accept does not change the result.
		return ServerApiError.mOK;
	}
}
