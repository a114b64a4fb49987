/*
 * One certificate whitelist entry, with setters for its strings and a final checksums list that is
 * filled through its getter.
 */
package com.garnozo.flamingo.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A certificate whitelist entry: name, checksums, signing certificate thumbprint and subject CN.
 */
@Setter
public final class ObjectIdentifier implements Serializable {
    private String name;
    private String signingCertThumbprint;
    private String signingCertSubjectCN;
    @Getter private final List<String> checksums = new ArrayList<String>();
}
