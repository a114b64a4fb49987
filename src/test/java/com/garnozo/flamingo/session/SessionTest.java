/*
 * Creates a Session against its own PolicyServer and round-trips a SessionKey on its own.
 * Session.create fetches a server-signed key for the demo policy, adds a client signature and
 * resolves the target URL. SessionKey.parse undoes the server's %-escaping of the policy name.
 */
package com.garnozo.flamingo.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garnozo.stub.PolicyServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

  @Test
  public void createLoadsPolicyAndClientSignsServerKey() throws Exception {
    // A server of its own, on its own port, stopped in finally whether the assertions pass or not.
    PolicyServer server = PolicyServer.start(0, null);
    try {
      String base = server.getBaseUrl();
      LaunchUrl url = new LaunchUrl(base.replace("http://", "qpoq://") + "policies/demo/?targetUrl=http://blocked.example.net/");
      Session session = Session.create(url, Platform.ANDROID, "1.0");

      // Six fields: the server's policy, host, time and nonce, then the server signature, then the
      // client field, which for this Android session starts with $and$. The server's Base64
      // signature holds no colon, so the split is exact.
      String[] fields = session.getFullKey().split(":");
      assertEquals(6, fields.length);
      assertEquals("demo", fields[0]);
      assertTrue(fields[5].startsWith("$and$"));
      assertEquals(session.getUnsignedKey(), String.join(":", fields[0], fields[1], fields[2], fields[3]));
      // a target the policy blocks falls back to the policy's default
      assertEquals(base + "pages/index.html", session.getTargetUrl());
      // checkTimeouts is false for a fresh session and true once invalidate has been called, with
      // no timeout needed.
      assertFalse(session.checkTimeouts());
      session.invalidate();
      assertTrue(session.checkTimeouts());
    } finally {
      server.stop();
    }
  }

  @Test
  public void signedKeyRoundTripsEscapedPolicyName() throws Exception {
    // %3A and %25 decode to : and %, giving a:b%c. toSignedString must escape them again, or the
    // colon would split the name into two fields when the key is parsed back.
    SessionKey key = SessionKey.parse("a%3Ab%25c:host:20260101T120000Z:nonce:c2lnbmF0dXJl");
    assertEquals("a:b%c", key.getPolicy());
    key.setClientType(Platform.ANDROID);
    key.clientSign("c2VjcmV0LXBhc3NwaHJhc2U=");
    SessionKey again = SessionKey.parse(key.toSignedString());
    assertEquals("a:b%c", again.getPolicy());
    assertEquals(key.toSignedString(), again.toSignedString());
    assertEquals("20260101T120000Z", again.getStartTimeString());
  }
}
