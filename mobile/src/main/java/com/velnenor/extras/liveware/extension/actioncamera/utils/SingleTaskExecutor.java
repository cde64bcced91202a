package com.velnenor.extras.liveware.extension.actioncamera.utils;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * SingleTaskExecutor runs tasks on a small ThreadPoolExecutor. Tasks that are rejected
 * because all threads are busy are kept in a pending queue of limited size and are
 * executed when a running task completes.
 */
public final class SingleTaskExecutor implements RejectedExecutionHandler {

    private static final int CORE_POOL_SIZE = 3;

    private static final int MAX_POOL_SIZE = 3;

    private static final int KEEP_ALIVE_TIME = 1000;

    private static final String TAG = SingleTaskExecutor.class.getSimpleName();

    private static SingleTaskExecutor sInstance = null;

    private Callback mCallback = new Callback() {

        @Override
        public void onComplete(Runnable runnable) {
            // This runs on the worker thread after each task finishes normally. The pool still
            // counts this thread busy and would reject a resubmission, so the pending tasks run
            // here in turn.
            Runnable pending;
            while ((pending = mPendingRunnables.poll()) != null) {
                pending.run();
            }
        }
    };

    private final ThreadPoolExecutor mExecutor;

    private ConcurrentLinkedQueue<Runnable> mPendingRunnables = new ConcurrentLinkedQueue<Runnable>();

    private SingleTaskExecutor() {
        // The SynchronousQueue holds no tasks. Once all three threads are busy, each further
        // execute() is handed straight to rejectedExecution on this instance.
        mExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME,
                TimeUnit.MILLISECONDS, new SynchronousQueue<Runnable>(), this);
    }

    /**
     * Returns the Single-Task Executor instance
     *
     * @return the Single-Task Executor.
     */
    public static synchronized SingleTaskExecutor getInstance() {
        // The method is synchronized, so concurrent first calls still create a single instance.
        if (sInstance == null) {
            sInstance = new SingleTaskExecutor();
        }
        return sInstance;
    }

    /**
     * Executes the given {@link Runnable} in its ThreadPoolExecutor
     *
     * @param command the {@link Runnable} object to be executed.
     */
    public void execute(Runnable command) {
        if (command != null) {
            mExecutor.execute(new CallbackRunnable(command, mCallback));
        }
    }

    /**
     * Clears the queue of pending runnables
     */
    public void clear() {
        mPendingRunnables.clear();
    }

    @Override
    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        // At most CORE_POOL_SIZE (3) tasks wait here. A rejected task arriving while three are
        // waiting is dropped silently, with no exception.
        if (mPendingRunnables.size() < CORE_POOL_SIZE) {
            // r is already wrapped by execute(); the task itself is kept.
            mPendingRunnables.offer(((CallbackRunnable) r).mRunnable);
        }
    }

    private static class CallbackRunnable implements Runnable {
        private Runnable mRunnable;

        private Callback mCallback;

        public CallbackRunnable(Runnable runnable, Callback callback) {
            // execute() already filters out null, so this check only matters for direct
            // construction.
            if (runnable == null) {
                throw new RuntimeException("Runnable can't be null!");
            }
            mRunnable = runnable;
            mCallback = callback;
        }

        @Override
        public void run() {
            // If the wrapped task throws, the callback is skipped and this completion starts no
            // pending task.
            mRunnable.run();
            if (mCallback != null) {
                mCallback.onComplete(mRunnable);
            }
        }
    }

    private interface Callback {
        void onComplete(Runnable r);
    }
}
