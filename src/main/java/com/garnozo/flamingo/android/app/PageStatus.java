/*
 * The two load states; AddressBar shows stop while LOADING and refresh otherwise.
 */
package com.garnozo.flamingo.android.app;

enum PageStatus {
  LOADING,
  LOADED,
}
