/*
 * Offline map screen that switches between a city list and a download manager, both held in the
 * layout as fragments. onCreate hides the download fragment, so the city list shows first, and
 * gives both fragments the application's OfflineMapManager. Two custom action views in the menu
 * act as tabs, and the Show methods keep their colours and the fragments' visibility in step.
 * Three listeners pass events along: manager state to both fragments, city-list downloads to the
 * download list, and download start, pause and delete back to the city list.
 */
package com.dratedor.yijian;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dratedor.yijian.manager.ActionBarManager;
import com.dratedor.yijian.mymap.OfflineMapManager;

public class OfflineMapActivity extends BaseActivity
{
	private CitylistFragment	mCitylistFragment;
	private DownloadMgrFragment	mDownloadMgrFragment;
	private FragmentManager		mFragmetMgr;
	private TextView			mMenuDownload;
	private TextView			mMenuCitylist;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_offline_map);

		ActionBarManager.SetMyActionBar(this);
		// Both the custom back button and android.R.id.home below just finish the screen.
		ActionBarManager.SetDisplayHomeAsUpEnabled(this, true, new ActionBarManager.OnBackButtonClickListener()
		{
			@Override
			public void onClicked()
			{
				finish();
			}
		});

		ActionBarManager.SetTitle(this, R.string.title_offline_map);
		ActionBarManager.SetTextColor(this, R.color.black);

		mFragmetMgr = getSupportFragmentManager();

		// 设置离线地图状态的监听
		MainApplication app = (MainApplication) getApplication();
		// The null check guards only this call. The lines below read app.mOfflineMapMgr anyway.
		if (app != null)
			app.SetOfflineMapListener(new MyofflineMapListener());

		mDownloadMgrFragment = (DownloadMgrFragment) mFragmetMgr.findFragmentById(R.id.download_mgr);
		// Hiding the download fragment here makes the city list the starting tab, which matches
		// the colours set in onCreateOptionsMenu.
		mDownloadMgrFragment.getView().setVisibility(View.GONE);
		mDownloadMgrFragment.SetCallback(new DownloadMgrListener());
		mDownloadMgrFragment.SetOfflineMapMgr(app.mOfflineMapMgr);

		mCitylistFragment = (CitylistFragment) mFragmetMgr.findFragmentById(R.id.city_list);
		mCitylistFragment.SetCallBack(new CitylistListener());
		mCitylistFragment.SetOfflineMapMgr(app.mOfflineMapMgr);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.offline_map, menu);

		MenuItem menuDownload = menu.findItem(R.id.action_download_mgr);
		RelativeLayout layoutDownload = (RelativeLayout) MenuItemCompat.getActionView(menuDownload);

		// A missing text view only logs its stack trace, and the menu still builds. In that case
		// the field stays null, and the Show methods catch the resulting failure too.
		try
		{
			mMenuDownload = (TextView) layoutDownload.findViewById(R.id.text_download);
			mMenuDownload.setBackgroundResource(R.drawable.button_offline_inactive);
			mMenuDownload.setTextColor(getResources().getColor(R.color.green));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		MenuItem menuCitylist = menu.findItem(R.id.action_city_list);
		RelativeLayout layoutCitylist = (RelativeLayout) MenuItemCompat.getActionView(menuCitylist);

		try
		{
			mMenuCitylist = (TextView) layoutCitylist.findViewById(R.id.text_citylist);
			mMenuCitylist.setBackgroundResource(R.drawable.button_offline_active);
			mMenuCitylist.setTextColor(getResources().getColor(R.color.white));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// The listeners go on the action-view layouts, not the menu items, because a custom action
		// view does not trigger onOptionsItemSelected.
		layoutDownload.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				ShowDownloadMgrFragment();
			}
		});

		layoutCitylist.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				ShowCitylistFragment();
			}
		});

		return true;
	}

	/**
	 * Makes the download tab active with a white label, greys the city tab, and shows only the
	 * download fragment. ShowCitylistFragment is its exact mirror, so both must change together.
	 */
	private void ShowDownloadMgrFragment()
	{
		try
		{
			mMenuDownload.setBackgroundResource(R.drawable.button_offline_active);
			mMenuCitylist.setBackgroundResource(R.drawable.button_offline_inactive);

			mMenuDownload.setTextColor(getResources().getColor(R.color.white));
			mMenuCitylist.setTextColor(getResources().getColor(R.color.green));

			mDownloadMgrFragment.getView().setVisibility(View.VISIBLE);
			mCitylistFragment.getView().setVisibility(View.GONE);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void ShowCitylistFragment()
	{
		try
		{
			mMenuDownload.setBackgroundResource(R.drawable.button_offline_inactive);
			mMenuCitylist.setBackgroundResource(R.drawable.button_offline_active);

			mMenuDownload.setTextColor(getResources().getColor(R.color.green));
			mMenuCitylist.setTextColor(getResources().getColor(R.color.white));

			mDownloadMgrFragment.getView().setVisibility(View.GONE);
			mCitylistFragment.getView().setVisibility(View.VISIBLE);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Returns true without changes, so the menu is always shown as built.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				break;
		}
		// Returns true even for unhandled items, which keeps them from reaching the default
		// handling.
		return true;
	}

	class MyofflineMapListener implements OfflineMapManager.OfflineMapListener
	{

		@Override
		public void onGetOfflineMapState(int type, int state)
		{
			switch (type)
			{
				// Type 0 sends the same state value to both fragments. Type 6 only logs state as a
				// count of added maps.
				case 0 :
					if (mCitylistFragment != null)
						mCitylistFragment.RefreshStatus(state);
					if (mDownloadMgrFragment != null)
						mDownloadMgrFragment.RefreshStatus(state);

					break;

				case 6 :
					Log.d("OfflineDemo", String.format("add offlinemap num:%d", state));
					break;
			}

		}
	}

	class CitylistListener implements CitylistFragment.OnCitylistFragmentListener
	{
		@Override
		public void onDownload(int status)
		{

			// After any download starts from the city list, the download list is refreshed
			// whatever the status.
			if (mDownloadMgrFragment != null)
				mDownloadMgrFragment.RefreshListview();
		}

		@Override
		public void onShowDownloadMgrFragment()
		{
			ShowDownloadMgrFragment();
		}
	}

	class DownloadMgrListener implements DownloadMgrFragment.OnDownloadFragmentListener
	{
		@Override
		public void onPause(int cityid)
		{
			if (mCitylistFragment != null)
				mCitylistFragment.RefreshStatus(cityid);
		}

		@Override
		public void onDelete(int cityid)
		{
			if (mCitylistFragment != null)
				mCitylistFragment.RefreshStatus(cityid);
		}

		@Override
		public void onStart(int cityid)
		{
			if (mCitylistFragment != null)
				mCitylistFragment.RefreshStatus(cityid);
		}
	}

	@Override
	public void onDestroy()
	{
		// The fragments' onDetach is called directly after super.onDestroy, outside the
		// FragmentManager's own lifecycle calls.
		super.onDestroy();

		if (mCitylistFragment != null)
			mCitylistFragment.onDetach();

		if (mDownloadMgrFragment != null)
			mDownloadMgrFragment.onDetach();

	}
}
