/*
 * Binds a list of downloaded-app entries to rows, where an entry is either a separator header or
 * an app row. getView recycles row views and caches their child views in a holder stored as the
 * row's tag. For a separator it shows a plural heading whose wording depends on the entry's
 * timeout flag and whose number is the period from the shared preference. For an app it fills the
 * icon, label and last-resume date, and tags the uninstall button with the package name so that
 * one shared click listener can tell which app was tapped. Binding continues the same way whatever
 * the separator flag.
 */
package com.almero.app.multitasking.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.almero.app.multitasking.R;
import com.almero.app.multitasking.data.DownloadedAppResumeInfo;
import com.almero.app.multitasking.data.DownloadedAppSharedPreference;
import com.almero.app.multitasking.util.DMsg;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DownloadAppListAdapter extends BaseAdapter {
	
	public static final int SORT_RESUME_TIME = 0;
	public static final int SORT_NAME = 1;
	
	private static final String TAG = "DownloadAppListAdapter";

	private LayoutInflater mInflater;
	/**
	 * Holds whichever entry getView bound last; each call overwrites it.
	 */
	DownloadedAppResumeInfo.AllDownloadAppInfo allDownloadAppInfo ;
	
	
	public ArrayList<DownloadedAppResumeInfo.AllDownloadAppInfo> mDownloadAppInfoList ;
	PackageManager pm;
	Context mContext;
	int mLayout;
	
	DownloadedAppSharedPreference unUsedSharedPreference; 
	
	/**
	 * Caches a row's child views so a recycled row skips repeated findViewById lookups.
	 */
	static class DownloadAppHolder {
		ImageView download_app_icon;
		TextView download_app_name;
		TextView app_last_resume_time;
		TextView app_separator;
		TextView download_app_uninstall;
		LinearLayout app_holder;
	}

	/**
	 * Stays null until setOnUnInstallClickListener is called. getView hands the current value to
	 * each uninstall button as the row is bound, so a listener set later reaches only rows bound
	 * after that.
	 */
	View.OnClickListener mAppUninstallButton = null;
	
	private static boolean checkSeparte = true;

	public DownloadAppListAdapter(Context context, ArrayList<DownloadedAppResumeInfo.AllDownloadAppInfo> mDownloadAppInfoList) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
        // The caller's list is held by reference, so the count and items always reflect its
        // current contents.
        this.mDownloadAppInfoList = mDownloadAppInfoList;
        pm = mContext.getPackageManager();
        
        unUsedSharedPreference = DownloadedAppSharedPreference.getInstance(mContext);
        
	}






	@Override
	public int getCount() {
		//FULL_APP LIST에 포함되어 있는 모든 APP의  list
		return mDownloadAppInfoList.size();
	}

	@Override
	public DownloadedAppResumeInfo.AllDownloadAppInfo getItem(int position) {
		return mDownloadAppInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is simply the position, so ids follow rows rather than apps.
		return position;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DownloadAppHolder holder;
		Resources res = mContext.getResources();
		
		// A new row is inflated only when none is offered for reuse; otherwise the holder comes
		// back from the tag set here.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.download_app_list_item, null);
			holder = new DownloadAppHolder();
			// Creates a ViewHolder and store references to the item layout views into it.
			holder.download_app_icon = (ImageView) convertView.findViewById(R.id.app_icon);
			holder.download_app_name = (TextView) convertView.findViewById(R.id.app_name);
			holder.app_last_resume_time = (TextView) convertView.findViewById(R.id.app_resume_time);
			holder.download_app_uninstall= (TextView) convertView.findViewById(R.id.app_uninstall);
			holder.app_holder = (LinearLayout) convertView.findViewById(R.id.app_holder);
			holder.app_separator = (TextView) convertView.findViewById(R.id.app_separtor);
			// Associates the holder with the view for later lookup.

			convertView.setTag(holder);
		} else {
			holder = (DownloadAppHolder) convertView.getTag();
		}
		
		allDownloadAppInfo = mDownloadAppInfoList.get(position);
		
		if( allDownloadAppInfo != null ) {
		    
    		// seperator 질문
    		if(holder.app_separator != null) {
    		    
        		// Both visibilities are set in each branch because a recycled row may still show
        		// the other kind of content.
        		if(allDownloadAppInfo.getSeparatorInfo() == true) {
        		    holder.app_separator.setVisibility(View.VISIBLE);
        		    holder.app_holder.setVisibility(View.GONE);
        		    
        		    if(allDownloadAppInfo.getTimeoutInfo() == true) {
        		        // The period, cast to int, selects the plural form, and the long value
        		        // fills the placeholder; for example, a period of 1 picks the singular
        		        // wording.
        		        holder.app_separator.setText(String.format(mContext.getResources().getQuantityString(R.plurals.downloaded_unused_separate, (int) unUsedSharedPreference.getSettingPeriod()), unUsedSharedPreference.getSettingPeriod()));
        		    }else if (allDownloadAppInfo.getTimeoutInfo() == false) {
        		        holder.app_separator.setText(String.format(mContext.getResources().getQuantityString(R.plurals.downloaded_used_separate, (int) unUsedSharedPreference.getSettingPeriod()), unUsedSharedPreference.getSettingPeriod()));
        		    }
        		    
        		    DMsg.i(TAG, "Separator VISIBLE");
        		}else {
        		    holder.app_separator.setVisibility(View.GONE);
        		    holder.app_holder.setVisibility(View.VISIBLE); 
        		    DMsg.i(TAG, "Separator GONE");
        		}
    		}

      if(allDownloadAppInfo.getAllDownloadAppInfo() != null) {
        String return_resume_time;
        
      if(holder.download_app_icon != null) 
        holder.download_app_icon.setImageDrawable((allDownloadAppInfo.getAllDownloadAppInfo()).loadIcon(pm));
      if(holder.download_app_name != null) {
        holder.download_app_name.setText((allDownloadAppInfo.getAllDownloadAppInfo()).loadLabel(pm).toString());
           DMsg.v(TAG,(allDownloadAppInfo.getAllDownloadAppInfo()).loadLabel(pm).toString());
      }
        
      if(holder.app_last_resume_time != null) {
         // The stored last-resume time is taken as epoch milliseconds and shown as year.month.day
         // in the default time zone.
         Date last_resume_time = new Date(allDownloadAppInfo.getLastAppResumeTime());
         SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
         return_resume_time = (dateFormat.format(last_resume_time));
         String str_last_resume_time = String.format(res.getString(R.string.last_resume_day) + ": " + return_resume_time);
         holder.app_last_resume_time.setText(str_last_resume_time);
      }
        
      if(holder.download_app_uninstall != null) {
         // The package name rides on the button as its tag, which is how the shared listener finds
         // the app.
         holder.download_app_uninstall.setTag(allDownloadAppInfo.getAllDownloadAppInfo().packageName);
         holder.download_app_uninstall.setOnClickListener(mAppUninstallButton);
         holder.download_app_uninstall.setEnabled(true);
        }
      }else {
       // An entry without app info leaves the icon, name and date views showing whatever the
       // recycled row last held.
       if ((allDownloadAppInfo.getAllDownloadAppInfo()) == null)
         DMsg.v(TAG, "This item's AppInfo is null.");  
      }
		}
		
        
 
		return convertView;
	}

	/**
	 * Set this before the list is bound, since getView attaches the listener only at bind time.
	 */
	public void setOnUnInstallClickListener(View.OnClickListener onButtonClickListener) {
	    mAppUninstallButton = onButtonClickListener;
	}
}
