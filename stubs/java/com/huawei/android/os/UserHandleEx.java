// Stand-in for the phone maker's framework extras (com.huawei.android.os.UserHandleEx): the
// Android user id of the calling process.
package com.huawei.android.os;

import android.os.Process;

/**
 * User helpers.
 */
public class UserHandleEx {
    /**
     * Number of uids reserved for each Android user (android.os.UserHandle.PER_USER_RANGE).
     */
    public static final int PER_USER_RANGE = 100000;

    private UserHandleEx() {
    }

    /**
     * Returns the id of the Android user this process runs as.
     *
     * @return user id, 0 for the owner
     */
    public static int myUserId() {
        return Process.myUid() / PER_USER_RANGE;
    }
}
