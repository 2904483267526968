// Stand-in for the phone maker's framework extras (com.huawei.android.util.NoExtAPIException):
// thrown when an extended platform API is not present on the running system.
package com.huawei.android.util;

/**
 * Thrown by the framework extras when the running system does not offer the extended API that was
 * called. Unchecked, like the platform original.
 */
public class NoExtAPIException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception without a message.
     */
    public NoExtAPIException() {
        super();
    }

    /**
     * Creates the exception with a message.
     *
     * @param message what is missing
     */
    public NoExtAPIException(String message) {
        super(message);
    }
}
