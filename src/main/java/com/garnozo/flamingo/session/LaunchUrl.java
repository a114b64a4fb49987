/*
 * Parses a launch URL into the parts a session needs: the policy base URL, the policy name, the
 * server base URL and host, and the optional query values for the session creation key, target URL
 * and session key. All parsing happens once, in the constructor, which fills private fields that
 * have no setters. Later calls only read those fields through the getters, and equals and hashCode
 * compare all seven fields.
 */
package com.garnozo.flamingo.session;

import com.garnozo.common.Codec;
import com.garnozo.net.UrlUtils;

import java.util.regex.Pattern;

/**
 * Information about a launch URL.
 */
public final class LaunchUrl {

    /**
     * Accepts the http, https, qpoq or qpoqs scheme, then a host and at least two more path
     * segments; the constructor's slash arithmetic relies on those segments being present.
     */
    private static final Pattern URL_PATTERN = Pattern.compile("(http|qpoq)s?://[^/]+/[^/]+/[^/]+.*");
    private String policyBaseUrl, policyName, sessionCreationKey, serverHostname, serverBaseUrl, targetUrl, sessionKey;

    /**
     * Create a new LaunchUrl from the specified URL String
     * 
     * @throws MalformedUrlException
     */
    public LaunchUrl(final String url) throws MalformedUrlException {
        if (!URL_PATTERN.matcher(url).matches()) {
            throw new MalformedUrlException("Fails regex test");
        }
        // The qpoq schemes are mapped onto http and https so that UrlUtils can handle the URL as
        // an ordinary web address, and every URL derived from it uses the web scheme; 8 and 7 are
        // the lengths of the two prefixes.
        String parseUrl = url;
        if (parseUrl.startsWith("qpoqs://")) {
            parseUrl = "https://" + parseUrl.substring(8);
        } else if (parseUrl.startsWith("qpoq://")) {
            parseUrl = "http://" + parseUrl.substring(7);
        }
        // Grab out the session creation key
        final String[][] pairs = UrlUtils.parseQuery(parseUrl);
        // A null result is tolerated, entries without a value are skipped, and a repeated name
        // keeps its last value because later assignments overwrite earlier ones.
        if (pairs != null) {
            for (int i = 0; i < pairs.length; ++i) {
                if (pairs[i].length > 1) {
                    if (pairs[i][0].equals("poqsck")) {
                        this.sessionCreationKey = pairs[i][1];
                    } else if (pairs[i][0].equals("targetUrl")) {
                        this.targetUrl = pairs[i][1];
                    } else if (pairs[i][0].equals("sessionKey")) {
                        this.sessionKey = pairs[i][1];
                    }
                }
            }
        }

        // Compute the base URL where the session key and policy are sought
        // Chop off any query parms
        final int q = parseUrl.indexOf('?');
        // The query has already been read above, so it must be parsed before this cut; reversing
        // the order would lose the keys.
        if (q >= 0) {
            parseUrl = parseUrl.substring(0, q);
        }
        // Make sure we end in a slash
        if (!parseUrl.endsWith("/")) {
            parseUrl += "/";
        }
        this.policyBaseUrl = parseUrl;
        this.serverHostname = UrlUtils.getHost(parseUrl);
        // Grab the policy name
        final int policyEnd = parseUrl.length() - 1;
        final int slash3 = parseUrl.lastIndexOf('/', policyEnd - 1);
        int policyStart = slash3 + 1;
        // The search starts in the last segment, so only an '@' there can be found; without one,
        // the whole segment up to the trailing slash is the name.
        int at = parseUrl.indexOf('@', policyStart);
        if (at == -1) {
            at = policyEnd;
        }
        final int slash2 = parseUrl.lastIndexOf('/', slash3 - 1);
        final int serverBaseEnd = slash2 + 1;
        // Unescaping happens after slicing, so the indexes above work on the raw text.
        this.policyName = Codec.unescape(parseUrl.substring(policyStart, at));
        // And the server base URL
        this.serverBaseUrl = parseUrl.substring(0, serverBaseEnd);
    }

