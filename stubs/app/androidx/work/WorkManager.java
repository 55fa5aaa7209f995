/*
 * Stand-in for androidx.work's WorkManager (androidx.work is not served here, see
 * ../shared/NOTES.md). It keeps unique periodic work by name and runs the worker class on a
 * background thread every repeat interval while the network constraint holds. Work lives as long
 * as the process; nothing is persisted.
 */
package androidx.work;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Unlike androidx, a run skipped for lack of network waits for the next period, a throwing worker
 * is only logged, and doWork's Result is ignored.
 */
public class WorkManager {
    private static final String TAG = "WorkManager";
    private static WorkManager instance;

    private final Context context;
    private final Set<String> uniqueWorkNames = new HashSet<>();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "WorkManager");
        thread.setDaemon(true);
        return thread;
    });

    private WorkManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized WorkManager getInstance(Context context) {
        if (instance == null) {
            instance = new WorkManager(context);
        }
        return instance;
    }

    public synchronized void enqueueUniquePeriodicWork(String uniqueWorkName,
            ExistingPeriodicWorkPolicy policy, PeriodicWorkRequest request) {
        if (policy == ExistingPeriodicWorkPolicy.KEEP && uniqueWorkNames.contains(uniqueWorkName)) {
            Log.d(TAG, "Keeping existing work: " + uniqueWorkName);
            return;
        }
        uniqueWorkNames.add(uniqueWorkName);
        // The first run comes only after one full interval, whereas androidx runs new periodic
        // work right away.
        executor.scheduleAtFixedRate(() -> runWorker(request),
                request.intervalMillis, request.intervalMillis, TimeUnit.MILLISECONDS);
    }

    private void runWorker(PeriodicWorkRequest request) {
        if (request.constraints.requiredNetworkType == NetworkType.CONNECTED && !isNetworkConnected()) {
            Log.d(TAG, "Network constraint not met, skipping " + request.workerClass.getSimpleName());
            return;
        }
        try {
            Worker worker = request.workerClass
                    .getConstructor(Context.class, WorkerParameters.class)
                    .newInstance(context, new WorkerParameters());
            worker.doWork();
        } catch (Exception e) {
            Log.e(TAG, "Worker failed: " + request.workerClass.getName(), e);
        }
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
