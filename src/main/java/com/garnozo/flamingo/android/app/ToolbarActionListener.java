/*
 * Receives each address bar event along with the bar, whose getText holds any typed URL.
 */
package com.garnozo.flamingo.android.app;

interface ToolbarActionListener {
  void onToolbarAction(AddressBarEvent event, AddressBar bar);
}
