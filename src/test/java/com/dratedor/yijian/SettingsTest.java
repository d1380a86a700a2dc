package com.dratedor.yijian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import com.dratedor.yijian.server.LocalServer;
import com.dratedor.yijian.server.User;
import com.dratedor.yijian.server.UserAPI;

/**
 * The settings tab: what it saves when the tab stops, and the screens it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private static void Tab(AppHost host, int iIndex) throws Exception {
		((RadioGroup) host.mMain.get().findViewById(R.id.tabs_rg)).getChildAt(iIndex).performClick();
		host.Idle();
	}

	/** Plays the camera or crop app: writes a picture where the intent asks and returns OK. */
	private static void Picture(AppHost host, int iRequestCode) throws Exception {
		IntentForResult started = shadowOf(host.mMain.get()).getNextStartedActivityForResult();
		assertEquals(iRequestCode, started.requestCode);
		Uri out = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		FileOutputStream file = new FileOutputStream(out.getPath());
		Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, file);
		file.close();
		shadowOf(host.mMain.get()).receiveResult(started.intent, Activity.RESULT_OK, null);
		host.Idle();
	}

	@Test
	public void nicknamePhotoAndSwitchesAreSavedWhenTheTabStops() throws Exception {
		final AppHost host = AppHost.FirstRun("Ann");
		final String strMe = host.mApp.mAccount.mUserID;
		MainActivity main = host.mMain.get();
		Tab(host, 4);
		// 14 characters: the note says it is too long, and leaving the tab keeps "Ann"
		TextView note = (TextView) main.findViewById(R.id.text_nickname_error);
		assertEquals(View.INVISIBLE, note.getVisibility());
		((EditText) main.findViewById(R.id.textview_NickNameSetting)).setText("AnnabelleSmith");
		assertEquals(View.VISIBLE, note.getVisibility());
		assertEquals(main.getString(R.string.shorter_nickname), note.getText().toString());
		Tab(host, 0);
		assertEquals("Ann", new MyLocalAccount().GetNickName(main));
		Tab(host, 4);
		((EditText) main.findViewById(R.id.textview_NickNameSetting)).setText("Annie");

		main.findViewById(R.id.imgview_NickSetting).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Picture(host, ImgSelect.REQUEST_CAMERA);
		Picture(host, ImgSelect.REQUEST_ZOOM);

		int[] switches = { R.id.btn_sound, R.id.btn_vibrate, R.id.btn_arrival_stop, R.id.btn_background_recv };
		for (int id : switches)
			main.findViewById(id).performClick();
		assertFalse(MyConfigurationFile.GetIfSound(main));
		assertFalse(MyConfigurationFile.GetIfVibrate(main));
		assertTrue(MyConfigurationFile.GetIfArrivalStop(main));
		assertFalse(MyConfigurationFile.GetIfReceiveMessage(main));

		Tab(host, 0);
		assertEquals("Annie", new MyLocalAccount().GetNickName(main));
		final String strToken = LocalServer.TempToken("Bob");
		final User user = new User();
		host.WaitFor("the nickname and photo on the server", new Callable<Boolean>() {
			public Boolean call() {
				new UserAPI(CacheFile.GetServiceAdress(), 0).GetUser(strMe, strToken, user);
				return "Annie".equals(user.mUserNickName) && user.mProfileImagePath != null
						&& user.mProfileImagePath.contains("/images/");
			}
		});
		host.Close();
	}

	@Test
	public void aNicknameChangedAndChangedBackIsSavedBothTimes() throws Exception {
		AppHost host = AppHost.FirstRun("Ann");
		MainActivity main = host.mMain.get();
		Tab(host, 4);
		EditText name = (EditText) main.findViewById(R.id.textview_NickNameSetting);
		name.setText("Annie");
		Tab(host, 0);
		assertEquals("Annie", new MyLocalAccount().GetNickName(main));
		Tab(host, 4);
		name.setText("Ann");
		Tab(host, 0);
		assertEquals("Ann", new MyLocalAccount().GetNickName(main));
		host.Close();
	}

	@Test
	public void offlineMapsRateAndAboutOpenTheirScreens() throws Exception {
		AppHost host = AppHost.FirstRun("Ann");
		MainActivity main = host.mMain.get();
		ResolveInfo market = new ResolveInfo();
		market.activityInfo = new ActivityInfo();
		market.activityInfo.packageName = "market.example";
		market.activityInfo.name = "market.example.Main";
		market.nonLocalizedLabel = "Market";
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_MARKET), market);
		Tab(host, 4);

		main.findViewById(R.id.layout_score).performClick();
		AlertDialog markets = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(markets.isShowing());
		ListView list = (ListView) markets.findViewById(R.id.list_state);
		assertEquals(1, list.getAdapter().getCount());
		list.getAdapter().getView(0, null, list).performClick();
		host.Idle();
		assertFalse(markets.isShowing());
		Intent rate = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=com.dratedor.yijian", rate.getDataString());
		assertEquals("market.example", rate.getPackage());

		main.findViewById(R.id.layout_offline_map).performClick();
		host.Follow(OfflineMapActivity.class);
		host.mTop.get().finish();
		host.mTop.pause().stop().destroy();
		host.mTop = host.mMain;
		host.mMain.resume();

		host.mServer.mBackend.SetAppVersion(2, "2.0", "new", new byte[] { 1 }, 0);
		try {
			main.findViewById(R.id.layout_about).performClick();
			final AboutActivity about = host.Follow(AboutActivity.class);
			host.WaitFor("the version check", new Callable<Boolean>() {
				public Boolean call() {
					return about.getString(R.string.have_new_version)
							.equals(((TextView) about.findViewById(R.id.app_update_info)).getText().toString());
				}
			});
			about.findViewById(R.id.linear_update).performClick();
			host.Idle();
			AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(update.isShowing());
			assertEquals("2.0", ((TextView) update.findViewById(R.id.app_version)).getText().toString());
		} finally {
			// the server is shared: no release for the other tests
			host.mServer.mBackend.SetAppVersion(0, "", "", new byte[] { 1 }, 0);
		}
		host.Close();
	}
}
