/*
 * Feeds a list of ProtectSetupInfo entries to a ListView as rows with a label, an icon and a check
 * box. Rows reuse inflated views through a ViewHolder kept in each view's tag. The list is held by
 * reference, so changes to the caller's list show once the adapter is notified. The check box ends
 * each bind on the hosting ListView's own checked state for that position.
 */
package com.almero.app.multitasking.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.almero.app.multitasking.R;
import com.almero.app.multitasking.data.ProtectSetupInfo;
import com.almero.app.multitasking.util.DMsg;
import com.almero.app.multitasking.util.SetProtectMultiCheckListener;

import java.util.List;

public class ProtectInfoAdapter extends BaseAdapter {
    private static final String TAG = "ProtectInfoAdapter";
    private LayoutInflater mInflater;
    public List<ProtectSetupInfo> mProtectSetupInfoList;
    public static final int SORT_START_TIME = 0;
    public static final int SORT_NAME = 1;
    public static final int SORT_MEMORY = 2;
    boolean[] mIsMultiCheckedItems;

    private SetProtectMultiCheckListener mCheckStateListener;

    public ProtectInfoAdapter(Context context, List<ProtectSetupInfo> protectSetupInfoList) {
        mInflater = LayoutInflater.from(context);
        mProtectSetupInfoList = protectSetupInfoList;
    }
    /**
     * Swaps the backing list without notifying the view.
     */
    public void setProtectInfoList(List<ProtectSetupInfo> protectSetupInfoList) {
        mProtectSetupInfoList = protectSetupInfoList;
    }

    public int getCount() {
        // A null list counts as empty, so no rows are requested.
        return (mProtectSetupInfoList == null) ? 0 : mProtectSetupInfoList.size();
    }

    public Object getItem(int position) {
        return mProtectSetupInfoList.get(position);
    }

    /**
     * Ids are positions, not stable per entry.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflates only when no recycled row is offered, and caches the children in a holder on
        // the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.protect_app_setup_item, null);
            holder = new ViewHolder();
            holder.appName = (TextView) convertView.findViewById(R.id.app_name);
            holder.appIcon = (ImageView) convertView.findViewById(R.id.app_icon);
            holder.appCheck = (CheckBox) convertView.findViewById(R.id.app_check);
            holder.appCheck.setFocusable(true);// for list item click event holding
            // The box does not take the tap itself, so the tap goes to the row and the ListView
            // tracks the checked state.
            holder.appCheck.setClickable(false);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ProtectSetupInfo protectSetupInfo = mProtectSetupInfoList.get(position);
        if (protectSetupInfo != null) {
            if (holder.appName != null)
                holder.appName.setText(protectSetupInfo.getLabel());
            if (holder.appIcon != null)
                holder.appIcon.setImageDrawable(protectSetupInfo.getIcon());
            if(holder.appCheck != null){
                    if (protectSetupInfo.getIsChecked())
                        holder.appCheck.setChecked(true);
                    else if(!protectSetupInfo.getIsChecked())
                        holder.appCheck.setChecked(false);
                // parent must be the ListView this adapter serves, or the cast throws
                // ClassCastException. The box is left showing the list's checked state for this
                // position.
                holder.appCheck.setChecked(((ListView)parent).isItemChecked(position));
            }
        } else {
            DMsg.e(TAG, "No process Info");
        }
        return convertView;
    }
    static class ViewHolder {
        TextView appName;
        CheckBox appCheck;
        ImageView appIcon;
    }
}
