package com.garnozo.flamingo.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A policy resource: its type (name), url (value), whether the url is a prefix (required) and the
 * infoControl flags that apply to the pages it covers.
 */
@Setter
public final class ConfigEntry implements Serializable {
    private String name;
    @Getter private String value;
    @Getter private boolean required;
    @Getter private FeatureFlags flags;
    private String hint;
    private String help;
    @Getter private final List<KeyValue> options = new ArrayList<KeyValue>();
}
