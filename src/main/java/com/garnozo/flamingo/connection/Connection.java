/*
 * Reports policy events to the policy's logging URL. Each record or report method reads the log
 * flag for its event, either from the document or from the flags of the resource that covers the
 * URL, and passes it to send. send builds a GET URL and queues it on a single-thread executor.
 * start creates the executor lazily and stop shuts it down; the stopped flag, guarded by the
 * object lock, keeps the executor from being created again and drops later events.
 */
package com.garnozo.flamingo.connection;

import com.garnozo.common.Logger;
import com.garnozo.common.LoggerFactory;
import com.garnozo.common.Streams;
import com.garnozo.flamingo.model.FeatureFlags;
import com.garnozo.flamingo.model.PolicyDocument;
import com.garnozo.flamingo.session.Session;
import com.garnozo.net.HttpFetcher;
import com.garnozo.net.UrlUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The session's link to the server: sends each event that the policy asks to log to the policy's
 * logging URL, off the calling thread.
 */
public final class Connection {
    private static final Logger logger = LoggerFactory.getLogger("Garnozo.Connection");

    private final Session session;
    private final HttpFetcher fetcher = new HttpFetcher("Garnozo Agent");
    /**
     * Created on the first start and never replaced; its one thread sends events in the order they
     * were queued.
     */
    private ExecutorService sender;
    /**
     * Once true it stays true; start and send read it under the lock.
     */
    private boolean stopped = false;

    /**
     * The signatures are the client's and the session's; the reports identify the session by its
     * full key.
     */
    public Connection(Session session, String clientSignature, String sessionSignature) {
        this.session = session;
    }

    /**
     * Begins the reporting. A connection rebuilt for a restored session begins at its first event.
     */
    public synchronized void start() {
        // Does nothing once the connection is stopped, so a stopped connection never gets a new
        // executor.
        if (sender == null && !stopped) {
            sender = Executors.newSingleThreadExecutor();
        }
    }

    /**
     * Ends the reporting; events after this are dropped.
     */
    public synchronized void stop() {
        stopped = true;
        if (sender != null) {
            // shutdown still sends the events already queued and refuses only new ones.
            sender.shutdown();
        }
    }

    public void recordAllowedUrl(String url) {
        send(getDocument().isLogAllowedNetworkAccess(), "allowedUrl", "url", url, false);
    }

    public void recordBlockedUrl(String url) {
        send(getDocument().isLogBlockedNetworkAccess(), "blockedUrl", "url", url, true);
    }

    public void recordAcceptedCert(String certName) {
        send(getDocument().isLogCertBypass(), "acceptedCert", "cert", certName, false);
    }

    public void recordRejectedCert(String certName) {
        // Accepted and rejected certificates share the logCertBypass flag; only the blocked value
        // differs.
        send(getDocument().isLogCertBypass(), "rejectedCert", "cert", certName, true);
    }

    public void reportCopy(String url, boolean blocked) {
        // A URL that no resource covers has null flags, and then nothing is logged.
        FeatureFlags flags = session.getPolicy().findFlags(url);
        send(flags != null && flags.isLogCopyToClipboard(), "copy", "url", url, blocked);
    }

    public void reportDownload(String url, boolean blocked) {
        FeatureFlags flags = session.getPolicy().findFlags(url);
        send(flags != null && flags.isLogSaveToNonEncryptedFile(), "download", "url", url, blocked);
    }

    public void recordPasteDecision(String url, boolean blocked) {
        FeatureFlags flags = session.getPolicy().findFlags(url);
        send(flags != null && flags.isLogPaste(), "paste", "url", url, blocked);
    }

    private PolicyDocument getDocument() {
        return session.getPolicy().getDocument();
    }

    private void send(boolean logged, String event, String subjectName, String subject, boolean blocked) {
        String loggingUrl = getDocument().getLoggingUrl();
        // With no logging URL, reporting is off whatever the flags say.
        if (!logged || loggingUrl == null) {
            return;
        }
        // For recordBlockedUrl this appends event=blockedUrl, url=the page, blocked=true and
        // sessionKey=the full key, in that order; String.valueOf writes a null subject or key as
        // the text null.
        String url = UrlUtils.addQueryParam(loggingUrl, "event", event);
        url = UrlUtils.addQueryParam(url, subjectName, String.valueOf(subject));
        url = UrlUtils.addQueryParam(url, "blocked", String.valueOf(blocked));
        url = UrlUtils.addQueryParam(url, "sessionKey", String.valueOf(session.getFullKey()));
        final String eventUrl = url;
        synchronized (this) {
            if (stopped) {
                logger.debug("connection stopped; dropping event " + event);
                return;
            }
            // start creates the executor on the first event; the stopped check above, made under
            // the same lock, keeps tasks off a shut-down executor.
            start();
            sender.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The response stream is opened only to make the request and is closed
                        // without being read; any failure is logged and does not reach the caller.
                        Streams.closeQuietly(fetcher.openStream(eventUrl, null));
                    } catch (Exception e) {
                        logger.warn("error reporting event to " + loggingUrl, e);
                    }
                }
            });
        }
    }
}
