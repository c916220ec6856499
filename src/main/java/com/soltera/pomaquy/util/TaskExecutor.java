/*
 * Lazily created singleton wrapping a fixed pool of two worker threads over an unbounded FIFO
 * queue, so tasks beyond the two running ones wait in order. submit and execute both log and drop
 * tasks that are null or arrive after shutdown.
 */
package com.soltera.pomaquy.util;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {
    public static TaskExecutor instance;
    private int poolSize = 2;
    private LinkedBlockingQueue<Runnable> taskQueue = null;
    private ExecutorService executor;
    private String logTag = getClass().getSimpleName();

    private TaskExecutor() {
        taskQueue = new LinkedBlockingQueue();
        // Core and maximum sizes are equal, so the zero keep-alive never applies and both threads
        // stay alive.
        executor = new ThreadPoolExecutor(poolSize, poolSize, 0L, TimeUnit.MILLISECONDS, taskQueue);
    }


    public static TaskExecutor getInstance() {
        if (instance == null) {
            instance = new TaskExecutor();
        }
        return instance;
    }

    public void submit(Runnable task) {
        if (task != null && !executor.isShutdown()) {
            // The returned Future is discarded, so an exception thrown by the task is held there
            // and never reaches the worker thread.
            executor.submit(task);
        } else {
            Log.e(logTag, "tree this is task==null:" + (task == null) + " pool isShutDown:" + executor.isShutdown() + "  isTerminated():" + executor.isTerminated());
        }
    }

    public ExecutorService getExecutor() {
        return executor;
    }


    public void execute(Runnable task) {
        if (task != null && !executor.isShutdown()) {
            // Unlike submit, an exception thrown by the task propagates to the worker thread.
            executor.execute(task);
        } else {
            Log.e(logTag, "tree this is task==null:" + (task == null) + " pool isShutDown:" + executor.isShutdown() + "  isTerminated():" + executor.isTerminated());

        }
    }


}
