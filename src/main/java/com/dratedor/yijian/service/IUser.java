package com.dratedor.yijian.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.dratedor.yijian.server.User;

/**
 * Parcelable user record. It is embedded inline inside IRequest, IShare and IStaticLocation, so
 * changing its field order changes their layout too.
 */
public class IUser implements Parcelable {
	public String mUserNickName;
	public String mUserID;
	public String mProfileImagePath;
	public boolean mIsOffline;
	public int mUserType;
	public IUser() {
		
	}
	
	private IUser(Parcel in){
		readFromParcel(in);
	}
	
	public static final Parcelable.Creator<IUser> CREATOR = new Parcelable.Creator<IUser>() {
        public IUser createFromParcel(Parcel in) {
            return new IUser(in);
        }
 
        public IUser[] newArray(int size) {
            return new IUser[size];
        }
    };
    
    
    @Override
	public int describeContents() {
		return 0;
	}
    
    @Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(mUserNickName);
		parcel.writeString(mUserID);
		parcel.writeString(mProfileImagePath);
		// The boolean goes out as int 1 or 0; readFromParcel treats any positive value as true.
		parcel.writeInt(mIsOffline ? 1 : 0);
		parcel.writeInt(mUserType);
	}
    
    /**
     * Must read in the exact order writeToParcel writes, because enclosing objects continue
     * reading right after the last field.
     */
    public void readFromParcel(Parcel in){
    	mUserNickName = in.readString();
    	mUserID = in.readString();
    	mProfileImagePath = in.readString();
    	mIsOffline = (in.readInt() > 0) ? true : false;
    	mUserType = in.readInt();
    }
    
    /**
     * A null user leaves every field unchanged rather than clearing it.
     */
    public void Set(User user) {
    	if (user != null) {
    		mUserID = user.mUserID;
    		mUserNickName = user.mUserNickName;
    		mProfileImagePath = user.mProfileImagePath;
    		mIsOffline = user.mIsOffline;
    		mUserType = user.mUserType;
    	}
    }
    
    public void Get(User user) {
    	if (user != null) {
    		user.mUserID = mUserID;
    		user.mUserNickName = mUserNickName;
    		user.mProfileImagePath = mProfileImagePath;
    		user.mIsOffline = mIsOffline;
    		user.mUserType = mUserType;
    	}
    }

}
