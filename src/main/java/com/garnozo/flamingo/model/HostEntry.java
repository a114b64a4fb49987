/*
 * A name and ip pair from the policy's hosts list, with setters only.
 */
package com.garnozo.flamingo.model;

import java.io.Serializable;

import lombok.Setter;

/**
 * A policy host entry: its name and ip.
 */
@Setter
public final class HostEntry implements Serializable {
    private String name;
    private String ip;
}
