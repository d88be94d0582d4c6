/*
 * IOException that carries the HTTP status code of a failed request along with its message.
 */
package com.dravetra.gtlpr;

import java.io.IOException;

public final class HttpStatusException extends IOException {
    public final int statusCode;

    public HttpStatusException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }
}