    /**
     * @return the serverHostname
     */
    public final String getServerHostname() {
        return this.serverHostname;
    }

    /**
     * @return the server's base URL
     */
    public final String getServerBaseUrl() {
        return this.serverBaseUrl;
    }

    /**
     * @return the policy's base URL
     */
    public final String getPolicyBaseUrl() {
        return this.policyBaseUrl;
    }

    /**
     * @return the policyName
     */
    public final String getPolicyName() {
        return this.policyName;
    }

    public final String getSessionKey() {
        return this.sessionKey;
    }

    /**
     * @return the sessionCreationKey
     */
    public final String getSessionCreationKey() {
        return this.sessionCreationKey;
    }

    /**
     * @return the targetUrl
     */
    public final String getTargetUrl() {
        return this.targetUrl;
    }

    public final String getPolicyUrl() {
        // policyBaseUrl always ends in a slash, so this names a file inside the policy's
        // directory.
        return this.policyBaseUrl + "policy.bin";
    }

    @Override
    public final boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (getClass() != obj.getClass()) {
            return false;
        }
        final LaunchUrl other = (LaunchUrl) obj;
        // Each field is compared in turn, and null counts as equal only to null.
        if (this.policyBaseUrl == null) {
            if (other.policyBaseUrl != null) {
                return false;
            }
        } else if (!this.policyBaseUrl.equals(other.policyBaseUrl)) {
            return false;
        }
        if (this.policyName == null) {
            if (other.policyName != null) {
                return false;
            }
        } else if (!this.policyName.equals(other.policyName)) {
            return false;
        }
        if (this.serverBaseUrl == null) {
            if (other.serverBaseUrl != null) {
                return false;
            }
        } else if (!this.serverBaseUrl.equals(other.serverBaseUrl)) {
            return false;
        }
        if (this.serverHostname == null) {
            if (other.serverHostname != null) {
                return false;
            }
        } else if (!this.serverHostname.equals(other.serverHostname)) {
            return false;
        }
        if (this.sessionCreationKey == null) {
            if (other.sessionCreationKey != null) {
                return false;
            }
        } else if (!this.sessionCreationKey.equals(other.sessionCreationKey)) {
            return false;
        }
        if (this.sessionKey == null) {
            if (other.sessionKey != null) {
                return false;
            }
        } else if (!this.sessionKey.equals(other.sessionKey)) {
            return false;
        }
        if (this.targetUrl == null) {
            if (other.targetUrl != null) {
                return false;
            }
        } else if (!this.targetUrl.equals(other.targetUrl)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Uses the same seven fields as equals so that equal objects hash alike; int overflow
        // simply wraps around.
        final int prime = 31;
        int result = 1;
        result = prime * result + (this.policyBaseUrl == null ? 0 : this.policyBaseUrl.hashCode());
        result = prime * result + (this.policyName == null ? 0 : this.policyName.hashCode());
        result = prime * result + (this.serverBaseUrl == null ? 0 : this.serverBaseUrl.hashCode());
        result = prime * result + (this.serverHostname == null ? 0 : this.serverHostname.hashCode());
        result = prime * result + (this.sessionCreationKey == null ? 0 : this.sessionCreationKey.hashCode());
        result = prime * result + (this.sessionKey == null ? 0 : this.sessionKey.hashCode());
        result = prime * result + (this.targetUrl == null ? 0 : this.targetUrl.hashCode());
        return result;
    }

    @Override
    public final String toString() {
        // The session key is not included in this text, although equals compares it.
        return "LaunchUrl [serverHostname=" + this.serverHostname + ", serverBaseUrl=" + this.serverBaseUrl + ", policyBaseUrl=" + this.policyBaseUrl + ", policyName=" + this.policyName + ", sessionCreationKey=" + this.sessionCreationKey + ", targetUrl=" + this.targetUrl + "]";
    }

}
