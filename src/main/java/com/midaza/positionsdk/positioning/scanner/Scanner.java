/*
 * Defines the scanner lifecycle: init with a Context, set callback and options, start and stop
 * scanning, then release resources.
 */
package com.midaza.positionsdk.positioning.scanner;

import android.content.Context;

import com.midaza.positionsdk.positioning.options.BleScanOptions;

/**
 * 蓝牙扫描
 */
public interface Scanner {

    boolean init(Context context);

    void setCallback(ScanCallback scanCallback);

    void setOptions(BleScanOptions options);

    /**
     * 1 开启扫描，成功返回true,失败false
     */
    boolean start();

    /**
     * 2 停止扫描，成功返回true,失败false
     */
    boolean stop();

    /**
     * 3 释放资源，请尽量避免再次使用
     */
    boolean release();

}
