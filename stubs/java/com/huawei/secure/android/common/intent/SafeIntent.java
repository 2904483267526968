// Stand-in for the maker's secure coding kit (com.huawei.secure.android.common.intent.SafeIntent):
// an Intent copy whose readers never throw on malformed extras (a bad Parcelable, a class that
// cannot be loaded); they log and return the default instead.
package com.huawei.secure.android.common.intent;

import android.content.Intent;
import android.os.Parcelable;
import android.util.Log;

/**
 * An Intent whose getters return the default value instead of throwing.
 */
public class SafeIntent extends Intent {
    private static final String TAG = "SafeIntent";

    /**
     * Copies an intent.
     *
     * @param intent the received intent; null gives an empty intent
     */
    public SafeIntent(Intent intent) {
        super(intent == null ? new Intent() : intent);
    }

    /**
     * Returns the action.
     *
     * @return the action, or null
     */
    @Override
    public String getAction() {
        try {
            return super.getAction();
        } catch (RuntimeException e) {
            Log.w(TAG, "getAction, " + e.getMessage());
            return null;
        }
    }

    /**
     * Reads an int extra.
     *
     * @param name extra name
     * @param defaultValue value when missing or unreadable
     * @return the value
     */
    @Override
    public int getIntExtra(String name, int defaultValue) {
        try {
            return super.getIntExtra(name, defaultValue);
        } catch (RuntimeException e) {
            Log.w(TAG, "getIntExtra " + name + ", " + e.getMessage());
            return defaultValue;
        }
    }

    /**
     * Reads a boolean extra.
     *
     * @param name extra name
     * @param defaultValue value when missing or unreadable
     * @return the value
     */
    @Override
    public boolean getBooleanExtra(String name, boolean defaultValue) {
        try {
            return super.getBooleanExtra(name, defaultValue);
        } catch (RuntimeException e) {
            Log.w(TAG, "getBooleanExtra " + name + ", " + e.getMessage());
            return defaultValue;
        }
    }

    /**
     * Reads a Parcelable extra.
     *
     * @param name extra name
     * @param <T> expected type
     * @return the value, or null when missing or unreadable
     */
    @Override
    @SuppressWarnings("deprecation")
    public <T extends Parcelable> T getParcelableExtra(String name) {
        try {
            return super.getParcelableExtra(name);
        } catch (RuntimeException e) {
            Log.w(TAG, "getParcelableExtra " + name + ", " + e.getMessage());
            return null;
        }
    }
}
