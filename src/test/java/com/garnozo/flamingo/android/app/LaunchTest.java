package com.garnozo.flamingo.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.garnozo.flamingo.session.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

  @Test
  public void launchOpensBrowserOnAllowedTarget() throws Exception {
    String target = TestApp.page("secret.html");
    Intent next = TestApp.launch(TestApp.launchUrl("demo") + "?targetUrl=" + target);

    assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
    Session session = ThisApp.getSession();
    assertNotNull(session);
    assertTrue(session.getFullKey().startsWith("demo:"));
    BrowserActivity browser = TestApp.browser(next);
    assertEquals(target, shadowOf(TestApp.webView(browser)).getLastLoadedUrl());
  }
}
