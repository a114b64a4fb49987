package com.garnozo.flamingo.session;

import com.garnozo.crypto.Crypto;
import com.garnozo.common.Codec;
import com.garnozo.common.Strings;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A session key.
 */
public final class SessionKey implements Serializable {
    /**
     * ASCII Charset
     */
    private static final Charset ASCII = Charset.forName("ASCII");
    /**
     * TimeZone UTC GMT
     */
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    /**
     * Compact UTC date format
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
    // Set the UTC timezone on the dateFormat
    static {
        // Formatting and parsing use UTC whatever the JVM default zone is.
        dateFormat.setTimeZone(UTC);
    }
    /**
     * The client's OS: Android, Windows
     */
    private Platform clientType;
    /**
     * Policy associated with this session key
     */
    private String policy;
    /**
     * Host
     */
    private String host;
    /**
     * Time session starts
     */
    private Calendar startTime;
    /**
     * Nonce - for generating session key
     */
    private String nonce;
    /**
     * server signature
     */
    private String serverSignature = null;
    /**
     * signature of the client
     */
    private String clientSignatureValue = null;

    /**
     * Create a session key from the provided data. If the start time is null,
     * use the current system time. If the nonce is null, create a new nonce.
     *
     * @param policyName the policy of the session
     * @param hostName  the host for the session key
     * @param start     the session start time (or null)
     * @param nonceVal  the nonce to use (or null)
     * @param signature the server signature
     */
    private SessionKey(final String policyName, final String hostName, final Calendar start, final String nonceVal, final String signature) {
        // Fill in defaults
        final Calendar date = start == null ? Calendar.getInstance(UTC) : start;
        // A random nonce is generated only when none is given; parse always supplies one.
        final String nonce2 = nonceVal == null ? Crypto.randomId() : nonceVal;
        // Set the fields
        this.policy = policyName;
        this.host = hostName;
        // The caller's Calendar is cloned and switched to UTC, so changes on either side do not
        // affect the other.
        this.startTime = (Calendar) date.clone();
        this.startTime.setTimeZone(UTC);
        this.nonce = nonce2;
        this.serverSignature = signature;
    }

    /**
     * Parse a string into a {@link SessionKey}
     *
     * @param str a string encoding From a string
     *
     * @return SessionKey A {@link SessionKey}
     *
     * @throws SessionKeyException is thrown when the string cannot be parsed
     */
    public static SessionKey parse(final String str) throws SessionKeyException {
        // Fields are policy:host:start:nonce:serverSig[:clientSig]. The limit 7 makes extra colons
        // show up as a seventh field, which the count check rejects. A trailing ':' keeps an empty
        // sixth field. A null str throws NullPointerException.
        final String[] fields = str.split(":", 7);
        if (fields.length != 5 && fields.length != 6) {
            throw new SessionKeyException("Wrong number of tokens (" + fields.length + ")");
        }
        String policy = Codec.unescape(fields[0]);
        // An empty host becomes null; toUnsignedString writes null back as empty.
        final String host = Strings.emptyToNull(fields[1]);
        Calendar startTime;
        try {
            startTime = parseDate(fields[2]);
        } catch (final Exception e) {
            // Any failure parsing the start time, not only ParseException, becomes a
            // SessionKeyException with the cause kept.
            throw new SessionKeyException("Cannot parse start time", e);
        }
        final String nonce = fields[3];
        final String signature = fields[4];
        final SessionKey sessionKey = new SessionKey(policy, host, startTime, nonce, signature);
        if (fields.length > 5) {
            // The sixth field also sets clientType and may throw SignatureMismatchException.
            sessionKey.setClientSignature(fields[5]);
        }
        return sessionKey;
    }

    /**
     * Compute the client signature from the server signature, prefixed with
     * the client tag if there is one.
     *
     * @param serverSignature the server signature
     * @param passphrase      the passphrase
     * @param clientType      the client type
     *
     * @return String
     */
    private static String sign(final String serverSignature, final String passphrase, final Platform clientType) {
        // Grab the passphrase and server signature bytes
        final byte[] password = Codec.decode(passphrase);
        // Both inputs pass through Codec.decode. For a non-Windows type, the ASCII bytes of its
        // code are XORed into the leading bytes of the password before the HMAC-SHA1.
        final byte[] signature = Codec.decode(serverSignature);
        // No client tag for Windows
        final boolean tag = clientType != null && clientType != Platform.WINDOWS;
        if (tag) {
            final byte[] tagBytes = ASCII.encode(clientType.getCode()).array();
            // XOR the tag into the password
            for (int i = 0; i < tagBytes.length; ++i) {
                password[i] ^= tagBytes[i];
            }
        }
        // Sign the server signature with the password
        String sig = Codec.encode(Crypto.hmacSha1(signature, password));
        // Add prefix if there is a client tag (and it isn't for windows)
        if (tag) {
            // The result looks like "$and$<mac>", the exact prefix form setClientSignature parses
            // back into a Platform. Windows or null gets the bare mac.
            sig = "$" + clientType.getCode() + "$" + sig;
        }
        return sig;
    }

