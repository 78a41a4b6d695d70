/*
 * Runs a Qt-backed foreground service that keeps the CPU awake with a partial wake lock and keeps
 * relaunching MyActivity. onCreate posts the foreground notification, takes the wake lock, checks
 * device-admin status, registers the screen receiver and starts two loops on the main looper. The
 * idle timer runs autostartActivity after autoRestartTime ms, or after 5000 ms, and sendLogs
 * reposts itself every ten minutes. Client calls change brightness and autoRestartTime, which
 * re-arm the timer, and store configuration strings in the "advision" SharedPreferences. Other
 * components drive the service through start(context, event), which turns the event code into an
 * intent action that onStartCommand handles.
 */
package digital.advision;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import org.acra.ACRA;
import org.qtproject.qt.android.bindings.QtService;

public class AdService extends QtService {
    private static final String TAG = "Advision/AdService";
    public static final String PREFS = "advision";

    /**
     * Returns false when the keyguard service is unavailable, so callers treat an unknown state as
     * unlocked.
     */
    public static boolean isDeviceLocked(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager != null) {
            return keyguardManager.isKeyguardLocked();
        }
        return false;
    }


    private final static String CHANNEL_ID = "QtForegroundServiceChannel";
    private final static int NOTIFICATION_ID = 2;
    private final static String RESET_TIMER_ACTION = "RESET_TIMER";
    private final static String RESTART_ACTION = "RESTART";
    private final static String RESTART_UI_ACTION = "RESTART_UI";
    public final static int RESET_TIMER_CODE = 1;
    public final static int RESTART_CODE = 2;
    public final static int RESTART_UI_CODE = 3;


    final private static String WAKE_TAG = "advision:service_lock";

    private PowerManager.WakeLock wakeLock = null;
    private ScreenReceiver screenStateReceiver = null;
    private DevicePolicyManager mDPM = null;
    private ComponentName mDeviceAdminSample = null;
    private AdLocation adLocation = null;
    private boolean isAdmin = false;

    /**
     * Last value from setBrightness, or -1 until it is set; only 0 stops autostartActivity from
     * relaunching the activity.
     */
    private int brightness = -1;
    /**
     * Delay in ms for the idle timer; 0 or less falls back to 5000 ms in resetIdleTimer. Any value
     * of 0 or more also forces a relaunch even while the screen is on and unlocked.
     */
    private int autoRestartTime = -1;

    private boolean clientConnected = false;


    /**
     * Main-looper handler shared by the idle timer and the log loop; onDestroy clears every
     * callback on it.
     */
    private final Handler idleHandler = new Handler(Looper.getMainLooper());


    /**
     * Timer body: relaunches the activity unless brightness is 0, then re-arms the timer and
     * re-takes the wake lock, so it repeats until its callback is removed. Example:
     * autoRestartTime -1, screen on and unlocked gives no launch and the next run comes 5000 ms
     * later.
     */
    private void autostartActivity() {
        PowerManager powerManager = (PowerManager)(getSystemService(Context.POWER_SERVICE));
        final boolean isScreenOn = powerManager.isInteractive();
        final boolean isKeylocked = isDeviceLocked(this);
        if (brightness != 0) {
            // Skip restarting when the activity is already visible and no auto restart is configured
            if (autoRestartTime >= 0 || !isScreenOn || isKeylocked) {
                Log.d(TAG, String.format(
                        "Starting activity with brightness=%d autoRestartTime=%d isScreenOn=%b isKeylocked=%b",
                        brightness,
                        autoRestartTime,
                        isScreenOn,
                        isKeylocked
                        ));
                forceStartActivity();
            }
        }
        resetIdleTimer();
        acquireWakeLock();
    }
    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a Service context. Any
     * failure to start is swallowed, so the timer chain still continues.
     */
    private void forceStartActivity() {
        try {
            Intent launchIntent = new Intent(this, MyActivity.class);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(launchIntent);
        } catch (Exception e) {
            return;
        }
    }


    /**
     * These are kept as fields so that removeCallbacks in resetIdleTimer matches the same Runnable
     * instance; a fresh method reference would not match it.
     */
    private final Runnable autostartActivityRunnable = this::autostartActivity;
    private final Runnable forceStartActivityRunnable = this::forceStartActivity;
    private final Runnable sendLogsRunnable = this::sendLogs;

    /**
     * Uploads logs on a new thread so the network work stays off the main looper, then reposts
     * itself 600000 ms (ten minutes) later. The first call from onCreate starts the loop.
     */
    private void sendLogs() {
        (new Thread(() -> {
            Common.sendLog(AdService.this);
        })).start();
        idleHandler.postDelayed(sendLogsRunnable, 10 * 60 * 1000);
    }

    @Override
    public void onCreate() {

        super.onCreate();

        createNotificationChannel();
        Notification notification = createForegroundNotification();

        // On API 29+ the notification is bound to the media-playback foreground service type;
        // older releases use the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            );
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }

        acquireWakeLock();

        mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        mDeviceAdminSample = new ComponentName(this, DeviceAdminSampleReceiver.class);
        // isAdmin is read once here and reboot() relies on it, so admin rights granted later count
        // only after the service is created again.
        isAdmin = mDPM.isAdminActive(mDeviceAdminSample);
        if (!isAdmin) {
            Log.w(TAG, "Admin is not active");
        }

        screenStateReceiver = new ScreenReceiver();
        screenStateReceiver.register(this);

        adLocation = new AdLocation(this);

        // Arms the first idle timer; autoRestartTime is still -1, so the first check runs 5000 ms
        // after creation.
        resetIdleTimer();

        sendLogs();

    }

    /**
     * Does nothing while the current lock is held; otherwise it creates a new partial lock and
     * acquires it with no timeout. The lock keeps the CPU running but not the screen.
     */
    public void acquireWakeLock() {
        if (
            wakeLock != null &&
            wakeLock.isHeld()
        ) {
            return;
        }
        PowerManager pm = (PowerManager)(getSystemService(Context.POWER_SERVICE));
        wakeLock = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                WAKE_TAG);
        wakeLock.acquire();

    }


    /**
     * Returns no binder, so bindService clients get no interface; control arrives through the
     * start intents handled below.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Maps the action set by start(context, event) to work. RESET_TIMER and RESTART_UI both re-arm
     * the idle timer, RESTART exits the process, and an empty or unknown action does nothing
     * extra. A null intent skips the switch, and the return value comes from the Qt base class.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // A null action becomes "" because switching on a null String throws
            // NullPointerException.
            if (action == null)
                action = "";

            switch (action) {
                case RESET_TIMER_ACTION:
                    resetIdleTimer();
                    break;
                case RESTART_ACTION:
                    restart();
                    break;
                case RESTART_UI_ACTION:
                    resetIdleTimer();
                    break;
                default:
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Channels exist only on API 26+, and creating the same channel id again does not duplicate
     * it, so this can run on each onCreate.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Foreground Service Channel",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(serviceChannel);
            }
        }
    }

    /**
     * Tapping the notification opens MyActivity; FLAG_IMMUTABLE is required for PendingIntents on
     * API 31+.
     */
    private Notification createForegroundNotification() {
        PendingIntent openAppIntent = PendingIntent.getActivity(
                this,
                0,
                new Intent(this, MyActivity.class),
                PendingIntent.FLAG_IMMUTABLE
        );
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Advision Qt Service")
                .setContentText("Service is running in the foreground")
                .setSmallIcon(R.drawable.icon)
                .setContentIntent(openAppIntent)
                .build();
    }


    /**
     * Removing every handler callback stops both loops before the wake lock is released and the
     * base class tears down.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "Foreground service stopped");
        idleHandler.removeCallbacksAndMessages(null);
        unregisterReceiver(screenStateReceiver);
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }

        super.onDestroy();
    }

    /**
     * Removing first keeps at most one pending run; the next run comes after autoRestartTime ms,
     * or 5000 ms when that is 0 or negative. Example: setAutoRestartTime(60000) moves the next
     * check one minute ahead.
     */
    public void resetIdleTimer() {

        idleHandler.removeCallbacks(autostartActivityRunnable);
        idleHandler.postDelayed(
                autostartActivityRunnable,
                autoRestartTime > 0 ? autoRestartTime : 5000
        );
    }

    /**
     * Only the value 1 counts as connected; any other integer marks the client disconnected.
     */
    public void setConnected(int connected) {
        Log.d(TAG, "client connection: "+connected);
        this.clientConnected = connected == 1;
    }

    public String getVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // This should never happen, it's our own package
            throw new RuntimeException(e);
        }
    }

    /**
     * Example: setBrightness(0) stops further relaunches, but the timer and wake lock keep
     * running. The value is also persisted under "brightness" with apply(), which updates the
     * in-memory preferences at once and writes to disk in the background.
     */
    public void setBrightness(int value) {
        this.brightness = value;
        resetIdleTimer();
        acquireWakeLock();
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        prefs.edit().putInt("brightness", value).apply();
        Log.d(TAG, "Setting brightness: "+value);
    }

    /**
     * Each setter writes one string key of the shared "advision" preferences with apply(), so a
     * later read through the same preferences sees the value at once.
     */
    public void setCode(String code) {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        prefs.edit().putString("code", code).apply();
        Log.d(TAG, "Setting code: "+code);
    }
    public void setApi(String api) {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        prefs.edit().putString("api", api).apply();
        Log.d(TAG, "Setting api: "+api);
    }
    public void setDeviceInfo(String deviceInfo) {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        prefs.edit().putString("deviceInfo", deviceInfo).apply();
        Log.d(TAG, "Setting deviceInfo: "+deviceInfo);
    }
    public void setEncryptedApi(String api) {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        prefs.edit().putString("encryptedApi", api).apply();
        Log.d(TAG, "Setting encryptedApi: "+api);
    }

    /**
     * The new delay takes effect at once, because the pending timer run is replaced at that delay.
     */
    public void setAutoRestartTime(int time) {
        this.autoRestartTime = time;
        resetIdleTimer();
    }

    /**
     * Terminates the whole process, not just this service; any relaunch must come from outside
     * this method.
     */
    public void restart() {
        System.exit(0);
    }

    /**
     * A device reboot needs API 24+ and the admin state recorded in onCreate; otherwise it falls
     * back to exiting the process.
     */
    public void reboot() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isAdmin) {
            mDPM.reboot(mDeviceAdminSample);
        } else {
            restart();
        }
    }

    /**
     * Only error code 0 schedules the next autostart through BootUpReceiver; any other code is
     * ignored.
     */
    public void watchdog(int error) {
        if (error == 0) {
            BootUpReceiver.scheduleAutostart(this);
        }
    }

    /**
     * Code 0 or any unknown code leaves the action null. Only event 0 on API 26+ uses
     * startForegroundService, which obliges the service to call startForeground soon, and onCreate
     * does that. The other events use startService.
     */
    public static void start(Context context, int event) {
        Intent serviceIntent = new Intent(context, AdService.class);
        switch (event) {
            case RESTART_CODE:
                serviceIntent.setAction(RESTART_ACTION);
                break;
            case RESET_TIMER_CODE:
                serviceIntent.setAction(RESET_TIMER_ACTION);
                break;
            case RESTART_UI_CODE:
                serviceIntent.setAction(RESTART_UI_ACTION);
                break;
            default:
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && event == 0) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }

    public static void start(Context context) {
        Log.d(TAG, "Starting service");
        start(context, 0);
    }
    /**
     * Sends the RESTART action, which onStartCommand handles by exiting the process.
     */
    public static void stop(Context context) {
        Log.d(TAG, "Stopping service");
        start(context, RESTART_CODE);
    }

    /**
     * Reports a synthetic exception through ACRA so the event shows up in crash reports without
     * anything being thrown.
     */
    public void deadNumber() {
        ACRA.getErrorReporter().handleException(new Exception("AdService::deadNumber"));
    }

    /**
     * Null until onCreate has run.
     */
    public AdLocation getAdLocation() {
        return adLocation;
    }
}
