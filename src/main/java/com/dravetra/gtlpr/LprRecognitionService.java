package com.dravetra.gtlpr;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Runs while the RTSP camera plays; its handler runs ServiceWatchdogTask every 2 s on the main
 * thread, where the players live.
 */
public final class LprRecognitionService extends Service {
    public Handler handler;
    private ServiceWatchdogTask watchdogTask;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        watchdogTask = new ServiceWatchdogTask(this);
        handler.postDelayed(watchdogTask, 2000);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(watchdogTask);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
