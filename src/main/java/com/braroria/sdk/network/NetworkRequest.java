/*
 * Holds the settings of one HTTP call, such as URL, method, headers, parameters and the two
 * listener state strings, and afterwards carries its parsed result. Parameters are kept in one of
 * two ways depending on the method: POST stores the RequestParam objects for NetworkManager to
 * form-encode, while GET turns each one into query text right away. The result is stored by the
 * worker thread before the listener callback is posted to the main thread.
 */
package com.braroria.sdk.network;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;

/**
 * Describes one HTTP call. stateComplete and stateFail are the strings handed to the listener,
 * depending on the outcome.
 */
public class NetworkRequest {

    /**
     * Values for reqMethod. NetworkManager sends anything other than REQ_METHOD_GET as POST.
     */
    public static final int REQ_METHOD_GET = 1;
    public static final int REQ_METHOD_POST = 2;

    protected int reqMethod = REQ_METHOD_GET;
    protected boolean logResult = false;

    protected int timeout = 0;
    protected String stateComplete;
    protected String stateFail;
    protected String reqUrl;
    private String userData;
    private Object resultData;
    private ResponseHandler responseHandler;

    protected boolean isBasicAuth = false;
    protected String basicAuthId;
    protected String basicAuthPw;

    /**
     * Query text for GET requests. NetworkManager appends it after "?" when it is not empty.
     */
    protected StringBuffer buffer = new StringBuffer();

    protected ArrayList<Header> headers = new ArrayList<Header>();
    protected ArrayList<RequestParam> params = new ArrayList<RequestParam>();

    public NetworkRequest(String url, String stateComplete, String stateFail) {
        this.reqUrl = url;
        this.stateComplete = stateComplete;
        this.stateFail = stateFail;
    }

    public NetworkRequest(String url, String stateComplete, String stateFail, int reqMethod) {
        this.reqUrl = url;
        this.stateComplete = stateComplete;
        this.stateFail = stateFail;
        this.reqMethod = reqMethod;
    }

    /**
     * baseUrl and url are joined by plain concatenation, with no separator inserted.
     */
    public NetworkRequest(String baseUrl, String url, String stateComplete, String stateFail, int reqMethod) {
        this.reqUrl = baseUrl + url;
        this.stateComplete = stateComplete;
        this.stateFail = stateFail;
        this.reqMethod = reqMethod;
    }

    /**
     * The method is fixed by the constructor, so parameters go to the list that matches it. For
     * GET, each param is encoded at once as name=value plus "&", for example ("q","a b") gives
     * "q=a+b&".
     */
    public void addParam(RequestParam param) {
        if (reqMethod == REQ_METHOD_POST) {
            params.add(param);
        } else {
            buffer.append(param.bufferGETMethod());
            buffer.append("&");
        }
    }

    public void addParams(List<RequestParam> params) {
        Iterator<RequestParam> iter = params.iterator();
        RequestParam p;
        while (iter.hasNext()) {
            p = iter.next();
            addParam(p);
        }
    }

    public void addHeader(Header header) {
        headers.add(header);
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void showResultLog(boolean show) {
        logResult = show;
    }

    private void addEssentialInfo() {

    }

    /**
     * Always inserts "?" even when the buffer is empty, and keeps the trailing "&" left by
     * addParam.
     */
    public String generateGETUrl() {
        return reqUrl + '?' + buffer.toString();
    }

    public String getUserData() {
        return userData;
    }

    public void setUserData(String mUserData) {
        this.userData = mUserData;
    }

    public Object getResultData() {
        return resultData;
    }

    public void setResultData(Object resultData) {
        this.resultData = resultData;
    }

    public ResponseHandler getResponseHandler() {
        return responseHandler;
    }

    public void setResponseHandler(ResponseHandler responseHandler) {
        this.responseHandler = responseHandler;
    }

}
