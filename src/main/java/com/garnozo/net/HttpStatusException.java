/*
 * Marks a response whose status was not 200; the code and reason come from its status line.
 */
package com.garnozo.net;

public final class HttpStatusException extends HttpException {
    public HttpStatusException(int statusCode, String reason) {
        super(statusCode, reason);
    }
}
