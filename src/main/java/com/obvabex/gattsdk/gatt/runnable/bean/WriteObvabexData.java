/*
 * An outgoing queue item that runs at most one reply-timeout timer at a time and hands its
 * LedCallback to the timeout task. Starting a timer cancels any earlier one, and destroy cancels
 * the timer and drops the callback.
 */
package com.obvabex.gattsdk.gatt.runnable.bean;

import timeout.LedCallback;
import timeout.WriteTimeoutRunner;
import timeout.WriteTimeoutTask;

import java.util.Timer;

/**
 * Intent: 发送的数据存放队列
 */

public class WriteObvabexData extends BaseObvabexData {
    private Timer writeTimer = null;// 删除响应超串
    /**
     * Default delay of 2000 ms, used by the startWriteTimer overload that takes no time.
     */
    private int WRITE_TIMER_TIMEOUT = 2 * 1000;// 删除响应超串时间
    private LedCallback timeoutListener;// 删除里回调结构体

    public WriteObvabexData(byte[] aData, String aMacAddress, String aName) {
        super(aData, aMacAddress, aName);
    }

    /**
     * 取消删除超时计时器
     */
    public final void cancelWriteTimer() {
        if (writeTimer != null) {
            // Timer.cancel discards tasks that have not run yet; a task that is already running is
            // not interrupted.
            writeTimer.cancel();
            writeTimer = null;
        }
    }


    /**
     * 释放各种数据
     */
    public void destroy() {
        timeoutListener = null;
        cancelWriteTimer();
    }

    /**
     * 开始删除超时计时器
     */
    public void startWriteTimer(LedCallback listener) {
        timeoutListener = listener;
        // cancelWriteTimer sets writeTimer to null, so every start creates a new non-daemon Timer
        // thread.
        cancelWriteTimer();
        if (writeTimer == null)
            writeTimer = new Timer();
        writeTimer.schedule(new WriteTimeoutTask(this, listener), WRITE_TIMER_TIMEOUT);
    }

    /**
     * Works like the overload above, but takes the delay in ms from the caller and schedules a
     * WriteTimeoutRunner instead of a WriteTimeoutTask.
     */
    public void startWriteTimer(LedCallback listener,int time) {
        timeoutListener = listener;
        cancelWriteTimer();
        if (writeTimer == null)
            writeTimer = new Timer();
        writeTimer.schedule(new WriteTimeoutRunner(this, listener), time);
    }

}
