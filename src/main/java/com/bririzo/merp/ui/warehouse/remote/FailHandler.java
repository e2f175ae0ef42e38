package com.bririzo.merp.ui.warehouse.remote;

import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.response.ErpBaseResponse;

/**
 * A handler that runs onFail when the call fails, after the usual report of the failure.
 */
public abstract class FailHandler<T> extends JsonResponseHandler<T> {
    private final Runnable mOnFail;

    public FailHandler(Runnable onFail) {
        mOnFail = onFail;
    }

    @Override
    public void onFail(ErpBaseResponse response) {
        super.onFail(response);
        mOnFail.run();
    }

    @Override
    public void onFailure(Throwable error, String content) {
        super.onFailure(error, content);
        mOnFail.run();
    }
}
