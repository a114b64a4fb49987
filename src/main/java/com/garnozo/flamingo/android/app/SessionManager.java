/*
 * Wraps BrowserActivity.exitSession so any thread can end the session; runOnUiThread runs it at
 * once on the UI thread and posts it from any other thread.
 */
package com.garnozo.flamingo.android.app;

/**
 * Ends the browser's session on the UI thread, from whichever thread asks.
 */
final class SessionManager {
  final BrowserActivity browser;

  SessionManager(BrowserActivity browser) {
    this.browser = browser;
  }

  void exitSession(final ExitReason reason) {
    browser.runOnUiThread(() -> browser.exitSession(reason));
  }
}
