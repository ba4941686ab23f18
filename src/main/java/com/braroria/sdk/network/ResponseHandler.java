package com.braroria.sdk.network;

import java.io.InputStream;

/**
 * Turns a response body into the request's result data; throws when the body cannot be read.
 */
public interface ResponseHandler<T> {
    /**
     * Two overloads so a caller can pass either a body already read or the open stream.
     */
    T handleResponse(String data) throws Exception;
    T handleResponse(InputStream is) throws Exception;
}
