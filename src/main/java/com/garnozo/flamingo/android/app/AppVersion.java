/*
 * Looks up the version name of the package that holds BrowserActivity, resolving the component
 * through the application context, and returns null when the package manager cannot find that
 * package.
 */
package com.garnozo.flamingo.android.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Returns the version name of this application (may return null, if unknown).
 */

public final class AppVersion {
  
  public static String getVersionName(Context context) {
    String versionName = null;

    try {
      Context appContext = context.getApplicationContext();
      
      ComponentName componentName = new ComponentName(appContext, BrowserActivity.class);
      PackageManager packageManager = context.getPackageManager();
      PackageInfo packageInfo = packageManager.getPackageInfo(componentName.getPackageName(), 0);
      versionName = packageInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
    }

    // Stays null when the lookup throws NameNotFoundException, so callers must handle a missing
    // version.
    return versionName;
  }
}
