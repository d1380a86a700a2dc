package com.dratedor.yijian;

import android.app.Activity;

/**
 * Runs onRun on a worker thread and hands its result to onResult on the activity's UI thread.
 */
public abstract class CsqBackgroundTask<T> {
	private Activity mActivity;

	public CsqBackgroundTask(Activity activity) {
		mActivity = activity;
	}

	protected abstract T onRun();

	protected abstract void onResult(T result);

	public void execute() {
		new Thread("CsqBackgroundTask") {
			@Override
			public void run() {
				final T result = onRun();
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onResult(result);
					}
				});
			}
		}.start();
	}
}
