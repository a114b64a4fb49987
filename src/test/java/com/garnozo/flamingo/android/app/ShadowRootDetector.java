/*
 * Under Robolectric, every call to RootDetector.hasSuBinary returns false; RootDetector methods
 * not marked @Implementation are left to their own code.
 */
package com.garnozo.flamingo.android.app;

import com.garnozo.util.RootDetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part: "which su" runs on the machine that plays the device, whose su is not the
 * device's. The emulated device has no su binary; its build tags still decide as on a device.
 */
@Implements(RootDetector.class)
public class ShadowRootDetector {

  @Implementation
  protected static boolean hasSuBinary() {
    return false;
  }
}
