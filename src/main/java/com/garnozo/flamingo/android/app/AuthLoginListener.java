/*
 * Handles the OK button of the HTTP authentication dialog that
 * BrowserWebViewClient.onReceivedHttpAuthRequest opens. It reads the username and password typed
 * into the inflated dialog view and saves them in the WebView under the host and realm. It then
 * resumes the pending request with them, so a later challenge for the same pair can be answered
 * without asking.
 */
package com.garnozo.flamingo.android.app;

import android.content.DialogInterface;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.EditText;

import com.garnozo.flamingo.android.R;

final class AuthLoginListener implements DialogInterface.OnClickListener {
  final BrowserWebViewClient webClient;
  final View dialogView;
  final WebView webView;
  final String host;
  final String realm;
  final HttpAuthHandler authHandler;

  AuthLoginListener(BrowserWebViewClient webClient, View dialogView, WebView webView, String host, String realm, HttpAuthHandler authHandler) {
    this.webClient = webClient;
    this.dialogView = dialogView;
    this.webView = webView;
    this.host = host;
    this.realm = realm;
    this.authHandler = authHandler;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // Both fields are read only when the button is pressed, so fields left empty pass empty
    // strings to the WebView and the handler.
    String username = ((EditText)this.dialogView.findViewById(R.id.auth_username)).getText().toString();
    String password = ((EditText)this.dialogView.findViewById(R.id.auth_password)).getText().toString();
    this.webView.setHttpAuthUsernamePassword(this.host, this.realm, username, password);
    this.authHandler.proceed(username, password);
  }

}
