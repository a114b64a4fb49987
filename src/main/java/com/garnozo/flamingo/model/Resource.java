/*
 * One policy resource; PolicyChecker.findFlags matches pages to it by url and returns its flags.
 */
package com.garnozo.flamingo.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A policy resource: its type, url, whether the url is a prefix (partialPath) and the infoControl
 * flags that apply to the pages it covers.
 */
@Setter
public final class Resource implements Serializable {
    private String type;
    @Getter private String url;
    /**
     * Matched with a plain startsWith, so a url ending in /doc also covers a page ending in /docs.
     */
    @Getter private boolean partialPath;
    /**
     * A null value makes findFlags pass over this resource.
     */
    @Getter private FeatureFlags flags;
    private String usernameField;
    private String authenticationType;
    @Getter private final List<KeyValue> parameters = new ArrayList<KeyValue>();
}
