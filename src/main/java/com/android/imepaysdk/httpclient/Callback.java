/*
 * Reports an HTTP outcome: a response, a failure code, or no connection.
 */
package com.android.imepaysdk.httpclient;

public interface Callback {
	void onSuccess(HTTPResponse response);
	void onFailed(int responseCode);
	void onConnectionNotEstablished(String message);
}
