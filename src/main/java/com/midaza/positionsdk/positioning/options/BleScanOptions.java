/*
 * Holds scan settings. major, minor and uuid have setters but no getters, while the period, 1000
 * ms unless set, is read back through getScanPeriod.
 */
package com.midaza.positionsdk.positioning.options;

/**
 * 蓝牙扫描参数
 */
public class BleScanOptions {

    private int major;
    private int minor;
    private String uuid;
    //扫描周期 ms
    private int period = 1000;

    public void setMajor(int major) {
        this.major = major;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public int getScanPeriod() {
        return period;
    }
}
