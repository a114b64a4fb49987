/*
 * Finishes the SimpleMessageActivity it was built with when its view is clicked.
 */
package com.garnozo.flamingo.android.app;

import android.view.View;

final class SimpleMessageCloseListener implements View.OnClickListener {
  final SimpleMessageActivity activity;

  SimpleMessageCloseListener(SimpleMessageActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(View view) {
    activity.finish();
  }
}
