/*
 * Shows a prompt for a newer app version, downloads the package into the app's private files
 * directory behind a progress dialog, checks its SHA-1 digest against the one in the version
 * record, and opens the system installer. The constructor builds the dialog and picks which
 * buttons appear, while Show and Refresh fill in the version text and size the window on the UI
 * thread. A click on an update button runs DownLoadApk, whose worker thread calls
 * GetFileFromServer. Results come back as messages to the handler, which installs only while bExit
 * is false.
 */
package com.dratedor.yijian;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dratedor.yijian.server.AppVersion;
import com.dratedor.yijian.server.StatisticsApi;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UpdatePopup {
	ProgressDialog pd;
	private AlertDialog mAlerdlg = null;
	/**
	 * Written by the progress dialog's cancel button on the UI thread and read by the download
	 * loop on the worker thread, so it is volatile. Show sets it back to false.
	 */
	private volatile boolean bExit = false;
	/**
	 * Handler message codes: DOWN_ERROR comes from the download thread's catch, DOWN_OK from a
	 * finished download, and INSTALL is posted by the DOWN_OK case itself.
	 */
	private final int DOWN_ERROR = 1;
	private final int DOWN_OK = 2;
	private final int INSTALL = 3;

	private Activity mActivity;
	private LinearLayout mContentLayout;
	private AppVersion mAppVer;
	private AlertDialog.Builder builder;
	private View mView;
	/**
	 * Set by GetFileFromServer just before DOWN_OK is sent, and read by the INSTALL case.
	 */
	File file = null;
	TextView textAppVersion;
	TextView textAppDetail;
	TextView textReleaseTime;
	/**
	 * When true, the close button is hidden, the ignore/update-now row is dropped, outside touches
	 * don't cancel, and the progress dialog gets no cancel button.
	 */
	private boolean bForceGrade = false;

	/**
	 * Reports the click to the statistics service on its own thread, so the network call stays off
	 * the UI thread. A failed report is only printed and the download still starts.
	 */
	public class UpdateListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			new Thread() {
				public void run() {
					try {
						// 记录用户是否点击升级
						MainApplication app = (MainApplication) mActivity
								.getApplication();
						StatisticsApi statisticsApi = new StatisticsApi(
								CacheFile.GetServiceAdress());
						statisticsApi.Download(app.mAccount.mAccessToken);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();

			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mAlerdlg.dismiss();
				}
			});
			DownLoadApk(mActivity);
		}
	};

	public UpdatePopup(Activity activity, AppVersion appVer, boolean bUser, boolean bForceUpdate) {
		mActivity = activity;
		mAppVer = appVer;

		// With a null version or activity nothing is built. Refresh then returns because IsShown
		// finds no dialog.
		if (mAppVer == null || mActivity == null) {
			return;
		}
		bForceGrade = bForceUpdate;
		mView = mActivity.getLayoutInflater().inflate(R.layout.popup_update,
				null);
		mContentLayout = (LinearLayout) mView.findViewById(R.id.linear_content);

		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// 获取内容布局的layout
		ViewGroup.LayoutParams layoutParams = null;
		if (mContentLayout.getLayoutParams() == null) {
			layoutParams = new ViewGroup.LayoutParams(dm.widthPixels - 50,
					dm.heightPixels - 50);
		} else {
			layoutParams = mContentLayout.getLayoutParams(); // 获取LayoutParams
			// 设置宽度
			layoutParams.width = dm.widthPixels - 50;
			layoutParams.height = dm.heightPixels - 50;
		}
		textAppVersion = (TextView) mContentLayout.findViewById(R.id.app_version);
		textAppDetail = (TextView) mContentLayout.findViewById(R.id.app_detail);
		textReleaseTime = (TextView) mContentLayout.findViewById(R.id.app_release_time);

		// 放弃升级
		ImageView button = (ImageView) mView.findViewById(R.id.btn_close);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mAlerdlg.dismiss();
					}
				});
			}
		});
		if (bForceUpdate) {
			button.setVisibility(View.GONE);
		}

		// A user-started check shows the ignore and update-now row and hides the single update
		// button; every other case shows the reverse. Ignoring stores versionCode through
		// CacheFile.SetIgnoredVersion.
		if (bUser && !bForceGrade) {
			// 有新版本界面，
			Button btnUpdate_about = (Button) mContentLayout
					.findViewById(R.id.btn_update_about);
			btnUpdate_about.setVisibility(View.GONE);
			// 忽略本版本
			Button btn_never = (Button) mContentLayout
					.findViewById(R.id.btn_never);
			btn_never.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CacheFile.SetIgnoredVersion(mActivity, mAppVer.versionCode);
					mAlerdlg.dismiss();
				}
			});
			// 立即升级
			Button btn_update_user = (Button) mContentLayout
					.findViewById(R.id.btn_update_user);
			btn_update_user.setOnClickListener(new UpdateListener());
		} else {
			// 指定版本升级界面
			// 立即升级
			Button btnUpdate_about = (Button) mContentLayout
					.findViewById(R.id.btn_update_about);
			btnUpdate_about.setOnClickListener(new UpdateListener());
			LinearLayout linearlayout = (LinearLayout) mContentLayout
					.findViewById(R.id.linear_user);
			linearlayout.setVisibility(View.GONE);
		}

		mContentLayout.setLayoutParams(layoutParams);
		builder = new AlertDialog.Builder(mActivity);

		// 创建对话框
		mAlerdlg = builder.create();
		mAlerdlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
		
		// For a forced update, Home and Back go on to the activity. Returning false leaves the
		// event unconsumed by this listener.
		if (bForceUpdate) {
			mAlerdlg.setCanceledOnTouchOutside(false);
			mAlerdlg.setOnKeyListener(new DialogInterface.OnKeyListener(){
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					switch (keyCode) {
						case KeyEvent.KEYCODE_HOME:
							mActivity.dispatchKeyEvent(event);
							break;
						case KeyEvent.KEYCODE_BACK:
							mActivity.dispatchKeyEvent(event);
							break;
						default:
							break;
					}
					return false;
				}
			});
		} else {
			mAlerdlg.setCanceledOnTouchOutside(true);
		}

		// DOWN_OK does not install directly but posts INSTALL, so the bExit check runs in a later
		// message. InstallApk reads the file field set by the worker.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					// 下载apk失败
					case DOWN_ERROR:
						//关闭弹窗操作
						Toast.makeText(mActivity,
								mActivity.getString(R.string.down_error),
								Toast.LENGTH_SHORT).show();
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mAlerdlg.dismiss();
							}
						});
						break;
					case DOWN_OK:
						// 下载apk成功，开始安装。
						handler.sendEmptyMessage(INSTALL);
						break;
					case INSTALL:
						if (!bExit) {
							InstallApk(file);
						}
						break;
				}
			}
		};
	}

	/**
	 * Takes the current activity on every call, because the one given to the constructor may be
	 * gone. It clears bExit so that a cancel from an earlier download cannot block installing.
	 */
	public void Show(Activity activity) {
		if (activity == null || mAppVer == null) {
			return;
		}
		bExit = false;
		mActivity = activity;
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				textAppVersion.setText(mAppVer.versionName);
				textAppDetail.setText(mAppVer.versionInfo);
				textReleaseTime.setText(FormatReleaseTime(mAppVer.releaseTime));

				// The content width is the screen width less 50 and the height is two thirds of
				// the screen: a 1080x1920 display gives 1030x1280.
				DisplayMetrics dm = new DisplayMetrics();
				mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
				ViewGroup.LayoutParams layoutParams = mContentLayout.getLayoutParams(); // 获取LayoutParams
				// 设置宽度
				int iWidth = dm.widthPixels - 50;
				int iHeight = dm.heightPixels * 2 / 3;
				layoutParams.height = iHeight;
				layoutParams.width = iWidth;
				mContentLayout.setLayoutParams(layoutParams);

				mAlerdlg.show();
				mAlerdlg.getWindow().setGravity(Gravity.CENTER);
				mAlerdlg.getWindow().setLayout(iWidth, iHeight);
				mAlerdlg.getWindow().setContentView(mView);
			}
		});
	}

	public boolean IsShown() {
		if (null == mAlerdlg) {
			return false;
		}
		return mAlerdlg.isShowing();
	}

	/**
	 * Does the same work as Show, but only while the dialog is already visible, and it leaves
	 * bExit as it is.
	 */
	public void Refresh(Activity activity) {
		if (!IsShown() || (activity == null) || (mAppVer == null)) {
			return;
		}
		mActivity = activity;
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				textAppVersion.setText(mAppVer.versionName);
				textAppDetail.setText(mAppVer.versionInfo);
				textReleaseTime
						.setText(FormatReleaseTime(mAppVer.releaseTime));

				DisplayMetrics dm = new DisplayMetrics();
				mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
				ViewGroup.LayoutParams layoutParams = mContentLayout.getLayoutParams(); // 获取LayoutParams
				// 设置宽度
				int iWidth = dm.widthPixels - 50;
				int iHeight = dm.heightPixels * 2 / 3;
				layoutParams.height = iHeight;
				layoutParams.width = iWidth;
				mContentLayout.setLayoutParams(layoutParams);

				mAlerdlg.show();
				mAlerdlg.getWindow().setGravity(Gravity.CENTER);
				mAlerdlg.getWindow().setLayout(iWidth, iHeight);
				mAlerdlg.getWindow().setContentView(mView);
			}
		});
	}

	/**
	 * The pattern comes from the date_format_1 string resource, with a new formatter built on each
	 * call.
	 */
	public String FormatReleaseTime(Date creatTime) {
		String strDate = "";
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				mActivity.getString(R.string.date_format_1));
		strDate = simpleDateFormat.format(creatTime);
		return strDate;
	}

	/**
	 * Runs on the download thread. All the work waits on the external storage state being mounted,
	 * although the file goes under getFilesDir. Otherwise only the progress dialog is dismissed.
	 */
	private void GetFileFromServer(String path, ProgressDialog pd) throws Exception {
		// 如果相等的话表示sdcard可用
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5 * 1000);
			// 获取到文件的大小
			int length = conn.getContentLength();
			// 获取系统版本
			int sdkLevel = Build.VERSION.SDK_INT;
			int iStep = 1; // 步长
			InputStream is = conn.getInputStream();
			// 应用私有目录/YiJian/Download/，其他应用无法替换
			File file = new File(mActivity.getFilesDir() + "/YiJian/Download/");
			if (!file.exists()) {
				file.mkdirs();
			}
			File tempfile = new File(mActivity.getFilesDir(),
					"/YiJian/Download/" + "yijian.apk");
			try {

			boolean bDownLoad = true;
			// If a yijian.apk with the expected digest is already there, no transfer happens and
			// no progress is shown. Control goes straight on to DOWN_OK.
			if (tempfile.exists()) {
				if (IsWanted(tempfile)) {
					bDownLoad = false;
				}
			} else {
				tempfile.createNewFile();
			}
			if (bDownLoad) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// popwindow 显示，并显示展示
						pd.show();
					}
				});
				// Above 1024 bytes, progress counts kilobytes: a 5,242,880-byte file gives max
				// 5120, and each full 1024-byte read adds 1. The number format is only set above
				// SDK 10.
				if (sdkLevel > 10) {
					if (length > 1024) {
						iStep = 1024;
						// 如果当前版本大于等于11 那么允许使用该方法并打印进度值
						pd.setProgressNumberFormat("%1dKB/%2dKB");
					} else {
						pd.setProgressNumberFormat("%1dB/%2dB");
					}
				}
				pd.setMax(length / iStep);
				FileOutputStream fos = new FileOutputStream(tempfile, false);
				BufferedInputStream bis = new BufferedInputStream(is);
				try {
				byte[] buffer = new byte[1024];
				int len;// 每次读取的长度
				int total = 0;// 当前进度
				// A cancel stops the loop and leaves a partial file. The digest check below is
				// then skipped and DOWN_OK still goes out, but the INSTALL case does nothing while
				// bExit is true.
				while ((len = bis.read(buffer)) != -1 && !bExit) {
					fos.write(buffer, 0, len);
					total += len;
					pd.setProgress(total / iStep);
				}
				} finally {
				fos.close();
				bis.close();
				}
			}
			} finally {
			is.close();
			if (conn != null) {
				conn.disconnect();
			}
			}

			// A file that does not match is deleted, and the exception reaches DownLoadApk's
			// catch, which posts DOWN_ERROR.
			if (!bExit && !IsWanted(tempfile)) {
				tempfile.delete();
				throw new Exception("Downloaded file does not match the expected digest");
			}
			
			this.file = tempfile;
			handler.sendEmptyMessage(DOWN_OK);
		}
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				pd.dismiss();
			}
		});
	}

	public boolean IsDownLoading() {
		return (pd == null) ? false : pd.isShowing();
	}

	public void Dismiss() {
		if (mAlerdlg != null) {
			mAlerdlg.dismiss();
		}
		if (pd != null) {
			pd.dismiss();
		}
	}
	
	public void ShowDownLoadDialog() {
		this.pd.show();
	}

	/**
	 * Builds a new progress dialog on each call that Back and outside touches cannot close. Only a
	 * non-forced update gets a cancel button, which sets bExit. Any exception from the download
	 * dismisses the dialog and posts DOWN_ERROR.
	 */
	private void DownLoadApk(Activity activity) {
		// 进度条，在下载的时候实时更新进度，提高用户友好度
		pd = new ProgressDialog(activity);
		pd.setCancelable(false);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage(activity.getString(R.string.updating));
		
		// 强制升级的更新弹窗，不需要取消按钮
		if (!bForceGrade) {
			pd.setButton(DialogInterface.BUTTON_NEGATIVE, mActivity.getString(R.string.action_cancel), 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							bExit = true;
						}
					});
		}
		pd.setCanceledOnTouchOutside(false);
		// 下载文件
		new Thread() {
			public void run() {
				try {
					// 下载apk，下载到应用私有目录
					GetFileFromServer(mAppVer.url, pd);
				} catch (Exception e) {
					try {
						pd.dismiss();
						// 下载apk失败
						handler.sendEmptyMessage(DOWN_ERROR);
						e.printStackTrace();
					} catch (Exception ee) {
						ee.printStackTrace();
					}
				}
			}
		}.start();
	}

	/**
	 * The file sits in private storage, so it is handed to the installer as a FileProvider content
	 * URI with read permission granted. The authority string must match the provider the app
	 * declares.
	 */
	private void InstallApk(File file) {
		// 跳转到下载的安装界面去
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		// 安装程序经FileProvider读取私有目录中的apk
		intent.setDataAndType(FileProvider.getUriForFile(mActivity, "com.dratedor.yijian.fileprovider", file),
				"application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		mActivity.startActivity(intent);
	}

	// 处理下载结果及安装的handler
	private Handler handler;

	/**
	 * Exact, case-sensitive string comparison. GetFileSha1 produces lowercase hex, so the expected
	 * value must be lowercase too.
	 */
	private boolean IsWanted(File file) {
		String fileSha1 = GetFileSha1(file);
		return fileSha1.equals(mAppVer.fileSHA1);
	}

	private String GetFileSha1(File file) {
		if (!file.isFile()) {
			return "";
		}
		MessageDigest digest = null;
		FileInputStream in = null;
		byte buffer[] = new byte[1024];
		int len;
		try {
			digest = MessageDigest.getInstance("SHA");
			in = new FileInputStream(file);
			while ((len = in.read(buffer, 0, 1024)) != -1) {
				digest.update(buffer, 0, len);
			}
			digest.update("".getBytes());
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Signum 1 reads the digest bytes as a positive number, and %040x pads to 40 hex digits so
		// that leading zero bytes survive: a digest starting 00 1f gives "001f...".
		BigInteger bigInt = new BigInteger(1, digest.digest());
		return String.format("%040x", bigInt);
	}
}
