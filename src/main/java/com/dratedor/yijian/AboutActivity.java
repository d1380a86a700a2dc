/*
 * Shows the installed version and a tagline, then asks VersionManager whether a newer build exists
 * and, if one does, lets a tap on the update row open an UpdatePopup. The check reports back
 * through CheckUpdateListener, and its result is moved onto the UI thread before any view is
 * touched. The popup is built on the first tap and kept in a field, so the lifecycle methods below
 * can redisplay, refresh or dismiss it. bForceGrade, set during that tap, decides whether onResume
 * puts the popup back on screen.
 */
package com.dratedor.yijian;

import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dratedor.yijian.manager.VersionManager;
import com.dratedor.yijian.server.AppVersion;

public class AboutActivity extends BaseActivity{
    private TextView textUpdate;

    private TextView textFuncInfo;

    private RelativeLayout mUpdateLayout;

    private UpdatePopup updatePopup;

    private boolean bForceGrade = false;

    private MainApplication app;
        
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        app = (MainApplication)this.getApplication();

        TextView textVersion = (TextView)findViewById(R.id.app_version);
        textUpdate = (TextView)findViewById(R.id.app_update_info);
        textFuncInfo = (TextView)findViewById(R.id.text_func_info);
        mUpdateLayout = (RelativeLayout)findViewById(R.id.linear_update);

        textFuncInfo.setText("快速、安全的位置分享，让见面更容易！");

        // A null PackageInfo hides the version label and skips the upgrade check entirely, so the
        // update row then never gets a click listener.
        final PackageInfo appInfo = VersionManager.GetPackageInfo(this);
        if (appInfo != null)
        {
            textVersion.setText(getString(R.string.version) + appInfo.versionName);
            VersionManager.CheckUpgrade(this, appInfo, new VersionManager.CheckUpdateListener() {
                @Override
                public void OnNewVersion(final AppVersion appVer) {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run() {
                            // The check time is stored whatever the outcome, including when appVer
                            // is null and the row reports that there is no new version.
                            CacheFile.SetUpdateTime(AboutActivity.this, System.currentTimeMillis());

                            if (appVer != null)
                            {
                                textUpdate.setText(getString(R.string.have_new_version));
                                mUpdateLayout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The upgrade is forced when the installed code is at or
                                        // below the server's threshold: installed versionCode 5
                                        // against forceUpgradeBefore 5 is forced, but versionCode
                                        // 6 against 5 is not.
                                        if (appInfo.versionCode <= appVer.forceUpgradeBefore)
                                            bForceGrade = true;

                                        // The popup is built only on the first tap and reused
                                        // afterwards, so the force flag passed to it at that
                                        // moment is the one it keeps for this activity.
                                        if (updatePopup == null)
                                            updatePopup = new UpdatePopup(AboutActivity.this, appVer, false, bForceGrade);

                                        //如果是强制升级，那么点取消按钮返回时还能显示提示升级信息
                                        if (bForceGrade)
                                            CacheFile.SetUpdateTime(AboutActivity.this, 0L);

                                        updatePopup.Show(AboutActivity.this);
                                    }
                                });
                            }
                            else
                                textUpdate.setText(getString(R.string.no_new_version));
                        }
                    });
                }
            });
        }
        else
        {
            textVersion.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate closes the screen, and super still runs for every item.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {   
        super.onConfigurationChanged(newConfig);
        // Only a popup that is currently on screen is redrawn for the new configuration.
        if (updatePopup != null && updatePopup.IsShown())
            updatePopup.Refresh(AboutActivity.this);
    }

    @Override
    public void onStop() {
        super.onStop();
    }
    
    @Override
    public void onResume() {
        // Returning to this screen shows a forced-upgrade popup again, or reopens the download
        // progress dialog while a download is running; super.onResume is called on every branch.
        if (updatePopup != null && updatePopup.IsShown() && bForceGrade)
        {
            updatePopup.Show(AboutActivity.this);
            super.onResume();
        }
        else if (updatePopup != null && updatePopup.IsDownLoading())
        {
            updatePopup.ShowDownLoadDialog();
            super.onResume();
        }
        else
            super.onResume();
    }

    @Override
    public void onDestroy() {
        // The popup was created against this activity, so it is dismissed before the activity is
        // torn down.
        if (updatePopup != null)
            updatePopup.Dismiss();
        super.onDestroy();
    }
}
