/*
 * Keeps the signed-in account on the device in two places. One is the "AccountInfo" shared
 * preferences, where name and password are AES-encrypted and the ID, nickname and access token are
 * plain. The other is a backup file on external storage holding ID, name, nickname and password as
 * one encrypted comma-joined string. Readers try the preferences first and fall back to the backup
 * file, which is decrypted with the current key and then the older one. Upgrade moves data written
 * by earlier app versions into the current format by reading it, clearing both stores and saving
 * again. The class also stores and loads the user's profile photo as a PNG under the app's files
 * directory.
 */
package com.dratedor.yijian;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.dratedor.yijian.DataType.MyBoolean;
import com.dratedor.yijian.server.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.EncodingUtils;

public class MyLocalAccount
{
    private static final String TAG = "MyLocalAccout";// Debug tag
    
    /**
     * The backup file lives at <external storage>/YiJian/data, outside the app's private
     * directories.
     */
    private static String SDCARD_PATH =
            Environment.getExternalStorageDirectory().getAbsolutePath();
    private static String SDCARD_APP_PATH = SDCARD_PATH + "/YiJian";
    private static String bakFileName = "data";
    private static String strBakFilePath = SDCARD_APP_PATH + "/" + bakFileName;
    // Encryption passwords
    private static final String ACCOUNT_ENCRYPTION_KEY = "ACCOUNT_KEY_PLACEHOLDER";
    /**
     * The old key is only used for decrypting, when Upgrade migrates preferences and as a second
     * try when reading the backup file; every write uses ACCOUNT_ENCRYPTION_KEY.
     */
    private static final String OLD_ACCOUNT_ENCRYPTION_KEY = "OLD_ACCOUNT_KEY_PLACEHOLDER";
    
