/*
 * Holds an HTTP status code, body and headers; a null body becomes an empty string, and the
 * headers map is stored as given.
 */
package com.dravetra.gtlpr;

import java.util.Map;

public final class HttpResponse {
    public final int statusCode;
    public final String body;
    public final Map headers;

    public HttpResponse(int statusCode, String body, Map headers) {
        this.statusCode = statusCode;
        this.body = body != null ? body : "";
        this.headers = headers;
    }
}
