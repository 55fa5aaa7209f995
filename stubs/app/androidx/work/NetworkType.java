/* Stand-in for androidx.work's NetworkType (see WorkManager.java in this folder). */
package androidx.work;

public enum NetworkType {
    NOT_REQUIRED,
    CONNECTED
}
