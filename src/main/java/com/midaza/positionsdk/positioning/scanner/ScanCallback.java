package com.midaza.positionsdk.positioning.scanner;

import com.midaza.positionsdk.positioning.beacon.Beacon;

import java.util.List;

/**
 * Results arrive as one batch per scan period; failures are reported as numeric codes.
 */
public interface ScanCallback {

    /**
     * 错误回调
     *
     * @param code 错误码
     */
    void onError(int code);

    /**
     * beacon的回调
     *
     * @param beacons beacon数据
     */
    void onBeaconsScanned(List<Beacon> beacons);

}
