package com.bririzo.merp.remote;

import com.bririzo.merp.TestSupport;
import com.bririzo.merp.remote.dto.response.ErpBaseResponse;

/**
 * A caller of the services in the tests: it keeps what reached each path of the handler.
 */
public class Reply<T> extends JsonResponseHandler<T> {
    public T mResult;
    public ErpBaseResponse mError;
    public Throwable mFailure;
    public boolean mFinished;

    public Reply() {
        super(true);
    }

    public Reply(boolean silent) {
        super(silent);
    }

    @Override
    public void onSuccess(T response) {
        mResult = response;
    }

    @Override
    public void onFail(ErpBaseResponse response) {
        super.onFail(response);
        mError = response;
    }

    @Override
    public void onFailure(Throwable error, String content) {
        mFailure = error;
    }

    @Override
    public void onFinish() {
        mFinished = true;
    }

    /** Runs the main looper until the call has finished; returns the result. */
    public T await() {
        TestSupport.waitFor("the reply", () -> mFinished);
        return mResult;
    }
}
