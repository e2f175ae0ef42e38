package com.bririzo.merp.enterprise.task;

/**
 * Holds the result a callback hands to the thread that waits for it (for example a synchronous
 * server call whose handler sets the value). Reads and writes are safe across threads.
 *
 * @param <T> type of the result
 */
public class AtomicResult<T> {

    private volatile T mResult;

    public AtomicResult() {
    }

    public T getResult() {
        return mResult;
    }

    public void setResult(T result) {
        mResult = result;
    }
}
