/*
 * What the user asks of the address bar: submit a typed URL, refresh the page, or stop loading.
 */
package com.garnozo.flamingo.android.app;

enum AddressBarEvent {
  URL_TYPED,
  REFRESH_REQUESTED,
  CANCEL_REQUESTED,
}
