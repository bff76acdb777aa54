/*
 * Holds positioning settings as plain mutable values, each paired with a boolean flag recording
 * whether its setter was called. Every setter stores its value and raises the matching flag, and
 * each has-method reads that flag, so a consumer can tell an explicitly chosen value from the
 * field's Java default even when both are zero, null or false. No setter checks ranges or nulls,
 * and no member clears a flag once it is set.
 */
package com.midaza.positionsdk.positioning.options;

/**
 * 定位参数设置
 */
public final class MidazaPositioningOptions {
    /**
     * Unset numeric fields read as 0 (base as 0.0) through their getters; check the matching
     * has-method to know whether that 0 was chosen.
     */
    private int period;
    private int major;
    private int minor;
    private int port;
    private int invalidTime;
    private int overdue;
    private double base;
    //默认为从本地读数据
    private boolean useCallback = false;

    /**
     * uuid and url stay null until their setters run; a setter called with null still marks them
     * as set.
     */
    private String uuid;
    private String url;

    /**
     * Ten set-flags, one for each value field plus useCallback; each starts false and only its own
     * setter turns it true.
     */
    private boolean hasMajor = false;
    private boolean hasMinor = false;
    private boolean hasUUID = false;
    private boolean hasPeriod = false;
    private boolean hasValidTime = false;
    private boolean hasUrl = false;
    private boolean hasBase = false;
    private boolean hasUseCallback = false;
    private boolean hasPort = false;
    private boolean hasOverdue = false;

    public int getPeriod() {
        return period;
    }

    /**
     *设置定位周期
     * @param period
     */
    public void setPeriod(int period) {
        this.period = period;
        // Setting period to 0 still marks it as set, so hasPeriod() returns true even though the
        // value equals the unset default.
        hasPeriod = true;
    }

    public int getPort() {
        return port;
    }

    /**
     * 设置host端口号
     * @param port
     */
    public void setPort(int port) {
        this.port = port;
        hasPort = true;
    }

    public int getOverdue() {
        return overdue;
    }

    /**
     * 设置蓝牙数据过期的时间
     * @param overdue
     */
    public void setOverdue(int overdue) {
        this.overdue = overdue;
        hasOverdue = true;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * 设置基站的uuid
     * @param uuid
     */
    public void setUuid(String uuid) {
        this.uuid = uuid;
        hasUUID = true;
    }

    public void setUrl(String url) {
        this.url = url;
        hasUrl = true;
    }

    /**
     * 获取基站数据url
     * @return
     */
    public String getUrl() {
        return url;
    }

    public int getMajor() {
        return major;
    }

    /**
     * 设置基站的major
     * @param major
     */
    public void setMajor(int major) {
        this.major = major;
        hasMajor = true;
    }

    public int getMinor() {
        return minor;
    }

    /**
     * 设置基站的minor
     * @param minor
     */
    public void setMinor(int minor) {
        this.minor = minor;
        hasMinor = true;
    }

    public int getInvalidTime() {
        return invalidTime;
    }

    /**
     * 设置读取同一基站的最小间隔
     * @param invalidTime
     */
    public void setInvalidTime(int invalidTime) {
        // The flag for invalidTime is named hasValidTime, and hasValidTime() is its query.
        hasValidTime = true;
        this.invalidTime = invalidTime;
    }

    public boolean isUseCallback() {
        return useCallback;
    }

    /**
     * 设置从远端/本地读取数据
     * @param useCallback
     */
    public void setUseCallback(boolean useCallback) {
        hasUseCallback = true;
        // Passing false still raises hasUseCallback, which separates an explicit false from the
        // field's default false.
        this.useCallback = useCallback;
    }

    public double getBase() {
        return base;
    }

    /**
     * 设置基准值
     * @param base
     */
    public void setBase(double base) {
        this.base = base;
        hasBase = true;
    }


    /**
     * Each has-method reports only whether its setter ran at least once, not the stored value.
     */
    public boolean hasMajor() {
        return hasMajor;
    }

    public boolean hasMinor() {
        return hasMinor;
    }


    public boolean hasPort() {
        return hasPort;
    }

    public boolean hasUUID() {
        return hasUUID;
    }

    public boolean hasPeriod() {
        return hasPeriod;
    }

    public boolean hasOverdue() {
        return hasOverdue;
    }

    public boolean hasValidTime() {
        return hasValidTime;
    }

    public boolean hasUseCallback() {
        return hasUseCallback;
    }

    public boolean hasUrl() {
        return hasUrl;
    }

    public boolean hasBase() {
        return hasBase;
    }


}
