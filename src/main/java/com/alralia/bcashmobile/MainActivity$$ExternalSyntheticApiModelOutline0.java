package com.alralia.bcashmobile;

public final class MainActivity$$ExternalSyntheticApiModelOutline0 {

    /**
     * Forwards to checkSelfPermission on the given activity.
     */
    public static int checkPermission(MainActivity mainActivity, String str) {
        return mainActivity.checkSelfPermission(str);
    }

    /**
     * Forwards to the activity's requestPermissions.
     */
    public static void requestPermissions(MainActivity mainActivity, String[] strArr, int i) {
        mainActivity.requestPermissions(strArr, i);
    }
}
