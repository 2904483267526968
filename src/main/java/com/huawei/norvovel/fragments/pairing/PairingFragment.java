/*
 * Shows the pairing-in-progress screen: a frame animation over a half-screen holder, a bold title
 * below Android 10, a notice text, and a cancel button that is hidden and whose action is empty. A
 * pairing video is also prepared but kept gone; it is started on each resume and suspended in
 * onDestroy.
 */
package com.huawei.norvovel.fragments.pairing;

import android.annotation.SuppressLint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.Nullable;

import app.util.LogUtil;
import app.util.StringUtils;

import com.huawei.norvovel.R;
import com.huawei.norvovel.fragments.BaseFragment;

@SuppressLint("ValidFragment")
public class PairingFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = LogUtil.buildTag("PairingFragment");
    /**
     * Assigned in onCreateView and null before that; onResume and onDestroy check for null.
     */
    private VideoView mVideoView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.info(TAG, () -> "enter onCreate");
        setupActionBar();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (inflater == null || container == null) {
            return null;
        }
        LogUtil.info(TAG, () -> "enter onCreateView");
        View rootView = inflater.inflate(R.layout.activity_main_ui_pairing, container, false);
        mVideoView = rootView.findViewById(R.id.video_view);
        // Places the video surface above the window so the window's content does not cover it.
        mVideoView.setZOrderOnTop(true);
        FrameLayout backgroundView = rootView.findViewById(R.id.image_pairing_holder);
        StringUtils.setViewHalfOfScreen(mActivity, backgroundView);
        StringUtils.startVideo(mActivity, mVideoView, R.raw.pairing, true);
        // The video is prepared but hidden at once; the frame animation below takes its place on
        // screen.
        mVideoView.setVisibility(View.GONE);

        ImageView backgoundAnimation = rootView.findViewById(R.id.image_pairing);
        backgoundAnimation.setVisibility(View.VISIBLE);
        backgoundAnimation.setImageResource(R.drawable.pairing_animation);
        // Only an animation-list resource gives an AnimationDrawable, so the check avoids a
        // ClassCastException for any other drawable type; the frames have to be started here,
        // because an AnimationDrawable does not run by itself.
        if (backgoundAnimation.getDrawable() instanceof AnimationDrawable) {
            AnimationDrawable animationDrawable = (AnimationDrawable) backgoundAnimation.getDrawable();
            animationDrawable.start();
        }
        // Below Android 10 the title is emboldened by thickening the glyphs in the paint.
        if (!StringUtils.isAndroid10OrAbove()) {
            TextView pairingDescription = rootView.findViewById(R.id.pairing);
            pairingDescription.getPaint().setFakeBoldText(true);
        }
        TextView pairingNotice = rootView.findViewById(R.id.pairing_notice);
        pairingNotice.setText(R.string.pairing_notice);
        Button cancelPairingButton = rootView.findViewById(R.id.btn_pairing_cancel);
        // INVISIBLE hides the button but keeps its space in the layout; the listener is still set,
        // so making it visible would send taps to cancelPair.
        cancelPairingButton.setVisibility(View.INVISIBLE);
        cancelPairingButton.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.info(TAG, () -> "enter onResume");
        if (mVideoView != null) {
            mVideoView.start();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.info(TAG, () -> "enter onDestroy");
        if (mVideoView != null) {
            mVideoView.suspend();
        }
    }

    /**
     * Shows the bar with the app name as its title and hides the left button and blank area;
     * setHasOptionsMenu lets the fragment take part in the options menu.
     */
    private void setupActionBar() {
        if (mActionBar == null) {
            LogUtil.warn(TAG, () -> "PairingFragment, mActionBar is null");
            return;
        }

        mActionBar.setActionBarVisibility(View.VISIBLE);
        mActionBar.setTitle(R.string.appname);
        mActionBar.setLeftButtonVisibility(View.GONE);
        mActionBar.setBlankAreaVisibility(View.GONE);
        setHasOptionsMenu(true);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            LogUtil.warn(TAG, () -> "onClick, view is null");
            return;
        }

        // Only the cancel button uses this listener, so any other id is ignored without a log.
        if (view.getId() == R.id.btn_pairing_cancel) {
            LogUtil.info(TAG, () -> "onClick, user click to cancel pair");
            cancelPair();
        }
    }

    // the cancel button is hidden, so nothing is done here
    private void cancelPair() {}
}
