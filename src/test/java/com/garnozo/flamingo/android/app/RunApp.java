/*
 * Starts the PolicyServer and runs one launch through LaunchActivity, or opens WelcomeActivity
 * directly when the launch URL is empty. It then builds each screen that gets started and prints a
 * line describing it. show recurses along in-app activities until a screen starts nothing or hands
 * off to another app. The server is stopped in finally, so its port is freed even when a step
 * throws.
 */
package com.garnozo.flamingo.android.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.garnozo.flamingo.android.R;
import com.garnozo.stub.PolicyServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does Android's part (Robolectric plays it) and no more. Starts the stand-in policy
 * server (port: -Dstub.port, default 8080), hands the launch URL (-DlaunchUrl, default the demo
 * policy on the stand-in; empty: the launcher's welcome screen) to LaunchActivity as a VIEW intent,
 * lets the launch run and prints what the user sees next. Run: mvn -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

  @Test
  public void run() throws Exception {
    // If stub.minVersion is unset, null is passed as the second argument.
    PolicyServer server = PolicyServer.start(Integer.getInteger("stub.port", 8080), System.getProperty("stub.minVersion"));
    try {
      String launchUrl = System.getProperty("launchUrl",
          server.getBaseUrl().replace("http://", "qpoq://") + "policies/demo/");
      Intent next;
      if (launchUrl.isEmpty()) {
        // An empty URL skips the launch and opens the welcome screen with ACTION_MAIN.
        next = new Intent(Intent.ACTION_MAIN).setClass(org.robolectric.RuntimeEnvironment.getApplication(), WelcomeActivity.class);
      } else {
        System.out.println("launch URL: " + launchUrl);
        Robolectric.buildActivity(LaunchActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(launchUrl))).setup();
        next = TestApp.nextStartedActivity();
      }
      show(next);
    } finally {
      server.stop();
    }
  }

  private static void show(Intent next) throws Exception {
    // An intent with no component targets another app, for example an update page, so it is
    // printed instead of built.
    if (next.getComponent() == null) {
      System.out.println("opens in another app: " + next.getAction() + " " + next.getData());
      return;
    }
    // asSubclass throws if the named class is not an Activity.
    Class<?> screen = Class.forName(next.getComponent().getClassName());
    Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class), next).setup().get();
    if (activity instanceof BrowserActivity) {
      System.out.println("browser loads: " + shadowOf(TestApp.webView((BrowserActivity) activity)).getLastLoadedUrl());
      System.out.println("session: " + ThisApp.getSession().getUnsignedKey());
    } else if (activity instanceof FatalErrorActivity) {
      System.out.println("error screen: " + text(activity, R.id.fatal_error_description) + " "
          + text(activity, R.id.fatal_error_details) + " " + text(activity, R.id.fatal_error_details_extra_text));
    } else if (activity instanceof WelcomeActivity && activity.findViewById(R.id.welcome_link) != null) {
      System.out.println("welcome screen: " + text(activity, R.id.welcome_product_name) + " "
          + text(activity, R.id.welcome_link));
    } else if (activity instanceof WelcomeActivity) {
      System.out.println("first-launch screen: " + activity.getString(R.string.first_launch_message));
    } else {
      System.out.println("screen: " + screen.getSimpleName());
    }
    // Peeking first leaves intents without a component in the queue; only in-app screens are taken
    // and followed recursively.
    Intent after = shadowOf(activity).peekNextStartedActivity();
    if (after != null && after.getComponent() != null) {
      show(shadowOf(activity).getNextStartedActivity());
    }
  }

  /**
   * Throws ClassCastException if the view is not a TextView, or NullPointerException if the id is
   * missing.
   */
  private static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }
}
