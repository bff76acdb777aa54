/*
 * Watches the gyroscope and classifies each reading as moving or still by comparing its magnitude
 * with a threshold. init fetches the sensor manager and gyroscope and starts an empty listener
 * list. startListening registers at game rate, and each event forwards the raw values to
 * listeners, then recomputes the moving flag and forwards it. isMoving returns the last computed
 * flag, or true before init.
 */
package com.midaza.positionsdk.positioning.motion;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.midaza.positionsdk.positioning.device.Logger;

import java.util.ArrayList;
import java.util.List;

public class MotionDetector {

    public static final String TAG = MotionDetector.class.getSimpleName();
    private static MotionDetector instance;
    private SensorManager sensorManager;
    private List<MotionListener> listeners;
    private Sensor gyroscope;
    private boolean initialized = false;
    private boolean moving = false;
    /**
     * Compared with the magnitude sqrt(x²+y²+z²) of the gyroscope reading, which Android reports
     * in radians per second.
     */
    private double threshold=0.48;

    private MotionDetector(){}

    public static MotionDetector getInstance(){
        if(instance==null){
            synchronized (MotionDetector.class){
                if(instance==null){
                    instance=new MotionDetector();
                }
            }
        }
        return instance;
    }

    public void init(Context context){
        Logger.info(TAG,"init: ");
        listeners=new ArrayList<>();
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        initialized=true;
    }

    public void setThreshold(double threshold){
        this.threshold=threshold;
    }

    public void startListening(){
        if(!initialized){
            Logger.warn(TAG,"startWorking: 未初始化，开始工作失败");
            return;
        }
        Logger.debug(TAG,"startWorking: 开始工作");
        sensorManager.registerListener(sensorListener,gyroscope,SensorManager.SENSOR_DELAY_GAME);
    }

    public void stopListening(){
        if(initialized){
            sensorManager.unregisterListener(sensorListener);
        }
    }

    public boolean isMoving(){
        Logger.debug(TAG,"isMove: "+moving);
        if(initialized){
            return moving;
        }
        // Before init there is no reading to check, and true is returned.
        return true;
    }

    private SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            float[] values=event.values;
            notifyListeners(values);
            // Raw values reach listeners before the moving flag is updated, and onMoveStateChanged
            // fires on every event, not only when the flag flips.
            notifyMoving(checkMotion(values));
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            Logger.info(TAG,"onAccuracyChanged: ");
        }

        // Example: values 0.3, 0.3 and 0.2 give a sum of squares of 0.22 and a magnitude of about
        // 0.469, below the default 0.48, so moving becomes false; a magnitude exactly equal to the
        // threshold counts as moving.
        private boolean checkMotion(float[] values){
            float sum=0;
            for (float value: values) {
                sum+=value*value;
            }
            double value= Math.sqrt(sum);
            if(value>=threshold){
                moving=true;
            }else{
                moving=false;
            }
            return moving;
        }
    };

    private void notifyListeners(float[] values){
        for (MotionListener listener: listeners) {
            if(listener!=null){
                listener.onSensorValues(values);
            }
        }
    }

    private void notifyMoving(boolean isMove) {
        for (MotionListener listener: listeners) {
            if(listener!=null){
                listener.onMoveStateChanged(isMove);
            }
        }
    }
}
