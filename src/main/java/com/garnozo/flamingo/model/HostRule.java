/*
 * One host pattern with its allowed and protected switches; PolicyChecker.findHostRule picks the
 * rule for a host and builds a fallback rule when none matches.
 */
package com.garnozo.flamingo.model;

import java.io.Serializable;

/**
 * A host rule: the host name (exact, "*.domain" or "*"), whether it is allowed and whether it is
 * protected.
 */
public final class HostRule implements Serializable {
    /**
     * Fixed when the rule is built, while the two switches can change later.
     */
    private final String name;
    private boolean allowed;
    /**
     * Named isProtected because protected is a Java keyword.
     */
    private boolean isProtected;

    public HostRule(String name, boolean allowed, boolean isProtected) {
        this.name = name;
        this.allowed = allowed;
        this.isProtected = isProtected;
    }

    public String getName() {
        return name;
    }

    public void setAllowed(boolean allowed) {
        this.allowed = allowed;
    }

    public void setProtected(boolean isProtected) {
        this.isProtected = isProtected;
    }

    public boolean isAllowed() {
        return allowed;
    }

    public boolean isProtected() {
        return isProtected;
    }
}
