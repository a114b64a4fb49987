/*
 * Robolectric tests check which events a session's Connection actually sends to the PolicyServer,
 * reading the recorded events through TestApp. Each test first waits for an event that was sent
 * after the one that must be missing, and only then asserts that the missing one never arrived.
 */
package com.garnozo.flamingo.android.app;

import static org.junit.Assert.assertTrue;

import com.garnozo.flamingo.connection.Connection;
import com.garnozo.flamingo.session.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

  @Test
  public void eventWithLoggingOffSendsNothing() throws Exception {
    TestApp.launch(TestApp.launchUrl("demo"));
    Connection connection = ThisApp.getSession().getConnection();
    String uncovered = "http://www.example.com/uncovered";
    String covered = TestApp.page("index.html");

    // Both reports pass blocked=false; only the one for the policy's own page may reach the
    // server.
    connection.reportCopy(uncovered, false);
    connection.reportCopy(covered, false);
    TestApp.awaitEvent("event", "copy", "url", covered, "sessionKey", ThisApp.getSession().getFullKey());
    // Checked after the covered event arrived, so a dropped uncovered event has had the same time
    // to show up.
    assertTrue(TestApp.events("url", uncovered).isEmpty());
  }

  @Test
  public void eventsAfterSessionEndAreDropped() throws Exception {
    TestApp.launch(TestApp.launchUrl("demo"));
    Session ended = ThisApp.getSession();
    String afterEnd = "http://blocked.example.net/after-end";
    // The session is invalidated before the event is recorded, so its connection must drop the
    // event.
    ended.invalidate();
    ended.getConnection().recordBlockedUrl(afterEnd);

    // The fresh session's event acts as a marker that sending works.
    TestApp.launch(TestApp.launchUrl("demo"));
    String later = "http://blocked.example.net/next-session";
    ThisApp.getSession().getConnection().recordBlockedUrl(later);
    TestApp.awaitEvent("event", "blockedUrl", "url", later);
    assertTrue(TestApp.events("url", afterEnd).isEmpty());
  }
}
