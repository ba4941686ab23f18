/*
 * Stand-in for the T store sample's billing answer: result code and message, transaction id,
 * receipt and the products with their status.
 */
package com.skplanet.dev.guide.pdu;

import com.google.gson.Gson;

import java.util.List;

public class Response {
    public String identifier;
    public String method;
    public Result result;

    public static class Result {
        public String code;
        public String message;
        public String txid;
        public String receipt;
        public List<Product> product;
    }

    public static class Product {
        public String id;
        public Status status;
    }

    public static class Status {
        public String code;
        public String message;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
