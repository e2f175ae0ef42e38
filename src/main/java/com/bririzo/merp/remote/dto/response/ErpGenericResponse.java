package com.bririzo.merp.remote.dto.response;

/**
 * A reply whose "result" is read as T (Gson needs the full generic type, e.g. a TypeToken of
 * ErpGenericResponse&lt;ArrayList&lt;ErpRecord&gt;&gt;).
 */
public class ErpGenericResponse<T> extends ErpBaseResponse {

    public T result;

    public ErpGenericResponse() {
    }

    /**
     * Copies the envelope (jsonrpc, id and error) of another reply; the result stays null.
     */
    public ErpGenericResponse(ErpBaseResponse other) {
        if (other != null) {
            setJsonRpc(other.getJsonRpc());
            setId(other.getId());
            setError(other.getError());
        }
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }
}
