/*
 * Shadows WebIconDatabase.getInstance so every caller under Robolectric gets one shared database
 * whose methods all do nothing. Opening, closing, clearing, requesting, retaining and releasing
 * icons have no effect, and no listener is ever called back.
 */
package com.garnozo.flamingo.android.app;

import android.content.ContentResolver;
import android.webkit.WebIconDatabase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part: Robolectric has no WebView provider to hand out the icon database, so this
 * gives one that holds no icons (pages report their icons through the chrome client).
 */
@Implements(WebIconDatabase.class)
public class ShadowWebIconDatabase {
  /**
   * One instance serves the whole test JVM. It keeps no state, so sharing it carries nothing from
   * one test into the next.
   */
  private static final WebIconDatabase EMPTY = new WebIconDatabase() {
    @Override public void open(String path) { }
    @Override public void close() { }
    @Override public void removeAllIcons() { }
    // The listener is dropped, so code waiting for an icon from here never hears back.
    @Override public void requestIconForPageUrl(String url, IconListener listener) { }
    @Override public void bulkRequestIconForPageUrl(ContentResolver cr, String where, IconListener listener) { }
    @Override public void retainIconForPageUrl(String url) { }
    @Override public void releaseIconForPageUrl(String url) { }
  };

  @Implementation
  public static WebIconDatabase getInstance() {
    return EMPTY;
  }
}
