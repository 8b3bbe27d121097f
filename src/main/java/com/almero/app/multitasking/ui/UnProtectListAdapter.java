/*
 * Shows a list of ProtectInfo entries as rows with a label, an icon and a check box whose final
 * state follows the hosting ListView's checked positions. It can sort that list in place by name
 * or by running state. Rows reuse inflated views through a ViewHolder kept in each view's tag. The
 * holder of the row bound last is also left in the public holder field. The list is held by
 * reference: sortList reorders it and notifies the view, while setProcessInfoList swaps it without
 * notifying.
 */
package com.almero.app.multitasking.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.almero.app.multitasking.R;
import com.almero.app.multitasking.data.ProtectInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class UnProtectListAdapter extends BaseAdapter {
    private static final String TAG = "UnProtectListAdapter";
    private LayoutInflater mInflater;
    /**
     * Stored as passed, not copied. A null list makes getCount return 0, but sortList needs it to
     * be non-null.
     */
    public ArrayList<ProtectInfo> mProtectList;

    /**
     * Built once per adapter and shared by every sortList call.
     */
    NameComparator mNameComparator = new NameComparator();
    IsRunningComparator misRunningComparator = new IsRunningComparator();

    /**
     * These are the values sortList accepts. Any other value, such as 3, sorts by name.
     */
    public static final int SORT_NAME = 0;
    public static final int SORT_ISRUNNING = 1;

    public UnProtectListAdapter(Context context, ArrayList<ProtectInfo> protectList) {
        mInflater = LayoutInflater.from(context);
        mProtectList = protectList;
    }
    public void setProcessInfoList(ArrayList<ProtectInfo> protectList) {
        mProtectList = protectList;
    }

    public int getCount() {
        return (mProtectList == null) ? 0 : mProtectList.size();
    }

    public Object getItem(int position) {
        return mProtectList.get(position);
    }

    /**
     * Ids are positions, so after a sort an id can name another entry.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {


        // Inflates only when no recycled row is offered, then caches the row's children in a new
        // holder on its tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.unprotect_list_item, null);
            // holder is the field declared below, so each bind writes into one slot of this
            // adapter. It refers only to the row currently being bound.
            holder = new ViewHolder();

            holder.appName = (TextView) convertView.findViewById(R.id.app_name);
            holder.appIcon = (ImageView) convertView.findViewById(R.id.app_icon);
            holder.appChkLayout = (LinearLayout)convertView.findViewById(R.id.item_layout);
            holder.appCheck = (CheckBox) convertView.findViewById(R.id.app_check);
            holder.appCheck.setFocusable(true);// for list item click event holding
            // The box takes no taps, so a tap goes to the row and the ListView records the checked
            // state.
            holder.appCheck.setClickable(false);
            convertView.setTag(holder);
        } else {
            // For a recycled row, the field is pointed at the holder saved on that row's tag.
            // After getView returns, the field holds the holder of whichever row was bound last.
            holder = (ViewHolder) convertView.getTag();
        }
        ProtectInfo protectInfo = mProtectList.get(position);

        if (holder.appName != null)
            holder.appName.setText(protectInfo.getLabel());
        if (holder.appIcon != null)
            holder.appIcon.setImageDrawable(protectInfo.getIcon());

        if(holder.appCheck != null){
            if (protectInfo.getChecked())
                holder.appCheck.setChecked(true);
            else if(!protectInfo.getChecked())
                holder.appCheck.setChecked(false);

            // parent must be the ListView this adapter serves, or the cast throws
            // ClassCastException. The box ends on the list's checked state for this position.
            holder.appCheck.setChecked(((ListView)parent).isItemChecked(position));


        }
     return convertView;
    }

    /**
     * Sorts the held list itself, then notifies so rows redraw in the new order.
     */
    public void sortList(int sortOrder) {
        Collections.sort(mProtectList, getProcessComparator(sortOrder));
        notifyDataSetChanged();
    }

    private Comparator<ProtectInfo> getProcessComparator(int sortOrder) {
        return (sortOrder == SORT_NAME) ? mNameComparator :
            (sortOrder == SORT_ISRUNNING) ? misRunningComparator :
            mNameComparator;
    }

    class IsRunningComparator implements Comparator<ProtectInfo> {
        /**
         * Running entries sort first. If a is stopped and b is running, the result is 1, so b
         * moves ahead. When both share the same state, the labels decide case-insensitively, so
         * "clock" comes before "Drive".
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
     * case-insensitively. Labels must hold at least one character.
     */
    class NameComparator implements Comparator<ProtectInfo> {
        /**
         * A label starting with U+AC00 against "Notes" gives -1 at once. "Notes" against "maps"
         * skips both Hangul checks and compares case-insensitively, so "maps" sorts first.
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

    /**
     * One reference per adapter, replaced on every getView call, so it goes with its screen.
     */
    public ViewHolder holder;
    /**
     * A non-static inner class, so each holder instance is tied to the adapter that created it.
     */
    public class ViewHolder {
        public LinearLayout appChkLayout;
        public TextView appName;
        public CheckBox appCheck;
        public ImageView appIcon;
    }

}
