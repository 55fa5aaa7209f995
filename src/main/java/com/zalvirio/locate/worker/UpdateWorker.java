/*
 * Runs one update check each time WorkManager invokes it, using an UpdateService on the
 * application context with a null argument. It returns success once checkForUpdates returns.
 */
package com.zalvirio.locate.worker;

import android.content.Context;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.zalvirio.locate.service.UpdateService;

/**
 * Periodic background update check, scheduled by LocateApplication through WorkManager.
 */
public class UpdateWorker extends Worker {
    private static final String TAG = "UpdateWorker";

    public UpdateWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        Log.d(TAG, "Background update check");
        new UpdateService(getApplicationContext()).checkForUpdates(null);
        return Result.success();
    }
}
