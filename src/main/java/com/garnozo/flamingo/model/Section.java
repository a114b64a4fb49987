package com.garnozo.flamingo.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A certificate whitelist entry: name (title), checksums (items), signing certificate thumbprint
 * (subtitle) and subject CN (footer).
 */
@Setter
public final class Section implements Serializable {
    private String title;
    private String subtitle;
    private String footer;
    @Getter private final List<String> items = new ArrayList<String>();
}
