package com.dratedor.yijian;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.dratedor.yijian.server.LocalServer;
import com.dratedor.yijian.service.MainService;
import com.dratedor.yijian.service.MainServiceManager;
import com.dratedor.yijian.service.PushService;

import stubserver.StubServer;

/**
 * Plays Android's part for the tests: opens the app from its launcher against the backend
 * stand-in, hands the activities and services the app starts their intents, and binds them.
 */
public class AppHost {
	// how long the app's threads, sockets and the server may take; the socket library's own timeouts are 30 s
	public static final long WAIT_MS = 60000;
	public final StubServer mServer;
	public final MainApplication mApp;
	public ActivityController<MainActivity> mMain;
	public ActivityController<? extends Activity> mTop;
	// the screens under mTop above MainActivity, the nearest last: Return hands each its result
	private final ArrayList<ActivityController<? extends Activity>> mBelow = new ArrayList<ActivityController<? extends Activity>>();
	// screens opened from outside (Open): nobody waits for their result
	private final ArrayList<Activity> mOpened = new ArrayList<Activity>();
	// the top screen was stopped by Home()
	private boolean bTopStopped;
	private ServiceController<MainService> mMainService;
	private PushService mPushService;
	private MainApplication mPushApp;
	private final List<RunningServiceInfo> mRunning = new ArrayList<RunningServiceInfo>();

	private AppHost(StubServer server) throws Exception {
		mServer = server;
		LocalServer.PointAt(server);
		ResetStatics();
		mApp = (MainApplication) RuntimeEnvironment.getApplication();
		// a new process: its Application holds what construction gives it
		MainApplication fresh = new MainApplication();
		for (Field field : MainApplication.class.getDeclaredFields()) {
			if (!Modifier.isStatic(field.getModifiers())) {
				field.setAccessible(true);
				field.set(mApp, field.get(fresh));
			}
		}
		// as on Android, unbinding tells the client nothing
		shadowOf(mApp).setUnbindServiceCallsOnServiceDisconnected(false);
	}

	/** The launcher intent, as the home screen sends it. */
	public static AppHost Launch() throws Exception {
		return Launch(LocalServer.Start());
	}

	/** The launcher intent, the app pointed at a server of the test's own (e.g. one that offers a new release). */
	public static AppHost Launch(StubServer server) throws Exception {
		AppHost host = new AppHost(server);
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(host.mApp, MainActivity.class);
		host.mMain = Robolectric.buildActivity(MainActivity.class, intent).setup();
		host.mTop = host.mMain;
		host.Idle();
		return host;
	}

	/** A link opens the app when it does not run: MainActivity starts with the VIEW intent. */
	public static AppHost Launch(Uri uri) throws Exception {
		AppHost host = new AppHost(LocalServer.Start());
		host.mMain = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup();
		host.mTop = host.mMain;
		host.Idle();
		return host;
	}

	/** First run: the nickname screen the launcher opens, then the main screen logged in. */
	public static AppHost FirstRun(String strNickName) throws Exception {
		return FirstRun(strNickName, LocalServer.Start());
	}

	public static AppHost FirstRun(String strNickName, StubServer server) throws Exception {
		AppHost host = Launch(server);
		NicknameActivity nick = host.Follow(NicknameActivity.class);
		((android.widget.EditText) nick.findViewById(R.id.nickName)).setText(strNickName);
		nick.findViewById(R.id.btn_nickname_ok).performClick();
		host.Follow(MainActivity.class);
		host.WaitOnline();
		return host;
	}

	/** The app's process started by a broadcast to a receiver the manifest declares (e.g. BOOT_COMPLETED); no screen opens. */
	public static AppHost Receive(Intent intent) throws Exception {
		AppHost host = new AppHost(LocalServer.Start());
		host.mApp.sendBroadcast(intent);
		host.Idle();
		return host;
	}

	/** Android stops PushService and destroys it; its ":push" process and the receivers it registered stay. */
	public void StopPushService() throws Exception {
		mPushService.onDestroy();
		mPushService = null;
		SetRunning(new ComponentName(mApp, PushService.class), false);
	}

