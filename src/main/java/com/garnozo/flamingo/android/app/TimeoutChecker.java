/*
 * Polls BrowserActivity.checkSessionTimeouts from its own thread and stops when that call returns
 * true, when cancel is called, or when the thread is interrupted.
 */
package com.garnozo.flamingo.android.app;

/**
 * Checks the session's timeouts about once a second until cancelled or the session has ended.
 */
final class TimeoutChecker implements Runnable {
  final BrowserActivity browser;
  /**
   * Volatile, so a cancel from another thread is seen by the loop.
   */
  private volatile boolean cancelled = false;

  TimeoutChecker(BrowserActivity browser) {
    this.browser = browser;
  }

  void cancel() {
    cancelled = true;
  }

  @Override
  public final void run() {
    while (!cancelled) {
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        return;
      }
      // Checked again after the sleep, so a cancel made during the sleep skips the timeout check.
      if (!cancelled && browser.checkSessionTimeouts()) {
        return;
      }
    }
  }
}
