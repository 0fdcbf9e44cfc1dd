/*
 * Lazily created holder of one single-thread executor, so every recognizer and recording submitted
 * through it runs one at a time, in submission order.
 */
package com.brirebex.musicclient.record;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DoresoThreadPoll {

    private ExecutorService mPool;
    private static DoresoThreadPoll instance;

    public static DoresoThreadPoll getInstance() {
        if (instance == null) {
            synchronized (DoresoThreadPoll.class) {
                instance = new DoresoThreadPoll();
            }
        }
        return instance;
    }

    private DoresoThreadPoll() {
        mPool = Executors.newSingleThreadExecutor();
    }

    public ExecutorService getThreadPool() {
        return mPool;
    }

}
