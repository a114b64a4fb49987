/*
 * Handles the only button of the certificate error dialog shown under a strict policy. It closes
 * the dialog and cancels the request; the rejection was already recorded when the dialog was
 * built.
 */
package com.garnozo.flamingo.android.app;

import android.content.DialogInterface;
import android.webkit.SslErrorHandler;

final class CertDismissListener implements DialogInterface.OnClickListener {
  final BrowserWebViewClient webClient;
  final SslErrorHandler errorHandler;

  CertDismissListener(BrowserWebViewClient webClient, SslErrorHandler errorHandler) {
    this.webClient = webClient;
    this.errorHandler = errorHandler;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
    errorHandler.cancel();
  }

}
