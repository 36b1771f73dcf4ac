package com.vellevo.ggmobile.utils;

import android.os.Handler;

public final class Runnables {

    private Runnables() {
    }

    /**
     * Waits on its handler for the account check of UserCheckerUtils, then calls callOnSuccess or
     * callOnFail. It keeps waiting when callOnFail started a new check.
     */
    public abstract static class UserCheckerRunnable implements Runnable {

        /**
         * Milliseconds between checks: two polls a second.
         */
        private static final long POLL_DELAY = 500;
        private final Handler handler;

        public UserCheckerRunnable(Handler handler) {
            this.handler = handler;
        }

        public abstract void callOnSuccess();

        public abstract void callOnFail();

        @Override
        public void run() {
            switch (UserCheckerUtils.getRequestStatus()) {
                case FINISHED:
                    callOnSuccess();
                    return;
                case ERROR:
                    callOnFail();
                    // callOnFail may start a new check, leaving the status PENDING; only a status
                    // still ERROR stops polling.
                    if (UserCheckerUtils.getRequestStatus() == UserCheckerUtils.RequestStatus.ERROR)
                        return;
                    break;
                // NULL and PENDING keep polling.
                default:
                    break;
            }
            handler.postDelayed(this, POLL_DELAY);
        }
    }
}
