package com.garnozo.flamingo.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * A certificate whitelist.
 */
public final class ItemContainer implements Serializable {
    @Getter private final List<Section> items = new ArrayList<Section>();
}
