/*
 * Callback for raw sensor value arrays and for changes between moving and still.
 */
package com.midaza.positionsdk.positioning.motion;

/**
 * 运动状态监听
 */
public interface MotionListener {

    void onSensorValues(float[] values);

    void onMoveStateChanged(boolean isMove);
}
