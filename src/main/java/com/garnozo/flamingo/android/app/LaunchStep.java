/*
 * Launch stages that LaunchTask publishes to change its progress message.
 */
package com.garnozo.flamingo.android.app;

enum LaunchStep {
    CHECKING_VERSION,
    NEW_VERSION_AVAILABLE,
    LOADING_POLICY,
    LAUNCHING_BROWSER,
  }
