/*
 * Feeds a list of running processes to a list view, one row per ProcessInfo with its label, icon,
 * a size line and an end button, and can reorder that list in place and refresh per-process usage
 * figures. The adapter holds the caller's list by reference, so sortList and updateAllStatus
 * change the same objects the caller holds. Rows reuse inflated views through a ViewHolder stored
 * in each view's tag. The static RunningFragment.mDetailInfoOrder decides at bind time what the
 * size line shows. The sort order is one of four comparator fields, picked by the SORT_ constants.
 */
package com.almero.app.multitasking.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.almero.app.multitasking.R;
import com.almero.app.multitasking.activity.RunningFragment;
import com.almero.app.multitasking.data.ProcessInfo;
import com.almero.app.multitasking.status.ProcessUsage;
import com.almero.app.multitasking.util.DMsg;
import com.almero.app.multitasking.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class ProcessInfoAdapter extends BaseAdapter {
    private static final String TAG = "ProcessInfoAdapter";
    private LayoutInflater mInflater;
    /**
     * Stored as passed, not copied. A null list makes getCount return 0, so the list view asks for
     * no rows, but sortList and updateAllStatus need it to be non-null.
     */
    public List<ProcessInfo> mProcessInfoList;

    /**
     * The comparators are built once per adapter and reused by every sortList call through
     * getProcessComparator.
     */
    NameComparator mNameComparator = new NameComparator();
    RunningOrderComparator mRunningOrderComparator = new RunningOrderComparator();
    MemoryComparator mMemoryComparator = new MemoryComparator();
    DataComparator mDataComparator = new DataComparator();
    /**
     * One listener is shared by all end buttons. Rows bound before setOnClearClickListener is
     * called keep a null listener until they are bound again.
     */
    View.OnClickListener mOnClearClickListener = null;

    public static final int SORT_START_TIME = 0;
    public static final int SORT_NAME = 1;
    public static final int SORT_MEMORY = 2;
    public static final int SORT_DATA = 3;
    public ProcessInfoAdapter(Context context, List<ProcessInfo> processInfoList) {
        mInflater = LayoutInflater.from(context);
        mProcessInfoList = processInfoList;
    }
    /**
     * Swaps the backing list without notifying, so the view shows it only after the next
     * notifyDataSetChanged, for example the one in sortList.
     */
    public void setProcessInfoList(List<ProcessInfo> processInfoList) {
        mProcessInfoList = processInfoList;
    }

    public int getCount() {
        return (mProcessInfoList == null) ? 0 : mProcessInfoList.size();
    }

    public Object getItem(int position) {
        return mProcessInfoList.get(position);
    }

    /**
     * Ids are just positions, so after a sort the same id can name a different process.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means there is no recycled row to reuse. One is inflated and its
        // children are cached in a holder on the tag, so later binds skip findViewById.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.running_list_item, null);
            holder = new ViewHolder();
            holder.appName = (TextView) convertView.findViewById(R.id.app_name);
            holder.appIcon = (ImageView) convertView.findViewById(R.id.app_icon);
            holder.appSize = (TextView) convertView.findViewById(R.id.app_size);
            holder.appButton = (TextView) convertView.findViewById(R.id.app_end);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ProcessInfo processInfo = mProcessInfoList.get(position);
        if (processInfo != null) {
            // A recycled row carries the previous row's text color and clickability, so both
            // branches set both. Enabled rows get light text and a non-clickable row, and the
            // others get grey text and a clickable row.
            if (processInfo.getRunTaskEnable()) {
                holder.appName.setTextColor(0xFFFAFAFA);
                convertView.setClickable(false);
            }
            else if(!processInfo.getRunTaskEnable()) {
                holder.appName.setTextColor(0xFF888888);
                convertView.setClickable(true);
                DMsg.v(TAG, "ProcessInfo Click Unable : " + processInfo.getLabel());
            }
            if (holder.appName != null)
                holder.appName.setText(processInfo.getLabel());
            if (holder.appIcon != null)
                holder.appIcon.setImageDrawable(processInfo.getIcon());
            if (holder.appSize != null)
            {
                // The mode is read from the static field on each bind, so a change takes effect
                // only as rows are bound again.
                if(RunningFragment.mDetailInfoOrder == RunningFragment.DETAIL_INFO_RAM_USAGE)
                {
                    holder.appSize.setText("RAM:"+Util.formatFileSizeSuffix(processInfo.getMemory()));
                    DMsg.v(TAG,"RAM:"+Util.formatFileSizeSuffix(processInfo.getMemory()));
                }
                else if(RunningFragment.mDetailInfoOrder == RunningFragment.DETAIL_INFO_DATA_USAGE)
                {
                    // The data counters are refreshed before they are read, so each bind in data
                    // mode pulls fresh foreground and background figures.
                    processInfo.dataUsageInfoUpdateData();
                    long mainData = processInfo.getForegroundData();
                    long backgroundData = processInfo.getBackgroundData();
                    String showMainData = Util.formatDataUsage(mainData);
                    String showBackgroundData = Util.formatDataUsage(backgroundData);
                    DMsg.v(TAG,"ForegroundData: "+showMainData);
                    DMsg.v(TAG,"BackgroundData: "+showBackgroundData);

                    // When both counts are negative, the row shows the cannot-read string. If only
                    // one is negative, both formatted values are still shown.
                    if ( mainData < 0 && backgroundData < 0 )
                    {
                        if ( mainData < 0 && backgroundData < 0 )
                        {
                            holder.appSize.setText(R.string.cannot_read_datainfo);
                        }
                    }
                    else
                    {
                        holder.appSize.setText("Main:"+showMainData+" Background:"+showBackgroundData);
                    }
                }
            }
            if (holder.appButton != null)
            {
                // The shared listener is attached on each bind.
                holder.appButton.setOnClickListener(mOnClearClickListener);
                // Excluded processes get a disabled button with dark text.
                if (processInfo.isExcluded()){
                    holder.appButton.setEnabled(false);
                    holder.appButton.setTextColor(0xFF3C3C3C);
                } else {
                    // The process name rides on the button's tag. The shared listener is handed
                    // the clicked button, so it can tell which row was pressed.
                    holder.appButton.setTag(processInfo.getProcessName());
                    holder.appButton.setEnabled(true);
                    holder.appButton.setTextColor(0xFFFAFAFA);
                }
            }
        } else {
            DMsg.e(TAG, "No process Info");
        }
        return convertView;
    }

    public void setOnClearClickListener(View.OnClickListener listener){
        mOnClearClickListener = listener;
    }
    static class ViewHolder {
        TextView appName;
        TextView appButton;
        ImageView appIcon;
        TextView appSize;
    }
    /**
     * Sorts the backing list itself, then notifies so the view redraws in the new order.
     */
    public void sortList(int sortOrder) {
        DMsg.i(TAG, "SortOrder: "+ sortOrder);
        Collections.sort(mProcessInfoList, getProcessComparator(sortOrder));
        notifyDataSetChanged();
    }
    /**
     * Makes two passes over the list. The first gathers every pid and hands the whole batch to
     * ProcessUsage.update once. The second reads each usage back by pid and stores it on its
     * ProcessInfo. The view is not notified here.
     */
    public void updateAllStatus() {
        List<Integer> pidList = new ArrayList<Integer>();

        Iterator<ProcessInfo> itr = mProcessInfoList.iterator();
        while (itr.hasNext()) {
            ProcessInfo processInfo = itr.next();
            Integer intPid = processInfo.getPid();

            pidList.add(intPid);
        }

        ProcessUsage.update(pidList);

        itr = mProcessInfoList.iterator();
        while (itr.hasNext()) {
            ProcessInfo processInfo = itr.next();
            float usage = ProcessUsage.getUsage(processInfo.getPid());
            processInfo.setUsage(usage);
        }
    }
    /**
     * Any unknown order falls back to the name comparator, so sortOrder 7 sorts by name.
     */
    private Comparator<ProcessInfo> getProcessComparator(int sortOrder) {
        return (sortOrder == SORT_START_TIME) ? mRunningOrderComparator :
            (sortOrder == SORT_NAME) ? mNameComparator :
            (sortOrder == SORT_MEMORY) ? mMemoryComparator :
            (sortOrder == SORT_DATA) ? mDataComparator :
            mNameComparator;
    }
    class RunningOrderComparator implements Comparator<ProcessInfo> {
        /**
         * Sorts ascending by run order. Orders 3 and 5 give -2, so the process with order 3 comes
         * first.
         */
        public final int compare(ProcessInfo a,ProcessInfo b)
        {
            int runOrderA = a.getRunOrder();
            int runOrderB = b.getRunOrder();

            return runOrderA - runOrderB;
        }
    }

    /**
     * Labels starting with a Hangul syllable (U+AC00..U+D7A3) sort before labels starting in
     * 0x41..0xABFF: Latin, and the scripts coded between it and Hangul, so that the order stays
     * transitive. Every other pair falls back to a case-insensitive compare. Each label needs at
     * least one character, since charAt(0) is read.
     */
    class NameComparator implements Comparator<ProcessInfo> {
        /**
         * A label starting with U+AC00 against "Mail" returns -1 at once. "zip" against "Mail"
         * reaches the case-insensitive compare and returns a positive value, so "Mail" comes
         * first. A first character below 0x41, such as a digit, never takes the Hangul rule.
         */
        public final int compare(ProcessInfo a,ProcessInfo b) {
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

            DMsg.i(TAG,"Result"+strA.compareToIgnoreCase(strB));
            return strA.compareToIgnoreCase(strB);
        }
    }

    /**
     * Descending memory: a=100 and b=300 give a positive result, so b comes first.
     */
    class MemoryComparator implements Comparator<ProcessInfo> {
        public final int compare(ProcessInfo a,ProcessInfo b)
        {
            long memoryA = a.getMemory();
            long memoryB = b.getMemory();

            return Long.compare(memoryB, memoryA);
        }
    }
    class DataComparator implements Comparator<ProcessInfo> {
        public final int compare(ProcessInfo a,ProcessInfo b)
        {
            // Both items refresh their data counters inside compare, so one sort refreshes them
            // once per comparison, not once per item. The foreground and background figures are
            // then summed, and the larger total sorts first.
            a.dataUsageInfoUpdateData();
            b.dataUsageInfoUpdateData();
            long allDataUsageA = a.getBackgroundData() + a.getForegroundData();
            long allDataUsageB = b.getBackgroundData() + b.getForegroundData();
            int result = 0;

            DMsg.i(TAG, "processInfo A's Data Usage: "+allDataUsageA +" processInfo B's Data Usage: "+allDataUsageB);

            //sort e.g. B=1000[KB] A=500[KB] then result=B[KB]-A[KB] > 0 ( return 1 )
            if((allDataUsageB - allDataUsageA) == 0)
            {
                result = 0;
            }
            else if((allDataUsageB - allDataUsageA) > 0)
            {
                result = 1;
            }
            else if((allDataUsageB - allDataUsageA) < 0)
            {
                result = -1;
            }
            return result;
        }
    }
}