	/** Waits until MainService and PushService run and the socket is authenticated. */
	public void WaitOnline() throws Exception {
		WaitFor("socket authenticated", new Callable<Boolean>() {
			public Boolean call() {
				return mApp.mAccount != null && mApp.mAccount.mAccessToken != null
						&& mServer.IsOnline(mApp.mAccount.mUserID);
			}
		});
	}

	/** Opens the activity the top screen started last; MainActivity (singleTask) gets it as a new intent. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T Follow(Class<T> cls) throws Exception {
		final Intent[] started = new Intent[1];
		WaitFor(cls.getSimpleName() + " to start", () -> (started[0] = shadowOf(mApp).getNextStartedActivity()) != null
				|| (started[0] = shadowOf(mTop.get()).getNextStartedActivity()) != null);
		Intent intent = started[0];
		if (!intent.getComponent().getClassName().equals(cls.getName()))
			fail("expected " + cls.getSimpleName() + " to start, got " + intent);
		if (cls == MainActivity.class) {
			if (mTop != mMain)
				mTop.pause().stop().destroy();
			for (ActivityController<? extends Activity> below : mBelow)
				below.stop().destroy();
			mBelow.clear();
			// on top itself, MainActivity comes back from the background or pauses for its new intent
			if (mTop == mMain && bTopStopped)
				mMain.restart();
			else if (mTop == mMain)
				mMain.pause();
			mMain.newIntent(intent).resume();
			mTop = mMain;
		} else {
			if (!bTopStopped)
				mTop.pause();
			if (mTop != mMain)
				mBelow.add(mTop);
			mTop = Robolectric.buildActivity(cls, intent).setup();
		}
		bTopStopped = false;
		Idle();
		return (T) mTop.get();
	}

	/** The user goes to the home screen: the top screen pauses and stops. */
	public void Home() throws Exception {
		mTop.pause().stop();
		bTopStopped = true;
		Idle();
	}

	/** Another app (a browser, the messages app) starts the intent: Android finds its screen in the manifest. */
	public void Send(Intent intent) {
		ResolveInfo info = mApp.getPackageManager().resolveActivity(intent, 0);
		if (info == null)
			fail("no screen for " + intent);
		mApp.startActivity(new Intent(intent).setClassName(info.activityInfo.packageName, info.activityInfo.name)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}


	/** The top screen has finished: its result goes to the screen under it, which comes back to the front. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T Return(Class<T> cls) throws Exception {
		Idle();
		Activity top = mTop.get();
		if (!top.isFinishing())
			fail(top.getClass().getSimpleName() + " did not finish");
		mTop.pause().stop().destroy();
		mTop = mBelow.isEmpty() ? mMain : mBelow.remove(mBelow.size() - 1);
		if (!cls.isInstance(mTop.get()))
			fail("expected " + cls.getSimpleName() + " under " + top.getClass().getSimpleName());
		if (!mOpened.remove(top))
			shadowOf(mTop.get()).receiveResult(top.getIntent(), shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
		mTop.resume();
		Idle();
		return (T) mTop.get();
	}

	/** Another app (or the system) opens one of the app's screens with this intent, over the top one. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T Open(Class<T> cls, Intent intent) throws Exception {
		mTop.pause();
		if (mTop != mMain)
			mBelow.add(mTop);
		mTop = Robolectric.buildActivity(cls, intent.setClass(mApp, cls)).setup();
		mOpened.add(mTop.get());
		Idle();
		return (T) mTop.get();
	}

	/** An intent for the main screen (a link the user opens): MainActivity is singleTask, so it gets it as a new intent. */
	public void ToMain(Intent intent) throws Exception {
		mMain.pause();
		mMain.newIntent(intent.setClass(mApp, MainActivity.class)).resume();
		Idle();
	}

	/** Runs the main looper and the services the app started, a little at a time. */
	public void Idle() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
			String strClass = intent.getComponent().getClassName();
			if (strClass.equals(PushService.class.getName())) {
				if (mPushService == null)
					StartPushProcess(intent);
				mPushService.onStartCommand(intent, 0, 1);
			} else if (strClass.equals(MainService.class.getName())) {
				if (mMainService == null) {
					mMainService = Robolectric.buildService(MainService.class, intent).create();
					SetRunning(intent.getComponent(), true);
				}
				mMainService.withIntent(intent).startCommand(0, 1);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** PushService runs in its own process (":push" in the manifest): its own MainApplication over the same storage. */
	private void StartPushProcess(Intent intent) throws Exception {
		if (mPushApp == null) {
			mPushApp = new MainApplication();
			ReflectionHelpers.callInstanceMethod(ContextWrapper.class, mPushApp, "attachBaseContext",
					ClassParameter.from(Context.class, mApp.getBaseContext()));
		}
		mPushService = new PushService();
		ReflectionHelpers.callInstanceMethod(Service.class, mPushService, "attach",
				ClassParameter.from(Context.class, mApp.getBaseContext()),
				ClassParameter.from(Class.forName("android.app.ActivityThread"), RuntimeEnvironment.getActivityThread()),
				ClassParameter.from(String.class, PushService.class.getName()), ClassParameter.from(IBinder.class, null),
				ClassParameter.from(Application.class, mPushApp), ClassParameter.from(Object.class, null));
		mPushService.onCreate();
		SetRunning(intent.getComponent(), true);
		shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, PushService.class),
				mPushService.onBind(intent));
	}

