/*
 * Logs each Spark application state change and, once the state is final, records whether the app
 * finished and releases a waiting thread through the shared latch.
 */
package ru.valvario.catalog.engine.spark.launch;

import io.airlift.log.Logger;

import java.util.concurrent.CountDownLatch;

import org.apache.spark.launcher.SparkAppHandle;

class SparkAppListener implements SparkAppHandle.Listener {
    private final static Logger logger = Logger.get(SparkAppListener.class);

    private final CountDownLatch countDownLatch;
    /**
     * Written on the listener thread before countDown, so a reader that checks it after the
     * latch's await returns sees the final value.
     */
    private boolean success;

    SparkAppListener(CountDownLatch countDownLatch) {
        this.countDownLatch = countDownLatch;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public void stateChanged(SparkAppHandle handle) {
        final String sparkAppId = handle.getAppId();
        final SparkAppHandle.State appState = handle.getState();
        // The app id can be null before Spark reports one, so the message omits it then.
        if (sparkAppId != null) {
            logger.info("Spark job with app id: %s, State changed to: %s", sparkAppId, appState);
        } else {
            logger.info("Spark job's state changed to: %s", appState);
        }

        if (appState != null && appState.isFinal()) {
            // Only FINISHED counts as success; FAILED, KILLED or LOST end the wait with success
            // false.
            success = appState.equals(SparkAppHandle.State.FINISHED);
            countDownLatch.countDown();
        }
    }

    @Override
    public void infoChanged(SparkAppHandle handle) {}
}
