/*
 * Carries a policy's settings as plain fields, with Lombok setters for every non-final field and
 * getters only where a field is read; PolicyChecker answers questions from it. Booleans that are
 * never set stay false, and the four lists start empty and are filled in place.
 */
package com.garnozo.flamingo.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A policy as PolicyParser reads it. The timeouts stay null when the policy sets none.
 */
@Setter
public final class PolicyDocument implements Serializable {
    @Getter private Integer sessionTimeoutInSeconds;
    @Getter private Integer idleTimeoutInSeconds;
    @Getter private String sharedSecret;
    @Getter private String defaultTargetUrl;
    @Getter private String name;
    private String description;
    /**
     * PolicyChecker.isLogoutUrl compares URLs with this value by exact string equality.
     */
    @Getter private String beforeLogoutUrl;
    private boolean logLaunchApplication;
    @Getter private boolean logCertBypass;
    private boolean logBrowserPlugins;
    @Getter private boolean logAllowedNetworkAccess;
    @Getter private boolean logBlockedNetworkAccess;
    private boolean logPrintScreen;
    private boolean allowLaunchApplication;
    @Getter private boolean allowBrowserPlugins;
    /**
     * Read inverted: PolicyChecker.isStrict is true when this is false.
     */
    @Getter private boolean allowCertBypass;
    private boolean allowHostFile;
    private boolean allowLocalDnsServers;
    @Getter private boolean allowPrintScreen;
    private boolean blockUnsupportedPlatforms;
    /**
     * A null value turns off all of Connection's reporting.
     */
    @Getter private String loggingUrl;
    /**
     * Decides the fallback rule for hosts that no rule matches.
     */
    @Getter private boolean allowNetworkAccess;
    private CertificateWhitelist certificateWhitelist;
    private boolean useCertificateWhitelist;
    private boolean showSecureBrowserBorder;
    @Getter private String primaryBgColor;
    private String primaryFgColor;
    private String accentBgColor;
    private String accentFgColor;
    private boolean showSecureBrowserToolbar;
    private String secureBrowserToolbarText;
    /**
     * Base64 text, which PolicyChecker.getToolbarLogo decodes to bytes.
     */
    @Getter private String secureBrowserToolbarImage;
    private boolean verifyUserAgent;
    private String verifiedUserAgentCookieDomain;
    @Getter private boolean sendSessionKeyInHttpRequests;
    private boolean sendSessionKeyToAllServers;
    @Getter private boolean androidBlockRootedDevices;

    /** Host rules, in document order. */
    @Getter private final List<HostRule> rules = new ArrayList<HostRule>();
    @Getter private final List<String> dnsServers = new ArrayList<String>();
    @Getter private final List<HostEntry> hosts = new ArrayList<HostEntry>();
    /**
     * Order matters, because findFlags takes the first resource that covers a URL.
     */
    @Getter private final List<Resource> resources = new ArrayList<Resource>();
}
