package com.dratedor.yijian.server;

import java.util.Date;

/**
 * Plain holder filled by AppVersionApi.parseAppClient; zero fields mean not set.
 */
public class AppVersion{
	
	public String versionName;
	public String versionInfo;
	public long   versionCode = 0;
	public String fileSHA1;
	/*
	 * url address where the raw date can be downloaded. 
	 */
	public String url;
	public Date   releaseTime;
	public long	  forceUpgradeBefore = 0;
	
}
