/*
 * Sends WebView progress to the progress bar and page icons to the address bar. Runs the page's
 * file chooser and holds one pending callback until a result or a cancel arrives.
 */
package com.garnozo.flamingo.android.app;

import android.content.ActivityNotFoundException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

/**
 * Page progress and icon into the browser's controls, and the file chooser of uploads.
 */
final class ChromeClient extends WebChromeClient {
  final BrowserActivity browser;
  final AddressBar addressBar;
  final ProgressBar progressBar;
  /**
   * At most one callback waits at a time; onFileResult answers it and clears it.
   */
  private ValueCallback<Uri[]> fileCallback;

  ChromeClient(BrowserActivity browser, AddressBar addressBar, ProgressBar progressBar) {
    this.browser = browser;
    this.addressBar = addressBar;
    this.progressBar = progressBar;
  }

  @Override
  public final void onProgressChanged(WebView view, int newProgress) {
    progressBar.setProgress(newProgress);
  }

  @Override
  public final void onReceivedIcon(WebView view, Bitmap icon) {
    addressBar.setIcon(icon);
  }

  /**
   * The chooser's result comes back to BrowserActivity under request code 1, which hands it to
   * onFileResult.
   */
  @Override
  public final boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
      FileChooserParams params) {
    // Answers any earlier pending callback with null before taking the new one, so no callback is
    // left unanswered.
    onFileResult(null);
    fileCallback = callback;
    try {
      browser.startActivityForResult(params.createIntent(), 1);
    } catch (ActivityNotFoundException e) {
      // No app can pick the file, so the callback is dropped and false tells WebView that the
      // chooser was not shown.
      fileCallback = null;
      return false;
    }
    return true;
  }

  /** The chosen file, or null when the user cancelled. */
  final void onFileResult(Uri result) {
    if (fileCallback != null) {
      fileCallback.onReceiveValue(result == null ? null : new Uri[] { result });
      fileCallback = null;
    }
  }
}
