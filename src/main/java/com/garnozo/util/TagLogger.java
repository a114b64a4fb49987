/*
 * Implements Logger on top of android.util.Log, writing every message under one fixed tag and
 * prefixing it with the calling thread's name. Each WithThrowable method falls back to its plain
 * counterpart when the throwable is null, so the Log overload taking a Throwable is used only when
 * one is given.
 */
package com.garnozo.util;

import android.util.Log;

import com.garnozo.common.Logger;

public final class TagLogger implements Logger {
    private final String tag;

    public TagLogger(String tag) {
        this.tag = tag;
    }

    /**
     * For a call on thread "main" with message "hi", the text becomes "[main] hi".
     */
    private static String prefixMessage(String message) {
        StringBuilder sb = new StringBuilder();
        sb.append("[").append(Thread.currentThread().getName()).append("] ").append(message);
        return sb.toString();
    }

    @Override
    public final void verbose(String message) {
        Log.v(tag, prefixMessage(message));
    }

    @Override
    public final void debugWithThrowable(String message, Throwable t) {
        if (t == null) {
            debug(message);
        } else {
            Log.d(tag, prefixMessage(message), t);
        }
    }

    @Override
    public final void debug(String message) {
        Log.d(tag, prefixMessage(message));
    }

    @Override
    public final void warnWithThrowable(String message, Throwable t) {
        if (t == null) {
            warn(message);
        } else {
            Log.w(tag, prefixMessage(message), t);
        }
    }

    @Override
    public final void info(String message) {
        Log.i(tag, prefixMessage(message));
    }

    @Override
    public final void errorWithThrowable(String message, Throwable t) {
        if (t == null) {
            error(message);
        } else {
            Log.e(tag, prefixMessage(message), t);
        }
    }

    @Override
    public final void warn(String message) {
        Log.w(tag, prefixMessage(message));
    }

    @Override
    public final void error(String message) {
        Log.e(tag, prefixMessage(message));
    }
}
