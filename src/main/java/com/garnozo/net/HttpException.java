/*
 * Checked exception for HTTP failures. When built from a status it keeps the status code and
 * reason; when built from a message alone, both stay null.
 */
package com.garnozo.net;

public class HttpException extends Exception {
    private Integer statusCode;
    private String reason;

    public HttpException(int statusCode, String reason) {
        // The message reads like a status line, so 404 with "Not Found" gives "404 Not Found".
        this(statusCode + " " + reason);
        this.statusCode = statusCode;
        this.reason = reason;
    }

    public HttpException(String detailMessage) {
        super(detailMessage);
    }

    public HttpException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public final Integer getStatusCode() {
        return statusCode;
    }

    public final String getReason() {
        return reason;
    }
}
