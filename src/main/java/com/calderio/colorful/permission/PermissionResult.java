package com.calderio.colorful.permission;

/**
 * Outcome of a PermissionReq request.
 */
public interface PermissionResult {
    /**
     * One of these two is called for each request that gets an answer.
     */
    void onGranted();
    void onDenied();
}
