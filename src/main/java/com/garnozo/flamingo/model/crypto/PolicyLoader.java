/*
 * Fetches a policy from a URL and parses it into a PolicyDocument. Each call builds a new
 * HttpFetcher, opens a stream and passes it to PolicyParser.parse. Fetch and parse errors
 * propagate to the caller as IOException or PolicyParseException.
 */
package com.garnozo.flamingo.model.crypto;

import com.garnozo.common.Streams;
import com.garnozo.flamingo.model.PolicyDocument;
import com.garnozo.flamingo.policy.PolicyParseException;
import com.garnozo.flamingo.policy.PolicyParser;
import com.garnozo.net.HttpFetcher;

import java.io.IOException;
import java.io.InputStream;

/**
 * Fetches a policy (policy.bin, the policy XML) and parses it.
 */
public final class PolicyLoader {

    public PolicyDocument loadPolicy(String url) throws PolicyParseException, IOException {
        InputStream in = new HttpFetcher("Garnozo Agent").openStream(url, null);
        try {
            return PolicyParser.parse(in);
        } finally {
            // Runs in finally, so the stream is released both when parse returns and when it
            // throws.
            Streams.closeQuietly(in);
        }
    }
}
