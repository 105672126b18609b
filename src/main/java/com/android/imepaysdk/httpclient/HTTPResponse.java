package com.android.imepaysdk.httpclient;

/**
 * The body of a successful (2xx) answer.
 */
public class HTTPResponse {
    private final String responseBody;

    HTTPResponse(String responseBody) {
        this.responseBody = responseBody;
    }

    public String getResponseBody() {
        return responseBody;
    }
}
