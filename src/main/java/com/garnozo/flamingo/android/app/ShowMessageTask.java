/*
 * Shows a message as a long Toast when run, as a Runnable so it can be posted to the activity's UI
 * thread.
 */
package com.garnozo.flamingo.android.app;

import android.app.Activity;
import android.widget.Toast;

final class ShowMessageTask implements Runnable {
  final Activity activity;
  final String message;

  ShowMessageTask(Activity activity, String message) {
    this.activity = activity;
    this.message = message;
  }

  @Override
  public final void run() {
    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
  }
}
