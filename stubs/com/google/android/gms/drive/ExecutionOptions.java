// Stand-in for the Google Drive Android API (Play services, not served here): how a commit runs.
// One device writes the local folder, so there are no conflicts to settle.
package com.google.android.gms.drive;

public final class ExecutionOptions {
    final boolean notifyOnCompletion;

    private ExecutionOptions(boolean notifyOnCompletion) {
        this.notifyOnCompletion = notifyOnCompletion;
    }

    public static final class Builder {
        private boolean notifyOnCompletion;

        public Builder setNotifyOnCompletion(boolean notify) {
            this.notifyOnCompletion = notify;
            return this;
        }

        public Builder setConflictStrategy(int strategy) {
            return this;
        }

        public ExecutionOptions build() {
            return new ExecutionOptions(notifyOnCompletion);
        }
    }
}
