/*
 * Hosts four fragment pages in a ViewPager, with ActionBar tabs built from the running, protected,
 * downloaded and system string resources, and keeps the tab selection and the pager page in step
 * through the nested TabAdapter. Picking a tab moves the pager, and a page change moves the tab
 * back. Each page change also updates the static mPrevItemSelected, which this Activity reads on
 * rotation to decide whether to rebuild the pages. UpdateService runs only between onResume and
 * onPause. A receiver registered in onCreate and removed in onDestroy closes the screen when the
 * secret-mode broadcast arrives.
 */
package com.almero.app.multitasking.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemProperties;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.almero.app.multitasking.R;
import com.almero.app.multitasking.data.DownloadedAppSharedPreference;
import com.almero.app.multitasking.data.MultiTaskingIntent;
import com.almero.app.multitasking.service.UpdateService;
import com.almero.app.multitasking.ui.DownloadedAppNotification;
import com.almero.app.multitasking.util.DMsg;

import java.util.ArrayList;

public class MultiTaskingActivity extends Activity {

   /** For LOG-Debugging **/
    private static final String TAG = "MultiTaskingActivity";
    private ActionBar actionBar;
    private ViewPager mViewPager;
    private TabAdapter mTabAdapter;

   
    /**
     * Static so the static nested TabAdapter can read and write it. It also outlives any single
     * Activity instance, which is why onCreate resets it to 0.
     */
    private static int mPrevItemSelected = 0;

    private IntentFilter mIntentFilter;
    /**
     * Read once when the class loads, from the system property ro.carrier, falling back to
     * "unknown" when the property is unset.
     */
    private static final String GAP_NAME = SystemProperties.get("ro.carrier","unknown");

    /**
     * Key looked up in the Settings app's default shared preferences when the downloaded page is
     * entered.
     */
    private static final String Setting_Auto_Time = "auto_time";
    final private int COUNT = 4;


