/*
 * Finishes FatalErrorActivity when the view this listener is attached to is clicked.
 */
package com.garnozo.flamingo.android.app;

import android.view.View;

final class FatalErrorCloseListener implements View.OnClickListener {
  final FatalErrorActivity activity;

  FatalErrorCloseListener(FatalErrorActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(View view) {
    activity.finish();
  }

}
