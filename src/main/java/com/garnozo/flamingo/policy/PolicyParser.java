/*
 * Builds a PolicyDocument from an XML policy stream in one forward pass of an XmlPull parser,
 * starting from a new document. The main loop in parse looks at every start tag at any depth and
 * sends each known name to a reader: readText, readInt and readBoolean for scalar values, and
 * readHost, readResource and readCertificateWhitelist for nested structures. Each reader consumes
 * its element and leaves the parser on that element's end tag, so the main loop's next() continues
 * after it. Tags for allowedHost, blockedHost, protectedHost, unprotectedHost and serverAlias all
 * update one shared HostRule per host name through getOrCreateHostRule. XML errors become a
 * PolicyParseException that reports the line and column.
 */
package com.garnozo.flamingo.policy;

import com.garnozo.common.Strings;
import com.garnozo.flamingo.model.HostEntry;
import com.garnozo.flamingo.model.FeatureFlags;
import com.garnozo.flamingo.model.KeyValue;
import com.garnozo.flamingo.model.HostRule;
import com.garnozo.flamingo.model.ObjectIdentifier;
import com.garnozo.flamingo.model.CertificateWhitelist;
import com.garnozo.flamingo.model.PolicyDocument;
import com.garnozo.flamingo.model.Resource;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Provides methods for parsing a XML policy file.
 */
public final class PolicyParser
{


    /**
     * Gets the host rule with the specified host name from the policy, or adds a new rule with both flags unset if none exists.
     * Several host elements (allowedHost, protectedHost, serverAlias, ...) may refer to the same host, so they all update one rule.
     * If more than one rule matches, the last one is returned.
     * @param document Policy document.
     * @param hostName Host name.
     * @return Policy entry.
     */
    private static HostRule getOrCreateHostRule(PolicyDocument document, String hostName)
    {
        // Rules are appended to the list returned by getRules, so any rule created here becomes
        // part of the document's rule list.
        List<HostRule> hostRules = document.getRules();
        HostRule hostRule = null;
        // The scan does not stop at the first match, which is why the last matching rule wins when
        // duplicates exist. Rules with a null name are skipped instead of being dereferenced.
        for (HostRule rule : hostRules) {
            // A null hostName never matches, because equals(null) is false, so each call with a
            // null name appends another rule.
            if (rule.getName() != null && rule.getName().equals(hostName)) {
                hostRule = rule;
            }
        }

        // A new rule starts with both flags false. The calling tag then sets only the flag it
        // names, so a host seen only as protectedHost stays not allowed.
        if (hostRule == null) {
            hostRule = new HostRule(hostName, false, false);
            hostRules.add(hostRule);
        }

        return hostRule;
    }