    /*************************************************************************
     *
     * @brief: Open the account shared preferences
     *
     * @param context : Operation information of specific context
     *
     * @return: The account shared preferences
     *
     *************************************************************************/
    private static SharedPreferences Open(Context context)
    {
        // From SDK level 9 on, MODE_MULTI_PROCESS makes other processes of the app reload the file
        // instead of keeping a stale copy; earlier levels use MODE_PRIVATE.
        SharedPreferences sharedPreference
        = context.getSharedPreferences
                ("AccountInfo",
                Build.VERSION.SDK_INT > 8 ?
                        Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
        
        return sharedPreference;
    }
    
    private static SharedPreferences.Editor Editor(
            SharedPreferences sharedPreference)
    {
        // Passes null through, so callers that use the editor directly rely on Open returning a
        // non-null preferences object.
        return null == sharedPreference ? null : sharedPreference.edit();
    }
    
    /*************************************************************************
     *
     * @brief GetAccountInfo
     *
     * @param context : Operation information of specific context
     * @param user : Account information under unencrypted condition
     *
     * @return true : Successful to get previous Account information
     *         false : Abnormal processing or empty Account information
     *
     *************************************************************************/
    public boolean GetAccountInfo(Context context,
            User user, MyBoolean bGetFromBakFile)
    {
        boolean   bReval     = false;
        String    strEncryptName;
        String    strEncryptPassword;
        
        if (null != user) /* Specify opening the target block */
        {
            SharedPreferences sharedPreference = Open(context);
            Editor(sharedPreference); // File is opened, but no editor
            user.mUserID = sharedPreference.getString("user:id", "");
            strEncryptName = sharedPreference.getString("user:name", "");
            strEncryptPassword
                    = sharedPreference.getString("user:password", "");
            user.mUserNickName
            = sharedPreference.getString("user:nickname", "");
            user.mAccessToken
            = sharedPreference.getString("user:accesstoken", "");
            // All four values, ID, encrypted name, encrypted password and access token, must be
            // non-empty. If any is missing, the preferences count as unusable and the backup file
            // is tried.
            if (!"".equals(user.mUserID) && !"".equals(strEncryptName)
                    && !"".equals(strEncryptPassword)
                    && !"".equals(user.mAccessToken))
            {
                // Only name and password are decrypted; ID, nickname and token were stored as
                // plain text.
                user.mUserName = AesEncipher.decrypt(
                        ACCOUNT_ENCRYPTION_KEY, strEncryptName);
                user.mPassword = AesEncipher.decrypt(
                        ACCOUNT_ENCRYPTION_KEY, strEncryptPassword);
                // The flag, when given, tells the caller whether the data came from the backup
                // file: it is false here and in the failure branch, and true only in the last
                // branch.
                if ( null != bGetFromBakFile )
                    bGetFromBakFile.val = false;
                bReval = true;
            }
            else if (!GetAccountInfoFromBakFile(user))
            {
                if (null != bGetFromBakFile )
                    bGetFromBakFile.val = false;
                bReval = false;
            }
            else
            {
                // The backup file holds no access token, so after this fallback user.mAccessToken
                // keeps whatever the preferences held, while ID, name, nickname and password are
                // overwritten.
                if (null != bGetFromBakFile )
                    bGetFromBakFile.val = true;
                bReval = true;
            }
        }
        // A null user returns false and leaves the flag untouched.
        return bReval;
    }
    
    // Reads account information saved with the old AES key
    public boolean GetAccountInfoFromOldAESKey(Context context,
            User user, MyBoolean bGetFromBakFile)
    {
        boolean   bReval     = false;
        String    strEncryptName;
        String    strEncryptPassword;
        
        if (null != user) /* Specify opening the target block */
        {
            SharedPreferences sharedPreference = Open(context);
            Editor(sharedPreference); // File is opened, but no editor
            user.mUserID = sharedPreference.getString("user:id", "");
            strEncryptName = sharedPreference.getString("user:name", "");
            strEncryptPassword
                    = sharedPreference.getString("user:password", "");
            user.mUserNickName
            = sharedPreference.getString("user:nickname", "");
            user.mAccessToken
            = sharedPreference.getString("user:accesstoken", "");
            if (!"".equals(user.mUserID) && !"".equals(strEncryptName)
                    && !"".equals(strEncryptPassword)
                    && !"".equals(user.mAccessToken))
            {
                // Same checks and fallback as GetAccountInfo; only the key differs, so Upgrade can
                // read preferences written under the old key.
                user.mUserName = AesEncipher.decrypt(
                        OLD_ACCOUNT_ENCRYPTION_KEY, strEncryptName);
                user.mPassword = AesEncipher.decrypt(
                        OLD_ACCOUNT_ENCRYPTION_KEY, strEncryptPassword);
                if ( null != bGetFromBakFile )
                    bGetFromBakFile.val = false;
                bReval = true;
            }
            else if (!GetAccountInfoFromBakFile(user))
            {
                if (null != bGetFromBakFile )
                    bGetFromBakFile.val = false;
                bReval = false;
            }
            else
            {
                if (null != bGetFromBakFile )
                    bGetFromBakFile.val = true;
                bReval = true;
            }
        }
        return bReval;
    }
    
    /*************************************************************************
     *
     * @brief Account information without encryption
     *
     * @param context : Operation information of specific context
     * @param user : Account information under unencrypted condition
     *
     * @return true : Successful to get previous Account information
     *         false : Abnormal processing or empty Account information
     *
     *************************************************************************/
    public static boolean GetAccountInfoFromUnencryptedVersion(
            Context context, User user)
    {
        boolean bReval = false;
        if (null != user)
        {
            SharedPreferences sharedPreference = Open(context);
            Editor(sharedPreference);
            user.mUserID = sharedPreference.getString("user:id", "");
            user.mUserName = sharedPreference.getString("user:name", "");
            user.mPassword = sharedPreference.getString("user:password", "");
            user.mUserNickName
                = sharedPreference.getString("user:nickname", "");
            user.mAccessToken
                = sharedPreference.getString("user:accesstoken", "");
            // Name and password are read as plain text; success needs the same four values
            // non-empty as in the encrypted readers.
            if (!"".equals(user.mUserID) && !"".equals(user.mUserName)
             && !"".equals(user.mPassword) && !"".equals(user.mAccessToken))
            {
                bReval = true;
            }
        }
        return bReval;
    }
    
    /*************************************************************************
     *
     * @brief SaveAccountInfo
     *
     * @param context : Operation information of specific context
     * @param user : Account information
     *
     *************************************************************************/
    public static void SaveAccountInfo(Context context,
            User user)
    {
        SharedPreferences sharedPreference = Open(context);
        SharedPreferences.Editor editor = Editor(sharedPreference);
        // Name and password are encrypted with the current key, while ID, nickname and token are
        // stored as given. All five keys go out in one synchronous commit, and the user must be
        // non-null.
        String strEncryptName = AesEncipher.encrypt(
                ACCOUNT_ENCRYPTION_KEY, user.mUserName);
        String strEncryptPassword = AesEncipher.encrypt(
                ACCOUNT_ENCRYPTION_KEY, user.mPassword);
        editor.putString("user:id", user.mUserID);
        editor.putString("user:name", strEncryptName);
        editor.putString("user:password", strEncryptPassword);
        editor.putString("user:nickname", user.mUserNickName);
        editor.putString("user:accesstoken", user.mAccessToken);
        editor.commit();
    }
    
    /*************************************************************************
     *
     * @brief SaveAccountInBak
     *
     * @param user : Account information
     *
     *************************************************************************/
    public void SaveAccountInBak(User user)
    {
        // Nothing is written unless name and password are both present. Directory and file
        // creation are each retried once, and a second failure aborts with a log entry.
        if ( null != user && null != user.mUserName && null != user.mPassword )
        {
            File AppPath = new File(SDCARD_APP_PATH);
            boolean bSuccess = true;
            if ( !AppPath.isDirectory() )
            {
                bSuccess = AppPath.mkdirs();
                if ( !bSuccess )
                    bSuccess = AppPath.mkdirs();
                if ( !bSuccess )
                {
                    android.util.Log.e(TAG,
                     "Create app path in sd-card failed");
                    return;
                }
            }
            
            File bakFile = new File(strBakFilePath);
            if ( !bakFile.exists() )
            {
                try
                {
                    bSuccess = bakFile.createNewFile();
                    if ( !bSuccess )
                        bSuccess = bakFile.createNewFile();
                    if ( !bSuccess )
                    {
                        android.util.Log.e(TAG,
                         "Create user account bak file failed");
                        return;
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    return;
                }
            }
            
            // Example: ID "42", name "amy", nickname "Amy" and password "pw" give "42,amy,Amy,pw"
            // before encryption. A null nickname becomes the text "null", and no field may contain
            // a comma, or the reader counts the wrong number of parts.
            String strClearText = user.mUserID + ","
            + user.mUserName + ","
            + user.mUserNickName + ","
            + user.mPassword;
            String strEncryptText = AesEncipher.encrypt
                (ACCOUNT_ENCRYPTION_KEY, strClearText);
            FileOutputStream fileOutputStream = null;
            try
            {
                // Opening the stream truncates the existing file, so each save fully replaces the
                // previous backup.
                fileOutputStream = new FileOutputStream(bakFile);
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
                android.util.Log.e(TAG, "account bak file not found exception : "
                 + e.getMessage());
                return;
            }
            byte [] bytes = strEncryptText.getBytes();
            try
            {
                fileOutputStream.write(bytes);
            }
            catch (IOException e)
            {
                android.util.Log.e(TAG, "account bak file write IOException : "
                 + e.getMessage());
                e.printStackTrace();
                try
                {
                    fileOutputStream.close();
                }
                catch (IOException e1)
                {
                    android.util.Log.e(TAG, "account bak file output stream close IOException : "
                     + e1.getMessage());
                    e.printStackTrace();
                }
                return;
            }
            try
            {
                fileOutputStream.close();
            }
            catch (IOException e)
            {
                android.util.Log.e(TAG, "account bak file output stream close IOException : "
                 + e.getMessage());
                e.printStackTrace();
            }
        }
    }
    
    public boolean GetAccountInfoFromBakFile(User user)
    {
        boolean bReval = true;
        File bakFile = new File(strBakFilePath);
        if ( !bakFile.exists() )
            return false;
        FileInputStream fileInputStream = null;
        try
        {
            fileInputStream = new FileInputStream(bakFile);
        }
        catch (FileNotFoundException e1)
        {
            e1.printStackTrace();
            return false;
        }
        int length = 0;
        try
        {
            // For a local file, available() gives the remaining length, which sizes the buffer for
            // the single read call below.
            length = fileInputStream.available();
        }
        catch (IOException e)
        {
            android.util.Log.e(TAG, "account bak file get length exception : "
             + e.getMessage());
            e.printStackTrace();
            return false;
        }
        byte [] bytes = new byte[length];
        try
        {
            fileInputStream.read(bytes);
        }
        catch (IOException e)
        {
            android.util.Log.e(TAG, "account bak file read IO exception : "
             + e.getMessage());
            e.printStackTrace();
            return false;
        }
        try
        {
            fileInputStream.close();
        }
        catch (IOException e)
        {
            android.util.Log.e(TAG, "account bak file input stream close IO exception : "
             + e.getMessage());
            e.printStackTrace();
            return false;
        }
        
        // When the current key yields null, the old key is tried. Null from both means the file
        // cannot be read, and the user is left unchanged.
        String strEncryptText = EncodingUtils.getString(bytes, "UTF-8");
        String strClearText = AesEncipher.decrypt
                (ACCOUNT_ENCRYPTION_KEY, strEncryptText);
        if (null == strClearText)
            strClearText = AesEncipher.decrypt
                    (OLD_ACCOUNT_ENCRYPTION_KEY, strEncryptText);
        if (null == strClearText)
            return false;
        
        // Splits on commas and skips empty parts except the third, so only the nickname may be
        // empty. Example: "42,amy,,pw" gives [42, amy, "", pw], while ",amy,Amy,pw" drops the
        // empty ID and leaves three parts, which fails the count check below.
        int comma1 = strClearText.indexOf(",");
        List <String> lstDecryptStr = new ArrayList<String>();
        while (comma1 != -1)
        {
            String curCutString = strClearText.substring(0, comma1);
            String curSubString = strClearText.substring(comma1 + 1);
            strClearText = curSubString;
            if (false == curCutString.isEmpty() || 2 == lstDecryptStr.size())
                lstDecryptStr.add(curCutString);
            comma1 =  strClearText.indexOf(",");
            if (-1 == comma1 && false == strClearText.isEmpty())
                lstDecryptStr.add(strClearText);
        }
        
        // Exactly four parts are required, so an empty trailing password, text without any comma,
        // or a comma inside a field fails here.
        if (4 != lstDecryptStr.size())
            return false;
        
        user.mUserID = lstDecryptStr.get(0);
        user.mUserName = lstDecryptStr.get(1);
        user.mUserNickName = lstDecryptStr.get(2);
        user.mPassword = lstDecryptStr.get(3);
        
        return bReval;
    }
    
    public void Upgrade(Context context,int oldVersionCode,
            int newVersionCode)
    {
        // With oldVersionCode 4 or less, the stored name and password are read as plain text; with
        // 5 to 7 they are read with the old key; higher codes change nothing.
        if (oldVersionCode <= 4)
        {
            // Obtain without encryption
            User user = new User();
            // Clear empties both the preferences and the backup file, so it has to run before the
            // two saves; the other order would erase the data just rewritten.
            if (GetAccountInfoFromUnencryptedVersion(context, user))
            {
                // Delete the original user    
                Clear(context); // Note: clear before saving
              
                // Save again, under encrypted state
                SaveAccountInfo(context, user);
                SaveAccountInBak(user);
            }
        }
        else if (oldVersionCode <= 7)
        {
            // Obtain with the old encryption key
            User user = new User();
            // GetAccountInfoFromOldAESKey may itself fall back to the backup file, whose reader
            // also tries both keys, so the data is re-saved under the current key either way.
            if (GetAccountInfoFromOldAESKey(context, user, null))
            {
                // Delete the original user    
                Clear(context); // Note: clear before saving
              
                // Save again, under new encrypted state
                SaveAccountInfo(context, user);
                SaveAccountInBak(user);
            }
        }
    }

    public String GetNickName(Context context)
    {
        String NickName = "";
        
        // Get the saved nickname first; if it is not set, fall back to the
        // account information.
        SharedPreferences sharedPreference = Open(context); // can't be null
        Editor(sharedPreference); // File is opened, but no editor
        NickName = sharedPreference.getString("user:nickname", "");
        // GetAccountInfo reads this same key again, so the fallback can supply a nickname only
        // when it falls through to the backup file.
        if (NickName.isEmpty())
        {
            User user = new User();
            if (GetAccountInfo(context, user, null))
            {
                if (null == user.mUserNickName || user.mUserNickName.isEmpty())
                    NickName = "";
                else
                    NickName = user.mUserNickName;
            }
            else
                NickName = "";
        }
        
        // Returns an empty string, never null, when no nickname is found.
        return NickName;
    }
    
    public static void SaveNickName(Context context, String nickname)
    {
        // Null or empty names are ignored, so this cannot clear a stored nickname; Clear removes
        // it along with everything else.
        if (nickname != null && !nickname.equals(""))
        {
            SharedPreferences sharedPreference = Open(context);
            SharedPreferences.Editor editor = Editor(sharedPreference);
            editor.putString("user:nickname", nickname);
            editor.commit();
        }
    }
    
    public static Bitmap GetPhoto(Context context)
    {
        // Loads the cached photo at <files dir>/cache/photo_300.png, the path SavePhoto writes; a
        // missing or undecodable file falls back to the default person icon.
        String photoPath = context.getFilesDir().getAbsolutePath();
        photoPath = photoPath + "/cache/photo_300.png";
        File photoFile = new File(photoPath);
        Bitmap img = null;
        if ( photoFile.exists() )
            img = BitmapFactory.decodeFile(photoPath);
        if ( null == img )
        {
            Drawable drawable =
             context.getResources().getDrawable(R.drawable.ic_action_person_default);
            // The cast requires the default icon to be a bitmap resource.
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            img = bitmapDrawable.getBitmap();
        }
        return img;
    }

    public static String GetPhotoPath(Context context)
    {
        String photoPath = context.getFilesDir().getAbsolutePath();
        photoPath = photoPath + "/cache/photo_300.png";
        File photoFile = new File(photoPath);
        Bitmap img = null;
        // Decodes the whole image only to check that it is readable, and returns null when the
        // file is missing or cannot be decoded.
        if ( photoFile.exists() )
            img = BitmapFactory.decodeFile(photoPath);
        if ( null == img )
            photoPath = null;
        return photoPath;
    }
    
    public static String SavePhoto(Context context, Bitmap img)
    {
        String photoPath = null;
        // Returns null for a null bitmap or any file error; otherwise it returns the full path of
        // the written PNG.
        if ( null == img )
            return photoPath;
        photoPath = context.getFilesDir().getAbsolutePath();
        photoPath += "/cache";
        File file = new File(photoPath);
        if ( !file.exists() )
            file.mkdirs();
        photoPath += "/photo_300.png";
        File photoFile = new File(photoPath);
        if ( photoFile.exists() )
            photoFile.delete();
        try
        {
            photoFile.createNewFile();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
        FileOutputStream fileOutputStream = null;
        try
        {
            fileOutputStream = new FileOutputStream(photoFile);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            return null;
        }

        // PNG is lossless, so the quality value 100 does not change the output.
        img.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);

        try
        {
            fileOutputStream.flush();
            fileOutputStream.close();
        }
        catch (IOException e)
        {
            // A failed flush or close reports failure as null, even though the file may already
            // hold data.
            photoPath = null;
            e.printStackTrace();
        }

        return photoPath;
    }
    
    /**
     * @brief Clear the Shared Preferences information and the bak file
     *
     * @param context Current context information
     */
    public static void Clear(Context context)
    {
        SharedPreferences sharedPreference = Open(context);
        SharedPreferences.Editor editor = Editor(sharedPreference);
        // Removes every key in the account preferences, including the nickname and access token,
        // not only the encrypted fields.
        editor.clear();
        editor.commit();

        // Clear bak file
        File bakFile = new File(strBakFilePath);
        // Deletion is retried once. A second failure is only logged, so the backup can remain and
        // be read back by GetAccountInfo's fallback.
        if ( bakFile.exists() )
        {
            boolean bSuccess = bakFile.delete();
            if ( !bSuccess )
                bSuccess = bakFile.delete();
            if ( !bSuccess )
                android.util.Log.e(TAG,
                 "delete user account bak file failed");
        }
    }
}
