/*
 * Maps a tag to the Logger that LoggerFactory hands out for it.
 */
package com.garnozo.common;

/**
 * Hands out the logger for a tag.
 */
public interface LoggerProvider {
    Logger getLogger(String tag);
}
