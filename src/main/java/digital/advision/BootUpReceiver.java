/*
 * Broadcast receiver that starts AdService and then re-arms a wake-up alarm aimed at itself, so
 * each delivery schedules the next about five seconds later and the service keeps being started.
 * scheduleAutostart can also be called directly to begin that cycle.
 */
package digital.advision;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

public class BootUpReceiver extends BroadcastReceiver {
    private static final String TAG = "Advision/BootUpReceiver";
    private static final String WAKE_TAG = "advision:boot_lock";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "Boot completed - starting AdService and scheduling autostart");

        // Start main service
        AdService.start(context);

        // Schedule autostart
        scheduleAutostart(context);
    }


    /**
     * A time-limited wake lock covers the work of setting the alarm; ACQUIRE_CAUSES_WAKEUP is
     * added only below TIRAMISU.
     */
    public static void scheduleAutostart(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        int WAKE_FLAGS;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            WAKE_FLAGS = PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP;
        } else {
            WAKE_FLAGS = PowerManager.PARTIAL_WAKE_LOCK;
        }
        PowerManager.WakeLock wakeLock = pm.newWakeLock(WAKE_FLAGS, WAKE_TAG);
        wakeLock.acquire(20000); // Released automatically after 20 seconds

        // Getting startup intent
        Intent bootIntent = new Intent(context, BootUpReceiver.class);
        // Same request code and target each time, so cancel plus FLAG_CANCEL_CURRENT leave just
        // one pending alarm.
        int PENDING_FLAGS = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pintent = PendingIntent.getBroadcast(context, 1, bootIntent, PENDING_FLAGS);
        AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        alarm.cancel(pintent);

        // Start here alarmmanager, that will call BootUpReceiver (this) after 5 sec
        alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 5000, pintent);
    }
}
