/*
 * Runs maintenance operations on a shared thread pool and caps concurrency at maxOperations tasks
 * through a BoundedExecutor. Each operation gets an OperationRunner that walks its object iterator
 * and schedules one task per object. Tasks for the same object id are chained through
 * ObjectQueues, which all operations of this executor share, so two tasks never work on one object
 * at once. The runner and its tasks count outstanding work together, and whichever finishes last
 * calls complete on the operation with any error from iterating. Iteration stops early once the
 * operation's future is done, for example after cancellation.
 */
package ru.valvario.catalog.core.maintenance;

import io.airlift.concurrent.BoundedExecutor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

class MaintenanceOperationExecutor implements AutoCloseable {

    interface Operation {
        Iterator<MaintenanceOperationObject> objectIterator();

        void run(MaintenanceOperationObject object);

        void complete(Throwable exception);

        Future<?> future();
    }

    private class OperationRunner implements Runnable {
        private final Operation operation;
        /**
         * remainingOperations and allOperationsSubmitted are guarded by the runner's monitor.
         * error is volatile because the runner thread writes it and a task thread may read it when
         * completing.
         */
        private int remainingOperations;
        private boolean allOperationsSubmitted;
        private volatile Throwable error;

        OperationRunner(Operation operation) {
            this.operation = operation;
        }

        public void run() {
            Iterator<MaintenanceOperationObject> objectIterator = operation.objectIterator();
            try {
                while (!operation.future().isDone() && objectIterator.hasNext()) {
                    MaintenanceOperationObject nextObject = objectIterator.next();
                    processNextObject(nextObject);
                }
            } catch (Throwable e) {
                error = e;
            } finally {
                // Submission is marked finished even after an iteration failure, so the operation
                // still completes.
                checkComplete(true);
            }
        }

        private void processNextObject(MaintenanceOperationObject object) {
            Runnable runnable = () -> {
                try {
                    runForObject(object);
                } finally {
                    // Hand over to the next task queued for the same object, if any
                    Runnable next = objectQueues.operationCompleted(object.objectId());
                    if (next != null) {
                        executor.execute(next);
                    }
                }
            };
            synchronized (this) {
                // Incremented before submission, so a task that finishes at once cannot drive the
                // count to zero early.
                remainingOperations++;
            }
            objectQueues.submitOrRun(object.objectId(), runnable, executor, maxOperations);
        }

        private void runForObject(MaintenanceOperationObject object) {
            try {
                if (!operation.future().isDone()) {
                    operation.run(object);
                }
            } finally {
                // Decrements even when the task skipped an already finished operation or run
                // threw, which keeps the count balanced.
                checkComplete(false);
            }
        }

        private void checkComplete(boolean allSubmitted) {
            boolean complete;
            synchronized (this) {
                if (allSubmitted) {
                    allOperationsSubmitted = true;
                } else {
                    remainingOperations--;
                }

                // Example: three objects are submitted and remaining is 3 when the runner
                // finishes; the tasks bring it to 2, 1 and 0, and the last of them completes the
                // operation.
                complete = (remainingOperations == 0) && allOperationsSubmitted;
            }
            if (complete) {
                operation.complete(error);
            }
        }
    }

    // Serializes tasks per object so that one object is never processed concurrently
    private static class ObjectQueues {
        /**
         * A key that is present means a task for that object is running; its queue holds the tasks
         * waiting behind it.
         */
        private final Map<UUID, Queue<Runnable>> queueMap = new HashMap<>();

        void submitOrRun(UUID objectId, Runnable runnable, Executor executor, int maxOperations) {
            int runningOperationsNum;
            synchronized (queueMap) {
                Queue<Runnable> queue = queueMap.get(objectId);
                if (queue != null) {
                    queue.add(runnable);
                    return;
                }
                queueMap.put(objectId, new LinkedList<>());
                runningOperationsNum = queueMap.size();
            }
            // When the limit is reached, run in the caller thread to throttle submission
            if (runningOperationsNum < maxOperations) {
                executor.execute(runnable);
            } else {
                runnable.run();
            }
        }

        /**
         * Returns the next waiting task and keeps the object's entry, so later submissions still
         * queue; when none is waiting, it removes the entry instead.
         */
        Runnable operationCompleted(UUID objectId) {
            synchronized (queueMap) {
                Queue<Runnable> queue = queueMap.get(objectId);
                if (queue.isEmpty()) {
                    queueMap.remove(objectId);
                    return null;
                }
                return queue.poll();
            }
        }
    }

    private final ObjectQueues objectQueues = new ObjectQueues();

    private final BoundedExecutor executor;
    private final int maxOperations;

    private final ExecutorService threadPool;

    MaintenanceOperationExecutor(int maxOperations, ThreadFactory threadFactory) {
        this.maxOperations = maxOperations;
        this.threadPool = Executors.newCachedThreadPool(threadFactory);
        this.executor = new BoundedExecutor(threadPool, maxOperations);
    }

    int getMaxOperations() {
        return maxOperations;
    }

    void execute(Operation operation) {
        executor.execute(new OperationRunner(operation));
    }

    @Override
    public void close() {
        // ExecutorService.close shuts the pool down and waits for running tasks to finish.
        threadPool.close();
    }
}
