package com.dratedor.yijian;

import static com.dratedor.yijian.RouteTest.Frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflineMapTest {

	@Test
	public void aFoundCityDownloadsPausesGoesOnAndIsDeleted() throws Exception {
		AppHost host = AppHost.FirstRun("Ann");
		MainActivity main = host.mMain.get();
		main.findViewById(R.id.tab_rb_5).performClick();
		host.Idle();
		main.findViewById(R.id.layout_offline_map).performClick();
		OfflineMapActivity screen = host.Follow(OfflineMapActivity.class);

		((EditText) screen.findViewById(R.id.actv_search)).setText("北京");
		Frame(host);
		ListView found = (ListView) screen.findViewById(R.id.lst_match_city);
		assertEquals(1, found.getAdapter().getCount());
		View city = found.getChildAt(0);
		assertEquals("北京市", Text(city, R.id.text_city));
		assertEquals(screen.getString(R.string.download), Text(city, R.id.text_state));
		int iCityId = (Integer) city.findViewById(R.id.text_state).getTag();
		city.performClick();
		host.Idle();
		assertEquals(screen.getString(R.string.downloading) + ": 0%", Text(city, R.id.text_state));
		Wait(host, 400);

		((View) screen.getWindow().getDecorView().findViewById(R.id.text_download).getParent()).performClick();
		Frame(host);
		ListView loading = (ListView) screen.findViewById(R.id.lst_downloading);
		View item = loading.getChildAt(0);
		assertEquals("北京市", Text(item, R.id.text_city));
		assertEquals(40, ((ProgressBar) item.findViewById(R.id.progressBar)).getProgress());
		item.findViewById(R.id.layout_info).performClick();
		Frame(host);
		item = loading.getChildAt(0);
		assertEquals(screen.getString(R.string.pause_download), Text(item, R.id.btn_download));
		item.findViewById(R.id.btn_download).performClick();
		Wait(host, 600);
		item = loading.getChildAt(0);
		assertEquals(screen.getString(R.string.pause) + "40%", Text(item, R.id.text_state));
		assertEquals(screen.getString(R.string.continue_to_download), Text(item, R.id.btn_download));

		item.findViewById(R.id.btn_download).performClick();
		Wait(host, 1200);
		assertEquals(View.GONE, screen.findViewById(R.id.linear_downloading).getVisibility());
		ListView loaded = (ListView) screen.findViewById(R.id.lst_downloaded);
		View done = loaded.getChildAt(0);
		assertEquals(screen.getString(R.string.already_download), Text(done, R.id.text_state));
		done.findViewById(R.id.layout_info).performClick();
		Frame(host);
		loaded.getChildAt(0).findViewById(R.id.btn_delete).performClick();
		Frame(host);
		assertEquals(View.GONE, screen.findViewById(R.id.linear_downloaded).getVisibility());
		assertNull(host.mApp.mOfflineMapMgr.GetUpdateInfo(iCityId));
		host.Close();
	}

	static String Text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The download goes on for ms of the clock, then the lists are laid out again. */
	static void Wait(AppHost host, long ms) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		Frame(host);
	}
}
