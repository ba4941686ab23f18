/*
 * Integer result codes for network work: 0 is success, 1 is unknown, and 2 through 8 name specific
 * failures such as request, host, parse, timeout and authentication.
 */
package com.braroria.sdk.network;

public class NetworkError {
	@SuppressWarnings("unused")
	private static final String TAG = NetworkError.class.getSimpleName();

	public static final int NERR_SUCCESS = 0;
	public static final int NERR_UNKNOWN = 1;

	public static final int NERR_REQUEST_FAIL = 2;
	public static final int NERR_HOST_FAIL = 3;
	public static final int NERR_PARSE_FAIL = 4;
	public static final int NERR_DATA_FAIL = 5;
	public static final int NERR_NO_ENTITY = 6;
	public static final int NERR_TIME_OUT = 7;
	public static final int NERR_AUTH_FAIL = 8;
}
