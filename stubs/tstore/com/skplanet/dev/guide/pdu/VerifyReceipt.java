/*
 * Stand-in for the T store sample's receipt verification answer.
 */
package com.skplanet.dev.guide.pdu;

import com.google.gson.Gson;

public class VerifyReceipt {
    public int status;
    public String detail;

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
