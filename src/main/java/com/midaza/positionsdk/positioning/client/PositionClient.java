package com.midaza.positionsdk.positioning.client;

import android.content.Context;

/**
 * 定义服务端请求接口
 */
public interface PositionClient {

    /**
     * 初始化请求工具
     *
     * @param context 当前的context
     */
    void init(Context context);

    /**
     * 设置回调回来
     *
     * @param resultCallback 回调
     */
    void setCallback(ResultCallback resultCallback);

    /**
     * 发送请求
     *
     * @param msg 消息
     * @return 是否发送成功
     */
    boolean sendRequest(String msg);

    /**
     * 暂停
     *
     * @return 是否暂停成功
     */
    boolean pause();

    /**
     * 停止
     *
     * @return 是否停止成功
     */
    boolean stop();

    /**
     * 设置端口
     *
     * @param port 端口
     */
    void setPort(int port);

    /**
     * 请求超时时间 ms
     *
     * @param timeout 毫秒
     */
    void setTimeout(int timeout);

    /**
     * 设置主机地址
     *
     * @param host 主机地址
     */
    void setHost(String host);
}
