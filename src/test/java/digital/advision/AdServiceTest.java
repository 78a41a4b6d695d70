/*
 * Checks AdService under Robolectric: what onCreate sets up, the rules of its idle timer, which
 * start calls reach the service and how, the preferences its setters write, the watchdog and boot
 * alarms, the broadcasts and accessibility events that reset the timer, how locations are stored
 * and passed to the native side, and the ACRA reports that reach a local ApiServer. Most tests
 * build the service with createService, then drive the main looper's virtual clock and read what
 * Robolectric recorded: started activities and services, alarms, receivers, listeners and pending
 * jobs. Started services are only recorded, so a test that needs a start command hands the
 * recorded intent to onStartCommand itself.
 */
package digital.advision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityEvent;

import org.acra.sender.JobSenderService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystem;

import server.ApiServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private AdService createService() {
        // Both location permissions are granted before onCreate so the service registers its
        // location listener, which the first test looks for.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // create runs onCreate only; no start command is delivered.
        return Robolectric.buildService(AdService.class).create().get();
    }

    /** Whether the idle timer launches MyActivity within the given time. */
    private boolean relaunchesWithin(long millis) {
        // Clears earlier starts, so only a launch inside this span counts.
        shadowOf(app).clearNextStartedActivities();
        // Spans add up across calls because the clock is not reset: relaunchesWithin(4900)
        // followed by relaunchesWithin(100) covers 5000 ms in all.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Intent started = shadowOf(app).getNextStartedActivity();
        // Only a start aimed at MyActivity counts as a relaunch.
        return started != null && new ComponentName(app, MyActivity.class).equals(started.getComponent());
    }

    private Intent nextStartedService() {
        // Takes the oldest recorded service start off the queue, or null when none is left.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void onCreateGoesForegroundHoldsTheLockAndListens() {
        AdService service = createService();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(R.drawable.icon, notification.getSmallIcon().getResId());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_ON)).get(0) instanceof ScreenReceiver);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().contains(service.getAdLocation()));
    }

    @Test
    public void idleTimerRelaunchesTheActivityByItsRules() {
        AdService service = createService();
        assertFalse("screen on and unlocked", relaunchesWithin(5000));

        shadowOf(app.getSystemService(PowerManager.class)).turnScreenOn(false);
        // The 4900 and 100 ms spans pin the screen-off delay at 5 s: no launch before it, one by
        // 5000 ms.
        assertFalse(relaunchesWithin(4900));
        assertTrue("screen off, after 5 s", relaunchesWithin(100));

        shadowOf(app.getSystemService(PowerManager.class)).turnScreenOn(true);
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        // A locked keyguard with the screen on also brings a launch within 5100 ms.
        assertTrue("locked", relaunchesWithin(5100));

        service.setBrightness(0);
        // With the keyguard still locked, brightness 0 stops any launch for 6 s.
        assertFalse("brightness 0", relaunchesWithin(6000));

        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(false);
        service.setBrightness(10);
        service.setAutoRestartTime(30000);
        // autoRestartTime 30000 with the screen on and unlocked: nothing by 29000 ms, a launch by
        // 30100 ms.
        assertFalse(relaunchesWithin(29000));
        assertTrue("autoRestartTime set, after its delay", relaunchesWithin(1100));

        service.onDestroy();
        // After onDestroy no launch comes even past the 30 s delay, and the wake lock is released.
        assertFalse("destroyed", relaunchesWithin(31000));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void startCommandsResetTheIdleTimer() {
        AdService service = createService();
        shadowOf(app.getSystemService(PowerManager.class)).turnScreenOn(false);
        for (int code : new int[] {AdService.RESET_TIMER_CODE, AdService.RESTART_UI_CODE}) {
            // Each pass waits 4 s without a launch, sends the start command, then waits 4 s more
            // still without one, which the old 5 s countdown would have passed; a launch by 5100
            // ms after the command shows the timer began again.
            assertFalse(relaunchesWithin(4000));
            AdService.start(app, code);
            // The recorded intent is handed to onStartCommand by hand, since Robolectric does not
            // run started services.
            service.onStartCommand(nextStartedService(), 0, 1);
            assertFalse(relaunchesWithin(4000));
            assertTrue(relaunchesWithin(1100));
        }
    }

    @Test
    public void startAndStopSendTheirActionsAndOnlyEventZeroStartsInForeground() {
        List<String> calls = new ArrayList<>();
        // Overrides both start calls to note whether each went to the foreground and with which
        // action, instead of starting anything.
        Context recorder = new ContextWrapper(app) {
            @Override
            public ComponentName startForegroundService(Intent service) {
                calls.add("foreground " + service.getAction());
                return service.getComponent();
            }

            @Override
            public ComponentName startService(Intent service) {
                calls.add("background " + service.getAction());
                return service.getComponent();
            }
        };
        AdService.start(recorder);
        AdService.start(recorder, AdService.RESET_TIMER_CODE);
        AdService.start(recorder, AdService.RESTART_UI_CODE);
        AdService.start(recorder, 9);
        AdService.stop(recorder);

        // Only start without a code uses startForegroundService; code 9 goes out with a null
        // action, and stop sends RESTART.
        assertEquals(List.of("foreground null", "background RESET_TIMER", "background RESTART_UI",
                "background null", "background RESTART"), calls);
    }

    @Test
    public void settersPersistToThePreferences() {
        AdService service = createService();
        service.setBrightness(42);
        service.setCode("C-1");
        service.setApi("http://127.0.0.1:1/");
        service.setDeviceInfo("model");
        service.setEncryptedApi("token");

        // The same file AdApplication and Common.sendLog read from.
        SharedPreferences prefs = app.getSharedPreferences(AdService.PREFS, Context.MODE_PRIVATE);
        assertEquals(42, prefs.getInt("brightness", -1));
        assertEquals("C-1", prefs.getString("code", null));
        assertEquals("http://127.0.0.1:1/", prefs.getString("api", null));
        assertEquals("model", prefs.getString("deviceInfo", null));
        assertEquals("token", prefs.getString("encryptedApi", null));
    }

    @Test
    public void watchdogZeroSchedulesTheAutostartAndBootStartsTheService() {
        AdService service = createService();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        service.watchdog(3);
        // A nonzero watchdog argument, here 3, schedules no alarm; 0 schedules exactly one.
        assertNull(alarms.peekNextScheduledAlarm());
        service.watchdog(0);
        assertEquals(1, alarms.getScheduledAlarms().size());

        // Alarms and service starts are cleared so what follows is only what BootUpReceiver did.
        ShadowAlarmManager.reset();
        shadowOf(app).clearStartedServices();
        long now = System.currentTimeMillis();
        new BootUpReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        Intent started = nextStartedService();
        assertEquals(new ComponentName(app, AdService.class), started.getComponent());
        assertNull(started.getAction());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The alarm must fall between 4 and 6 s after the time taken before the broadcast, that is
        // 5 s give or take 1 s.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - now - 5000) < 1000);
        // The alarm fires back into BootUpReceiver.
        assertEquals(new ComponentName(app, BootUpReceiver.class),
                shadowOf(alarm.operation).getSavedIntent().getComponent());
    }

    @Test
    public void screenAndUserEventsResetTheTimer() {
        createService();
        shadowOf(app).clearStartedServices();
        for (String action : new String[] {Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT, Intent.ACTION_SCREEN_OFF}) {
            app.sendBroadcast(new Intent(action));
        }
        // sendBroadcast only queues delivery; idle runs the receivers.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("RESET_TIMER", nextStartedService().getAction());
        assertEquals("RESET_TIMER", nextStartedService().getAction());
        // SCREEN_ON and USER_PRESENT each give one RESET_TIMER start; SCREEN_OFF gives none.
        assertNull(nextStartedService());

        AdvisionAccessibilityService accessibility = Robolectric.setupService(AdvisionAccessibilityService.class);
        int[] resetting = {AccessibilityEvent.TYPE_VIEW_CLICKED, AccessibilityEvent.TYPE_VIEW_LONG_CLICKED,
                AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED, AccessibilityEvent.TYPE_VIEW_SCROLLED,
                AccessibilityEvent.TYPE_TOUCH_INTERACTION_START, AccessibilityEvent.TYPE_TOUCH_INTERACTION_END};
        for (int type : resetting) {
            // Each of these six event types starts one RESET_TIMER; the window state change after
            // the loop starts nothing.
            accessibility.onAccessibilityEvent(AccessibilityEvent.obtain(type));
            assertEquals("RESET_TIMER", nextStartedService().getAction());
        }
        accessibility.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED));
        assertNull(nextStartedService());
    }

    @Test
    public void locationIsStoredAtOnceAndReachesTheNativeSideOnceInitialized() {
        // Only coarse permission and the network provider, so the service listens on the network
        // provider alone and not on GPS.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        AdLocation location = Robolectric.buildService(AdService.class).create().get().getAdLocation();
        assertEquals(List.of(location), shadowOf(locationManager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER));
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());

        // Before completeInitialization a fix is written to the preferences as latitude, longitude
        // and accuracy, but nothing reaches the native side.
        String out = MyActivityTest.nativeOutput(() -> {
            shadowOf(locationManager).simulateLocation(fix(1.5, 2.5));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("1.5,2.5,3.0", app.getSharedPreferences(AdService.PREFS, Context.MODE_PRIVATE).getString("location", null));
        });
        assertEquals("", out);

        out = MyActivityTest.nativeOutput(() -> {
            location.completeInitialization();
            // The second completeInitialization adds nothing: the stored fix reaches the native
            // side once.
            location.completeInitialization();
            // SystemClock.sleep moves Robolectric's clock 6 s ahead before the next fix.
            SystemClock.sleep(6000);
            shadowOf(locationManager).simulateLocation(fix(10.5, 20.5));
            shadowOf(Looper.getMainLooper()).idle();
        });
        // Numbers arrive with six decimals: 1.5 prints as 1.500000.
        assertEquals("native AdLocation.saveLocation 1.500000 2.500000 3.000000\n"
                + "native AdLocation.saveLocation 10.500000 20.500000 3.000000\n", out);

        // clear unregisters the listener from every provider.
        location.clear();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(3);
        // Time and elapsed nanos come from Robolectric's clock, so each fix carries the moment it
        // is simulated.
        location.setTime(ShadowSystem.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void deadNumberAndSendLogReportsReachTheApiServer() throws Exception {
        File folder = Files.createTempDirectory("reports").toFile();
        ApiServer server = new ApiServer(0, folder);
        try {
            // Not created: no idle timer or log thread runs beside the test.
            AdService service = Robolectric.buildService(AdService.class).get();
            // Stored before ACRA is set up again below, since AdApplication reads api when it
            // attaches.
            service.setApi("http://127.0.0.1:" + server.getPort() + "/api");
            service.setCode("C-7");
            service.setDeviceInfo("model-x");
            // The app starts again, now with the api stored.
            new AdApplication().attachBaseContext(app.getBaseContext());

            service.deadNumber();
            String report = sendReports(folder, "AdService::deadNumber");
            // The server writes the request path as the report file's first line: the api path
            // plus report.
            assertTrue(report.startsWith("/api/report\n"));

            Common.sendLog(service);
            // The log report carries code as custom data, deviceInfo beside it, and the text
            // Setting deviceInfo: model-x from the app's log.
            report = sendReports(folder, "\"code\":\"C-7\"");
            assertTrue(report.contains("\"deviceInfo\":\"model-x\""));
            assertTrue(report.contains("Setting deviceInfo: model-x"));
        } finally {
            server.stop();
        }
    }

    /** Runs ACRA's scheduled sender job, as Android would, and waits for the report that holds marker. */
    private String sendReports(File folder, String marker) throws Exception {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // ACRA queues sending as a JobScheduler job; the first pending job is taken and the queue
        // cleared, so the next call starts from an empty queue.
        JobInfo job = scheduler.getAllPendingJobs().get(0);
        scheduler.cancelAll();
        assertEquals(JobSenderService.class.getName(), job.getService().getClassName());
        JobSenderService sender = Robolectric.buildService(JobSenderService.class).create().get();
        // Runs the sender as Android would, with the job's id and extras.
        sender.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
                false, false, false, null, null, null));
        // Polls up to 300 times at 100 ms, about 30 s, for a file holding marker.
        for (int i = 0; i < 300; i++) {
            for (File report : folder.listFiles()) {
                if (Files.readString(report.toPath()).contains(marker)) {
                    // Waits 200 ms and reads again, so text written after the first read is
                    // included.
                    Thread.sleep(200);
                    return Files.readString(report.toPath());
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No report holds " + marker);
    }
}
