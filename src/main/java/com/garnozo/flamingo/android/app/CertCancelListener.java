/*
 * Handles the cancel button of the non-strict certificate error dialog. It records the
 * certificate's common name as rejected, then cancels the request. It adds nothing to
 * certDecisions, so the next error for that host prompts again.
 */
package com.garnozo.flamingo.android.app;

import android.content.DialogInterface;
import android.webkit.SslErrorHandler;

final class CertCancelListener implements DialogInterface.OnClickListener {
  final BrowserWebViewClient webClient;
  final String certHost;
  final SslErrorHandler errorHandler;

  CertCancelListener(BrowserWebViewClient webClient, String certHost, SslErrorHandler errorHandler) {
    this.webClient = webClient;
    this.certHost = certHost;
    this.errorHandler = errorHandler;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    webClient.browser.getSession().getConnection().recordRejectedCert(this.certHost);
    errorHandler.cancel();
  }

}
