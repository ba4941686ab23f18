/*
 * Callback taking an event name, an error code and the related request.
 */
package com.braroria.sdk.network;

@SuppressWarnings("unused")
public interface NetworkEventListener {
	void onNetworkEvent(final String eventName, int errCode, final NetworkRequest request);
}
