/*
 * Gives script a named object that holds no state; the constructor ignores both of its arguments.
 */
package com.garnozo.flamingo.android.app;

import android.content.Context;

/**
 * The object the page's script sees as __GarnozoProtectOnQ. No script calls into it, so it offers
 * no method.
 */
final class ProtectJsInterface {

  ProtectJsInterface(Context context, BrowserActivity browser) {
  }
}
