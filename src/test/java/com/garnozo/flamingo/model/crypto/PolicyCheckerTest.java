/*
 * Unit tests of PolicyChecker built from small policy XML fragments. The helper wraps a body in a
 * policy element, parses it with PolicyParser and hands the result to PolicyChecker. The tests fix
 * how host rules are chosen, how resource entries decide copy, paste and download permission, and
 * which settings stay unset when absent.
 */
package com.garnozo.flamingo.model.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garnozo.flamingo.policy.PolicyParser;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PolicyCheckerTest {

  private static PolicyChecker policy(String body) throws Exception {
    String xml = "<policy>" + body + "</policy>";
    return new PolicyChecker(PolicyParser.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
  }

  @Test
  public void hostRulesMatchExactThenLongestWildcardElseNetworkAccess() throws Exception {
    PolicyChecker p = policy("<allowNetworkAccess>false</allowNetworkAccess>"
        + "<allowedHost>*.example.org</allowedHost><blockedHost>*.bad.example.org</blockedHost>"
        + "<allowedHost>ok.bad.example.org</allowedHost>");
    assertTrue(p.isAllowed("https://www.example.org/a"));
    assertFalse(p.isAllowed("https://x.bad.example.org/"));
    assertTrue(p.isAllowed("http://ok.bad.example.org:8080/"));
    assertFalse(p.isAllowed("https://unlisted.com/"));
    // A host with no matching rule still yields a rule object, unprotected, rather than null.
    assertFalse(p.findHostRule("unlisted.com").isProtected());

    // A bare * blocks every host without a closer match, even with network access on, while the
    // exact good.com allow beats it. With no host rules at all, network access true lets any host
    // through.
    PolicyChecker open = policy("<allowNetworkAccess>true</allowNetworkAccess><blockedHost>*</blockedHost>"
        + "<allowedHost>good.com</allowedHost>");
    assertFalse(open.isAllowed("https://unlisted.com/"));
    assertTrue(open.isAllowed("https://good.com/"));
    assertTrue(policy("<allowNetworkAccess>true</allowNetworkAccess>").isAllowed("https://unlisted.com/"));
  }

  @Test
  public void resourceCoversByPrefixOrWholeUrlElseHostProtectionDecides() throws Exception {
    // p.com/docs/a.html starts with the partialPath url, so that resource's infoControl decides:
    // copy true, paste false. With partialPath false, only the exact url q.com/page is covered, so
    // q.com/page2 falls back to its host.
    PolicyChecker p = policy("<protectedHost>p.com</protectedHost>"
        + "<resource><url>https://p.com/docs/</url><partialPath>true</partialPath>"
        + "<infoControl><allowCopyToClipboard>true</allowCopyToClipboard><allowPaste>false</allowPaste>"
        + "</infoControl></resource>"
        + "<resource><url>https://q.com/page</url><partialPath>false</partialPath>"
        + "<infoControl><allowSaveToNonEncryptedFile>false</allowSaveToNonEncryptedFile></infoControl></resource>");
    assertTrue(p.isCopyAllowed("https://p.com/docs/a.html"));
    assertFalse(p.isPasteAllowed("https://p.com/docs/a.html"));
    // not covered: the protected host forbids, an unprotected one allows
    assertFalse(p.isCopyAllowed("https://p.com/other"));
    assertTrue(p.isCopyAllowed("https://r.com/other"));
    assertFalse(p.isDownloadAllowed("https://q.com/page"));
    assertTrue(p.isDownloadAllowed("https://q.com/page2"));
  }

  @Test
  public void unsetValuesStayUnset() throws Exception {
    // With only a name set, the timeouts and toolbar logo are null rather than zero or empty,
    // isStrict defaults to true, and no URL counts as a logout URL.
    PolicyChecker p = policy("<name>x</name>");
    assertNull(p.getSessionTimeout());
    assertNull(p.getIdleTimeout());
    assertNull(p.getToolbarLogo());
    assertTrue(p.isStrict());
    assertFalse(p.isLogoutUrl("https://p.com/"));
    assertEquals(Integer.valueOf(60), policy("<idleTimeoutInSeconds>60</idleTimeoutInSeconds>").getIdleTimeout());
  }
}
