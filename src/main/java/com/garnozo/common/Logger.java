/*
 * Defines a tagged logging sink of eight abstract methods. The default methods send the
 * two-argument forms to the WithThrowable methods and fold info's throwable into its text. fatal
 * goes to error at error level.
 */
package com.garnozo.common;

/**
 * A tagged logger. Implementations write the eight base forms; the other forms are served here on
 * top of them.
 */
public interface Logger {
    void verbose(String message);

    void debug(String message);

    void debugWithThrowable(String message, Throwable t);

    void info(String message);

    void warn(String message);

    void warnWithThrowable(String message, Throwable t);

    void error(String message);

    void errorWithThrowable(String message, Throwable t);

    default void debug(String message, Throwable t) {
        debugWithThrowable(message, t);
    }

    /**
     * With an IOException whose message is disk, the logged text becomes message:
     * java.io.IOException: disk.
     */
    default void info(String message, Throwable t) {
        // There is no info form with a throwable, so the throwable's text is appended.
        info(t == null ? message : message + ": " + t);
    }

    default void warn(String message, Throwable t) {
        warnWithThrowable(message, t);
    }

    default void error(String message, Throwable t) {
        errorWithThrowable(message, t);
    }

    default void fatal(String message) {
        error(message);
    }
}
