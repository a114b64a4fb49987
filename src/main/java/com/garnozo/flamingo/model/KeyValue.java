/*
 * A name and value pair from a resource's parameters, with setters only.
 */
package com.garnozo.flamingo.model;

import java.io.Serializable;

import lombok.Setter;

/**
 * A resource parameter: name and value.
 */
@Setter
public final class KeyValue implements Serializable {
    private String key;
    private String value;
}
