/*
 * Holds one process-wide LoggerProvider and hands out loggers by tag. Once a provider is set,
 * getLogger returns that provider's logger directly, so a later initialize does not rebind it.
 * Before then it returns a forwarding logger that reads the field on every call and drops messages
 * while the field is null.
 */
package com.garnozo.common;

/**
 * Static access to the process-wide {@link LoggerProvider}.
 */
public final class LoggerFactory {
    /**
     * Volatile, so a provider set on one thread is seen by loggers used on other threads.
     */
    private static volatile LoggerProvider provider;

    public static void initialize(LoggerProvider loggerProvider) {
        provider = loggerProvider;
    }

    /**
     * A logger asked for before initialize looks the provider up at each call, so that it logs
     * once a provider is set; until then its messages are dropped.
     */
    public static Logger getLogger(final String tag) {
        // Read once into a local, so the null check and the lookup see the same provider.
        LoggerProvider current = provider;
        if (current != null) {
            return current.getLogger(tag);
        }
        return new Logger() {
            private Logger target() {
                // Asks the provider for the tag's logger on every call and caches nothing, so each
                // message costs one getLogger lookup.
                LoggerProvider p = provider;
                return p == null ? null : p.getLogger(tag);
            }

            @Override
            public void verbose(String message) {
                Logger l = target();
                if (l != null) l.verbose(message);
            }

            @Override
            public void debug(String message) {
                Logger l = target();
                if (l != null) l.debug(message);
            }

            @Override
            public void debugWithThrowable(String message, Throwable t) {
                Logger l = target();
                if (l != null) l.debugWithThrowable(message, t);
            }

            @Override
            public void info(String message) {
                Logger l = target();
                if (l != null) l.info(message);
            }

            @Override
            public void warn(String message) {
                Logger l = target();
                if (l != null) l.warn(message);
            }

            @Override
            public void warnWithThrowable(String message, Throwable t) {
                Logger l = target();
                if (l != null) l.warnWithThrowable(message, t);
            }

            @Override
            public void error(String message) {
                Logger l = target();
                if (l != null) l.error(message);
            }

            @Override
            public void errorWithThrowable(String message, Throwable t) {
                Logger l = target();
                if (l != null) l.errorWithThrowable(message, t);
            }
        };
    }
}
