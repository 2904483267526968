/*
 * Supplies a list view with one row per device, showing its name and identifier. The constructor
 * keeps the caller's list and an inflater. If either argument is null, both fields stay null, so
 * the count is zero and item and row lookups return null. A newly inflated row carries a holder of
 * its two text views as its tag, and recycled rows reuse that holder.
 */
package com.huawei.norvovel.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.huawei.norvovel.R;
import com.huawei.norvovel.commonutil.LogUtil;
import com.huawei.norvovel.datatype.DeviceInfo;

import java.util.List;

/**
 * adapter for a list of devices
 *
 */
public class DeviceListAdapter extends BaseAdapter {
    private static final String TAG = LogUtil.generateTag("DeviceListAdapter");

    /**
     * Kept by reference rather than copied, so later changes to the caller's list show up on the
     * next count or redraw.
     */
    private List<DeviceInfo> mDevices;

    private LayoutInflater mInflater;

    public DeviceListAdapter(Context context, List<DeviceInfo> devices) {
        if (context == null || devices == null) {
            LogUtil.w(TAG, () -> "DeviceListAdapter, context or devices is null");
            return;
        }

        mDevices = devices;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no rows are requested.
        return (mDevices != null) ? mDevices.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        if (mDevices == null) {
            LogUtil.w(TAG, () -> "getItem, mDevices is null");
            return null;
        }

        final int size = mDevices.size();
        // Positions past the end yield null; with three devices, position 3 fails because 3 > 2.
        if ((size == 0) || (position > size - 1)) {
            LogUtil.w(TAG, () -> "getItem, position is invalid, position = " + position + ", size = " + size);
            return null;
        }

        return mDevices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position itself serves as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Stays null when a recycled row is used, which makes convertView the result at the end.
        View view = null;
        ViewHolder holder;
        if (convertView == null) {

            holder = new ViewHolder();
            view = mInflater.inflate(R.layout.activity_sendmessage_item, null);
            if (view == null) {
                return null;
            }

            holder.mItemName = view.findViewById(R.id.item_name);
            holder.mItemAddress = view.findViewById(R.id.item_address);
            view.setTag(holder);

        } else {

            // Reused rows are expected to carry the holder stored when they were first inflated.
            holder = (ViewHolder) convertView.getTag();
        }

        if (holder == null) {
            LogUtil.w(TAG, () -> "getView, holder is null");
            return null;
        }

        if (mDevices == null) {
            LogUtil.w(TAG, () -> "getView, mDevices is null");
            return null;
        }

        final int size = mDevices.size();
        if ((size == 0) || (position > size - 1)) {
            LogUtil.w(TAG, () -> "getView, position is invalid, position = " + position + ", size = " + size);
            return null;
        }

        DeviceInfo deviceInfo = mDevices.get(position);
        if (deviceInfo == null) {
            LogUtil.w(TAG, () -> "getView, deviceInfo is null");
            return null;
        }

        // Either text view may be absent from the layout, so each is set only when found.
        if (holder.mItemName != null) {
            holder.mItemName.setText(deviceInfo.getDeviceName());
        }

        if (holder.mItemAddress != null) {
            holder.mItemAddress.setText(deviceInfo.getDeviceIdentify());
        }

        // Returns the newly inflated row, or the recycled one when none was made.
        return (view != null) ? view : convertView;
    }

    private static class ViewHolder {
        private TextView mItemName;
        private TextView mItemAddress;
    }
}
