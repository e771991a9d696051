/*
 * Thin pass-throughs to MainActivity's own runtime-permission check and request, so that both go
 * through one class.
 */
package com.alralia.bcashmobile;

public final class Permissions {

    /**
     * Forwards to checkSelfPermission on the given activity.
     */
    public static int checkPermission(MainActivity mainActivity, String permission) {
        return mainActivity.checkSelfPermission(permission);
    }

    /**
     * Forwards to the activity's requestPermissions.
     */
    public static void requestPermissions(MainActivity mainActivity, String[] permissions, int requestCode) {
        mainActivity.requestPermissions(permissions, requestCode);
    }
}
