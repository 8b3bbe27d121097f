/*
 * Shows a settings screen with two entries, a period in months and an alarm term, each edited
 * through a single-choice dialog. A click first reloads both stored values into static fields and
 * turns them into list indexes. It then opens one shared dialog fragment, and a static flag picks
 * which dialog that fragment builds. Picking an item only changes the static fields. OK writes the
 * value through the preference wrapper; for the alarm term it does so only on change and then
 * calls the alarm manager's setAlarmTime. A change listener, live between onResume and onPause,
 * reloads the fields and refreshes the period summary.
 */
package com.almero.app.multitasking.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import com.almero.app.multitasking.R;
import com.almero.app.multitasking.data.DownloadedAppAlarmManager;
import com.almero.app.multitasking.data.DownloadedAppSharedPreference;
import com.almero.app.multitasking.util.DMsg;

public class DownloadedAppSettingPreferenceActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener{
	private static final String TAG = "DownloadedAppSettingPreferenceActivity"; 
	/**
	 * Serves two roles: it is the flag value that selects the period dialog, and it is the default
	 * list index. The alarm term dialog uses flag 1.
	 */
	private static final int SETTING_PERIOD = 0;
	
	
	private ActionBar mActionBar;
	private DownloadedAppSharedPreference downloadedAppSharedPreference;
	/**
	 * Set to the application context in onCreate. It is then used for the summary resources and
	 * passed to the dialog fragment's getInstance.
	 */
	private static Context mContext;
	
	private Preference preferenceSettingPeriod;
	private Preference preferenceAlarmTerm;
	private static SharedPreferences downloadedAppSettingPref;
	
	private static final String UnUsedDialog_TAG= "Setup_Dialog";
	/**
	 * Read by onCreateDialog to choose the dialog, so it must be set before show. It is saved in
	 * the fragment's state so that a restored dialog rebuilds the same one.
	 */
	private static int unUsedDiaglog_Flag;
	/**
	 * The period is kept in months and is always one of 1, 2, 3 or 6. Its list index is kept in
	 * mSETTING_PERIOD_BUTTON as 0 to 3. The alarm term needs no mapping because the term is the
	 * list index itself.
	 */
	static long mSETTING_PERIOD = 1;
	/**
	 * Index 0 corresponds to the default period of 1 month.
	 */
	static int mSETTING_PERIOD_BUTTON = SETTING_PERIOD;
	/**
	 * The alarm term and its list index always hold the same number, both 0 by default.
	 */
	static long mALARM_TERM = 0;
	static int mALARM_TERM_BUTTON = 0;
	
