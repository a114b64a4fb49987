/*
 * Negative-button handler of the conflicting-session dialog. It keeps the running session and
 * reopens it through restoreSession with no target URL, which also finishes the launch activity.
 */
package com.garnozo.flamingo.android.app;

import android.content.DialogInterface;

final class KeepSessionClickListener implements DialogInterface.OnClickListener {
  
  final LaunchActivity launchActivity;
  
  KeepSessionClickListener(LaunchActivity launchActivity) {
    this.launchActivity = launchActivity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    LaunchActivity.log.warn("user chose to keep their existing session; bringing to top");
    launchActivity.restoreSession(null);
  }
}
