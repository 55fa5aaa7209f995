/* Stand-in for androidx.work's WorkerParameters (see WorkManager.java in this folder): it carries nothing here. */
package androidx.work;

public final class WorkerParameters {
    WorkerParameters() {
    }
}