	public static final boolean TEST = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.downloaded_app_setting_preference);
		mContext = getApplicationContext();
		mActionBar = getActionBar(); // To move home
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		mActionBar.setTitle(R.string.downloaded_setup_title);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		
		// These keys must match the preference XML and the strings compared in onPreferenceClick.
		preferenceSettingPeriod = findPreference("unused_setting_period_id");
		preferenceAlarmTerm = findPreference("unused_alarm_term_id");
		
		preferenceSettingPeriod.setOnPreferenceClickListener(this);
		preferenceAlarmTerm.setOnPreferenceClickListener(this);
		
		// The wrapper must exist before preferenceSummaryModify, which reads the stored period
		// through it.
		downloadedAppSharedPreference = DownloadedAppSharedPreference.getInstance(mContext);
		preferenceSummaryModify();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// The same listener object is unregistered in onPause, so this field must be set here
		// first.
		downloadedAppSettingPref = downloadedAppSharedPreference.getDownloadedAppSharedPref();
		downloadedAppSettingPref.registerOnSharedPreferenceChangeListener(downloadedAppSettingPref_changeListener);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		downloadedAppSettingPref.unregisterOnSharedPreferenceChangeListener(downloadedAppSettingPref_changeListener);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()){
	    case android.R.id.home:
	    	Intent intent = new Intent(getApplicationContext(), MultiTaskingActivity.class);
	        // CLEAR_TOP returns to an existing MultiTaskingActivity, dropping the activities above
	        // it, rather than stacking a new copy.
	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(intent);
	        return true;
	    }
	    return false;
	}
	
	
	/**
	 * Reloads the stored values and their indexes before any dialog opens, so the dialog
	 * preselects what is stored. Returning false leaves the default click handling in place.
	 */
	public boolean onPreferenceClick(Preference preference) {	
		getUnUsedSharedPreferenceInfo();
		setUnUsedSettingPeriodDialogButton();
		setUnUsedAlarmDialogButton();
		
		DMsg.v(TAG,"PreferenceClick");
		if(preference.getKey().equals("unused_setting_period_id")){
			showUnUsedSettingPeriod();
		}else if(preference.getKey().equals("unused_alarm_term_id")){
			showUnUsedAlarmTerm();
		}
		return false;
	}

	public void preferenceSummaryModify(){
		// This local hides the static field, so the summary shows the stored value without
		// touching dialog state. For example, a stored 3 picks the plural text for quantity 3 and
		// formats it with 3.
		long mSETTING_PERIOD = downloadedAppSharedPreference.getSettingPeriod();
		preferenceSettingPeriod.setSummary(
				String.format(mContext.getResources()
						.getQuantityString(R.plurals.option_downloaded_setting_period_content,
								(int)mSETTING_PERIOD),
								mSETTING_PERIOD));
	}
	public void showUnUsedSettingPeriod(){
		unUsedDiaglog_Flag = SETTING_PERIOD;
		FragmentTransaction ft = getFragmentManager().beginTransaction();
	    // Removing a fragment still shown under the same tag keeps two dialogs from stacking.
	    // addToBackStack lets Back pop this transaction.
	    Fragment prev = getFragmentManager().findFragmentByTag(UnUsedDialog_TAG);
	    if (prev != null) {
	        ft.remove(prev);
	    }
	    ft.addToBackStack(null);
	    
	    // Create and show the dialog.
	    MyShowUnUsedDialog newFragment = MyShowUnUsedDialog.getInstance(mContext);
	    newFragment.show(ft, UnUsedDialog_TAG);
	}
	public void showUnUsedAlarmTerm(){
		// Flag 1 makes onCreateDialog build the alarm term dialog.
		unUsedDiaglog_Flag = 1;
		FragmentTransaction ft = getFragmentManager().beginTransaction();
	    Fragment prev = getFragmentManager().findFragmentByTag(UnUsedDialog_TAG);
	    if (prev != null) {
	        ft.remove(prev);
	    }
	    ft.addToBackStack(null);
	    
	    // Create and show the dialog.
	    MyShowUnUsedDialog newFragment = MyShowUnUsedDialog.getInstance(mContext);
	    newFragment.show(ft, UnUsedDialog_TAG);
	}
	/**
	 * A single fragment instance serves both dialogs. Its content is chosen on each creation from
	 * the outer static flag and the static values.
	 */
	public static class MyShowUnUsedDialog extends DialogFragment {
		private static String TAG = "MyShowDialog";
		
		static MyShowUnUsedDialog myShowUnUsedTermDialog = null;
		static DownloadedAppSettingPreferenceActivity downloadedAppSettingPreferenceActivity = null;
		DownloadedAppSharedPreference downloadedAppSharedPreference;
		static Context mContext;
		DownloadedAppAlarmManager downloadedAppAlarmManager;
		
		/**
		 * Only the first call creates the instance and stores the context; later calls return the
		 * same fragment and ignore their argument.
		 */
		static synchronized MyShowUnUsedDialog getInstance(Context context){
			if(myShowUnUsedTermDialog == null){
				mContext = context;
				myShowUnUsedTermDialog = new MyShowUnUsedDialog();				
				downloadedAppSettingPreferenceActivity = new DownloadedAppSettingPreferenceActivity();
			}
			return myShowUnUsedTermDialog;
		}

		@Override
		public synchronized AlertDialog onCreateDialog(Bundle savedInstanceState) {
			DMsg.v(TAG,"Dialog onCreate");
			AlertDialog mAlert = null;
			// A dialog the system restores in a new process comes without getInstance, and with the
			// statics back at their first values: the context, the dialog shown and the saved
			// choices are taken again.
			if (mContext == null) {
				mContext = getActivity().getApplicationContext();
				unUsedDiaglog_Flag = savedInstanceState.getInt("unUsedDiaglog_Flag");
				((DownloadedAppSettingPreferenceActivity) getActivity()).getUnUsedSharedPreferenceInfo();
				// Turns the reloaded values into indexes before the builder below reads them as
				// the preselected item.
				addSettingView();
			}
			downloadedAppSharedPreference = DownloadedAppSharedPreference.getInstance(mContext);
			downloadedAppAlarmManager = DownloadedAppAlarmManager.getInstance(mContext);
			if(unUsedDiaglog_Flag == SETTING_PERIOD){
				mAlert = new AlertDialog.Builder(getActivity())
				                    .setTitle(R.string.option_downloaded_setting_period_title)
				                    .setSingleChoiceItems(R.array.select_setting_period,
				                    		mSETTING_PERIOD_BUTTON,
				                    		new DialogInterface.OnClickListener() {
				                        public void onClick(DialogInterface dialog, int whichButton) {					                   	
				                        	// The index maps to months as 0→1, 1→2, 2→3 and 3→6. Any
				                        	// other index keeps the previous period.
				                        	if(whichButton == 0){
				                        		mSETTING_PERIOD = 1; //month
				                        	}
				                        	else if(whichButton == 1){
				                        		mSETTING_PERIOD = 2; //month
				                        	}
				                        	else if(whichButton == 2){
				                        		mSETTING_PERIOD = 3; //month
				                        	}
				                        	else if(whichButton == 3){
				                        		mSETTING_PERIOD = 6; //month
				                        	}
				                        	// Example: index 3 sets the period to 6 and the index
				                        	// to 3, so reopening before OK still preselects 6
				                        	// months.
				                        	mSETTING_PERIOD_BUTTON = whichButton;
				                        }
				                    })
				                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				                        public void onClick(DialogInterface dialog, int whichButton) {
				                        	downloadedAppSharedPreference.setSettingPeriod(mSETTING_PERIOD);
				                        	
				                        	// Recomputes both indexes from the current static
				                        	// values.
				                        	addSettingView();
				                            addSettingView();
				                        }
				                    })
				                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				                        public void onClick(DialogInterface dialog, int whichButton) {
				                        	// Recomputes the index from the current period field.
				                        	// The period itself is read again from storage on the
				                        	// next preference click.
				                        	setUnUsedSettingPeriodDialogButton();
				                        }
				                    })
				                    .create();
			}else if(unUsedDiaglog_Flag == 1){
				downloadedAppAlarmManager = DownloadedAppAlarmManager.getInstance(mContext);
			    mAlert = new AlertDialog.Builder(getActivity())
			    						.setTitle(R.string.option_downloaded_alarm_term_title)
			    						.setSingleChoiceItems(R.array.select_alarm_term, 
			    						mALARM_TERM_BUTTON, 
			    						new DialogInterface.OnClickListener() {					
			    						public void onClick(DialogInterface dialog, int whichButton) {
			    							// The term is the index itself; for example, index 2
			    							// gives term 2.
			    							mALARM_TERM = whichButton;
			    							mALARM_TERM_BUTTON = whichButton;
			    						}
			    	            })
			    	            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
			    				public void onClick(DialogInterface dialog, int whichButton) {
			    					// The term is saved and setAlarmTime is called only when the
			    					// choice differs from the stored term, so pressing OK without
			    					// a change leaves the alarm untouched.
			    					if(mALARM_TERM != downloadedAppSharedPreference.getAlarmTerm()){
			    						downloadedAppSharedPreference.setAlarmTerm(mALARM_TERM);
		    							downloadedAppAlarmManager.setAlarmTime();
			    					}
			    					addSettingView();
			    				};
			    	            })
			    	            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){
			    				public void onClick(DialogInterface dialog, int whichButton) {
			 
			    				};
			    	            })
			    	            .create();
			}
			// A touch outside does not close the dialog, so it ends through a button or Back.
			mAlert.setCanceledOnTouchOutside(false);
			return mAlert;
		}
		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			// Read back in onCreateDialog when the fragment is recreated without getInstance.
			outState.putInt("unUsedDiaglog_Flag", unUsedDiaglog_Flag);
		}
		@Override
		public void onDismiss(DialogInterface dialog) {
	     	super.onDismiss(dialog);
	     	DMsg.v(TAG,"DialogFragement Dismiss");
	    } 
	}
	
	SharedPreferences.OnSharedPreferenceChangeListener downloadedAppSettingPref_changeListener 
	= new SharedPreferences.OnSharedPreferenceChangeListener() {
		// Both fields are reloaded for any key, but the summary is redrawn only when the
		// "SettingPeriod" key changes.
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			getUnUsedSharedPreferenceInfo();
			DMsg.v(TAG,"UnusedAppSetting SharedPreferenceChange");
			
			if(key.equals("SettingPeriod")){
				preferenceSummaryModify();
				DMsg.v(TAG,"UnusedAppSetting SharedPreferenceChange SettingPeriod");
			}
		}
	};
	
	/* Shared Preference Information */
	
	public void getUnUsedSharedPreferenceInfo(){
		// Indexes are not updated here; callers follow this with the two index setters or with
		// addSettingView.
		mSETTING_PERIOD = downloadedAppSharedPreference.getSettingPeriod();
		mALARM_TERM = downloadedAppSharedPreference.getAlarmTerm();
	}
	
	
	/**
	 * Runs both value-to-index conversions so that either dialog preselects the current value.
	 */
	public static void addSettingView(){
		setUnUsedSettingPeriodDialogButton();
		setUnUsedAlarmDialogButton();
	}
	/**
	 * This is the inverse of the dialog's index-to-month mapping; for example, 6 months gives
	 * index 3. Any other period leaves the index unchanged.
	 */
	public static void setUnUsedSettingPeriodDialogButton(){
		if(mSETTING_PERIOD == 1){
			mSETTING_PERIOD_BUTTON = 0;	
		}else if(mSETTING_PERIOD == 2){
			mSETTING_PERIOD_BUTTON = 1;	
		}
		else if(mSETTING_PERIOD == 3){
			mSETTING_PERIOD_BUTTON = 2;	
		}else if(mSETTING_PERIOD == 6){
			mSETTING_PERIOD_BUTTON = 3;	
		}
	}
	
	public static void setUnUsedAlarmDialogButton(){
		// The cast narrows the stored long term to the list index it already equals.
		mALARM_TERM_BUTTON = (int)mALARM_TERM;
		DMsg.i(TAG, "alarm term: "+mALARM_TERM_BUTTON);
	}
}
