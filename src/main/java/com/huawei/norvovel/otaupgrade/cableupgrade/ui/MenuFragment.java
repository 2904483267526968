/*
 * Shows a two-item top-level menu and its action bar, and forwards user choices to whoever set the
 * TransferCallback listener. onAttach captures the host FragmentActivity and builds an
 * ActionBarController for it; onCreate then configures the action bar and hooks up its left
 * button, and onCreateView inflates and fills the list. Clicks become integer codes passed to
 * listener.onProgress: the list position (0 or 1) for a menu item, and 10 for the back button,
 * which MenuActivity maps to navigation. setListener supplies the listener from outside. When it
 * is absent, menu clicks do nothing and back finishes the activity.
 */
package com.huawei.norvovel.otaupgrade.cableupgrade.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.cable.callback.TransferCallback;
import app.cable.util.CableUiUtils;
import app.cable.util.CableUtils;
import cable.ui.adapter.VersionAdapter;
import cable.ui.adapter.VersionItem;
import app.ui.ActionBarController;
import app.util.LogUtil;

import com.huawei.norvovel.R;

@SuppressLint("ValidFragment")
public class MenuFragment extends Fragment {
    /**
     * 日志打印TAG
     */
    public static final String TAG = CableUtils.generateCommonTag("MenuFragment");

    /**
     * Set in onAttach together with actionBar, and only when the attached context is a
     * FragmentActivity. The action bar and list setup below rely on it being set by then.
     */
    public FragmentActivity activity;

    /**
     * Receives the action codes; it stays null if setListener is never called.
     */
    public TransferCallback listener;

    public ActionBarController actionBar;

    /**
     * With no listener the fragment closes its host itself. Otherwise it sends code 10 and lets
     * the listener decide, which MenuActivity turns into back handling.
     */
    private void onBackClick(View view) {
        LogUtil.info(TAG, () -> "user click actionbar to back");
        if (listener == null) {
            activity.finish();
        } else {
            listener.onProgress(10);
        }
    }

    /**
     * Positions match the order of items in initMenuList: 0 is the controller entry and 1 is the
     * cable entry. Other positions are ignored, and so is any click while listener is null.
     */
    private void onMenuItemClick(AdapterView<?> parent, View convertView, int position, long id) {
        switch (position) {
            case 0:
                // 控制器及配件
                if (listener != null) {
                    listener.onProgress(0);
                }
                break;
            case 1:
                // 线刷相关
                if (listener != null) {
                    listener.onProgress(1);
                }
                break;
            default:
                break;
        }
    }

    public final void setupActionBar() {
        // actionBar is null when onAttach did not receive a FragmentActivity; then nothing is
        // configured, including the title margin.
        if (actionBar == null) {
            LogUtil.warn(TAG, () -> "LauncherFragment, mActionBar is null");
            return;
        }
        actionBar.setActionBarVisibility(View.VISIBLE);
        actionBar.setTitle(R.string.title_controller_and_accessories);
        actionBar.setLeftButtonVisibility(View.VISIBLE);
        actionBar.setBlankAreaVisibility(View.GONE);
        actionBar.setRightButtonVisibility(View.GONE);
        updateTitleMargin();
    }

    public final void updateTitleMargin() {
        // Looks up the title view in the whole activity, not in this fragment's view. The margin
        // changes only when that view is a TextView with RelativeLayout parameters; any other
        // layout is left untouched.
        if (activity.findViewById(R.id.title) instanceof TextView) {
            TextView title = activity.findViewById(R.id.title);
            if (title.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) title.getLayoutParams();
                // getDimension returns pixels as a float, and the cast truncates toward zero, so
                // 23.7 becomes 23.
                layoutParams.setMarginStart((int) (activity.getResources().getDimension(R.dimen.title_start_margin)));
                // Setting the params back makes the view request a new layout, so the changed
                // margin takes effect.
                title.setLayoutParams(layoutParams);
            }
        }
    }

    public final void initEvents() {
        // Either early return leaves the back button without a click handler.
        if (activity == null) {
            LogUtil.warn(TAG, () -> "initEvents, mActivity is null");
            return;
        }
        if (actionBar == null) {
            LogUtil.warn(TAG, () -> "initEvents, mActionBar is null");
            return;
        }
        actionBar.setLeftButtonClickListener(view -> onBackClick(view));
    }

    /**
     * The item order defines the positions that onMenuItemClick handles, so adding or reordering
     * items means changing its cases too. Each VersionItem gets a title and a subtitle resolved
     * against the activity.
     */
    public final void initMenuList(View view) {
        ListView listView = view.findViewById(R.id.list_view_menu);
        ArrayAdapter<VersionItem> arrayAdapter = new VersionAdapter(activity);
        arrayAdapter.add(new VersionItem(CableUiUtils.getLocalizedString(R.string.cable_ui_menu_item_controller,
                activity), CableUiUtils.getLocalizedString(R.string.cable_ui_menu_subitem_controller, activity)));
        arrayAdapter.add(new VersionItem(CableUiUtils.getLocalizedString(R.string.cable_ui_menu_item_cable, activity),
                CableUiUtils.getLocalizedString(R.string.cable_ui_check_title, activity)));
        listView.setAdapter(arrayAdapter);
        listView.setOnItemClickListener(
                (AdapterView<?> parent, View itemView, int position, long id) -> onMenuItemClick(
                        parent, itemView, position, id));
    }

    public void setListener(TransferCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onAttach(Context context) {
        // A null context returns at once and leaves activity and actionBar null.
        if (context == null) {
            return;
        }
        super.onAttach(context);
        if (context instanceof FragmentActivity) {
            activity = (FragmentActivity) context;
            actionBar = new ActionBarController(activity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.info(TAG, () -> "enter onCreate");
        // Runs after onAttach, so actionBar already exists when the host is a FragmentActivity.
        // Both calls touch only the action bar, because the fragment's own view is not created
        // yet.
        setupActionBar();
        initEvents();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container there is nothing to inflate into, so the fragment shows no view and
        // the list is never built.
        if (inflater == null || container == null) {
            return null;
        }
        LogUtil.info(TAG, () -> "enter onCreateView");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_ui_menu, container, false);
        initMenuList(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.info(TAG, () -> "enter onResume");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.info(TAG, () -> "enter onDestroy");
    }
}
