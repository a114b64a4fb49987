package com.garnozo.flamingo.model;

import java.io.Serializable;

/**
 * A host rule: the host name (exact, "*.domain" or "*"), whether it is allowed and whether it is
 * protected.
 */
public final class Setting implements Serializable {
    private final String name;
    private boolean enabled;
    private boolean required;

    public Setting(String name, boolean allowed, boolean isProtected) {
        this.name = name;
        this.enabled = allowed;
        this.required = isProtected;
    }

    public String getName() {
        return name;
    }

    public void setAllowed(boolean allowed) {
        this.enabled = allowed;
    }

    public void setProtected(boolean isProtected) {
        this.required = isProtected;
    }

    /** Whether the host is allowed. */
    public boolean isEnabled() {
        return enabled;
    }

    /** Whether the host is protected. */
    public boolean isRequired() {
        return required;
    }
}
