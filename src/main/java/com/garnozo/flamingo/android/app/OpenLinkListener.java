/*
 * On a click, opens the stored URL with an ACTION_VIEW intent in whatever app handles it;
 * startActivity throws ActivityNotFoundException when no app does.
 */
package com.garnozo.flamingo.android.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

final class OpenLinkListener implements View.OnClickListener {
  final Activity activity;
  final String url;

  OpenLinkListener(Activity activity, String url) {
    this.activity = activity;
    this.url = url;
  }

  @Override
  public final void onClick(View view) {
    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
  }
}