    /**
     * Convert a calendar to a short format in a UTC time zone
     * 
     * @param calendar the calendar object
     * @return String
     */
    private static String formatDate(final Calendar calendar) {
        // The clone keeps the caller's Calendar zone unchanged.
        final Calendar cal = (Calendar) calendar.clone();
        cal.setTimeZone(UTC);
        // The shared SimpleDateFormat is not thread-safe, so every use locks on it.
        synchronized (dateFormat) {
            return dateFormat.format(cal.getTime());
        }
    }

    /**
     * Parse from a UTC string to a Calendar object
     * 
     * @param str a {@link String} to parse
     * @return Calendar a Calendar instance with TimeZone set to UTC
     * @throws ParseException is thrown when cannot parse the input
     */
    private static Calendar parseDate(final String str) throws ParseException {
        synchronized (dateFormat) {
            // Accepts the compact form: eight digits, 'T', six digits, then 'Z'.
            final Date date = dateFormat.parse(str);
            final Calendar cal = Calendar.getInstance(UTC);
            cal.setTime(date);
            return cal;
        }
    }

    /**
     * Set the client signature and derive the client type from it
     * 
     * @param clientSignature client signature
     * @throws SignatureMismatchException if the client signature is malformed or has an unknown client type
     */
    private void setClientSignature(final String clientSignature) throws SignatureMismatchException {
        // Rules: null clears the type, and no leading '$' means WINDOWS. "$and$x" gives k=4 and
        // type ANDROID. k<2 covers both a missing second '$' (-1) and an empty tag "$$" (1). k at
        // the last character means nothing follows the tag.
        this.clientSignatureValue = clientSignature;
        if (clientSignature == null) {
            this.clientType = null;
        } else {
            this.clientType = Platform.WINDOWS;
            if (clientSignature.startsWith("$")) {
                final int k = clientSignature.indexOf('$', 1);
                if (k < 2) {
                    throw new SignatureMismatchException("Client signature has one '$'; should have zero or two");
                } else if (k == clientSignature.length() - 1) {
                    throw new SignatureMismatchException("Client signature has one '$'; should have zero or two");
                } else {
                    final String typeStr = clientSignature.substring(1, k);
                    try {
                        // Any parse failure, including an unknown code, is reported as
                        // SignatureMismatchException.
                        this.clientType = Platform.parse(typeStr);
                    } catch (final Exception e) {
                        throw new SignatureMismatchException("Unknown client type: '" + typeStr + "'");
                    }
                }
            }
        }
    }

    /**
     * Get the signed string representation of this session key.
     * 
     * @return String representation of this
     */
    public final String toSignedString() {
        final StringBuilder builder = new StringBuilder(this.toUnsignedString());
        // The field order matches parse. A client signature is written only when a server
        // signature exists.
        if (this.serverSignature != null) {
            builder.append(':').append(this.serverSignature);
            if (this.clientSignatureValue != null) {
                builder.append(':').append(this.clientSignatureValue);
            }
        }
        return builder.toString();
    }

    /**
     * Set the client type.
     *
     * @param clientType the clientType to set
     */
    public final void setClientType(final Platform clientType) {
        // Only the type changes; any stored client signature is left as it is until clientSign
        // replaces it.
        this.clientType = clientType;
    }

    /**
     * Convert to a string w/o signatures
     * 
     * @return String
     */
    public final String toUnsignedString() {
        final StringBuilder builder = new StringBuilder(100);
        // policy:host:start:nonce where host may be empty
        builder.append(Codec.escape(this.policy)).append(':');
        if (this.host != null) {
            builder.append(this.host);
        }
        builder.append(':').append(formatDate(this.startTime));
        builder.append(':').append(this.nonce);
        return builder.toString();
    }

    /**
     * Compute the client-signed portion of the signature.
     * 
     * @param password the password
     */
    public final void clientSign(final String password) {
        // Requires a server signature and replaces any existing client signature.
        if (this.serverSignature == null) {
            throw new IllegalStateException("Cannot client-sign a session key until it has been server-signed");
        }
        try {
            this.setClientSignature(sign(this.serverSignature, password, this.clientType));
        } catch (final SignatureMismatchException e) {
            // This is made unchecked because sign only emits forms setClientSignature accepts.
            throw new RuntimeException(e);
        }
    }

    /**
     * Get the policy
     * 
     * @return policy
     */
    public final String getPolicy() {
        return this.policy;
    }

    /**
     * Get the start time of this session key
     * 
     * @return the start time
     */
    public final Calendar getStartTime() {
        // A clone is returned, so callers such as Session.isExpired can modify it freely.
        return (Calendar) this.startTime.clone();
    }

    /**
     * Get the start time for this session key
     * 
     * @return String
     */
    public final String getStartTimeString() {
        return formatDate(this.getStartTime());
    }

    /**
     * Get the signed string representation of this session key.
     */
    @Override
    public final String toString() {
        return this.toSignedString();
    }

}