    @Override
    public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);

        DMsg.v(TAG, "onCreate()");
        // Clears the page index a previous instance left in the static field, so
        // onConfigurationChanged does not rebuild pages based on it.
        mPrevItemSelected = 0;

        /** ActionBar **/
        actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setDisplayShowHomeEnabled(false); // Hide Logo (default)
        actionBar.setDisplayShowTitleEnabled(false); // Hide Title (default)
        // Only landscape gets this background, here at start-up and again in
        // onConfigurationChanged; a switch back to portrait does not reset it.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.pt_tab_unselected_holo));
        }

        /** ViewPager **/
        mViewPager = new ViewPager(this);
        // FragmentPagerAdapter adds its fragments to the container by id and names them from that
        // id, so the pager needs an id before the adapter is attached.
        mViewPager.setId(R.id.pager); 
        
        setContentView(mViewPager);

        // The constructor attaches the adapter to the pager as both data source and page listener.
        // getCount stays 0 until the addTab calls below.
        mTabAdapter = new TabAdapter(this, mViewPager);

        /** ActionBar Tabs **/
        mTabAdapter.addTab(actionBar.newTab().setIcon(R.drawable.running_tab_icon).setText(R.string.actionbar_tab_list_running), RunningFragment.class, null);
        mTabAdapter.addTab(actionBar.newTab().setIcon(R.drawable.protected_tab_icon).setText(R.string.actionbar_tab_list_protected), ProtectFragment.class, null);
        mTabAdapter.addTab(actionBar.newTab().setIcon(R.drawable.unused_tab_icon).setText(R.string.actionbar_tab_list_downloaded), DownloadFragment.class, null);

        mTabAdapter.addTab(actionBar.newTab().setIcon(R.drawable.system_tab_icon).setText(R.string.actionbar_tab_list_system), SystemFragment.class, null);

    // The extra is set by whatever launched this Activity from the downloaded-app notification,
    // and defaults to false.
    boolean startedByNoti = getIntent().getBooleanExtra("startedByNoti", false);
    if(startedByNoti){
        // Opened from the notification: go straight to the downloaded tab
            getActionBar().setSelectedNavigationItem(2);
            DownloadedAppNotification mDownloadedAppNotification = DownloadedAppNotification.getInstance(getApplicationContext());
        mDownloadedAppNotification.notiClicked();
    } else if(savedInstanceState != null){
        // Restores the tab saved by onSaveInstanceState. When both apply, a launch from the
        // notification takes precedence over the saved tab.
        actionBar.setSelectedNavigationItem(savedInstanceState.getInt("index",0));
    }

        //  Close the screen when secret mode changes.
         mIntentFilter = new IntentFilter();
         mIntentFilter.addAction(MultiTaskingIntent.EASY_SWITCH_SECRETMODE);
         // Must stay paired with the unregisterReceiver call in onDestroy.
         registerReceiver(mIntentReceiver, mIntentFilter);
         
        // Clear the notification with id 6521
		NotificationManager notiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notiManager.cancel(6521);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        DMsg.v(TAG, " frg onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            DMsg.v(TAG, "Configuration.ORIENTATION_PORTRAIT");
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            DMsg.v(TAG, "Configuration.ORIENTATION_LANDSCAPE");
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.pt_tab_unselected_holo)); // landscape
        }
        /**
         * Refresh frag view when orientation changed, if the previously selected tab is the downloaded or system tab
         */
        boolean prev_item_selected = mPrevItemSelected == 2 | mPrevItemSelected == 3;
        if (prev_item_selected) {
            // Setting the same adapter again makes the pager tear down and recreate its pages.
            // That also returns it to page 0, hence the setCurrentItem call that follows.
            mViewPager.setAdapter(mTabAdapter);
            mViewPager.setCurrentItem(mPrevItemSelected, false);
            mViewPager.invalidate();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
       super.onSaveInstanceState(outState);
       // The ActionBar index tracks the pager because onPageSelected selects the matching tab.
       int index = getActionBar().getSelectedNavigationIndex();
       DMsg.v(TAG, "onSaveInstanceState() index=" + index);
       outState.putInt("index", index);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DMsg.v(TAG, "onResume()");
        Intent i = new Intent();
        i.setClass(this, UpdateService.class);
        // Paired with stopService in onPause, so the service runs only while this screen is in the
        // foreground.
        startService(i);
    }

    @Override
	protected void onPause() {
		super.onPause();
		DMsg.v(TAG, "onPause()");
		Intent i = new Intent();
		i.setClass(this, UpdateService.class);
		stopService(i);
	}
    
    @Override
    protected void onStop() {
        DMsg.v(TAG, "onStop()");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration made in onCreate; unregistering a receiver that is not
        // registered throws.
        unregisterReceiver(mIntentReceiver);
        DMsg.v(TAG, "onDestroy()");
        super.onDestroy();
    }

    /**
     * Helper class that connects the ActionBar tabs with a ViewPager. It keeps a TabInfo object for each tab, which it uses to
     * remember the Fragment class and arguments to create the tab's Fragment when the page is needed.
     */
    public static class TabAdapter extends FragmentPagerAdapter implements ActionBar.TabListener, ViewPager.OnPageChangeListener {

        /**
         * Holds what getItem needs to build a page. The instance itself is also the tab's tag, and
         * onTabSelected compares tags by identity to find the page index.
         */
        static final class TabInfo {
            private final Class<?> clss;
            private final Bundle args;

            TabInfo(Class<?> _class, Bundle _args) {
                clss = _class;
                args = _args;
            }
        }

        private Context mSettingContext;
        private final Context mContext;
        private final ActionBar mActionBar;
        private final ViewPager mViewPager;
        private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
        private SharedPreferences autotime_check_of_setting;
        private AlertDialog downloadedAlertDialog;
        private boolean isAutoTime;

        /**
         * The adapter is attached before any tabs are added, so the pager first sees a count of 0.
         * Each addTab then notifies it of the new count.
         */
        public TabAdapter(Activity activity, ViewPager pager) {
            super(activity.getFragmentManager());
            DMsg.v(TAG, "TabAdapter Create");
            mContext = activity;
            mActionBar = activity.getActionBar();
            mViewPager = pager;
            mViewPager.setAdapter(this);
            mViewPager.setOnPageChangeListener(this);
        }

        /**
         * Each call appends one page at the next index and its matching ActionBar tab, with this
         * adapter as the tab listener.
         */
        public void addTab(ActionBar.Tab tab, Class<?> clss, Bundle args) {
            TabInfo info = new TabInfo(clss, args);
            tab.setTag(info);
            tab.setTabListener(this);
            mTabs.add(info);
            mActionBar.addTab(tab);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mTabs.size();
        }

        /**
         * FragmentPagerAdapter calls this only when no fragment exists yet for the position.
         * Fragment.instantiate builds the class by reflection, so every page class needs a public
         * no-argument constructor.
         */
        @Override
        public Fragment getItem(int position) {
            TabInfo info = mTabs.get(position);
            return Fragment.instantiate(mContext, info.clss.getName(), info.args);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        /**
         * mPrevItemSelected still holds the old page until the end of this method, so each check
         * compares the move from one page to another. For example, swiping from 2 to 3 sends the
         * downloaded broadcast, while a move from 1 to 3 does not.
         */
        @Override
        public void onPageSelected(int position) {
            if (position == 1) {
                /* Tell the protected tab that it is now shown; only registered receivers get it */
                Intent i = new Intent(MultiTaskingIntent.CHANGE_SHOWING_FRAGMENT_PROTECTED);
                i.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                mContext.sendBroadcast(i);
            }
            if (position == 3 && mPrevItemSelected == 2) {
                /* Tell that the downloaded tab was left; only registered receivers get it */
                Intent i = new Intent(MultiTaskingIntent.CHANGE_SHOWING_FRAGMENT_DOWNLOADED);
                i.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                mContext.sendBroadcast(i);
            }
            // The alert is considered only when the downloaded page is entered from another page,
            // not when page 2 is selected again.
            if (position == 2 && mPrevItemSelected != 2) {
                /* Show the downloaded-app alert when automatic time is off in Settings */
                mSettingContext = null;
                try {
                    // Opens the Settings app's context so its private preference file can be read.
                    // On failure mSettingContext stays null.
                    mSettingContext = mContext.createPackageContext("com.android.settings", Context.MODE_PRIVATE);
                    DMsg.i(TAG, "Success get Settings Context");
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    DMsg.e(TAG, "Fail get Settings Context NameNotFoundException");
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    DMsg.e(TAG, "Fail get Settings Context NullPointException");
                }
                // This local variable shadows the field of the same name, which is left unused
                // here.
                SharedPreferences autotime_check_of_setting = null;
                try {
                    // MODE_MULTI_PROCESS makes the file reload from disk, picking up changes made
                    // by the Settings process. If mSettingContext is null, the exception is caught
                    // here and the preferences stay null.
                    autotime_check_of_setting = mSettingContext.getSharedPreferences("com.android.settings_preferences", Context.MODE_MULTI_PROCESS);
                    DMsg.i(TAG, "Success get com.android.settings_preferences");
                } catch (Exception e) {
                    e.printStackTrace();
                    DMsg.e(TAG, "Fail get com.android.settings_preferences");
                }
                boolean isSetAutoTime = false;
                try {
                    // A missing key counts as automatic time being on, so no alert is shown. If
                    // any earlier step failed, the exception leaves isSetAutoTime false, and the
                    // alert is shown.
                    if (autotime_check_of_setting.contains(Setting_Auto_Time)) {
                        isSetAutoTime = autotime_check_of_setting.getBoolean(Setting_Auto_Time, false);
                    } else {
                        isSetAutoTime = true;
                    }
                    DMsg.i(TAG, "Success check isSetAutoTime");
                } catch (Exception e) {
                    e.printStackTrace();
                    DMsg.e(TAG, "Fail check isSetAutoTime");
                }

                if (isSetAutoTime == false) {
                    final DownloadedAppSharedPreference downloadedAppSharedPreference = DownloadedAppSharedPreference.getInstance(mContext);
                    // A stored flag the user can clear through the checkbox; while it is true the
                    // alert reappears on each entry to the page.
                    if (downloadedAppSharedPreference.getShowAlertDialog()) {
                        /* Alert Dialog initialize*/
                        View downloaded_Alert_Dialog_View = LayoutInflater.from(mContext).inflate(R.layout.downloaded_app_alert_dialog, null);
                        final CheckBox downloaded_Alert_Dialog_Disable_Checkbox = (CheckBox) downloaded_Alert_Dialog_View
                                .findViewById(R.id.downloaded_alert_dialog_disable_checkbox);
                        downloadedAlertDialog = new AlertDialog.Builder(mContext).setTitle(R.string.downloaded_alert_dialog_title).setView(downloaded_Alert_Dialog_View)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dlg, int sumthin) {
                                        // The checkbox is read only when OK is pressed, so
                                        // checking it and then dismissing the dialog another way
                                        // does not turn the alert off.
                                        if (downloaded_Alert_Dialog_Disable_Checkbox.isChecked()) {
                                            downloadedAppSharedPreference.setShowAlertDialog(false);
                                        }

                                    }
                                }).create();
                        downloadedAlertDialog.setCanceledOnTouchOutside(false);
                        downloadedAlertDialog.show();
                    }
                }
            }
                // Records the page for the next transition check and for rotation handling, then
                // selects the matching tab. That calls onTabSelected, which asks the pager for the
                // page it already shows.
                mPrevItemSelected = position;
                mActionBar.setSelectedNavigationItem(position);
            }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        /**
         * Finds the tab's page by scanning mTabs for the TabInfo stored as the tag. A tag that
         * matches no entry leaves the pager unchanged.
         */
        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            DMsg.v(TAG, "clicked");
            Object tag = tab.getTag();
            for (int i = 0; i < mTabs.size(); i++) {
                if (mTabs.get(i) == tag) {
                    mViewPager.setCurrentItem(i);
                    mViewPager.getAdapter().notifyDataSetChanged();
                }
            }

        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

        }

    }

/* Secret Mode Change */
    private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
    	
       // Handles only the secret-mode action. moveTaskToBack sends the whole task to the
       // background before finish ends this Activity.
       @Override
       public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();
          if(MultiTaskingIntent.EASY_SWITCH_SECRETMODE.equals(action))
          {
        	Log.v(TAG,"Change Secret Mode");
           	moveTaskToBack(true);
            finish();
          }
       }
    };    

}
