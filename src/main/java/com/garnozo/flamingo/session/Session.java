package com.garnozo.flamingo.session;

import com.garnozo.common.Logger;
import com.garnozo.common.LoggerFactory;
import com.garnozo.flamingo.connection.Connection;
import com.garnozo.flamingo.model.PolicyDocument;
import com.garnozo.flamingo.model.crypto.CryptoException;
import com.garnozo.flamingo.model.crypto.PolicyChecker;
import com.garnozo.flamingo.model.crypto.PolicyLoader;
import com.garnozo.flamingo.policy.PolicyParseException;
import com.garnozo.net.HttpException;
import com.garnozo.net.HttpFetcher;
import com.garnozo.net.UrlUtils;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Garnozo session. A session traces a single launch of a policy.
 */
public final class Session implements Serializable {

    private static final Logger logger = LoggerFactory.getLogger("Garnozo.Session");

    /**
     * If the URL carries a sessionKey it is used as is; otherwise one is fetched from the server.
     * Any failure while loading, parsing or starting propagates, and no Session is returned.
     */
    public static Session create(final LaunchUrl launchUrl, final Platform type, final String clientSignature) throws HttpException, CryptoException, PolicyParseException, SessionKeyException, IOException {

        String key = launchUrl.getSessionKey();

        if (key == null) {
            // The SessionKey is NOT specified in the URL, so go get it from the server

            // Create the requester
            final String url = launchUrl.getServerBaseUrl() + "clientrest/session/";
            final HttpFetcher fetcher = new HttpFetcher("Garnozo Agent");

            // Request a session key
            logger.debug("policy: " + launchUrl.getPolicyName());
            // The policy name is always sent. The creation key is added only when it is non-empty.
            String skurl = UrlUtils.addQueryParam(url, "policy", launchUrl.getPolicyName());
            final String sck = launchUrl.getSessionCreationKey();
            if (sck != null && sck.length() > 0) {
                // Add the session creation key to the url
                logger.debug("sck present");
                skurl = UrlUtils.addQueryParam(skurl, "poqsck", sck);
            }

            // Go get it
            logger.debug("requesting session key from: " + url);
            try {
                // The response body is taken as the raw key text, decoded as UTF-8.
                key = new String(fetcher.readBytes(skurl, 1024), "UTF-8");
                logger.debug("received session key");
            } catch (final UnsupportedEncodingException e) {
                // All are required to implement UTF-8
                throw new RuntimeException(e);
            }
        }

        // Load the policy
        PolicyLoader pl = new PolicyLoader();
        // The policy comes from policyBaseUrl + "policy.bin" (see LaunchUrl.getPolicyUrl).
        final PolicyDocument doc = pl.loadPolicy(launchUrl.getPolicyUrl());
        final PolicyChecker policy = new PolicyChecker(doc);
        logger.debug("policy:\n" + policy.describe());

        // Parse the session key
        final SessionKey sessionKey = SessionKey.parse(key);
        // Set the client type first because clientSign() uses it
        sessionKey.setClientType(type);
        // The policy's shared secret serves as the passphrase. parse always fills the server
        // signature field, so clientSign's state check passes here.
        sessionKey.clientSign(doc.getSharedSecret());

        // Check the target URL against the policy before accepting it; fall back to the default

        // Was a target URL set?
        String targetUrl = launchUrl.getTargetUrl();
        // A target URL the policy rejects is replaced by the default without failing, and only an
        // info line is logged.
        if (targetUrl == null) {
            // No, so use the default
            targetUrl = policy.getDefaultTargetUrl();
        } else {
            // Is this a legit target URL?
            if (!policy.isAllowed(targetUrl)) {
                // Nope
                logger.info("Preventing override of target URL because that URL is not allowed by policy: " + targetUrl);
                targetUrl = policy.getDefaultTargetUrl();
            }
        }

        // Create the session object
        final Session session = new Session(sessionKey, policy, launchUrl.getPolicyBaseUrl(), targetUrl, clientSignature);

        // Go get keys
        session.getConnection().start();

        // If we got this far then all is well
        return session;
    }

    /**
     * TimeZone UTC
     */
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    /**
     * Not serialized. After deserialization getConnection builds a new Connection on first use.
     */
    private transient Connection connection;
    private String clientSignature, fullKey, targetUrl, unsignedKey, sessionSignature, policyBaseUrl;
    /**
     * Time last activity occured
     */
    private long lastActivityTime;
    /**
     * PolicyChecker
     */
    private PolicyChecker policy;
    /**
     * Session key
     */
    private SessionKey sessionKey;
    /**
     * Once true it is never reset, so a session cannot be reopened.
     */
    private boolean closed = false;

