package com.huawei.norvovel.fragments;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.ui.ActionBarController;
import app.util.LogUtil;

/**
 * Base of the pages shown by MainActivity. It keeps the host activity and a controller of the
 * host's action bar, both set in onAttach so that they are ready when a page's onCreate sets up
 * its action bar. The pages use different names for the same two objects.
 */
public class BaseFragment extends Fragment {
    private static final String TAG = LogUtil.buildTag("BaseFragment");

    /**
     * The host activity; null until attached, or if the host is not a FragmentActivity.
     */
    public FragmentActivity activity;

    /**
     * The same host activity as {@link #activity}.
     */
    public FragmentActivity mActivity;

    /**
     * Controller of the host's action bar; null until attached.
     */
    public ActionBarController actionBar;

    /**
     * The same controller as {@link #actionBar}.
     */
    public ActionBarController actionBarController;

    /**
     * The same controller as {@link #actionBar}.
     */
    public ActionBarController mActionBar;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentActivity) {
            activity = (FragmentActivity) context;
            mActivity = activity;
            // Each page gets its own title bar view in the shared action bar.
            actionBar = new ActionBarController(activity);
            actionBarController = actionBar;
            mActionBar = actionBar;
        } else {
            LogUtil.warn(TAG, () -> "onAttach, host is not a FragmentActivity");
        }
    }
}
