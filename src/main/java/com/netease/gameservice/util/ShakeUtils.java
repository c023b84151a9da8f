/*
 * Reacts to accelerometer readings by vibrating the device and showing a toast whenever any axis
 * goes past a fixed threshold. It does nothing until a caller registers it as a
 * SensorEventListener, and it keeps the Activity it was built with to reach the vibrator service
 * and to show the toast.
 */
package com.netease.gameservice.util;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Vibrator;
import android.util.Log;

import com.netease.gameservice.ui.widget.GSToast;

public class ShakeUtils implements SensorEventListener {

    private Activity mContext;

    public ShakeUtils(Activity context) {
        mContext = context;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        int sensorType = event.sensor.getType();
        float[] values = event.values;// 三个方向的加速度值 x y z轴方向的加速度
        if (sensorType == Sensor.TYPE_ACCELEROMETER) {// 只监听加速度值
            float x = values[0];
            float y = values[1];
            float z = values[2];
            // Gravity alone gives about 9.8 m/s² on one axis, so only a sharp shake passes 17;
            // every event above it vibrates for 500 ms and toasts again.
            if (Math.abs(x) > 17 || Math.abs(y) > 17 || Math.abs(z) > 17) {
                Log.i("sensor x ", "============ values[0] = " + x);
                Log.i("sensor y ", "============ values[1] = " + y);
                Log.i("sensor z ", "============ values[2] = " + z);
                // 震动
                Vibrator mVibrator = (Vibrator) mContext
                        .getSystemService(Context.VIBRATOR_SERVICE);
                mVibrator.vibrate(500);

                new GSToast(mContext, "哎呀，别摇了啦", 0).show();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

}
