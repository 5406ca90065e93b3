/*
 * Detects a wall-clock gap longer than duration between one-second checks. startTimer launches a
 * daemon thread that clears GloabalConfig's background-duration flag and then wakes about once a
 * second. If the time since its previous wake exceeds duration, it sets the flag and exits.
 * stopTimer interrupts the thread, which makes one last gap check before ending. A shared instance
 * comes from getInstance, though the public constructor also allows separate ones.
 */
package com.zalsadex.common;

import android.util.Log;

import java.util.Date;

public class BackgroundTimer {
    private final String TAG = "wm:BackgroundTimer:";

    private Thread timerThread;
    private boolean isRunning = false;
    /**
     * Threshold in milliseconds for a single gap between checks.
     */
    private long duration = 3000;

    public BackgroundTimer(){

    }

    public static BackgroundTimer getInstance(){
        return Holder.INSTANCE;
    }

    public void startTimer(){
        try{
            // A repeated start interrupts the previous thread before creating a new one.
            if( null != timerThread ){
                stopTimer();
            }
            timerThread = new Thread(new Runnable(){
                @Override
                public void run() {
                    long last = new Date().getTime();
                    long now = 0;
                    long d = 0;
                    // The flag is reset at the start of every run, so it reflects only the current
                    // run.
                    GloabalConfig.getInstance().setBackgroundDurationLong(false);
                    isRunning = true;
                    while(isRunning ){
                        now = new Date().getTime();
                        d = now - last;
                        // last is the time taken just before the previous sleep, so d is normally
                        // about 1000 ms. It passes 3000 only when one sleep overran, for example
                        // when the process was paused for 4 s, giving d of roughly 5000.
                        if( d >  duration) {
                            GloabalConfig.getInstance().setBackgroundDurationLong(true);
                            Log.d(TAG, " duration " + d );
                            break;
                        }
                        try {
                            Thread.sleep(1000);
                            last = now;
                        }catch(InterruptedException e) {
                            e.printStackTrace();
                            now = new Date().getTime();
                            d = now - last;
                            // On interrupt, the same gap test runs once more, and the thread then
                            // ends whatever the result.
                            if( d >  duration) {
                                GloabalConfig.getInstance().setBackgroundDurationLong(true);

                            }
                            Log.d(TAG, " interrupt duration " + d );
                            break;
                        }
                    }
                }
            });
            // As a daemon, a running timer does not block JVM shutdown.
            timerThread.setDaemon(true);
            timerThread.start();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void stopTimer(){
        if( null != timerThread ){
            timerThread.interrupt();
            // Besides this flag, the interrupted thread also leaves on its own through the break
            // in its interrupt branch.
            isRunning = false;
            timerThread = null;
        }
    }

    private static class Holder {
        static final BackgroundTimer INSTANCE = new BackgroundTimer();
    }
}
