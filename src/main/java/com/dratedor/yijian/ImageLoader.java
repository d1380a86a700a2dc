/*
 * Loads user photos for display, answering from a soft-reference cache when it can. Otherwise it
 * queues the user for a background HandlerThread that fetches, scales, caches and delivers the
 * photo through ImageCallback. LoadBitmap returns a bitmap only on a cache hit and null in every
 * other case, so callers must also handle the later callback. The pending map items is shared
 * between the calling thread and the worker. Release sets bExit, which stops the worker loop, then
 * clears pending work and quits the looper.
 */
package com.dratedor.yijian;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;

import com.dratedor.yijian.common.DensityUtil;
import com.dratedor.yijian.manager.UserManager;
import com.dratedor.yijian.manager.UserPhotoManager;
import com.dratedor.yijian.server.User;

import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class ImageLoader
{
	/**
	 * The key is userid followed by imgPath, so a new photo path for the same user misses the
	 * cache and triggers a reload.
	 */
	private ConcurrentHashMap<String, SoftReference<Bitmap>> imageCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();
	private ConcurrentHashMap<String, GetPhotoItem> items = null;

	private Activity mActivity = null;
	private UserManager mUserMgr = null;
	private ImageCallback callback;

	private HandlerThread thread;
	private Handler handler;

	/**
	 * Set only by Release and checked before each item in the worker loop; nothing resets it.
	 */
	boolean bExit = false;
	boolean bGreyPhotoIfOffline = true;

	public interface ImageCallback
	{
		void SetUserPhoto(String userID, Bitmap bitmap, boolean bIsOffline);
	}

	private class GetPhotoItem
	{
		private String imgPath;
		private int iUserType;

		GetPhotoItem(String filePath, int iType)
		{
			imgPath = filePath;
			iUserType = iType;
		}
	}

	public ImageLoader(Activity activity, UserManager userMgr,
					   ImageCallback cb)
	{
		mActivity = activity;
		mUserMgr = userMgr;
		callback = cb;
		items = new ConcurrentHashMap<String, GetPhotoItem>();
	}

	public void SetGreyPhotoWhenUserIsOffline(boolean bGreyPhoto)
	{
		bGreyPhotoIfOffline = bGreyPhoto;
	}

	public Bitmap LoadBitmap(String userid, int iUserType, String imgPath,
			boolean bIsOffline)
	{
		// 规避图片加载不出来的时候，重复加载
		if (imgPath != null && items.containsKey(imgPath))
		{
			return null;
		}

		// 先去找缓存，如果缓存里没有，添加到任务项中等待加载
		// 如果不缓存，则直接加入带任务项
		Bitmap bitmap = null;

		if (userid == null)
		{
			return null;
		}

		if (imgPath == null)
		{
			imgPath = "";
		}

		// A reference cleared by the VM under memory pressure falls through and queues a reload,
		// just like a miss.
		if (imageCache.containsKey(userid + imgPath))
		{
			SoftReference<Bitmap> softRef = imageCache.get(userid + imgPath);
			bitmap = softRef.get();

			if (bitmap != null)
			{
				// Greying builds a new bitmap on each call, so the cached copy stays in colour and
				// can be shown in colour again without a reload.
				if (bIsOffline && bGreyPhotoIfOffline)
				{
					Bitmap photoBitmap = ImageProcess.Grey(bitmap);
					return photoBitmap;
				} else
				{
					return bitmap;
				}
			}
		}

		// Pending work is keyed by user id, so repeated requests for one user before the worker
		// runs collapse into one entry holding the latest path.
		items.put(userid, new GetPhotoItem(imgPath, iUserType));
		// 处理任务
		HandleTask();

		return null;
	}

	private void HandleTask()
	{
		if (handler == null)
		{
			thread = new HandlerThread("ImageLoader_GetPhoto");
			thread.start();
			handler = new Handler(thread.getLooper());
		}
		if (thread != null)
		{
			Thread.State threadState = thread.getState();
			// A GetPhotoRunnable is posted only for NEW, RUNNABLE and TERMINATED; in any other
			// state nothing is posted and the item stays queued until a later call posts. Each run
			// drains the whole map, so extra posts just find it empty.
			switch (threadState)
			{
				case NEW:
				{
					thread.start();
					handler = new Handler(thread.getLooper());
					handler.post(new GetPhotoRunnable());
				}
				break;
				case RUNNABLE:
				{
					handler.post(new GetPhotoRunnable());
				}
				break;
				case TERMINATED:
				{
					thread = new HandlerThread("ImageLOader_GetPhoto");
					thread.start();
					handler = new Handler(thread.getLooper());
					handler.post(new GetPhotoRunnable());
				}
				break;

			}
		}

	}

	public void Release()
	{
		bExit = true;
		if (items != null)
		{
			items.clear();
		}
		if (handler != null)
		{
			handler.getLooper().quit();
			handler = null;
		}
	}

	private class GetPhotoRunnable implements Runnable
	{
		@Override
		public void run()
		{
			// 处理文件下载
			while (items.size() != 0 && !bExit)
			{
				Iterator<String> iter = items.keySet().iterator();
				if (iter.hasNext())
				{
					String userID = iter.next();
					GetPhotoItem item = items.get(userID);
					// The entry is removed before the fetch, so a request arriving during the
					// fetch is queued again instead of being lost.
					items.remove(userID);
					if (item == null)
					{
						continue;
					}

					Bitmap bitmap = UserPhotoManager.GetUserPhotoForImageLoader(mActivity, userID, item.iUserType);
					// When the fetch returns null, a fallback icon is used: type 0 gets the web
					// icon and other types the default. These icons are not cached, so the next
					// LoadBitmap tries again.
					if(bitmap == null)
					{
						Drawable originalIcon;
						if (item.iUserType == 0)
						{
							originalIcon = mActivity.getResources().getDrawable(
									R.drawable.ic_action_person_web);
						} else
						{
							originalIcon = mActivity.getResources().getDrawable(
									R.drawable.ic_action_person_default);
						}
						BitmapDrawable bd = (BitmapDrawable) originalIcon;
						bitmap = bd.getBitmap();						
					}else
					{
						int iWandH = (int) mActivity
								.getResources().getDimension(R.dimen.user_photo_width);
						bitmap = ImageProcess.CreateScaledBitmap(bitmap,iWandH, iWandH, true);
						imageCache.put(userID + item.imgPath, new SoftReference<Bitmap>(
								bitmap));
					}
					User user = mUserMgr.GetUserFromID(userID);
					// A user missing from the manager ends this run of the loop; remaining items
					// wait until HandleTask posts again.
					if (user == null)
					{
						// 用户已经被删除
						break;
					} else if (user.mIsOffline && bGreyPhotoIfOffline)
					{
						bitmap = ImageProcess.Grey(bitmap);
					}
					
					if (callback != null)
					{
						callback.SetUserPhoto(userID, bitmap, user.mIsOffline);
					}
				}
			}

		}
	}

}