    /**
     * Parses a policy from a stream.
     * @param stream Stream.
     * @return Policy.
     * @throws PolicyParseException Thrown if a parsing error occurs.
     */
    public static PolicyDocument parse(InputStream stream) throws PolicyParseException, IOException
    {

        XmlPullParser parser;
        try {
            // Both the factory and the parser are created once per call, so each parse has its own
            // parser state.
            parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(stream, "utf-8");
        }
        catch (final XmlPullParserException e) {
            // A setup failure is a problem with the environment, not with the policy content, so
            // it is thrown unchecked rather than as a PolicyParseException.
            throw new RuntimeException("error initializing XmlPullParser", e);
        }

        // Settings whose tags never appear keep whatever values a new PolicyDocument has.
        final PolicyDocument document = new PolicyDocument();

        try {
            // The loop runs flat over every event in the document. An element that is not handled
            // and not skipped is simply entered, so its children are matched by name as if they
            // were top-level settings.
            int eventType = parser.getEventType();
            while (eventType!= XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    final String name = parser.getName();
                    if (name.equals("sessionTimeoutInSeconds")) {
                        // Integer.parseInt throws NumberFormatException for text such as "30s".
                        // That exception is unchecked and escapes parse, because it is not an
                        // XmlPullParserException.
                        document.setSessionTimeoutInSeconds(readInt(parser));
                    } else if (name.equals("idleTimeoutInSeconds")) {
                        document.setIdleTimeoutInSeconds(readInt(parser));
                    } else if (name.equals("sharedSecret")) {
                        // Each scalar setter takes the normalized text from readText, which may be
                        // null. When a tag repeats, the last occurrence wins.
                        document.setSharedSecret(readText(parser));
                    }

                    else if (name.equals("defaultTargetURL")) {
                        document.setDefaultTargetUrl(readText(parser));
                    } else if (name.equals("name")) {
                        document.setName(readText(parser));
                    } else if (name.equals("description")) {
                        document.setDescription(readText(parser));
                    } else if (name.equals("beforeLogoutURL")) {
                        document.setBeforeLogoutUrl(readText(parser));
                    }

                    else if (name.equals("logLaunchApplication")) {
                        // readBoolean maps an empty value or anything other than "true" (in any
                        // case) to false, so "yes" or "1" disables the setting.
                        document.setLogLaunchApplication(readBoolean(parser));
                    } else if (name.equals("logCertBypass")) {
                        document.setLogCertBypass(readBoolean(parser));
                    } else if (name.equals("logBrowserPlugins")) {
                        document.setLogBrowserPlugins(readBoolean(parser));
                    } else if (name.equals("logBrowserPlugins")) {
                        skipElement(parser);
                    } else if (name.equals("logAllowedNetworkAccess")) {
                        document.setLogAllowedNetworkAccess(readBoolean(parser));
                    } else if (name.equals("logBlockedNetworkAccess")) {
                        document.setLogBlockedNetworkAccess(readBoolean(parser));
                    } else if (name.equals("logPrintScreen")) {
                        document.setLogPrintScreen(readBoolean(parser));
                    }

                    else if (name.equals("allowLaunchApplication")) {
                        document.setAllowLaunchApplication(readBoolean(parser));
                    } else if (name.equals("allowBrowserPlugins")) {
                        document.setAllowBrowserPlugins(readBoolean(parser));
                    } else if (name.equals("allowCertBypass")) {
                        document.setAllowCertBypass(readBoolean(parser));
                    } else if (name.equals("allowComSnoop")) {
                        skipElement(parser);
                    } else if (name.equals("allowHostFile")) {
                        document.setAllowHostFile(readBoolean(parser));
                    } else if (name.equals("allowLocalDnsServers")) {
                        document.setAllowLocalDnsServers(readBoolean(parser));
                    } else if (name.equals("allowPrintScreen")) {
                        document.setAllowPrintScreen(readBoolean(parser));
                    }

                    else if (name.equals("blockUnsupportedPlatforms")) {
                        document.setBlockUnsupportedPlatforms(readBoolean(parser));
                    }

                    else if (name.equals("allowedHost")) {
                        // The order of host tags matters. For example, allowedHost then
                        // blockedHost for the same host leaves one rule with allowed false.
                        final HostRule rule = getOrCreateHostRule(document, readText(parser));
                        rule.setAllowed(true);
                    } else if (name.equals("blockedHost")) {
                        final HostRule rule = getOrCreateHostRule(document, readText(parser));
                        rule.setAllowed(false);
                    } else if (name.equals("protectedHost")) {
                        final HostRule rule = getOrCreateHostRule(document, readText(parser));
                        rule.setProtected(true);
                    } else if (name.equals("unprotectedHost")) {
                        final HostRule rule = getOrCreateHostRule(document, readText(parser));
                        rule.setProtected(false);
                    }

                    else if (name.equals("dnsserver")) {
                        // Each dnsserver tag appends an entry, so duplicate servers are kept in
                        // the order they appear.
                        document.getDnsServers().add(readText(parser));
                    }

                    else if (name.equals("host")) {
                        // readHost returns null for a host element with no child elements, and no
                        // entry is added in that case.
                        final HostEntry host = readHost(parser);
                        if (host != null) document.getHosts().add(host);
                    }

                    else if (name.equals("loggingURL")) {
                        document.setLoggingUrl(readText(parser));
                    } else if (name.equals("keyloggerAction")) {
                        // Skipping consumes the whole subtree, so any nested tags named like
                        // top-level settings are not applied to the document.
                        skipElement(parser);
                    } else if (name.equals("framegrabberAction")) {
                        skipElement(parser);
                    }

                    else if (name.equals("allowNetworkAccess")) {
                        document.setAllowNetworkAccess(readBoolean(parser));
                    } else if (name.equals("serverAlias")) {
                        // serverAlias is the only tag that sets both flags. It marks the host
                        // allowed and protected in one step, overriding earlier tags for that
                        // host.
                        final HostRule rule = getOrCreateHostRule(document, readText(parser));
                        rule.setAllowed(true);
                        rule.setProtected(true);
                    }

                    else if (name.equals("resource")) {
                        // Resources are added in document order. An empty resource element gives
                        // null and is dropped.
                        final Resource resource = readResource(parser);
                        if (resource != null) document.getResources().add(resource);
                    }

                    else if (name.equals("application")) {
                        // Skipping an application element keeps any child tags such as name or
                        // description from overwriting the document's own fields.
                        skipElement(parser);
                    }

                    else if (name.equals("malwareBlacklist")) {
                        skipElement(parser);
                    } else if (name.equals("malwareWhitelist")) {
                        skipElement(parser);
                    } else if (name.equals("injectWhitelist")) {
                        skipElement(parser);
                    } else if (name.equals("allowedExecutables")) {
                        skipElement(parser);
                    }

                    else if (name.equals("certificateWhitelist")) {
                        // An empty certificateWhitelist element makes the reader return null, and
                        // that null replaces any whitelist set earlier.
                        document.setCertificateWhitelist(readCertificateWhitelist(parser));
                    }

                    else if (name.equals("useCertificateWhitelist")) {
                        document.setUseCertificateWhitelist(readBoolean(parser));
                    }

                    else if (name.equals("showSecureBrowserBorder")) {
                        document.setShowSecureBrowserBorder(readBoolean(parser));
                    } else if (name.equals("primaryBgColor")) {
                        document.setPrimaryBgColor(readText(parser));
                    } else if (name.equals("primaryFgColor")) {
                        document.setPrimaryFgColor(readText(parser));
                    } else if (name.equals("accentBgColor")) {
                        document.setAccentBgColor(readText(parser));
                    } else if (name.equals("accentFgColor")) {
                        document.setAccentFgColor(readText(parser));
                    } else if (name.equals("showSecureBrowserToolbar")) {
                        document.setShowSecureBrowserToolbar(readBoolean(parser));
                    } else if (name.equals("secureBrowserToolbarText")) {
                        document.setSecureBrowserToolbarText(readText(parser));
                    } else if (name.equals("secureBrowserToolbarImage")) {
                        document.setSecureBrowserToolbarImage(readText(parser));
                    }

                    else if (name.equals("verifyUserAgent")) {
                        document.setVerifyUserAgent(readBoolean(parser));
                    } else if (name.equals("verifiedUserAgentCookieDomain")) {
                        document.setVerifiedUserAgentCookieDomain(readText(parser));
                    }

                    else if (name.equals("escalateEnforcerPrivileges")) {
                        skipElement(parser);
                    } else if (name.equals("requirePrivilegeEscalation")) {
                        skipElement(parser);
                    } else if (name.equals("sendSessionKeyInHttpRequests")) {
                        document.setSendSessionKeyInHttpRequests(readBoolean(parser));
                    } else if (name.equals("sendSessionKeyToAllServers")) {
                        document.setSendSessionKeyToAllServers(readBoolean(parser));
                    } else if (name.equals("androidBlockRootedDevices")) {
                        document.setAndroidBlockRootedDevices(readBoolean(parser));
                    }
                }
                // After a reader returns, the parser sits on that element's end tag, so this call
                // moves to the event after the consumed element.
                eventType = parser.next();
            }
        } catch (final XmlPullParserException e) {
            // The position comes from the exception, which pinpoints the failing line and column
            // in the policy file.
            String message = "Error parsing policy (line " + e.getLineNumber() + ", col " + e.getColumnNumber() + ")";
            throw new PolicyParseException(message, e);
        }

