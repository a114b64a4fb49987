/*
 * Handles the dialog choice to replace a running session. It invalidates the existing session
 * first and only then asks LaunchActivity to start a new one from the stored launch URL.
 */
package com.garnozo.flamingo.android.app;

import android.content.DialogInterface;

import com.garnozo.flamingo.session.LaunchUrl;
import com.garnozo.flamingo.session.Session;

final class SessionReplaceListener implements DialogInterface.OnClickListener {
  final LaunchActivity activity;
  final Session session;
  final LaunchUrl launchUrl;


  SessionReplaceListener(LaunchActivity activity, Session session, LaunchUrl launchUrl) {
    super();
    this.activity = activity;
    this.session = session;
    this.launchUrl = launchUrl;
  }


  @Override
  public final void onClick(DialogInterface dialog, int which) {
    LaunchActivity.log.warn("user chose to terminate existing session; terminating and starting new session");
    session.invalidate();
    activity.startSession(launchUrl);
  }

}
