package com.garnozo.flamingo.policy;

/**
 * Indicates that an error occurred parsing a policy file.
 */
public final class PolicyParseException extends Exception
{
    /**
     * Carries the parser's exception as the cause, so its line and column are kept.
     */
    public PolicyParseException(final String message, final Throwable cause)
    {
        super(message, cause);
    }
}
