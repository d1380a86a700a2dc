package com.dratedor.yijian.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable location snapshot. Fields travel in declaration order, and readFromParcel must read
 * them back in exactly that order.
 */
public class IMyLocation implements Parcelable {
	
	public int id;
	public double lat;
	public double lon;
	public float speed;
	public int radius;
	public String time;
	
	public IMyLocation() {
		
	}
	
	private IMyLocation(Parcel in) {
		readFromParcel(in);
	}
	
	public static final Parcelable.Creator<IMyLocation> CREATOR = new Parcelable.Creator<IMyLocation>() {
        public IMyLocation createFromParcel(Parcel in) {
            return new IMyLocation(in);
        }
 
        public IMyLocation[] newArray(int size) {
            return new IMyLocation[size];
        }
    };
  
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(id);
		parcel.writeDouble(lat);
		parcel.writeDouble(lon);
		parcel.writeFloat(speed);
		parcel.writeInt(radius);
		// A null time is written as a null string and comes back as null.
		parcel.writeString(time);
	}
		
	public void readFromParcel(Parcel in) {
        id = in.readInt();
        lat = in.readDouble();
        lon = in.readDouble();
        speed = in.readFloat();
        radius = in.readInt();
        time = in.readString();
    }
}