	/** What ActivityManager.getRunningServices tells the app. */
	private void SetRunning(ComponentName service, boolean bRunning) {
		for (int i = mRunning.size() - 1; i >= 0; i--)
			if (mRunning.get(i).service.equals(service))
				mRunning.remove(i);
		if (bRunning) {
			RunningServiceInfo info = new RunningServiceInfo();
			info.service = service;
			mRunning.add(info);
		}
		shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE)).setServices(new ArrayList<RunningServiceInfo>(mRunning));
	}

	public void WaitFor(String strWhat, Callable<Boolean> condition) throws Exception {
		long lEnd = System.currentTimeMillis() + WAIT_MS;
		while (!condition.call()) {
			if (System.currentTimeMillis() > lEnd)
				fail("timed out waiting for " + strWhat);
			Thread.sleep(20);
			Idle();
		}
	}

	/** Leaves the app as Android would at the end: screens closed, services stopped. */
	public void Close() throws Exception {
		if (mTop != mMain)
			mTop.pause().stop().destroy();
		for (ActivityController<? extends Activity> below : mBelow)
			below.stop().destroy();
		if (mMain != null)
			mMain.pause().stop().destroy();
		if (mApp.mMainServiceMgr != null)
			mApp.mMainServiceMgr.Stop("test");
		if (mPushService != null)
			mPushService.onDestroy();
		if (mMainService != null)
			mMainService.destroy();
		mRunning.clear();
		shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE)).setServices(mRunning);
		shadowOf(Looper.getMainLooper()).idle();
		// The app's uncaught-exception handler ends its process: here that is the test JVM, which
		// outlives the app (Robolectric still terminates it after the test).
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	/** A test is a fresh start of the app's process: its statics hold what class loading gives them. */
	private static void ResetStatics() throws Exception {
		String strSdcard = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
		Object[][] values = { { MainService.class, "instance", null }, { PushService.class, "instance", null },
				{ PushService.class, "mReceiver", null }, { MainServiceManager.class, "mReceiver", null },
				{ BaseActivity.class, "iNumOfActivit", 0 }, { ConnectionChangeReceiverForPushService.class, "bFirstReceiver", true },
				{ MyLocalAccount.class, "SDCARD_PATH", strSdcard }, { MyLocalAccount.class, "SDCARD_APP_PATH", strSdcard + "/YiJian" },
				{ MyLocalAccount.class, "strBakFilePath", strSdcard + "/YiJian/data" }, { LocalBroadcastManager.class, "mInstance", null } };
		for (Object[] v : values) {
			Field field = ((Class<?>) v[0]).getDeclaredField((String) v[1]);
			field.setAccessible(true);
			field.set(null, v[2]);
		}
	}
}
