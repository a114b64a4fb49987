/*
 * Marks a request whose sending failed with an I/O error, and wraps that cause.
 */
package com.garnozo.net;

public final class RequestException extends HttpException {
    public RequestException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
