/*
 * Keeps process-wide state and background wiring for the app. onCreate registers a receiver for
 * the server-disconnection action that stops LocationSyncService and restarts the task at
 * LoginActivity, runs one update check, and schedules a six-hourly WorkManager update job. The
 * activity lifecycle callbacks share a started-activity counter and a background flag: the first
 * started activity triggers a foreground update check that can open ForceUpdateActivity, and a
 * count of zero marks the app as backgrounded. cleanupResources stops the sync service and deletes
 * stored location lists, and is reached from termination, critical memory trims, a shutdown hook,
 * or a delayed check after the last activity is destroyed.
 */
package com.zalvirio.locate;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.zalvirio.locate.model.AppVersion;
import com.zalvirio.locate.service.LocationSyncService;
import com.zalvirio.locate.service.UpdateService;
import com.zalvirio.locate.worker.UpdateWorker;

import java.util.concurrent.TimeUnit;

/**
 * The class registers itself as its own lifecycle callback in onCreate, so every Activity start
 * and stop in the process updates the two fields below.
 */
public class LocateApplication extends Application implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "LocateApplication";
    /**
     * Assigned in onCreate, so getInstance returns null for any caller that runs before that.
     */
    private static LocateApplication instance;
    /**
     * Counts started activities, not created ones. It goes up in onActivityStarted and down in
     * onActivityStopped. When A opens B, B starts before A stops, so the count goes 1, 2, 1 and
     * never reaches zero during in-app navigation.
     */
    private int activityCount = 0;
    /**
     * Set only when the counter reaches zero and cleared on the next start. The delayed check in
     * onActivityDestroyed reads it together with the counter.
     */
    private boolean isInBackground = false;

    // Stops location sync and sends the user to the login screen when the server connection is lost
    private BroadcastReceiver globalServerDisconnectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.w(TAG, "************ GLOBAL SERVER DISCONNECTION BROADCAST RECEIVED ************");
            // The reason extra may be absent, giving null, and is only used for logging.
            String reason = intent.getStringExtra("reason");
            Log.w(TAG, "Action: " + intent.getAction() + ", Reason: " + reason);
            Log.w(TAG, "Current app state - activityCount: " + activityCount + ", isInBackground: " + isInBackground);
            // The delayed test broadcast from onCreate only shows that this receiver is registered.
            if ("LocateApplication_Test".equals(intent.getStringExtra("source"))) return;

            try {
                // A failure to stop the service is logged and does not prevent the navigation to
                // login below.
                Intent serviceIntent = new Intent(context, LocationSyncService.class);
                serviceIntent.setAction("com.zalvirio.locate.STOP_SERVICE");
                stopService(serviceIntent);
                Log.w(TAG, "Stopped all LocationSyncService instances via global receiver");
            } catch (Exception e) {
                Log.e(TAG, "Error stopping services via global receiver", e);
            }

            // Navigate to login regardless of foreground/background state
            Intent loginIntent = new Intent(context, LoginActivity.class);
            // startActivity is called on the Application, not an Activity, so NEW_TASK is
            // required. Combined with CLEAR_TASK, it removes the existing task so login is the
            // only screen left and Back cannot return to earlier screens.
            loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Marks this launch as caused by a lost server connection.
            loginIntent.putExtra("server_disconnected", true);
            startActivity(loginIntent);
            Log.w(TAG, "************ FORCED NAVIGATION TO LOGIN SCREEN ************");
        }
    };


    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so code running later in this method, or anything it starts, can already reach
        // the instance.
        instance = this;
        Log.d(TAG, "Application created");

        // Registering before any activity exists lets the counter start at zero and see the first
        // start.
        registerActivityLifecycleCallbacks(this);

        // From API 33 on, the three-argument overload with RECEIVER_NOT_EXPORTED is available, so
        // only broadcasts from inside the app reach the receiver. Below that, the two-argument
        // overload is the only one.
        IntentFilter filter = new IntentFilter("com.zalvirio.locate.SERVER_DISCONNECTED");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            registerReceiver(globalServerDisconnectedReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(globalServerDisconnectedReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(globalServerDisconnectedReceiver, filter);
        }
        Log.w(TAG, "************ GLOBAL SERVER DISCONNECTION RECEIVER REGISTERED ************");
        Log.w(TAG, "Filter action: com.zalvirio.locate.SERVER_DISCONNECTED");
        Log.w(TAG, "Android API Level: " + Build.VERSION.SDK_INT);

        // Delayed test broadcast to verify the receiver works
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            Log.w(TAG, "Sending test broadcast to verify receiver is working...");
            // The receiver returns early when it sees this source extra, so this broadcast, sent
            // 3000 ms after startup on the main looper, only produces log lines and never stops
            // the service or opens login.
            Intent testIntent = new Intent("com.zalvirio.locate.SERVER_DISCONNECTED");
            testIntent.putExtra("reason", "TEST BROADCAST");
            testIntent.putExtra("source", "LocateApplication_Test");
            sendBroadcast(testIntent);
            Log.w(TAG, "Test broadcast sent");
        }, 3000);

        // Runs cleanupResources on a separate thread if the runtime executes shutdown hooks when
        // the VM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            Log.d(TAG, "Application shutting down - cleaning up resources");
            cleanupResources();
        }));

        // The listener here only logs, so this startup check has no visible effect. Forced updates
        // are acted on by the foreground check in onActivityStarted. Any exception from creating
        // or starting the check is caught so startup continues.
        try {
            Log.d(TAG, "Global UpdateService \ucd08\uae30\ud654 \ubc0f \uc5c5\ub370\uc774\ud2b8 \uccb4\ud06c \uc2dc\uc791");
            UpdateService globalUpdateService = new UpdateService(getApplicationContext());

            globalUpdateService.checkForUpdates(new UpdateService.UpdateCheckListener() {
                @Override
                public void onUpdateAvailable(AppVersion appVersion) {
                    Log.d(TAG, "Global update available: " + appVersion.getVersion());
                }

                @Override
                public void onNoUpdateAvailable() {
                    Log.d(TAG, "Global update: no update available");
                }

                @Override
                public void onError(String error) {
                    Log.e(TAG, "Global update check error: " + error);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Global UpdateService \ucd08\uae30\ud654 \uc624\ub958: " + e.getMessage(), e);
        }

        // Periodic background update check via WorkManager
        try {
            // With the CONNECTED constraint, each run is deferred until some network is available.
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();

            PeriodicWorkRequest updateWorkRequest = new PeriodicWorkRequest.Builder(
                    UpdateWorker.class, 6, TimeUnit.HOURS)
                    .setConstraints(constraints)
                    .build();

            // onCreate enqueues this on every process start. With a unique name and KEEP, an
            // already scheduled job and its timing are left alone instead of being replaced and
            // restarting its six-hour period.
            WorkManager.getInstance(this)
                    .enqueueUniquePeriodicWork(
                            "update_check_work",
                            ExistingPeriodicWorkPolicy.KEEP,
                            updateWorkRequest
                    );

            Log.d(TAG, "WorkManager periodic update worker scheduled");

        } catch (Exception e) {
            // A scheduling failure is only logged, so the app runs without the periodic check.
            Log.w(TAG, "WorkManager \uc608\uc57d \uc2e4\ud328: " + e.getMessage());
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.d(TAG, "Application terminated");

        // unregisterReceiver throws if the receiver is not registered, so the failure is caught
        // and cleanup still runs afterward.
        try {
            unregisterReceiver(globalServerDisconnectedReceiver);
            Log.d(TAG, "Global server disconnection receiver unregistered");
        } catch (Exception e) {
            Log.w(TAG, "Error unregistering global receiver", e);
        }

        cleanupResources();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.w(TAG, "Application low memory warning");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.w(TAG, "Application trim memory: level " + level);

        // Trim levels compare numerically, and TRIM_MEMORY_UI_HIDDEN is above RUNNING_CRITICAL
        // although it only reports that the app's UI is hidden, so it is left out of this cleanup.
        if (level >= TRIM_MEMORY_RUNNING_CRITICAL && level != TRIM_MEMORY_UI_HIDDEN) {
            Log.w(TAG, "Critical memory level - cleaning up resources");
            cleanupResources();
        }
    }

    /**
     * Stops the location sync service and clears stored location data.
     */
    private void cleanupResources() {
        Log.d(TAG, "Cleaning up application resources");

        // Stopping the service and clearing preferences are guarded separately, so a failure to
        // stop still lets the stored locations be cleared.
        try {
            Intent serviceIntent = new Intent(this, LocationSyncService.class);
            serviceIntent.setAction("com.zalvirio.locate.STOP_SERVICE");
            stopService(serviceIntent);
            Log.d(TAG, "Stopped LocationSyncService");

        } catch (Exception e) {
            Log.e(TAG, "Error stopping LocationSyncService", e);
        }

        clearLocationListFromPreferences();
    }

    /**
     * Removes the saved location list and pending location data from SharedPreferences.
     */
    private void clearLocationListFromPreferences() {
        try {
            SharedPreferences prefs = getSharedPreferences("locations", MODE_PRIVATE);

            // Only the location_list key is removed, and other keys in the locations file are
            // kept. apply writes to disk asynchronously.
            if (prefs.contains("location_list")) {
                prefs.edit().remove("location_list").apply();
                Log.d(TAG, "Cleared location list from preferences on app exit");
            }

            SharedPreferences pendingPrefs = getSharedPreferences("pending_locations", MODE_PRIVATE);
            // The check avoids an edit when neither key exists. When either key is present,
            // clear() empties the whole pending_locations file, not just those two keys.
            if (pendingPrefs.contains("addresses") || pendingPrefs.contains("timestamps")) {
                pendingPrefs.edit().clear().apply();
                Log.d(TAG, "Cleared pending location data on app exit");
            }

        } catch (Exception e) {
            Log.e(TAG, "Error clearing location data from preferences", e);
        }
    }

    public static LocateApplication getInstance() {
        return instance;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Log.d(TAG, "Activity created: " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The increment happens before the check below, so the first start sees a count of exactly
        // 1.
        activityCount++;
        if (isInBackground) {
            isInBackground = false;
            Log.d(TAG, "App came to foreground");
        }
        Log.d(TAG, "Activity started: " + activity.getClass().getSimpleName() + ", active count: " + activityCount);

        try {
            // Worked cases: a cold launch goes 0 to 1 and runs the check. Returning from the home
            // screen does the same. A configuration change stops the old activity (0) and then
            // starts the new one (1), so the check runs again.
            if (activityCount == 1) { // first started activity: app entered the foreground
                Log.d(TAG, "App moved to foreground - triggering update check");
                UpdateService updateService = new UpdateService(getApplicationContext());
                updateService.checkForUpdates(new UpdateService.UpdateCheckListener() {
                    @Override
                    public void onUpdateAvailable(AppVersion appVersion) {
                        Log.d(TAG, "Foreground update available: " + appVersion.getVersion() + ", force=" + appVersion.isForceUpdate());
                        if (appVersion.isForceUpdate()) {
                            // The intent is started from the application context, so NEW_TASK is
                            // needed. If the start throws, System.exit ends the process rather
                            // than leaving the current version running without the update screen.
                            try {
                                Intent forceIntent = new Intent(getApplicationContext(), ForceUpdateActivity.class);
                                forceIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                forceIntent.putExtra("downloadUrl", appVersion.getDownloadUrl());
                                forceIntent.putExtra("version", appVersion.getVersion());
                                forceIntent.putExtra("releaseNotes", appVersion.getReleaseNotes());
                                getApplicationContext().startActivity(forceIntent);
                            } catch (Exception e) {
                                Log.e(TAG, "Failed to start ForceUpdateActivity: " + e.getMessage(), e);
                                System.exit(0);
                            }
                        }
                    }

                    @Override
                    public void onNoUpdateAvailable() {
                    }

                    @Override
                    public void onError(String error) {
                        Log.w(TAG, "Foreground update check error: " + error);
                    }
                });
            }
        } catch (Exception e) {
            Log.w(TAG, "Foreground update check failed: " + e.getMessage());
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.d(TAG, "Activity resumed: " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.d(TAG, "Activity paused: " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Paired with the increment in onActivityStarted. A stop with no matching start would
        // drive the count negative.
        activityCount--;
        Log.d(TAG, "Activity stopped: " + activity.getClass().getSimpleName() + ", active count: " + activityCount);

        // Only an exact zero marks the app as backgrounded. onActivityStarted clears the flag
        // again.
        if (activityCount == 0) {
            isInBackground = true;
            Log.d(TAG, "App went to background");
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Log.d(TAG, "Activity save state: " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.d(TAG, "Activity destroyed: " + activity.getClass().getSimpleName());

        // The cleanup check is scheduled only when the destroyed activity leaves nothing started
        // and the app is already flagged as backgrounded.
        if (activityCount == 0 && isInBackground) {
            Log.d(TAG, "Last activity destroyed and app in background - checking if app is finishing");

            // Wait briefly, then clean up only if no activity has started in the meantime
            new Thread(() -> {
                try {
                    // This gives a 2000 ms window. If the user presses Back on the last screen and
                    // relaunches within two seconds, the new start raises the count to 1, the
                    // recheck fails, and stored locations are kept.
                    Thread.sleep(2000);

                    if (activityCount == 0 && isInBackground) {
                        Log.d(TAG, "App appears to be finishing - cleaning up resources");
                        cleanupResources();
                    }
                } catch (InterruptedException e) {
                    // An interrupted wait skips the cleanup entirely.
                    Log.e(TAG, "Interrupted while waiting to check app state", e);
                }
            }).start();
        }
    }

}
