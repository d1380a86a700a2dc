package com.dratedor.yijian.sendUtility;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.Serializable;

/**
 * 联系人信息
 */
public class Contact
{
    /**
     * 联系人信息的枚举
     */
    public enum ContactType
    {
        APP   , //APP信息
        PHONE , //手机通讯录的一个用户
        USER    //智位用户
    }

    /**
     * Which of the three kinds this contact is; it tells a caller how to read mObject.
     */
    private ContactType mType = null;//联系人信息类型
    /**
     * Holds the payload that matches mType. Nothing here checks that the two agree.
     */
    private Object mObject = null;//联系人信息对象

    /**
     * Any type and object pairing is accepted. Either may be null.
     */
    public Contact(ContactType type,Object object)
    {
        this.mType = type;
        this.mObject = object;
    }

    public ContactType GetType()
    {
        return mType;
    }

    public Object getObject()
    {
        return mObject;
    }

    /**
     * 手机通讯录联系人信息
     */
    public static class ContactInfo implements Serializable {
        /**
         * Every field starts as an empty string instead of null. Callers such as the send-state
         * list can therefore call isEmpty() on the name without a null check.
         */
        public String StrDataID = "";
        public String strDataType = "";
        public String StrDisplayName = "";
        public String StrNumber = "";
        public String StrEmail = "";
    }

    /**
     * APP信息
     */
    public static class AppInfo
    {
        private String strIntentType;//application/pdf
        private String strAppPkgName;//com.gionee.filemanager
        private String strAppLauncherClassName;//com.gionee.filemanager.MainActivity
        private String strAppName;
        private Bitmap bmLoadIcon;


        public String getAppIntentType()
        {
            return this.strIntentType;
        }
        public String getAppPkgName()
        {
            return this.strAppPkgName;
        }
        public String getAppLauncherClassName()
        {
            return this.strAppLauncherClassName;
        }
        public String getAppName()
        {
            return this.strAppName;
        }
        public android.graphics.Bitmap getAppIcon()
        {
            return this.bmLoadIcon;
        }

        public void setAppIntentType(String strType)
        {
            this.strIntentType = strType;
        }
        public void setAppPkgName(String strPkgName)
        {
            this.strAppPkgName = strPkgName;
        }
        public void setAppLauncherClassName(String strClassName)
        {
            this.strAppLauncherClassName = strClassName;
        }
        public void setAppName(String strName)
        {
            this.strAppName = strName;
        }
        /**
         * A null drawable leaves any earlier icon in place. A BitmapDrawable's bitmap is kept; any
         * other drawable (an adaptive icon, say) is drawn into a bitmap of its own size once.
         */
        public void setAppIconFromDrawable(Drawable drLoadIcon)
        {
            if(drLoadIcon instanceof BitmapDrawable)
            {
                BitmapDrawable bd = (BitmapDrawable)drLoadIcon;
                this.bmLoadIcon = bd.getBitmap();
            }
            else if(drLoadIcon != null)
            {
                this.bmLoadIcon = Bitmap.createBitmap(Math.max(1, drLoadIcon.getIntrinsicWidth()), Math.max(1, drLoadIcon.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
                drLoadIcon.setBounds(0, 0, bmLoadIcon.getWidth(), bmLoadIcon.getHeight());
                drLoadIcon.draw(new Canvas(bmLoadIcon));
            }
        }
        /**
         * Unlike the drawable setter, this one also stores null and so clears the icon.
         */
        public void setAppIconFromBitmap(Bitmap bmLoadIcon)
        {
            this.bmLoadIcon = bmLoadIcon;
        }
    }




}
