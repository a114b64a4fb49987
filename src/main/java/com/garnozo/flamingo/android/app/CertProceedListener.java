/*
 * Handles the proceed button of the certificate error dialog. It records the certificate name as
 * accepted and stores the primary error under the request host in certDecisions.
 * onReceivedSslError then lets later errors for that host through when their primary error is not
 * higher, and finally the load continues.
 */
package com.garnozo.flamingo.android.app;

import android.content.DialogInterface;
import android.webkit.SslErrorHandler;

final class CertProceedListener implements DialogInterface.OnClickListener {
  final BrowserWebViewClient webClient;
  final String certName;
  final String host;
  final int primaryError;
  final SslErrorHandler errorHandler;

  CertProceedListener(BrowserWebViewClient webClient, String certName, String host, int primaryError, SslErrorHandler errorHandler) {
    this.webClient = webClient;
    this.certName = certName;
    this.host = host;
    this.primaryError = primaryError;
    this.errorHandler = errorHandler;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    webClient.browser.getSession().getConnection().recordAcceptedCert(this.certName);
    BrowserWebViewClient.log.warn("user chose to allow invalid certificate for host " + this.host);
    webClient.certDecisions.putInt(this.host, this.primaryError);
    errorHandler.proceed();
  }

}
