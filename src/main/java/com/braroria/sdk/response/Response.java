package com.braroria.sdk.response;

import com.google.gson.annotations.SerializedName;

/**
 * Base of the server responses: error 0 is success
 */
public class Response {
    /**
     * An absent "error" key reads as 0, which is success.
     */
    @SerializedName ("error")         private int    error;
    @SerializedName ("error_message") private String errorMessage;

    public int getError() {
        return error;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
