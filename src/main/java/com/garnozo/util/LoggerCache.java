/*
 * Keeps one TagLogger per tag in a process-wide singleton, so repeated lookups for a tag return
 * the same logger.
 */
package com.garnozo.util;

import com.garnozo.common.Logger;
import com.garnozo.common.LoggerProvider;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class LoggerCache implements LoggerProvider {
    private Map<String, Logger> loggers;
    private static final LoggerCache INSTANCE = new LoggerCache();
    private final Object lock = new Object();

    private LoggerCache() {
        loggers = Collections.synchronizedMap(new HashMap<String, Logger>());
    }

    public static LoggerCache getInstance() {
        return INSTANCE;
    }

    @Override
    public final Logger getLogger(String tag) {
        // The synchronized map makes the unlocked read safe. The second lookup under the lock
        // ensures that two threads asking for a new tag share one logger instead of each storing
        // their own.
        Logger logger = loggers.get(tag);
        if (logger == null) {
            synchronized (lock) {
                logger = loggers.get(tag);
                if (logger == null) {
                    logger = new TagLogger(tag);
                    loggers.put(tag, logger);
                }
            }
        }
        return logger;
    }
}
