/*
 * Stand-in for the T store sample's converter: parses the billing answers with Gson.
 */
package com.skplanet.dev.guide.helper;

import com.google.gson.Gson;
import com.skplanet.dev.guide.pdu.Response;
import com.skplanet.dev.guide.pdu.VerifyReceipt;

public class Converter {
    private final Gson gson = new Gson();

    public Response fromJson(String json) {
        return gson.fromJson(json, Response.class);
    }

    public VerifyReceipt fromJson2VerifyReceipt(String json) {
        return gson.fromJson(json, VerifyReceipt.class);
    }
}
