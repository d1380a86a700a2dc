/*
 * Wraps the platform sensor service so that one listener object receives gyroscope, accelerometer
 * and linear-acceleration events. start() looks up each sensor in turn and registers this listener
 * with all three only when every one exists. A device missing any of them gets no registrations
 * and a false result. stop() detaches the listener and depends on start() having set the sensor
 * service first. Incoming events are sorted by sensor type, and accelerometer readings go to the
 * debug log.
 */
package com.dratedor.yijian.InertialNavi;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

public class MySensorManager implements SensorEventListener
{
	private Context mContext;
	private SensorManager mSensorManager;
	private Sensor mGyroscope, mAccelerometer, mLinearAcceleration;
	private String tag = "SensorManager";
	
	public MySensorManager(Context context)
	{
		mContext = context;
	}
	
	/**
	 * Returns true only when all three sensors were found and registered; the nested checks stop
	 * at the first missing sensor, leaving the later fields unset.
	 */
	public boolean start()
	{
		boolean isOK = true;
		mSensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
		mGyroscope = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		if(mGyroscope == null)
		{
			isOK = false;
		}else
		{
			mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			if(mAccelerometer == null)
			{
				isOK = false;
			}else
			{
				mLinearAcceleration = mSensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
				if(mLinearAcceleration == null)
				{
					isOK = false;
				}else
				{
					mSensorManager.registerListener(this, mGyroscope, SensorManager.SENSOR_DELAY_NORMAL);
					mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
					mSensorManager.registerListener(this, mLinearAcceleration, SensorManager.SENSOR_DELAY_NORMAL);
				}
			}
		}
		return isOK;
	}
	
	public boolean stop()
	{
		// Unregistering without a sensor argument removes this listener from all three sensors in
		// one call.
		mSensorManager.unregisterListener(this);	
		return true;
	}
	
	public final void onAccuracyChanged(Sensor sensor, int accuracy) 
	{
        if (sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            // 陀螺仪精度改变
        }else if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // 加速度仪精度改变
        }else if (sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION) {
            // 线性加速度精度改变
        }
    }

    public final void onSensorChanged(SensorEvent event) {
        Sensor sensor = event.sensor;
        // values[0], values[1] and values[2] are the x, y and z axes of the reading for every one
        // of these sensor types.
        if (sensor.getType() == Sensor.TYPE_GYROSCOPE) {
        	// 陀螺仪
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
        }else if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
        	// 加速度仪
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            String s = "Acceleration: "+x+", "+y+", "+z;
            Log.d(tag, s);
        }else if (sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION) {
        	//线性加速度
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            String s = "Linear acceleration: "+x+", "+y+", "+z;
        }
    }
}
