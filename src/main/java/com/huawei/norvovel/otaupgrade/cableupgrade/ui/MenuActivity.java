/*
 * Hosts the top-level menu screen. onCreate sets the layout, places a MenuFragment in the fragment
 * container and gives it clickListener, so the fragment reports user choices back as integer
 * action codes. handleAction turns those codes into navigation: 0 opens MainActivity, 1 opens
 * CableActivity and 10 runs the default back handling. Each onStart calls setupWindow, which
 * resets the page record that CableUiPageManager keeps for this activity; the other lifecycle
 * callbacks only log.
 */
package com.huawei.norvovel.otaupgrade.cableupgrade.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import cable.upgrade.manager.CableUiPageManager;
import app.cable.callback.TransferCallback;
import app.cable.util.CableUiUtils;
import app.cable.util.CableUtils;
import app.util.StringUtils;
import app.util.LogUtil;

import com.huawei.norvovel.MainActivity;
import com.huawei.norvovel.R;
import com.huawei.norvovel.otaupgrade.cableupgrade.ui.cable.CableActivity;

public class MenuActivity extends FragmentActivity {
    /**
     * 日志打印TAG
     */
    public static final String TAG = CableUtils.generateCommonTag("MenuActivity");

    public TransferCallback clickListener = action -> handleAction(action);

    /**
     * Codes come from MenuFragment: 0 and 1 are list positions, and 10 is its action-bar back
     * button. Any other value is ignored.
     */
    private void handleAction(int progress) {
        switch (progress) {
            case 0:
                LogUtil.infoMessage(TAG, "on LIST_VIEW_POSITION_FIRST clicked");
                StringUtils.startActivitySafely(this, new Intent(this, MainActivity.class), false);
                break;
            case 1:
                LogUtil.infoMessage(TAG, "on LIST_VIEW_POSITION_SECOND clicked");
                StringUtils.startActivitySafely(this, new Intent(this, CableActivity.class), false);
                break;
            case 10:
                LogUtil.infoMessage(TAG, "action bar ACTION_BAR_BACK clicked");
                // Uses FragmentActivity's back handling, which pops the fragment back stack if it
                // has entries and otherwise finishes the activity. The menu fragment is added
                // without a back-stack entry, so this closes the menu screen.
                super.onBackPressed();
                break;
            default:
                break;
        }
    }

    public final void setupWindow() {
        CableUiPageManager.getInstance().resetPageRecord(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.info(TAG, () -> "enter onCreate");
        setContentView(R.layout.activity_main_activity);
        CableUiUtils.checkTurnToMainActivity(this, TAG);
        Fragment existing = getSupportFragmentManager().findFragmentById(R.id.fragment);
        // After recreation, for example on rotation, the framework restores the fragment itself,
        // so an existing MenuFragment is reused instead of building a second one.
        MenuFragment fragment = existing instanceof MenuFragment ? (MenuFragment) existing : new MenuFragment();
        // The listener is a plain field and is not saved with the fragment, so it must be set
        // again on both a restored instance and a new one.
        fragment.setListener(clickListener);
        // Only a newly created fragment is added. Adding the restored one again would stack two
        // menus in the same container.
        if (fragment != existing) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment, fragment).commit();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        LogUtil.info(TAG, () -> "enter onStart");
        setupWindow();
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtil.info(TAG, () -> "enter onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.info(TAG, () -> "enter onResume");
    }

    @Override
    public void onStop() {
        super.onStop();
        LogUtil.info(TAG, () -> "enter onStop");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.info(TAG, () -> "enter onDestroy");
    }
}
