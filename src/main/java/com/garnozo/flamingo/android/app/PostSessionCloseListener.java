/*
 * On a click, opens the timeout activity's postSessionUrl through OpenLinkListener and then
 * finishes that activity, launching the link before finish runs.
 */
package com.garnozo.flamingo.android.app;

import android.view.View;

final class PostSessionCloseListener implements View.OnClickListener {
  final TimeoutMessageActivity activity;

  PostSessionCloseListener(TimeoutMessageActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(View view) {
    new OpenLinkListener(activity, activity.postSessionUrl).onClick(view);
    activity.finish();
  }
}
