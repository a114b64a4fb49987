/*
 * Handles the Cancel button of the HTTP authentication dialog opened by BrowserWebViewClient,
 * cancelling the pending request so no credentials are sent.
 */
package com.garnozo.flamingo.android.app;

import android.content.DialogInterface;
import android.webkit.HttpAuthHandler;

final class CancelAuthListener implements DialogInterface.OnClickListener {
  final BrowserWebViewClient webClient;
  final HttpAuthHandler authHandler;

  CancelAuthListener(BrowserWebViewClient webClient, HttpAuthHandler authHandler) {
    this.webClient = webClient;
    this.authHandler = authHandler;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    authHandler.cancel();
  }

}
