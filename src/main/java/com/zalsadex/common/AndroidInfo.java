package com.zalsadex.common;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;
import android.os.SystemClock;

/**
 * Device usage figures for the reports, as ratios from 0 to 1.
 */
public class AndroidInfo {

    private Context mContext;
    /**
     * The CPU ratio is measured between two calls; the first call measures since the process started.
     */
    private long mLastCpuTime = 0;
    private long mLastWallTime = Process.getStartElapsedRealtime();

    public static AndroidInfo getInstance() {
        return Holder.instance;
    }

    private static class Holder {
        static final AndroidInfo instance = new AndroidInfo();
    }

    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * This process's share of all CPU cores since the previous call: the CPU time it used over the
     * time that passed, times the number of cores.
     */
    public synchronized float getCpuUsed() {
        long cpuTime = Process.getElapsedCpuTime();
        long wallTime = SystemClock.elapsedRealtime();
        long cpuDelta = cpuTime - mLastCpuTime;
        long wallDelta = (wallTime - mLastWallTime) * Runtime.getRuntime().availableProcessors();
        mLastCpuTime = cpuTime;
        mLastWallTime = wallTime;
        if (wallDelta <= 0 || cpuDelta <= 0) {
            return 0;
        }
        return Math.min(1f, (float) cpuDelta / wallDelta);
    }

    /**
     * The share of the device's memory in use, from ActivityManager.MemoryInfo; 0 without a context.
     */
    public float getmem_use_ur() {
        if (mContext == null) {
            return 0;
        }
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        if (info.totalMem <= 0) {
            return 0;
        }
        return (float) (info.totalMem - info.availMem) / info.totalMem;
    }
}
