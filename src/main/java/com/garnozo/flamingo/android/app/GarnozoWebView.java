/*
 * A plain WebView whose inherited clearSslPreferences method fulfils SslPreferences.
 */
package com.garnozo.flamingo.android.app;

import android.content.Context;
import android.webkit.WebView;

/**
 * The browser's web view; WebView itself keeps the SSL preferences.
 */
final class GarnozoWebView extends WebView implements SslPreferences {

  GarnozoWebView(Context context) {
    super(context);
  }
}
