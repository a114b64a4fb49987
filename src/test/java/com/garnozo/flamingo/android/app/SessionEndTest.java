/*
 * Robolectric tests end a demo session four ways: idle timeout, session timeout, the logout URL
 * and the end-session menu. Each checks that ThisApp's session is cleared, the browser finishes
 * and the policy's logout page is opened. The timeouts are forced by back-dating private Session
 * and SessionKey fields through reflection instead of waiting, so these tests depend on those
 * field names and types. assertLandingOpened consumes the next started activity, so it must run
 * after the step that opens the page.
 */
package com.garnozo.flamingo.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.garnozo.flamingo.android.R;
import com.garnozo.flamingo.session.Session;
import com.garnozo.flamingo.session.SessionKey;

import java.lang.reflect.Field;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionEndTest {

  /**
   * Reads a private field by reflection; throws NoSuchFieldException if the field is renamed.
   */
  private static Object field(Class<?> cls, String name, Object owner) throws Exception {
    Field field = cls.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }

  /** The browser's timeout checker, about once a second, finds the session idle and ends it. */
  @Test
  public void idleTimeoutShowsTimeoutScreenWhoseCloseOpensPostSessionUrl() throws Exception {
    BrowserActivity browser = TestApp.browser(TestApp.launch(TestApp.launchUrl("demo")));
    Field lastActivity = Session.class.getDeclaredField("lastActivityTime");
    lastActivity.setAccessible(true);
    // 601,000 ms is 601 s, one second past ten minutes, so the next check finds the session idle.
    lastActivity.setLong(ThisApp.getSession(), System.currentTimeMillis() - 601_000);

    Intent next = TestApp.nextStartedActivity();
    assertEquals(TimeoutMessageActivity.class.getName(), next.getComponent().getClassName());
    assertEquals(browser.getString(R.string.idle_timeout_title), next.getStringExtra("title"));
    assertEquals(browser.getString(R.string.idle_timeout_message), next.getStringExtra("body"));
    assertEquals(TestApp.page("logout.html"), next.getStringExtra("postSessionUrl"));
    // The browser finishes and ThisApp's session is cleared without any call from the test.
    assertTrue(browser.isFinishing());
    assertNull(ThisApp.getSession());

    Activity screen = Robolectric.buildActivity(TimeoutMessageActivity.class, next).setup().get();
    // Close opens the post-session URL outside the app and finishes the timeout screen.
    screen.findViewById(R.id.simple_message_close_button).performClick();
    assertLandingOpened();
    assertTrue(screen.isFinishing());
  }

  @Test
  public void sessionTimeoutShowsSessionTimeoutScreen() throws Exception {
    BrowserActivity browser = TestApp.browser(TestApp.launch(TestApp.launchUrl("demo")));
    // The start-time Calendar is changed in place, moved back 3601 s (one second past an hour), so
    // the session sees its key as too old.
    Object key = field(Session.class, "sessionKey", ThisApp.getSession());
    ((Calendar) field(SessionKey.class, "startTime", key)).add(Calendar.SECOND, -3601);

    // Called directly; true means a timeout was found and the session ended.
    assertTrue(browser.checkSessionTimeouts());
    Intent next = TestApp.nextStartedActivity();
    assertEquals(browser.getString(R.string.session_timeout_message), next.getStringExtra("body"));
    assertNull(ThisApp.getSession());
  }

  @Test
  public void logoutUrlEndsSession() throws Exception {
    BrowserActivity browser = TestApp.browser(TestApp.launch(TestApp.launchUrl("demo")));
    WebView webView = TestApp.webView(browser);
    String logout = TestApp.page("logout.html");

    // The logout URL is refused by the WebView and ends the session through work posted to the
    // main looper, hence the idle.
    assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, logout));
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(ThisApp.getSession());
    assertLandingOpened();
    assertTrue(browser.isFinishing());
  }

  @Test
  public void endSessionMenuEndsSession() throws Exception {
    BrowserActivity browser = TestApp.browser(TestApp.launch(TestApp.launchUrl("demo")));
    Session session = ThisApp.getSession();

    // clickMenuItem returns true only when the menu item was handled.
    assertTrue(shadowOf(browser).clickMenuItem(R.id.end_session_menu_id));
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(ThisApp.getSession());
    // The old Session object's key is also cleared, not just ThisApp's reference to it.
    assertNull(session.getFullKey());
    assertLandingOpened();
    assertTrue(browser.isFinishing());
  }

  /** The policy's beforeLogoutURL opened in the user's browser. */
  private static void assertLandingOpened() throws Exception {
    // Every ending path in this file opens the same logout.html page.
    Intent view = TestApp.nextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(TestApp.page("logout.html"), view.getDataString());
  }
}
