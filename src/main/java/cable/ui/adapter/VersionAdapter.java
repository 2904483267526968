/*
 * Renders VersionItem rows for the cable version list as a label and a version string in
 * start-aligned, wrap-content text views. Highlighted rows get a red label and, while the
 * "check_new_version" and "check_version_tips" preferences differ, a dot at the end; tapping the
 * row through CableUiUtils makes the two equal. Plain rows restore the label's original colors,
 * saved on the view when it is inflated, so a recycled row does not stay red.
 */
package cable.ui.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.util.SharedPrefUtil;

import com.huawei.norvovel.R;

/**
 * 线刷功能 版本列表适配器
 *
 */
public class VersionAdapter extends ArrayAdapter<VersionItem> {
    public LayoutInflater inflater;
    public Context context;

    /**
     * 构造
     *
     * @param context context
     */
    public VersionAdapter(Context context) {
        // Resource 0 is passed because getView inflates its own layout and never uses the default
        // one.
        super(context, 0);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public final void setStartAlignedWrap(View view) {
        if (view == null) {
            return;
        }
        if (!(view.getLayoutParams() instanceof RelativeLayout.LayoutParams)) {
            return;
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        layoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        view.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        view.setLayoutParams(layoutParams);
    }

    @NonNull
    @Override
    public View getView(int position, View view, @NonNull ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(R.layout.adapter_list_item, parent, false);
            TextView label = view.findViewById(R.id.text1);
            // The label's default colors are stored in its tag only when the view is first
            // inflated; recycled views keep that value, and non-highlighted rows read it back.
            label.setTag(label.getTextColors());
        }
        TextView text1 = view.findViewById(R.id.text1);
        TextView text2 = view.findViewById(androidx.loader.R.id.text2);
        VersionItem item = getItem(position);
        // A null item leaves a recycled view showing whatever it showed before.
        if (item != null) {
            text1.setText(item.text);
            if (text1.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams layoutParam = (RelativeLayout.LayoutParams) text1.getLayoutParams();
                layoutParam.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                text1.setLayoutParams(layoutParam);
            }
            setStartAlignedWrap(text2);
            if (item.highlighted) {
                // 18 pixels of padding separate the label from the dot.
                text1.setCompoundDrawablePadding(18);
                text1.setTextColor(context.getColor(R.color.tips_red_color));
                String newVersion = SharedPrefUtil.getString(context, "shared_pref_name",
                        "check_new_version", "");
                String oldVersion = SharedPrefUtil.getString(context, "shared_pref_name",
                        "check_version_tips", "");
                // Unequal values mean the new version hasn't been tapped yet. Example: new "2.0"
                // with tips "" shows the dot; once tips is "2.0" the drawables are cleared.
                if (!oldVersion.equals(newVersion)) {
                    text1.setCompoundDrawablesWithIntrinsicBounds(null, null,
                            context.getDrawable(R.drawable.ic_public_dots), null);
                } else {
                    text1.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }
            } else {
                text1.setTextColor((ColorStateList) text1.getTag());
                text1.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
            text2.setText(item.subText);
        }
        return view;
    }
}
