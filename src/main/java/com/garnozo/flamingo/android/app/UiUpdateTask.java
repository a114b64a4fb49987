/*
 * Wraps invalidateOptionsMenu in a Runnable so other threads can post it; the activity then
 * rebuilds its options menu.
 */
package com.garnozo.flamingo.android.app;

import android.app.Activity;

/**
 * Brings the browser's action bar up to date with the page.
 */
final class UiUpdateTask implements Runnable {
  final Activity activity;

  UiUpdateTask(Activity activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    activity.invalidateOptionsMenu();
  }
}
