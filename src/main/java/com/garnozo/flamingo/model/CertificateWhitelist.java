/*
 * Holds the policy's whitelisted certificate entries in a mutable list that is filled in place
 * through its getter.
 */
package com.garnozo.flamingo.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * A certificate whitelist.
 */
public final class CertificateWhitelist implements Serializable {
    @Getter private final List<ObjectIdentifier> objectIdentifiers = new ArrayList<ObjectIdentifier>();
}
