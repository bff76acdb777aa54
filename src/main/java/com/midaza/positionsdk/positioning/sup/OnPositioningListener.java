/*
 * Callback contract for positioning: implementations receive either a Position result or an int
 * error code.
 */
package com.midaza.positionsdk.positioning.sup;

import com.midaza.positionsdk.positioning.Position;

public interface OnPositioningListener {

    /**
     * 定位结果回调
     * @param position
     */
    void onPositioningResult(Position position);
    /**
     * 定位出错回调
     * @param errorType
     */
    void onError(int errorType);
}
