/*
 * Shared helpers for the Robolectric app tests. The first call to server() starts one PolicyServer
 * for the JVM, and the URL builders use its base address. A test usually builds a launchUrl and
 * passes it to launch, which sets up LaunchActivity with a VIEW intent and polls until another
 * activity starts. It then hands that intent to browser and reaches the page through webView.
 * Logged events are read back from the server and filtered with events, or polled with awaitEvent
 * because they arrive from other threads.
 */
package com.garnozo.flamingo.android.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.garnozo.flamingo.android.R;
import com.garnozo.stub.PolicyServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helpers: the stand-in policy server, and starting the app's activities as Android does.
 */
final class TestApp {
  /**
   * This class never stops the server, so all tests in the JVM share its port and its growing
   * event log.
   */
  private static PolicyServer server;

  /**
   * Synchronized so that two threads arriving at once cannot start two servers. Port 0 lets the OS
   * pick a free port, and a null minimum version means the server never answers with an update
   * redirect.
   */
  static synchronized PolicyServer server() throws IOException {
    if (server == null) {
      server = PolicyServer.start(0, null);
    }
    return server;
  }

  /** The launch URL of a policy on the stand-in server, e.g. qpoq://host:port/policies/demo/ */
  static String launchUrl(String policy) throws IOException {
    return server().getBaseUrl().replace("http://", "qpoq://") + "policies/" + policy + "/";
  }

  static String page(String name) throws IOException {
    return server().getBaseUrl() + "pages/" + name;
  }

  /** Hands the URL to LaunchActivity as a VIEW intent and returns the activity it starts next. */
  static Intent launch(String url) throws InterruptedException {
    Robolectric.buildActivity(LaunchActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup();
    return nextStartedActivity();
  }

  static Intent nextStartedActivity() throws InterruptedException {
    // Runs up to 500 rounds 20 ms apart, about 10 s. Each round idles the main looper so posted
    // work runs, since the next activity may be started from work that finishes later.
    for (int i = 0; i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      // getNextStartedActivity removes the intent it returns, so each started activity is seen
      // once.
      Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
      if (next != null) {
        return next;
      }
      Thread.sleep(20);
    }
    throw new AssertionError("no activity was started");
  }

  static BrowserActivity browser(Intent intent) {
    return Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
  }

  static WebView webView(BrowserActivity browser) {
    // Assumes the WebView is the first child of webview_frame; any other child makes this cast
    // throw.
    return (WebView) ((FrameLayout) browser.findViewById(R.id.webview_frame)).getChildAt(0);
  }

  /** The events the logging URL received whose parameters include all the given name/value pairs. */
  static List<Map<String, String>> events(String... pairs) throws IOException {
    List<Map<String, String>> found = new ArrayList<>();
    // Pairs alternate name and value: events("a","1","b","2") keeps events where a is 1 and b is
    // 2. An event lacking a name never matches, an odd count of pairs throws, and no pairs returns
    // every event.
    outer:
    for (Map<String, String> e : server().getEvents()) {
      for (int i = 0; i < pairs.length; i += 2) {
        if (!pairs[i + 1].equals(e.get(pairs[i]))) continue outer;
      }
      found.add(e);
    }
    return found;
  }

  /** Waits up to 5 s for such an event: reports are sent on another thread. */
  static void awaitEvent(String... pairs) throws Exception {
    // 250 rounds of 20 ms make the 5 s. On failure, the message lists every event that did arrive.
    for (int i = 0; i < 250 && events(pairs).isEmpty(); i++) {
      Thread.sleep(20);
    }
    if (events(pairs).isEmpty()) {
      throw new AssertionError("no such event in " + server().getEvents());
    }
  }
}
