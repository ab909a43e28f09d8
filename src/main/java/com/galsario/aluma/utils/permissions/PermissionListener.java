/*
 * Callback the permission helpers call when nothing needs to be requested, so the caller can go
 * on.
 */
package com.galsario.aluma.utils.permissions;

public interface PermissionListener {
    void continueWork();
}
