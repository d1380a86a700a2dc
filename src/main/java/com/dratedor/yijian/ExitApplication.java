/*
 * Keeps a static list of open activities, holding at most one per activity class, so the app can
 * find the newest one, check whether a class is open and close everything. addActivity finishes
 * and replaces an older activity of the same class, and remove drops an entry by class. exit
 * finishes every listed activity, stops the main background service and ends the process.
 */
package com.dratedor.yijian;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

/**
 * 结束所有页面
 *
 */

public class ExitApplication extends Application
{
    // 打开的Activity列表
    private static List<Activity> activityList = new ArrayList<Activity>();
    // Singleton
    private static ExitApplication instance;

    public static int GetActivityNum()
    {
        return activityList.size();
    }

    /**
     * 获取实例 Singleton
     *
     * @return instance
     */
    public static ExitApplication getInstance()
    {
        if (null == instance)
        {
            instance = new ExitApplication();
        }
        return instance;
    }

    /**
     * Returns the most recently added activity, or null when the list is empty.
     */
    public static Activity GetLastActivity()
    {
        if (activityList.size() > 0)
        {
            int i = 0;
            for (Activity activity : activityList)
            {
                if (i + 1 == activityList.size())
                {
                    return activity;
                }
                i++;
            }
        }

        return null;
    }

    /**
     * Returns the one-based position of the first activity whose class name matches, so 0 means
     * not found; for example, a match at the second entry returns 2.
     */
    public static int IfActivityStarted(String activityClassName)
    {
        if (activityList.size() > 0)
        {
            int i = 0;
            for (Activity activity : activityList)
            {
                String className = activity.getComponentName().getClassName();

                if (className.equals(activityClassName))
                {
                    return i + 1;
                }
                i++;
            }
        }

        return 0;
    }

    /**
     * 添加 Activity 到 list 中，同类旧页面先移除并结束
     *
     * @param activity
     */
    public void addActivity(Activity activity)
    {
        int i = 0;
        for (i = 0; i < activityList.size(); i++)
        {
            Activity acti = activityList.get(i);
            // Matching by class name means a new instance of an already open activity finishes the
            // old one, and the new one goes to the end of the list.
            if (acti.getComponentName().getClassName().equals(activity.getComponentName().getClassName()))
            {
                activityList.remove(i);
                acti.finish();
                break;
            }
        }

        activityList.add(activity);
    }

    // 遍历所有Activity并finish
    public void exit(String tag)
    {
        MainApplication mainApplication = null;

        for (Activity activity : activityList)
        {
            if (null == mainApplication)
            {
                // The application comes from the first activity; with an empty list the service is
                // not stopped, but the process still exits.
                mainApplication = (MainApplication) activity.getApplication();
            }
            activity.finish();
        }
        // 停止后台服务
        if (null != mainApplication)
        {
            mainApplication.mMainServiceMgr.Stop(tag);
        }

        System.exit(0);
    }

    /**
     * Only empties the list; the activities themselves are not finished.
     */
    public void exitActivities()
    {
        activityList.clear();
    }

    public void remove(Activity activity)
    {
        int i = 0;
        for (i = 0; i < activityList.size(); i++)
        {
            Activity acti = activityList.get(i);
            if (acti.getComponentName().getClassName().equals(activity.getComponentName().getClassName()))
            {
                activityList.remove(i);
                break;
            }
        }
    }
}
