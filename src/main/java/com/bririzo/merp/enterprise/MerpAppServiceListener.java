package com.bririzo.merp.enterprise;

import com.bririzo.merp.enterprise.dto.response.BaseResponse;

/**
 * Outcome of a MerpAppService call.
 *
 * @param <T> type of the response's result
 */
public interface MerpAppServiceListener<T> {

    /**
     * The server answered and the body was parsed. The response may still carry an error.
     */
    void success(BaseResponse<T> response);

    /**
     * The request failed or the body could not be parsed.
     */
    void fail();
}
