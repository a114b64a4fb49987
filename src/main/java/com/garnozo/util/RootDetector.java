/*
 * Reports whether an Android device looks rooted by checking three signs in turn: test-keys in the
 * build tags, a Superuser.apk under /system/app, and a su binary found by running "which su". The
 * first sign found decides the result, later checks are skipped, and each outcome is logged at
 * debug level.
 */
package com.garnozo.util;

import android.os.Build;

import com.garnozo.common.Logger;
import com.garnozo.common.LoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Detects if a device is rooted.
 */
public final class RootDetector {

    private static final Logger LOG = LoggerFactory.getLogger("Garnozo.RootDetect");

    /**
     * Checks if a device is rooted.
     *
     * @return <code>true</code> if the device is rooted, <code>false</code> otherwise.
     */
    public static boolean isDeviceRooted() {
        final boolean result;
        // Build.TAGS may be null, so it is checked before contains is called.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            LOG.debug("device build tags include test-keys; ==> rooted");
            result = true;
        } else {
            if (hasSuperuserApk()) {
                LOG.debug("superuser apk found; ==> rooted");
                result = true;
            } else if (hasSuBinary()) {
                LOG.debug("su is available; ==> rooted");
                result = true;
            } else {
                LOG.debug("device does not appear to be rooted");
                result = false;
            }
        }
        return result;
    }

    private static boolean hasSuperuserApk() {
        boolean result;
        try {
            result = new File("/system/app/Superuser.apk").exists();
        } catch (Exception e) {
            LOG.debugWithThrowable("error looking for file /system/app/Superuser.apk", e);
            result = false;
        }
        return result;
    }

    private static boolean hasSuBinary() {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("which su");
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = in.readLine();
            // Only the first line of output is read; no output means su was not found on the path.
            if (line == null || line.length() <= 0) {
                return false;
            }
            LOG.debug("output of 'which su' ==> " + line);
            return true;
        } catch (Exception ignored) {
            return false;
        } finally {
            // Ends the process and closes its streams.
            if (process != null) {
                process.destroy();
            }
        }
    }
}
