/* Stand-in for androidx.work's ExistingPeriodicWorkPolicy (see WorkManager.java in this folder). */
package androidx.work;

public enum ExistingPeriodicWorkPolicy {
    KEEP
}
