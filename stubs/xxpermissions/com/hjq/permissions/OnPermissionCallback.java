/*
 * Stand-in for the XXPermissions library (com.hjq.permissions), which no registry here serves:
 * only the members FeedbackActivity calls. See XXPermissions.
 */
package com.hjq.permissions;

import java.util.List;

/**
 * Outcome of a permission request: the granted ones (allGranted when none was refused), then the
 * refused ones (doNotAskAgain when the system will no longer ask for one of them).
 */
public interface OnPermissionCallback {

    void onGranted(List<String> permissions, boolean allGranted);

    default void onDenied(List<String> permissions, boolean doNotAskAgain) {
    }
}