    /**
     * Create a new Garnozo session object.
     */
    private Session(final SessionKey key, final PolicyChecker policy, final String policyBaseUrl, final String targetUrl, final String clientSignature) {
        // Store client, policy and base URL
        this.policy = policy;
        this.targetUrl = null;

        // Figure out the session key strings
        if (key != null) {
            logger.info("Session key: policy=" + key.getPolicy() + ", start=" + key.getStartTimeString());
        }
        this.sessionKey = key;
        // Both strings are snapshots taken at construction. Later changes to sessionKey do not
        // update them; invalidate nulls them.
        this.fullKey = this.sessionKey == null ? null : this.sessionKey.toSignedString();
        this.unsignedKey = this.sessionKey == null ? null : this.sessionKey.toUnsignedString();
        this.targetUrl = targetUrl;
        this.policyBaseUrl = policyBaseUrl;
        this.clientSignature = clientSignature;
        this.sessionSignature = null;
        this.lastActivityTime = System.currentTimeMillis();
    }

    /**
     * The {@link Connection} to the server
     * 
     * @return {@link Connection} to the server, a new instance if the current one is
     *         null
     */
    public final Connection getConnection() {
        // Lazy, unsynchronized creation. A session restored without its transient connection gets
        // a fresh one here.
        if (this.connection == null) {
            // Create the connection object
            this.connection = new Connection(this, this.clientSignature, this.sessionSignature);
        }
        return this.connection;
    }

    /**
     * @return the policy
     */
    public final PolicyChecker getPolicy() {
        return this.policy;
    }

    /**
     * @return the full session key
     */
    public final String getFullKey() {
        return this.fullKey;
    }

    /**
     * @return the unsigned session key
     */
    public final String getUnsignedKey() {
        return this.unsignedKey;
    }

    /**
     * @return the targetUrl
     */
    public final String getTargetUrl() {
        // Falls back to the policy default whenever no target URL was stored.
        return this.targetUrl == null ? this.policy.getDefaultTargetUrl() : this.targetUrl;
    }

    /**
     * @return the policy base URL
     */
    public final String getPolicyBaseUrl() {
        return this.policyBaseUrl;
    }

    /**
     * Call this method when there has been activity (set lastActivityTime to now)
     */
    public final void touch() {
        this.lastActivityTime = System.currentTimeMillis();
    }

    /**
     * Check to see if this session has exceeded its maximum duration
     * 
     * @return <code>true</code> if the session has exceeded its max duration
     */
    public final boolean isExpired() {
        // The timeout is in seconds from the key's start time, compared in UTC. With no key or no
        // timeout the session never expires. Example: start 10:00:00 with 3600 gives end 11:00:00,
        // and only a later instant counts as expired.
        final Integer maxDuration = this.policy.getSessionTimeout();
        if (this.sessionKey != null && maxDuration != null) {
            final Calendar start = this.sessionKey.getStartTime();
            // Grab a copy of start that we can now manipulate: start+max = end
            final Calendar end = (Calendar) start.clone();
            end.add(Calendar.SECOND, maxDuration.intValue());
            // Check for timeout
            final Calendar now = Calendar.getInstance(UTC);
            if (now.after(end)) {
                // Oops...
                logger.debug("session timeout! (" + maxDuration + " seconds, start=" + start.getTime() + ", end=" + end.getTime() + ", now=" + now.getTime());
                return true;
            }
        }
        return false;
    }

    /**
     * Check to see if this session has exceeded its allowed inactivity
     * 
     * @return <code>true</code> if the session has been inactive for too long
     */
    public final boolean isInactive() {
        final Integer inactivityTimeout = this.policy.getIdleTimeout();
        if (this.sessionKey != null && inactivityTimeout != null) {
            final long now = System.currentTimeMillis();
            // The timeout is in seconds and is converted to milliseconds. Example: 300 s after
            // activity at t ms gives t + 300000.
            final long allowedLastActivity = this.lastActivityTime + inactivityTimeout * 1000;
            // Strictly less: reaching exactly the limit is not yet inactive.
            if (allowedLastActivity < now) {
                // Oops...
                logger.debug("inactivity timeout! (" + inactivityTimeout + " seconds)");
                return true;
            }
        }
        return false;
    }

    /**
     * Sets close to true, clears the {@link SessionKey}, unsignedKey and fullKey
     * and stops the connection.
     */
    public final synchronized void invalidate() {
        // Idempotent under the lock. The first call clears the keys and stops the connection,
        // creating one first if none exists; later calls do nothing.
        if (!this.closed) {
            this.sessionKey = null;
            this.closed = true;
            this.unsignedKey = null;
            this.fullKey = null;
            // Kill off the connection
            this.getConnection().stop();
        }
    }

    /**
     * Check for session timeouts and invalidate accordingly
     * 
     * @return <code>true</code> if the session is closed
     */
    public final boolean checkTimeouts() {
        // Expiry is tested before inactivity, and either one closes the session. The return value
        // stays true on every later call.
        if (!this.closed) {
            if (this.isExpired() || this.isInactive()) {
                // Kill it
                this.invalidate();
            }
        }
        return this.closed;
    }

}
