package com.bririzo.merp.remote;

import com.bririzo.merp.TestSupport;
import com.bririzo.merp.remote.dto.response.ErpBaseResponse;

/**
 * A caller of the services in the tests: it keeps what reached each path of the handler.
 */
class Reply<T> extends JsonResponseHandler<T> {
    T mResult;
    ErpBaseResponse mError;
    Throwable mFailure;
    boolean mFinished;

    Reply() {
        super(true);
    }

    Reply(boolean silent) {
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
    T await() {
        TestSupport.waitFor("the reply", () -> mFinished);
        return mResult;
    }
}
