/*
 * Receives the current page's URL, load status and icon; AddressBar implements it.
 */
package com.garnozo.flamingo.android.app;

import android.graphics.Bitmap;

/**
 * Shows the state of the current page.
 */
interface PageState {
  void setUrl(String url);

  void setStatus(PageStatus status);

  void setIcon(Bitmap icon);
}
