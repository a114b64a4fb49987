/*
 * Lets the browser clear certificate decisions through an interface that GarnozoWebView fulfils.
 */
package com.garnozo.flamingo.android.app;

/**
 * Holds the user's certificate-error decisions; cleared after each page.
 */
interface SslPreferences {
  void clearSslPreferences();
}
