/*
 * Turns a response body into an instance of the class given at construction, using a new Gson for
 * each call, from either a string or a UTF-8 stream. Both paths go through checked, so a caller
 * gets an object or an exception, never null.
 */
package com.braroria.sdk.response.handler;

import com.braroria.sdk.network.ResponseHandler;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Maps a JSON body onto the given class with Gson; a body that is not such JSON throws.
 */
public class DefaultResponseHandler<T> implements ResponseHandler<T> {
    /**
     * The Class token is needed because the generic type T is erased at runtime, and Gson must
     * know which class to create.
     */
    private final Class<T> type;

    public DefaultResponseHandler(Class<T> type) {
        this.type = type;
    }

    @Override
    public T handleResponse(String data) {
        return checked(new Gson().fromJson(data, type));
    }

    @Override
    public T handleResponse(InputStream is) {
        return checked(new Gson().fromJson(new InputStreamReader(is, StandardCharsets.UTF_8), type));
    }

    private T checked(T result) {
        if (result == null) {
            // Gson returns null for an empty body, such as "", so that case is turned into an
            // exception too; JsonParseException is unchecked, so these overrides need no throws
            // clause.
            throw new JsonParseException("Empty response");
        }
        return result;
    }
}