        // IOException from the stream is not wrapped and reaches the caller as is.
        return document;

    }

    /**
     * Reads the current element text, and advances to the next tag.
     * @param parser XmlPullParser.
     * @return Text.
     * @throws IOException Thrown if an I/O error occurs.
     * @throws XmlPullParserException Thrown if an error occurs parsing the XML.
     */
    private static String readText(final XmlPullParser parser) throws IOException, XmlPullParserException
    {
        // Under XmlPull rules, nextText on a start tag returns its text content, or an empty
        // string for an element with no text, and leaves the parser on the end tag. It throws if
        // the element has child elements.
        final String text = parser.nextText();
        // Confirms the parser stands on an end tag before returning, which the callers' loops
        // depend on when they call next().
        parser.require(XmlPullParser.END_TAG, null, null);
        // The normalized value may be null, which is why readInt and readBoolean both test for
        // null.
        return Strings.normalize(text);
    }

    /**
     * Reads the current element value as an int.
     * @param parser XmlPullParser.
     * @return int value.
     * @throws IOException Thrown if an I/O error occurs.
     * @throws XmlPullParserException Thrown if an error occurs parsing the XML.
     */
    private static int readInt(final XmlPullParser parser) throws IOException, XmlPullParserException
    {
        String text = readText(parser);
        // A null check gives a clear message instead of the less specific failure Integer.parseInt
        // would raise on null.
        if (text == null) throw new NullPointerException("Expected int type; got null");
        // Example: the text "1800" gives 1800. Values outside the int range throw
        // NumberFormatException.
        return Integer.parseInt(text);
    }

    /**
     * Reads the current element value as a boolean.
     * @param parser XmlPullParser.
     * @return boolean value.
     * @throws IOException Thrown if an I/O error occurs.
     * @throws XmlPullParserException Thrown if an error occurs parsing the XML.
     */
    private static boolean readBoolean(final XmlPullParser parser) throws IOException, XmlPullParserException
    {
        String text = readText(parser);
        // Boolean.parseBoolean ignores case, so "TRUE" and "True" give true. A null value is
        // treated as false instead of throwing.
        return text == null ? false : Boolean.parseBoolean(text);
    }

    /**
     * Reads a host entry (name and ip) from the specified parser.
     * @param parser Parser.
     * @return Host, or null if the element has no children.
     * @throws IOException Thrown if an I/O error occurs.
     * @throws XmlPullParserException Thrown if an error occurs parsing the XML.
     */
    private static HostEntry readHost(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        // The entry is created lazily, only on the first child element, so a host element with no
        // children gives null.
        HostEntry host = null;
        // nextTag skips whitespace and lands either on the first child's start tag or on the
        // host's own end tag when it has no children.
        int eventType = parser.nextTag();
        // The loop ends at the first end-tag event it receives after a child has been handled.
        while (eventType != XmlPullParser.END_TAG) {
            if (eventType == XmlPullParser.START_TAG) {
                // Children with other names still cause the entry to be created, but they set
                // nothing on it.
                if (host == null) host = new HostEntry();
                final String name = parser.getName();
                if (name.equals("name")) {
                    host.setName(readText(parser));
                } else if (name.equals("ip")) {
                    host.setIp(readText(parser));
                }
            }
            // Whitespace text between children is stepped over here, because the loop only acts on
            // start tags.
            eventType = parser.next();
        }
        return host;
    }

    /**
     * Reads a resource entry from the specified parser.
     * @param parser Parser.
     * @return Resource, or null if the element has no children.
     * @throws IOException Thrown if an I/O error occurs.
     * @throws XmlPullParserException Thrown if an error occurs parsing the XML.
     */
    private static Resource readResource(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        Resource resource = null;
        // Works like readHost. The resource is created only once a child element exists, and the
        // method returns with the parser on the resource's end tag.
        int eventType = parser.nextTag();
        while (eventType != XmlPullParser.END_TAG) {
            if (eventType == XmlPullParser.START_TAG) {
                if (resource == null) resource = new Resource();
                final String name = parser.getName();
                if (name.equals("type")) {
                    resource.setType(readText(parser));
                } else if (name.equals("url")) {
                    resource.setUrl(readText(parser));
                } else if (name.equals("partialPath")) {
                    // partialPath follows the readBoolean rules, so a missing or unrecognized
                    // value means false.
                    resource.setPartialPath(readBoolean(parser));
                } else if (name.equals("infoControl")) {
                    FeatureFlags flags = null;
                    // The nested loop reuses eventType. When it finishes on the infoControl end
                    // tag, the outer loop's next() resumes with the resource's next child.
                    eventType = parser.nextTag();
                    while (eventType != XmlPullParser.END_TAG) {
                        if (eventType == XmlPullParser.START_TAG) {
                            // An infoControl element without children leaves flags null, and
                            // setFlags then receives null.
                            if (flags == null) flags = new FeatureFlags();
                            final String tagName = parser.getName();
                            // These are independent ifs rather than else-ifs, but each tag name
                            // matches at most one of them, so each child sets at most one flag.
                            if (tagName.equals("logCopyToClipboard")) flags.setLogCopyToClipboard(readBoolean(parser));
                            if (tagName.equals("logDragDrop")) flags.setLogDragDrop(readBoolean(parser));
                            if (tagName.equals("logPrint")) flags.setLogPrint(readBoolean(parser));
                            if (tagName.equals("logSaveToEncryptedFile")) flags.setLogSaveToEncryptedFile(readBoolean(parser));
                            if (tagName.equals("logSaveToNonEncryptedFile")) flags.setLogSaveToNonEncryptedFile(readBoolean(parser));
                            if (tagName.equals("logSendToExternalApp")) flags.setLogSendToExternalApp(readBoolean(parser));
                            if (tagName.equals("logPaste")) flags.setLogPaste(readBoolean(parser));
                            if (tagName.equals("logUpload")) flags.setLogUpload(readBoolean(parser));
                            if (tagName.equals("allowCopyToClipboard")) flags.setAllowCopyToClipboard(readBoolean(parser));
                            if (tagName.equals("allowDragDrop")) flags.setAllowDragDrop(readBoolean(parser));
                            if (tagName.equals("allowPrint")) flags.setAllowPrint(readBoolean(parser));
                            if (tagName.equals("allowSaveToEncryptedFile")) flags.setAllowSaveToEncryptedFile(readBoolean(parser));
                            if (tagName.equals("allowSaveToNonEncryptedFile")) flags.setAllowSaveToNonEncryptedFile(readBoolean(parser));
                            if (tagName.equals("allowSendToExternalApp")) flags.setAllowSendToExternalApp(readBoolean(parser));
                            if (tagName.equals("allowPaste")) flags.setAllowPaste(readBoolean(parser));
                            if (tagName.equals("allowUpload")) flags.setAllowUpload(readBoolean(parser));
                        }
                        eventType = parser.next();
                    }
                    resource.setFlags(flags);
                } else if (name.equals("usernameField")) {
                    resource.setUsernameField(readText(parser));
                }
                else if (name.equals("authenticationType")) {
                    resource.setAuthenticationType(readText(parser));
                }
                else if (name.equals("parameter")) {
                    KeyValue parameter = null;
                    // A parameter is built from name and value children. If either is missing, its
                    // setter is never called.
                    eventType = parser.nextTag();
                    while (eventType != XmlPullParser.END_TAG) {
                        if (eventType == XmlPullParser.START_TAG) {
                            if (parameter == null) parameter = new KeyValue();
                            final String tagName = parser.getName();
                            if (tagName.equals("name")) {
                                parameter.setKey(readText(parser));
                            } else if (tagName.equals("value")) {
                                parameter.setValue(readText(parser));
                            }
                        }
                        eventType = parser.next();
                    }
                    // Only parameters with at least one child element are added. Repeated
                    // parameter elements each add their own entry.
                    if (parameter != null) resource.getParameters().add(parameter);
                }
            }
            // Moves past the end tag of the child just read, or past the nested block's end tag,
            // toward the next child or the resource's own end tag.
            eventType = parser.next();
        }
        return resource;
    }

    /**
     * Reads a certificate whitelist from the specified parser.
     * @param parser Parser.
     * @return Certificate whitelist, or null if the element has no children.
     * @throws IOException Thrown if an I/O error occurs.
     * @throws XmlPullParserException Thrown if an error occurs parsing the XML.
     */
    private static CertificateWhitelist readCertificateWhitelist(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        CertificateWhitelist certificateWhitelist = null;
        // The whitelist is created on its first child element, so an empty certificateWhitelist
        // gives null.
        int eventType = parser.nextTag();
        while (eventType != XmlPullParser.END_TAG) {
            if (eventType == XmlPullParser.START_TAG) {
                if (certificateWhitelist == null) certificateWhitelist = new CertificateWhitelist();
                final String name = parser.getName();
                if (name.equals("objectIdentifier")) {
                    ObjectIdentifier objectIdentifier = null;
                    // The inner loop reads one objectIdentifier and ends on its end tag. The outer
                    // next() then continues with the following sibling.
                    eventType = parser.nextTag();
                    while (eventType != XmlPullParser.END_TAG) {
                        if (eventType == XmlPullParser.START_TAG) {
                            if (objectIdentifier == null) objectIdentifier = new ObjectIdentifier();
                            final String tagName = parser.getName();
                            if (tagName.equals("name")) {
                                objectIdentifier.setName(readText(parser));
                            } else if (tagName.equals("checksum")) {
                                // Checksums accumulate. Three checksum tags give three entries,
                                // while name and the signing certificate fields keep only their
                                // last value.
                                objectIdentifier.getChecksums().add(readText(parser));
                            }

                            else if (tagName.equals("signingCertThumbprint")) {
                                objectIdentifier.setSigningCertThumbprint(readText(parser));
                            } else if (tagName.equals("signingCertSubjectCN")) {
                                objectIdentifier.setSigningCertSubjectCN(readText(parser));
                            }
                        }
                        eventType = parser.next();
                    }
                    // Object identifiers are kept in document order. An objectIdentifier with no
                    // child elements is not added.
                    if (objectIdentifier != null) certificateWhitelist.getObjectIdentifiers().add(objectIdentifier);
                }
            }
            eventType = parser.next();
        }
        return certificateWhitelist;
    }

    /**
     * Skips the current element.
     * @param parser XmlPullParser.
     * @throws java.io.IOException Thrown if an I/O error occurs.
     * @throws org.xmlpull.v1.XmlPullParserException Thrown if an error occurs parsing the XML.
     */
    private static void skipElement(final XmlPullParser parser) throws IOException, XmlPullParserException
    {
        // The element name is captured before advancing, because after next() the parser reports
        // the name of whichever tag comes next.
        final String name = parser.getName();
        // For an empty element such as a self-closing tag, this first event is already its end
        // tag, so the loop returns at once.
        int eventType = parser.next();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            // Every event inside the element, including text and nested tags, is passed over until
            // an end tag with the same name appears.
            if (eventType == XmlPullParser.END_TAG && parser.getName().equals(name)) {
                // Returning on the end tag leaves the parser where the caller's next() expects it,
                // the same as the read methods.
                return;
            }
            eventType = parser.next();
        }
    }
}
