/*
 * Shows a list of ProtectInfo entries as rows with a label, an icon and a running-status
 * indicator. It can sort that list in place by name or by running state. The list is held by
 * reference: sortList reorders it and notifies the view, while setProtectInfoList swaps it without
 * notifying. Rows reuse inflated views through a ViewHolder kept in each view's tag.
 */
package com.almero.app.multitasking.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.almero.app.multitasking.R;
import com.almero.app.multitasking.data.ProtectInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ProtectListAdapter  extends BaseAdapter{
    private static final String TAG = "ProtectListAdapter";
    private LayoutInflater mInflater;
    /**
     * Stored as passed, not copied. A null list makes getCount return 0, but sortList needs it to
     * be non-null.
     */
    public ArrayList<ProtectInfo> mProtectList;

    /**
     * Built once per adapter and reused by every sortList call.
     */
    NameComparator mNameComparator = new NameComparator();
    IsRunningComparator misRunningComparator = new IsRunningComparator();
    /**
     * These are the values sortList accepts. Any other value, such as 5, sorts by name.
     */
    public static final int SORT_NAME = 0;
    public static final int SORT_ISRUNNING = 1;
    public ProtectListAdapter(Context context, ArrayList<ProtectInfo> protectList) {
        mInflater = LayoutInflater.from(context);
        mProtectList = protectList;

    }
    public void setProtectInfoList(ArrayList<ProtectInfo> protectList) {
        mProtectList = protectList;
    }

    public int getCount() {
        return (mProtectList == null) ? 0 : mProtectList.size();
    }

    public Object getItem(int position) {
        return mProtectList.get(position);
    }

    /**
     * Ids are positions, so they change meaning after a sort.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Inflates only when there is no recycled row, and keeps the found children in a holder on
        // the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.protect_list_item, null);
            holder = new ViewHolder();
            holder.appName = (TextView) convertView.findViewById(R.id.app_name);
            holder.appIcon = (ImageView) convertView.findViewById(R.id.app_icon);
            //for protected app running status
            holder.appButton = (LinearLayout) convertView.findViewById(R.id.app_status);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ProtectInfo protectInfo = mProtectList.get(position);

        if (holder.appName != null)
            holder.appName.setText(protectInfo.getLabel());
        if (holder.appIcon != null)
            holder.appIcon.setImageDrawable(protectInfo.getIcon());
        // Rows are recycled, so both branches set the indicator's visibility. INVISIBLE keeps the
        // indicator's space in the layout, so rows with and without it stay the same shape.
        if(protectInfo.getRunning()==true) {
            holder.appButton.setVisibility(View.VISIBLE);
        }
        else {
            holder.appButton.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }
    static class ViewHolder {
        TextView appName;
        LinearLayout appButton; //for protected app running status.
        ImageView appIcon;
    }
    /**
     * Sorts the held list itself, then notifies so the rows redraw in the new order.
     */
    public void sortList(int sortOrder) {
        Collections.sort(mProtectList, getProcessComparator(sortOrder));
        notifyDataSetChanged();
    }

    /**
     * An unknown sortOrder falls back to the name comparator.
     */
    private Comparator<ProtectInfo> getProcessComparator(int sortOrder) {
        return (sortOrder == SORT_NAME) ? mNameComparator :
            (sortOrder == SORT_ISRUNNING) ? misRunningComparator :
            mNameComparator;
    }
    class IsRunningComparator implements Comparator<ProtectInfo> {
        /**
         * Running entries sort first. If a is stopped and b is running, the result is 1, so b
         * moves ahead. When both share the same state, labels decide case-insensitively, so "mail"
         * comes before "Maps".
         */
        public final int compare(ProtectInfo a,ProtectInfo b)
        {

            boolean isRunningA = a.getRunning();
            boolean isRunningB = b.getRunning();
            int isRunningTrue = 0;
            int isRunningFalse = 0;

            if((isRunningB == true) && (isRunningA == false)){
                isRunningTrue = 1;
            }else if((isRunningB == false) && (isRunningA == true)){
                isRunningFalse = -1;
            }else
            {
                String strA = a.getLabel();
                String strB = b.getLabel();
                return strA.compareToIgnoreCase(strB);
            }

            return isRunningTrue+isRunningFalse;
        }
    }
    /**
     * Hangul-initial labels sort before labels starting in 0x41..0xABFF (Latin, and the scripts
     * coded between it and Hangul, so the order stays transitive); every other pair compares
     * case-insensitively. Labels must be non-empty because charAt(0) is read.
     */
    class NameComparator implements Comparator<ProtectInfo> {
        /**
         * A label starting with U+AC00 against "Notes" returns -1 at once. "Notes" against "maps"
         * skips both Hangul checks and compares case-insensitively, so "maps" comes first.
         */
        public final int compare(ProtectInfo a,ProtectInfo b)
        {
            String strA = a.getLabel();
            String strB = b.getLabel();

            char strAstart = strA.charAt(0);
            char strBstart = strB.charAt(0);

            if((0xAC00 <= strAstart) && (strAstart <= 0xD7A3)) //strAstart is Korean
            {
                if((0x41 <= strBstart) && (strBstart < 0xAC00)) //strBstart is English or coded before Korean
                    return -1;
            }
            else if((0x41 <= strAstart) && (strAstart < 0xAC00)) //strAstart is English or coded before Korean
            {
                if((0xAC00 <= strBstart) && (strBstart <= 0xD7A3)) //strBstart is Korean
                    return 1;
            }
            return strA.compareToIgnoreCase(strB);
        }
    }
}
