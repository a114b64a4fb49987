/*
 * Small stream helpers: a close that accepts null and ignores IOException, and an empty stream.
 */
package com.garnozo.common;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Streams {

    /**
     * Closes the stream, if any, ignoring a failure to close.
     */
    public static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static InputStream empty() {
        // Builds a new stream on each call, so callers never share a read position.
        return new ByteArrayInputStream(new byte[0]);
    }
}
