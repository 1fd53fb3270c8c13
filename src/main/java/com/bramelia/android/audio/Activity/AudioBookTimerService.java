/*
 * Runs one sleep countdown at a time for whoever starts it. A start command with a duration in
 * milliseconds starts a CountDownTimer, a value of -1 cancels the running one, and destroying the
 * service cancels it as well.
 */
package com.bramelia.android.audio.Activity;

import android.app.Service;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;

/**
 * Started service that runs the sleep countdown. Each second it broadcasts the remaining
 * milliseconds on com.bramelia.android.audio.countdown_br, and it sends isFinished when the
 * countdown ends.
 */
public class AudioBookTimerService extends Service {

    CountDownTimer countDownTimer = null;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * One intent is reused for every broadcast, so its extras build up: the final broadcast
     * carries the last countdown value along with isFinished.
     */
    Intent broadcastIntent = new Intent("com.bramelia.android.audio.countdown_br");

    @Override
    public void onDestroy() {
        if (countDownTimer != null)
            countDownTimer.cancel();

        Log.i(AudioBookTimerService.class.getSimpleName(), "Timer cancelled");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // A restart after the process died brings no intent and no player to stop.
        if (intent == null) {
            stopSelf();
            return Service.START_NOT_STICKY;
        }

        // A missing extra reads as 0. Any value other than -1, including 0 or a negative one, goes
        // to the else branch, and CountDownTimer calls onFinish at once for a duration that is not
        // positive.
        int time = intent.getIntExtra("Time", 0);

        // Only the timer is cancelled here; the service itself stays started.
        if (time == -1) {
            Log.i(AudioBookTimerService.class.getSimpleName(), "time is -1");

            if(countDownTimer != null) {
                countDownTimer.cancel();
            }
        } else{
            Log.i(AudioBookTimerService.class.getSimpleName(), "Starting timer...");
            // Ticks every 1000 ms. Example: 300000 ms first logs 299 seconds, because integer
            // division drops any part of a second.
            countDownTimer = new CountDownTimer(time, 1000) {
                public void onTick(long millisUntilFinished) {
                    Log.i(AudioBookTimerService.class.getSimpleName(), "Countdown seconds remaining: " + millisUntilFinished / 1000);
                    broadcastIntent.putExtra("countdown", millisUntilFinished);
                    sendBroadcast(broadcastIntent);
                }

                public void onFinish() {
                    broadcastIntent.putExtra("isFinished", true);
                    sendBroadcast(broadcastIntent);
                    // Stopping leads to onDestroy, where cancelling the already finished timer
                    // changes nothing.
                    stopSelf();
                    Log.i(AudioBookTimerService.class.getSimpleName(), "Timer finished");
                }
            };

            countDownTimer.start();
        }

        return Service.START_STICKY;

    }


    @Override
    public IBinder onBind(Intent intent) {
        // Null makes the service start-only: binding to it gets no interface.
        return null;
    }


}
