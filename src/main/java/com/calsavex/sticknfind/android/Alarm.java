/*
 * Receives a repeating wake-up alarm and, for each delivery, holds a partial wake lock while an
 * AlarmHandler scans for a limited window. onReceive first tears down whatever the previous
 * delivery left, then schedules a 10-second check that either ends the cycle or extends it by
 * another 10 seconds. Ending means finishing the handler, waiting 5 seconds, cancelling
 * notification 1984 and releasing the lock. SetAlarm and CancelAlarm register and remove the
 * alarm, and all three methods share the timer, handler and lock through static fields.
 */
package com.calsavex.sticknfind.android;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import java.util.Timer;
import java.util.TimerTask;

public class Alarm extends BroadcastReceiver {
  /**
   * Static so a lock taken in one onReceive can still be released by the next delivery or by
   * CancelAlarm.
   */
  private static PowerManager.WakeLock 		wl = null;


    private static Timer timer;

    private static AlarmHandler alarmHandler;

    /**
     * Holder idiom: INSTANCE is created on the first getInstance call, with class initialization
     * making that creation thread-safe.
     */
    private static class SingletonHolder {
        public static final Alarm INSTANCE = new Alarm();
    }

    public static Alarm getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {

        // Stops the previous cycle's pending check; the catch covers a timer that was never
        // created.
        try {
            timer.cancel();
        }
        catch (Exception ex) {

        }

        if(alarmHandler != null) {
            alarmHandler.finish();
            alarmHandler = null;
        }

      if(wl != null)
      {
        try {
          wl.release();
        }
        catch(Exception ex)
        {}
        wl = null;
      }

      // The lock keeps the CPU awake through the timers below, at most 10 + 10 + 5 = 25 seconds of
      // waiting before it is released.
      PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
      wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
      wl.acquire();
      SnfLog.d("Alarm", "Start");

        // Creating the handler is what starts the scan for this cycle.
        alarmHandler = new AlarmHandler(context);

        timer = new Timer();

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // After 10 seconds, fewer than two stickers ends the cycle now; otherwise a new
                // timer gives the scan 10 more seconds before the same ending.
                if(alarmHandler.getStickersFound() < 2) {
                    if(alarmHandler != null) {
                        alarmHandler.finish();
                        alarmHandler = null;

                        try {
                            // Blocks this timer thread for 5 seconds after finish before the
                            // notification is cancelled.
                            Thread.sleep(5000);
                        }
                        catch (Exception ex) {

                        }

                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel(1984);
                    }

                    SnfLog.d("Alarm", "End");
                    if(wl != null)
                    {
                        try {
                            wl.release();
                        }
                        catch(Exception ex)
                        {}
                        wl = null;
                    }
                }
                else {

                    // The field is replaced so a later onReceive or CancelAlarm cancels this
                    // extension too.
                    timer = new Timer();

                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if(alarmHandler != null) {
                                alarmHandler.finish();
                                alarmHandler = null;

                                try {
                                    Thread.sleep(5000);
                                }
                                catch (Exception ex) {

                                }

                                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                notificationManager.cancel(1984);
                            }

                            SnfLog.d("Alarm", "End");
                            if(wl != null)
                            {
                                try {
                                    wl.release();
                                }
                                catch(Exception ex)
                                {}
                                wl = null;
                            }
                        }
                    }, 10000);
                }
            }
        }, 10000);
	}

  public void SetAlarm(Context context, long period)
  {
    // Clearing the old alarm and any running cycle first leaves one repeating alarm in place.
    CancelAlarm(context.getApplicationContext());
      try {
          timer.cancel();
      }
      catch (Exception ex) {

      }

    AlarmManager am = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
    Intent i = new Intent(context.getApplicationContext(), Alarm.class);
    PendingIntent pi = PendingIntent.getBroadcast(context.getApplicationContext(), 0, i, 0);
    // Trigger time 0 under RTC_WAKEUP lies in the past, so the first broadcast comes at once and
    // then every period milliseconds. The request code 0 and the identical explicit intent are
    // what let CancelAlarm match this pending intent.
    am.setRepeating(AlarmManager.RTC_WAKEUP, 0, period, pi);
  }

  /**
   * Ends the running cycle and removes the alarm; notification 1984 is not cancelled on this path.
   */
  public void CancelAlarm(Context context)
  {
      try {
          timer.cancel();
      }
      catch (Exception ex) {

      }

      if(alarmHandler != null) {
          alarmHandler.finish();
          alarmHandler = null;
      }

    if(wl != null)
    {
      try {
        wl.release();
      }
      catch(Exception ex)
      {}
      wl = null;
    }

    Intent intent = new Intent(context.getApplicationContext(), Alarm.class);
    PendingIntent sender = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, 0);
    AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
    alarmManager.cancel(sender);
  }
}
