/*
 * Robolectric tests run LaunchActivity on different launch URLs and follow the intent it starts.
 * The outcomes checked are the browser at the requested target, the fatal-error screen with a
 * specific message, an update page opened by another app, and the replace-session dialog when a
 * session is already running. TestApp.launch runs one launch and returns the started intent.
 * fatalError builds the error screen from that intent and reads its details text, and text formats
 * the expected resource string, so the comparisons follow the app's own strings. ThisApp's session
 * is checked afterwards to see whether one was created, kept or replaced.
 */
package com.garnozo.flamingo.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.garnozo.flamingo.android.R;
import com.garnozo.flamingo.session.Session;
import com.garnozo.stub.PolicyServer;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

  @Test
  public void launchOpensBrowserOnAllowedTarget() throws Exception {
    String target = TestApp.page("secret.html");
    // The targetUrl query parameter chooses the first page the browser loads.
    Intent next = TestApp.launch(TestApp.launchUrl("demo") + "?targetUrl=" + target);

    assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
    Session session = ThisApp.getSession();
    assertNotNull(session);
    // The full key begins with the policy name and a colon.
    assertTrue(session.getFullKey().startsWith("demo:"));
    BrowserActivity browser = TestApp.browser(next);
    assertEquals(target, shadowOf(TestApp.webView(browser)).getLastLoadedUrl());
  }

  @Test
  public void malformedLaunchUrlShowsInvalidUrlError() throws Exception {
    String url = "qpoq://host/onlyone";
    // given as the launchUrl extra, which takes precedence over the intent's data
    Robolectric.buildActivity(LaunchActivity.class, new Intent().putExtra("launchUrl", url)).setup();
    // The expected message includes the rejected URL.
    assertEquals(text(R.string.error_init_invalidLaunchUrl, url), fatalError(TestApp.nextStartedActivity()));
  }

  @Test
  public void unreachableServerShowsCannotConnectError() throws Exception {
    int port;
    // A free port is bound and closed straight away, so nothing is listening on it when the launch
    // connects.
    try (ServerSocket closed = new ServerSocket(0)) {
      port = closed.getLocalPort();
    }
    Intent next = TestApp.launch("qpoq://127.0.0.1:" + port + "/policies/demo/");
    // The message names only the host, not the port.
    assertEquals(text(R.string.error_init_cannotConnectToPolicyServer, "127.0.0.1"), fatalError(next));
  }

  @Test
  public void httpErrorStatusShowsServerError() throws Exception {
    Intent next = TestApp.launch(TestApp.launchUrl("nosuchpolicy"));
    // The PolicyServer answers an unknown policy with 404 Not Found; the message shows both the
    // code and the reason, and no session is created.
    assertEquals(text(R.string.error_init_policyServerErrorResponse, 404, "Not Found"), fatalError(next));
    assertNull(ThisApp.getSession());
  }

  @Test
  public void rootedDeviceIsRefusedByBlockingPolicy() throws Exception {
    // Build tags of "test-keys" make the device look rooted.
    ShadowBuild.setTags("test-keys");
    Intent next = TestApp.launch(TestApp.launchUrl("strict") + "?poqsck=letmein");
    assertEquals(text(R.string.error_init_rootedDevice), fatalError(next));
    assertNull(ThisApp.getSession());
  }

  @Test
  public void versionRedirectOpensUpdateUrlInsteadOfBrowser() throws Exception {
    // The server is started with a minimum version of "99", which leads this launch to redirect to
    // the update page.
    PolicyServer old = PolicyServer.start(0, "99");
    try {
      LaunchActivity launch = start(old.getBaseUrl().replace("http://", "qpoq://") + "policies/demo/");
      Intent next = TestApp.nextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, next.getAction());
      // The update page is opened with ACTION_VIEW on its URL, not in the app's own browser.
      assertEquals(old.getBaseUrl() + "pages/update.html", next.getDataString());
      // The launch finishes asynchronously, so the loop idles the main looper and sleeps for up to
      // 500 × 20 ms = 10 s before the assertion below.
      for (int i = 0; i < 500 && !launch.isFinishing(); i++) {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
      }
      assertTrue(launch.isFinishing());
      // Nothing else is started after the update intent.
      assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
      assertNull(ThisApp.getSession());
    } finally {
      old.stop();
    }
  }

  @Test
  public void relaunchOfRunningPolicyReopensBrowserAtNewTarget() throws Exception {
    TestApp.launch(TestApp.launchUrl("demo"));
    Session session = ThisApp.getSession();
    String target = TestApp.page("secret.html");
    // Launching the same policy while its session runs reopens the browser with targetUrl
    // forwarded, newSession false and the same Session instance.
    Intent next = TestApp.launch(TestApp.launchUrl("demo") + "?targetUrl=" + target);
    assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
    assertEquals(target, next.getStringExtra("targetUrl"));
    assertFalse(next.getBooleanExtra("newSession", false));
    assertSame(session, ThisApp.getSession());
  }

  @Test
  public void replacingRunningSessionStartsOtherPolicy() throws Exception {
    TestApp.launch(TestApp.launchUrl("demo"));
    Session old = ThisApp.getSession();
    // Positive ends the demo session (its full key becomes null) and starts the strict one, with
    // newSession set.
    replaceDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Intent next = TestApp.nextStartedActivity();
    assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
    assertTrue(next.getBooleanExtra("newSession", false));
    assertTrue(ThisApp.getSession().getFullKey().startsWith("strict:"));
    assertNull(old.getFullKey());
  }

  @Test
  public void keepingRunningSessionReopensBrowser() throws Exception {
    TestApp.launch(TestApp.launchUrl("demo"));
    Session old = ThisApp.getSession();
    // Negative keeps the demo session and reopens the browser with neither extra.
    replaceDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    Intent next = TestApp.nextStartedActivity();
    assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
    assertFalse(next.hasExtra("targetUrl") || next.hasExtra("newSession"));
    assertSame(old, ThisApp.getSession());
    assertNotNull(old.getFullKey());
  }

  /**
   * Launches the strict policy while a session is running and returns the existing-session dialog,
   * which must be showing with its title.
   */
  private static AlertDialog replaceDialog() throws Exception {
    start(TestApp.launchUrl("strict") + "?poqsck=letmein");
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    assertEquals(text(R.string.existing_session_title), shadowOf(dialog).getTitle().toString());
    return dialog;
  }

  private static LaunchActivity start(String url) {
    // Delivered as a VIEW intent on the URL, the way a link would arrive.
    Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    return Robolectric.buildActivity(LaunchActivity.class, view).setup().get();
  }

  /** The details the FatalErrorActivity started by the launch shows. */
  private static String fatalError(Intent next) {
    // Fails unless the launch ended on the fatal-error screen.
    assertEquals(FatalErrorActivity.class.getName(), next.getComponent().getClassName());
    FatalErrorActivity screen = Robolectric.buildActivity(FatalErrorActivity.class, next).setup().get();
    return ((TextView) screen.findViewById(R.id.fatal_error_details)).getText().toString();
  }

  private static String text(int id, Object... args) {
    // Uses the same resource formatting as the app, so the expected and displayed texts match
    // exactly.
    return RuntimeEnvironment.getApplication().getString(id, args);
  }
}
