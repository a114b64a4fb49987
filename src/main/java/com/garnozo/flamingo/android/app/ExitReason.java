/*
 * Why a browser session ends: the user, the system, an idle or total timeout, or a logout URL.
 */
package com.garnozo.flamingo.android.app;

/**
 * Why a browser session ends.
 */
enum ExitReason {
  USER_INITIATED,
  OS_INITIATED,
  IDLE_TIMEOUT,
  SESSION_TIMEOUT,
  LOGOUT_URL,
}
