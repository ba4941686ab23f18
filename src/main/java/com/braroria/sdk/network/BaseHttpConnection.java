/*
 * Wraps one Apache HttpClient request with its own client. The constructor picks GET or POST and
 * adds a Korean Accept-Language header, and setters then add headers, an entity, timeouts and
 * header logging. getResponseCode executes the request and stores the response that
 * getResponseMessage, getContentLength and getInputStream read, so it must be called before them.
 * disconnect shuts down the client's connection manager.
 */
package com.braroria.sdk.network;

import com.braroria.sdk.log.SmartLog;
import com.braroria.sdk.util.Base64Coder;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public class BaseHttpConnection {

	private static final String TAG = BaseHttpConnection.class.getSimpleName();

	private HttpClient httpClient;
	private HttpRequestBase httpRequest;
	private HttpResponse response;

	protected BaseHttpConnection(String method, String spec) throws IOException {

		this.httpClient = new DefaultHttpClient();

		// Any method other than exactly "GET", such as "PUT" or "get", becomes a POST.
		if (method.equals("GET")) {
			this.httpRequest = new HttpGet(spec);
		} else {
			this.httpRequest = new HttpPost(spec);
		}
		this.httpRequest.addHeader("Accept-Language", "ko-kr");
	}

	public static BaseHttpConnection newInstance(String method, String spec)
			throws IOException {
		return new BaseHttpConnection(method, spec);
	}

	public void addHeader(Header h) {
		httpRequest.addHeader(h);
	}

	public void setUserAuthorization(String userName, String password) {
		// The header is skipped when either value is null or empty.
		if (userName != null && password != null && !userName.equals("")
				&& !password.equals("")) {
			String userPwd = userName + ":" + password;
			// The header value is Base64Coder.getMD5HashString of "user:password", placed after
			// "Basic ".
			String encoding = Base64Coder.getMD5HashString(userPwd);
			httpRequest.addHeader("Authorization", "Basic " + encoding);
		}
	}

	public void acceptGZipResponse() {
		httpRequest.addHeader("Accept-Encoding", "gzip");
	}

	public int getResponseCode() throws IOException {
		// Each call executes the request again and replaces the stored response, so calling it
		// twice sends two requests.
		response = httpClient.execute(httpRequest);
		return response.getStatusLine().getStatusCode();
	}

	public String getResponseMessage() {
		return response.getStatusLine().getReasonPhrase();
	}

	public void printHeaders() {

		((DefaultHttpClient) httpClient).addRequestInterceptor(new PrintRequestInterceptor());
	}

	public void setEntity(HttpEntity entity) {
		// On a GET request the entity is dropped and only a log line is written.
		if (httpRequest.getMethod().equals("GET")) {
			SmartLog.i(TAG, "GET Method is not support entity.");
		} else {
			((HttpPost) httpRequest).setEntity(entity);
		}
	}

	public void setTimeoutTime(int connectionTimout, int socketTimeout) {

		HttpParams httpParameters = new BasicHttpParams();

		HttpConnectionParams.setConnectionTimeout(httpParameters,
				connectionTimout);

		HttpConnectionParams.setSoTimeout(httpParameters, socketTimeout);

		((DefaultHttpClient) httpClient).setParams(httpParameters);
	}

	public void disconnect() {
		httpClient.getConnectionManager().shutdown();
	}

	public HttpRequest getRequest() {
		return httpRequest;
	}

	public long getContentLength() {
		// The value is negative when the response gives no length.
		return response.getEntity().getContentLength();
	}

	public InputStream getInputStream() throws IOException {
		InputStream responseStream = response.getEntity().getContent();

		if (responseStream != null) {
			Header contentEncoding = response.getEntity().getContentEncoding();
			// Streams whose Content-Encoding contains "gzip", for example "gzip" or "x-gzip", are
			// unzipped; all others are returned raw.
			if (contentEncoding != null
					&& contentEncoding.getValue().contains("gzip")) {
				responseStream = new GZIPInputStream(responseStream);
			}
		}

		return responseStream;
	}

	private class PrintRequestInterceptor implements HttpRequestInterceptor {

		public void process(HttpRequest request, HttpContext context)
				throws HttpException, IOException {


			Header[] headers = request.getAllHeaders();

			for (Header header : headers) {
				SmartLog.i(TAG, "Name : " + header.getName() + "  Value : "
						+ header.getValue());
			}

		}
	}
}
