/* Stand-in for androidx.work's PeriodicWorkRequest (see WorkManager.java in this folder). */
package androidx.work;

import java.util.concurrent.TimeUnit;

/**
 * An interval below androidx's fifteen-minute minimum is kept as given here, whereas androidx
 * raises it to that minimum.
 */
public class PeriodicWorkRequest {
    final Class<? extends Worker> workerClass;
    final long intervalMillis;
    final Constraints constraints;

    private PeriodicWorkRequest(Builder builder) {
        workerClass = builder.workerClass;
        intervalMillis = builder.intervalMillis;
        constraints = builder.constraints;
    }

    public static class Builder {
        private final Class<? extends Worker> workerClass;
        private final long intervalMillis;
        private Constraints constraints = new Constraints.Builder().build();

        public Builder(Class<? extends Worker> workerClass, long repeatInterval, TimeUnit repeatIntervalTimeUnit) {
            this.workerClass = workerClass;
            this.intervalMillis = repeatIntervalTimeUnit.toMillis(repeatInterval);
        }

        public Builder setConstraints(Constraints constraints) {
            this.constraints = constraints;
            return this;
        }

        public PeriodicWorkRequest build() {
            return new PeriodicWorkRequest(this);
        }
    }
}
