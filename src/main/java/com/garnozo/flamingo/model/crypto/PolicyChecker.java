/*
 * Wraps a PolicyDocument and answers the session's questions: timeouts, display settings, which
 * host rule and resource flags apply to a URL, and whether copy, paste and download are allowed.
 * Each permission check first looks for a resource that covers the URL and uses its allow flag.
 * When no resource covers the URL, the action is allowed only if the URL's host is not protected.
 * The host lookup takes an exact name first, then the longest matching wildcard, then a rule built
 * from allowNetworkAccess.
 */
package com.garnozo.flamingo.model.crypto;

import com.garnozo.common.Codec;
import com.garnozo.flamingo.model.Resource;
import com.garnozo.flamingo.model.FeatureFlags;
import com.garnozo.flamingo.model.PolicyDocument;
import com.garnozo.flamingo.model.HostRule;
import com.garnozo.net.UrlUtils;

import java.io.Serializable;
import java.util.List;

/**
 * Answers the session's questions about its policy.
 */
public final class PolicyChecker implements Serializable {
    private final PolicyDocument doc;

    public PolicyChecker(PolicyDocument doc) {
        this.doc = doc;
    }

    public PolicyDocument getDocument() {
        return doc;
    }

    /**
     * Builds a multi-line text of the main settings, then one line for each host rule and each
     * resource in document order; null values print as null.
     */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("name=").append(doc.getName())
                .append("\ndefaultTargetUrl=").append(doc.getDefaultTargetUrl())
                .append("\nsessionTimeout=").append(doc.getSessionTimeoutInSeconds())
                .append(", idleTimeout=").append(doc.getIdleTimeoutInSeconds())
                .append("\nallowNetworkAccess=").append(doc.isAllowNetworkAccess())
                .append(", strict=").append(isStrict())
                .append("\nloggingUrl=").append(doc.getLoggingUrl());
        for (HostRule rule : doc.getRules()) {
            sb.append("\nhost ").append(rule.getName()).append(": allowed=").append(rule.isAllowed())
                    .append(", protected=").append(rule.isProtected());
        }
        for (Resource resource : doc.getResources()) {
            sb.append("\nresource ").append(resource.getUrl())
                    .append(resource.isPartialPath() ? " (prefix)" : "");
        }
        return sb.toString();
    }

    public String getDefaultTargetUrl() {
        return doc.getDefaultTargetUrl();
    }

    /** Seconds, or null when the policy sets no limit. */
    public Integer getSessionTimeout() {
        return doc.getSessionTimeoutInSeconds();
    }

    /** Seconds, or null when the policy sets no limit. */
    public Integer getIdleTimeout() {
        return doc.getIdleTimeoutInSeconds();
    }

    public boolean blocksRootedDevices() {
        return doc.isAndroidBlockRootedDevices();
    }

    public boolean sendsSessionKey() {
        return doc.isSendSessionKeyInHttpRequests();
    }

    /** Whether browser plugins are allowed. */
    public boolean allowsBrowserPlugins() {
        return doc.isAllowBrowserPlugins();
    }

    /** True when the user may not proceed past certificate errors. */
    public boolean isStrict() {
        return !doc.isAllowCertBypass();
    }

    /** Whether screenshots are allowed. */
    public boolean allowsPrintScreen() {
        return doc.isAllowPrintScreen();
    }

    /** The policy colour. */
    public String getPolicyColor() {
        return doc.getPrimaryBgColor();
    }

    public byte[] getToolbarLogo() {
        String image = doc.getSecureBrowserToolbarImage();
        // A policy with no image gives null; text that is not valid Base64 throws
        // IllegalArgumentException.
        return image == null ? null : Codec.decode(image);
    }

    /** The URL that ends the session, opened when it ends. */
    public String getBeforeLogoutUrl() {
        return doc.getBeforeLogoutUrl();
    }

    public boolean isLogoutUrl(String url) {
        // The comparison is exact and case-sensitive, so a trailing slash or a query stops a
        // match; a null url never matches.
        return url != null && url.equals(doc.getBeforeLogoutUrl());
    }

    public List<HostRule> getHostRules() {
        return doc.getRules();
    }

    public boolean isAllowed(String url) {
        // Never fails for lack of a rule, because findHostRule always returns one.
        return findHostRule(UrlUtils.getHost(url)).isAllowed();
    }

    /**
     * The host's rule: its exact name, else the longest matching wildcard ("*.domain" or "*").
     * A host under no rule gets one from allowNetworkAccess, not protected.
     */
    public HostRule findHostRule(String host) {
        HostRule found = null;
        // A null host skips the search and gets the fallback rule, whose name is null.
        if (host != null) {
            for (HostRule rule : doc.getRules()) {
                String name = rule.getName();
                // A rule with no name matches nothing and is skipped.
                if (name == null) {
                    continue;
                }
                // An exact name wins at once, whatever its place in the list and whatever
                // wildcards came before it.
                if (name.equalsIgnoreCase(host)) {
                    return rule;
                }
                // A "*.domain" pattern needs the dot: "*.example.com" matches "a.example.com" but
                // not "example.com", and "*" matches every host.
                boolean matches = name.equals("*")
                        || (name.startsWith("*.") && host.toLowerCase().endsWith(name.substring(1).toLowerCase()));
                // The longer pattern wins, and on equal length the earlier rule stays; for
                // a.b.com, "*.b.com" beats "*.com", and "*", of length 1, loses to any "*.x"
                // pattern.
                if (matches && (found == null || name.length() > found.getName().length())) {
                    found = rule;
                }
            }
        }
        // The fallback is a new object on each call, so changing it changes nothing in the policy.
        return found != null ? found : new HostRule(host, doc.isAllowNetworkAccess(), false);
    }

    /**
     * The flags of the first resource whose url covers the page (partialPath: a prefix, else the
     * whole URL), or null when none does.
     */
    public FeatureFlags findFlags(String url) {
        if (url != null) {
            for (Resource resource : doc.getResources()) {
                String resourceUrl = resource.getUrl();
                // Resources with no url or no flags are passed over; partialPath compares with
                // startsWith, so a match need not end at a path boundary.
                if (resourceUrl != null && resource.getFlags() != null
                        && (resource.isPartialPath() ? url.startsWith(resourceUrl) : url.equals(resourceUrl))) {
                    return resource.getFlags();
                }
            }
        }
        return null;
    }

    /** Whether a copy on the page is allowed. */
    public boolean isCopyAllowed(String url) {
        FeatureFlags flags = findFlags(url);
        // With no covering resource, the host's protected switch decides, and an unprotected host
        // allows the copy.
        return flags != null ? flags.isAllowCopyToClipboard() : isUnprotectedHost(url);
    }

    public boolean isPasteAllowed(String url) {
        FeatureFlags flags = findFlags(url);
        return flags != null ? flags.isAllowPaste() : isUnprotectedHost(url);
    }

    /** Whether a download from the URL may open in another app. */
    public boolean isDownloadAllowed(String url) {
        FeatureFlags flags = findFlags(url);
        // Only the non-encrypted-file flag is read; allowSaveToEncryptedFile has no getter and is
        // not consulted.
        return flags != null ? flags.isAllowSaveToNonEncryptedFile() : isUnprotectedHost(url);
    }

    private boolean isUnprotectedHost(String url) {
        // A host under no rule gets an unprotected fallback, so a URL that no rule and no resource
        // covers is allowed.
        return !findHostRule(UrlUtils.getHost(url)).isProtected();
    }
}
