/*
 * Shows a checkable list of apps taken from CheckEnableProtectSetApp and, on confirm, calls
 * Util.setPreferences with true for each checked app's package name, then closes. onCreate builds
 * the list view, the adapter and a selection action mode. onStart posts REFRESH_LIST, and the
 * handler then refills the list and reapplies any checks restored from saved state. Check state
 * lives in the ProtectSetupInfo items: itemCheckedChanged, the key handler and the select-all
 * popup change it, then call selectActionBar_status, which sets the static isSelected flag and
 * invalidates the action mode so onPrepareActionMode refreshes the count label and the confirm
 * button.
 */
package com.almero.app.multitasking.activity;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.almero.app.multitasking.R;
import com.almero.app.multitasking.data.CheckEnableProtectSetApp;
import com.almero.app.multitasking.data.ProtectSetupInfo;
import com.almero.app.multitasking.ui.ProtectInfoAdapter;
import com.almero.app.multitasking.util.DMsg;
import com.almero.app.multitasking.util.SetProtectMultiCheckListener;
import com.almero.app.multitasking.util.Util;

import java.util.ArrayList;
import java.util.List;

public class ProtectAppSetupActivity extends Activity {
	private static final String TAG = "ProtectAppSetupActivity";
	Context mContext;
	private ListView mListView;
	/**
	 * Static, so every instance shares it. It is reset in onCreate and by confirm or cancel, and
	 * otherwise set only by selectActionBar_status, to true when at least one item is checked.
	 */
	private static boolean isSelected = false;
	private static boolean isCheckedAll = false;
	private ProtectInfoAdapter protectInfoAdapter;
	private List<ApplicationInfo> allInstalledAppInfo;
	/**
	 * One flag per list position, filled by onSaveInstanceState or read back in init, and
	 * reapplied once the list has items.
	 */
	private boolean[] checkedItemList;
	boolean[] mIsMultiCheckedItems;
	
	private static final int REFRESH_LIST = 0;
	private final int GET_CHECK_FOR_PROTECT_APP_SETUP=0;
	private List<ProtectSetupInfo> protectSetupList = new ArrayList<ProtectSetupInfo>();
	private PackageManager pkgMgr;
	private static CheckEnableProtectSetApp mCheckEnableProtectSetApp;
	private int mDetailInfoOrder;
	private int mSortOrder;
	private ActionMode mSelectionMode;
	private SelectionModeCallback mLastSelectionModeCallback;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DMsg.v(TAG, "onCreate()");
		setContentView(R.layout.protect_app_setup);
		mContext = getApplicationContext();
		isSelected = false;
		init(savedInstanceState);
		initActionBar(); 
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		DMsg.v(TAG," frg onConfigurationChanged");
		
		super.onConfigurationChanged(newConfig);
		
		// Copies each item's flag into the ListView's own checked state so that the two agree
		// after the configuration change.
		for(int i=0; i<protectInfoAdapter.getCount(); i++){
			ProtectSetupInfo info = (ProtectSetupInfo)protectInfoAdapter.getItem(i) ;
				if(info.getIsChecked() ){
					info.setChecked(true);
					mListView.setItemChecked(i, true);
				}
				else if( !info.getIsChecked() ){
					info.setChecked(false);
					mListView.setItemChecked(i, false);
				}
			}
		protectInfoAdapter.notifyDataSetChanged();
		if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			DMsg.v(TAG,"Configuration.ORIENTATION_PORTRAIT");
		}
		else if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			DMsg.v(TAG,"Configuration.ORIENTATION_LANDSCAPE");
		}	 
		
	}
	
	@Override
	protected void onRestart() {
		DMsg.v(TAG, "onRestart()");
		super.onRestart();
	}

	
	@Override
	protected void onStart() {
		DMsg.v(TAG, "onStart()");
		// The singleton is fetched before the message is queued, because the handler reads this
		// field when it processes REFRESH_LIST.
		mCheckEnableProtectSetApp = CheckEnableProtectSetApp.getInstance(mContext);
		mHandler.sendEmptyMessage(REFRESH_LIST);
		super.onStart();
	}


	@Override
	protected void onResume() {
		DMsg.v(TAG, "onResume()");
		if( checkedItemList != null ){
			setCheckedList(checkedItemList); 
		}
		super.onResume();
	}
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Also kept in the field, so a later onResume or REFRESH_LIST in this same instance
		// reapplies the same checks.
		checkedItemList=getCheckedItemIndex();
		outState.putBooleanArray("checkedItemIndex", checkedItemList);
	}

	@Override
	protected void onPause() {
		DMsg.v(TAG, "onPause()");
		super.onPause();
	}


	@Override
	protected void onStop() {
		DMsg.v(TAG, "onStop()");
		// The activity finishes whenever it stops being visible, so its selections last only while
		// it is on screen.
		finish();
		super.onStop();
	}


	@Override
	protected void onDestroy() {
		checkedItemList = null;
		super.onDestroy();
	}

	private void init(Bundle savedInstanceState){
		mListView = (ListView)findViewById( R.id.protect_setup_list );
		mListView.setItemsCanFocus(true);
		mListView.setDividerHeight(2);
		setEventListener();
		protectInfoAdapter = new ProtectInfoAdapter(this, protectSetupList);
		// The listener is handed the list view and this activity, and it is installed as both the
		// touch and the scroll listener below; with a null item-click listener, list clicks do not
		// toggle items through the ListView.
		mListener = new SetProtectMultiCheckListener(this, mListView, this);
		mListView.setAdapter(protectInfoAdapter);

		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mListView.setOnItemClickListener(null);
		mListView.setOnTouchListener(mListener);
		mListView.setOnScrollListener(mListener);

		if(savedInstanceState!=null){
			// Restores checks by position. This relies on the list having the same order as when
			// it was saved. The list is filled only by REFRESH_LIST, after onResume, which
			// applies them then.
			checkedItemList=savedInstanceState.getBooleanArray("checkedItemIndex");
		}
	}

	protected void initActionBar() {
		mLastSelectionModeCallback = new SelectionModeCallback();
		// Starts the action mode at once. mLastSelectionModeCallback must be set before
		// itemCheckedChanged or setChecked runs, because both call selectActionBar_status on it.
		startActionMode(mLastSelectionModeCallback);	
	}


	/**
	 * Only sets flags and never clears them, index for index; rows past the array's end are left
	 * as they are.
	 */
	protected void setCheckedList(boolean[] checkedItemList){
		// The loop is bounded by both sizes; for example, a saved array of 5 against a list of 3
		// only looks at positions 0 to 2.
		for(int i = 0 ;i<protectInfoAdapter.getCount() && i<checkedItemList.length;i++){
			if(checkedItemList[i]){
				ProtectSetupInfo info = (ProtectSetupInfo)protectInfoAdapter.getItem(i);
				info.setChecked(true);
						}
		}
		protectInfoAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Toggles the item's own flag rather than reading the ListView, then refreshes the rows and
	 * the action bar state.
	 */
	public void itemCheckedChanged( int position ) {
		ProtectSetupInfo info = (ProtectSetupInfo)protectInfoAdapter.getItem(position);
		info.setChecked(!info.getIsChecked());
		protectInfoAdapter.notifyDataSetChanged();
		mLastSelectionModeCallback.selectActionBar_status();
	}
	
	/**
	 * Returns null when there is no adapter; otherwise it returns one entry per row, with
	 * unchecked rows left at Java's default false.
	 */
	private boolean[] getCheckedItemIndex(){
		boolean[] ret;
		if(protectInfoAdapter == null){
			ret=null;
		}else{
			int num=protectInfoAdapter.getCount();
			ret=new boolean[num];
			for(int i = 0; i<protectInfoAdapter.getCount(); i++ ){
				ProtectSetupInfo info = (ProtectSetupInfo)protectInfoAdapter.getItem(i);
				if( info.getIsChecked() ) {
					ret[i] = true;
				}
			}
		}
		return ret;
	}
	
	private int getCheckedItemNum(){
		int ret=0;
		if(protectInfoAdapter == null){
			ret=0;
		}else{
			for(int i = 0; i<protectInfoAdapter.getCount(); i++ ){
				ProtectSetupInfo info = (ProtectSetupInfo)protectInfoAdapter.getItem(i);
				if( info.getIsChecked() ) {
					ret++;
				}
			}
		}		
		return ret;
	}
	

	/**
	 * An empty list counts as all selected, because 0 equals 0, so the popup would offer deselect
	 * all. The result is also stored in the static isCheckedAll.
	 */
	public boolean checkSelectedAll(){
		int checkedCount=0;
		int allCount=protectInfoAdapter.getCount();
		for(int i = 0; i<protectInfoAdapter.getCount(); i++ ){
			ProtectSetupInfo info = (ProtectSetupInfo)protectInfoAdapter.getItem(i);
			if(info.getIsChecked()){
				checkedCount++;
			}
		}
		if(checkedCount==allCount){
			isCheckedAll=true;
		}else if(checkedCount!=allCount){
			isCheckedAll=false;
		}
		return isCheckedAll;
	}

	public boolean getItemCheckedState( int position ) {
		boolean ret;
		ProtectSetupInfo info = (ProtectSetupInfo)protectInfoAdapter.getItem(position);
		ret = info.getIsChecked();

		return ret;
	}

	@Override
	public boolean onKeyUp (int keyCode, KeyEvent event) {
		// DPAD center or enter toggles the focused item
		if( keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER )
		{
		    try 
            {
    			if(mListView.findFocus() == null)
    			{
    			    Log.i(TAG, "mListView.findFocus() == null");
    				return false;
    			}
    			
        	} catch (NullPointerException e) {
        		Log.i(TAG, "mListView.findFocus() NullPointerException");
        		return false;
        	}
			// Uses the ListView's selected position (the D-pad highlight); -1 means no row is
			// selected, and the key is then left unhandled.
			int focusPos = mListView.getSelectedItemPosition();
			if( focusPos != -1 ) {
				boolean check = getItemCheckedState( focusPos );
				// Passes the current state, and setChecked applies the opposite; for example, a
				// checked row (true) becomes unchecked.
				setChecked( focusPos, check, true );
				return true;
			}
		}

		return false;
	}
	
	public void setChecked( int position, boolean checkState, boolean needNotify ) {
		// The item's flag is inverted only when needNotify is true and mListener has been created.
		// The ListView check is always set to the opposite of checkState.
		if( needNotify == true && mListener != null ) {
			ProtectSetupInfo info = (ProtectSetupInfo)protectInfoAdapter.getItem(position);
			info.setChecked(!checkState);
		}
		mListView.setItemChecked(position, checkState ? false : true);
		protectInfoAdapter.notifyDataSetChanged();
		mLastSelectionModeCallback.selectActionBar_status();
	}
	
	
	/*************************************************************************/
	/** ACTION BAR with selection popup menu. ********************************/
	/********** Call action Mode *****************/
	private class SelectionModeCallback
			implements ActionMode.Callback,PopupMenu.OnMenuItemClickListener  {
		private Menu mMenu;
		private PopupMenu mPopupMenu;
		private Menu mDropDownMenu;
		private Button mButton;

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Kept so that selectActionBar_status can invalidate the mode later, and cleared again
			// in onDestroyActionMode.
			mSelectionMode = mode;
			getMenuInflater().inflate(R.menu.menu_protect_confirm,menu);
			mMenu = menu;

			View customView = LayoutInflater.from(
					getActionBar().getThemedContext())
						.inflate(R.layout.custom_multiselect_in_action_bar, null);
			mButton = (Button)customView.findViewById(R.id.selection_menu);	
			// The popup is anchored to the count button in the action mode's custom view and holds
			// the select-all and deselect-all entries.
			mPopupMenu = new PopupMenu(ProtectAppSetupActivity.this, mButton);
			mDropDownMenu=mPopupMenu.getMenu();
			mPopupMenu.getMenuInflater().inflate(R.menu.unprotected_selected_info_menu, mDropDownMenu);
			mPopupMenu.setOnMenuItemClickListener(this);

			mButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Only the option that would change the current state is made visible before
					// the popup is shown.
					if (!checkSelectedAll()){
						mDropDownMenu.findItem(R.id.action_select_all).setVisible(true);
						mDropDownMenu.findItem(R.id.action_deselect_all).setVisible(false);
					} else if (checkSelectedAll()){
						mDropDownMenu.findItem(R.id.action_select_all).setVisible(false);
						mDropDownMenu.findItem(R.id.action_deselect_all).setVisible(true);
					}
					mPopupMenu.show();
				}
			});

			mode.setCustomView(customView);
			String title = String.format(ProtectAppSetupActivity.this.getString(
					R.string.number_of_item_selected), getCheckedItemNum());
			setTitleUpdate(title);
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			if (item.getItemId()==R.id.menu_delete_selected)
	        {
	        	Log.i(TAG, "onActionItemClicked 'v' button");
    			// Does the same work as the confirm button: it saves only when something is
    			// checked, then resets the flag and closes.
    			if( isSelected ) {
    				for(int i = 0; i<protectInfoAdapter.getCount(); i++ ){
    					ProtectSetupInfo info = (ProtectSetupInfo)protectInfoAdapter.getItem(i);

    					if( info.getIsChecked() ) {
    						Util.setPreferences(getApplicationContext(),info.getApplicationInfo().packageName,true); 
    					}
    				}
    			}
    			isSelected = false;
    			finish();
	        	return true;
	        }
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mSelectionMode = null;
			// Ending the action mode, for example with its close control, also closes the whole
			// screen.
			finish();
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			switch (item.getItemId()) {
				case R.id.action_select_all:{
					// Sets both the item flags and the ListView check state, so the model and the
					// view stay in step.
					for(int i = 0; i<protectInfoAdapter.getCount(); i++ ){
						ProtectSetupInfo info = (ProtectSetupInfo)protectInfoAdapter.getItem(i);
						info.setChecked(true);
						mListView.setItemChecked(i, true);
					}
					protectInfoAdapter.notifyDataSetChanged();
					selectActionBar_status();
					return true;
				}
				case R.id.action_deselect_all:{
					for(int i = 0; i<protectInfoAdapter.getCount(); i++ ){
						ProtectSetupInfo info = (ProtectSetupInfo)protectInfoAdapter.getItem(i);
						info.setChecked(false);
						mListView.setItemChecked(i, false);
					}
					protectInfoAdapter.notifyDataSetChanged();
					selectActionBar_status();
					return true;
				}
				default: return false;
			}
			
		}

		public void selectActionBar_status(){
			// Counts the checked items by walking the whole adapter, so the flag always reflects
			// the current item flags.
			if ( getCheckedItemNum() > 0 ) {
				isSelected = true;
			} else if ( getCheckedItemNum() == 0 ) {
				isSelected = false;
			}
			// Invalidating triggers onPrepareActionMode. The catch covers mSelectionMode being
			// null before onCreateActionMode or after onDestroyActionMode.
			try {
				mSelectionMode.invalidate();					
			} catch (NullPointerException e) {
				Log.i(TAG, "mSelectionMode NullPointerException");
			}			
		}
		public void setTitleUpdate(String title) {			
			if (mButton != null)
				mButton.setText(title);
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			mMenu = menu;

			// The label shows the current checked count, formatted from the same string resource
			// used in onCreateActionMode.
			mButton.setText(String.format(ProtectAppSetupActivity.this.getString(
					R.string.number_of_item_selected),getCheckedItemNum()));

			// The confirm button belongs to the activity layout, not the action mode. It is
			// enabled and focusable only while isSelected is true, and its text colour switches
			// between two fixed values.
			Button confirm_protected=(Button)findViewById( R.id.btn_confirm_protected );

				if( !isSelected ) {
					mMenu.findItem(R.id.menu_delete_selected).setVisible(false);
					confirm_protected.setEnabled(false);
					confirm_protected.setFocusable(false);
					confirm_protected.setTextColor(0xff6b6b6b);
				} else if( isSelected ) {
					mMenu.findItem(R.id.menu_delete_selected).setVisible(false);
					confirm_protected.setEnabled(true);
					confirm_protected.setFocusable(true);
					confirm_protected.setTextColor(0xfff0f0f0);
				}
			
			return false;
   
		}

	}
	/*************************************************************************/
	

	
	SetProtectMultiCheckListener mListener;

	
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what){
			case REFRESH_LIST:
				// The list is refilled in place, so it stays the same object that init passed to
				// the adapter, and notifyDataSetChanged shows the new contents.
				protectSetupList.clear();
				protectSetupList.addAll(mCheckEnableProtectSetApp.getEnableProtectSetAppList());
				protectInfoAdapter.notifyDataSetChanged();
				// Saved checks are matched by position, so they only fit if the refilled list has
				// the same order as when it was saved.
				if( checkedItemList != null ){
					setCheckedList(checkedItemList);
				}
			break;
			}
		}

	};
	
	
	
	private void setEventListener() {
		Button cancel_protected=(Button)findViewById( R.id.btn_cancel_protected );
		Button confirm_protected=(Button)findViewById( R.id.btn_confirm_protected );


		// protectAppListener is an instance field initializer, so it already exists when onCreate
		// reaches this call.
		cancel_protected.setOnClickListener( protectAppListener);
		confirm_protected.setOnClickListener( protectAppListener);
		
		
	}
	
	public View.OnClickListener protectAppListener = new View.OnClickListener(){

		public void onClick(View v) {
			switch(v.getId()){
				case R.id.btn_confirm_protected:
					// Writes true for each checked package only when isSelected; with nothing
					// selected the screen simply closes.
					if( isSelected ) {
						  int count = protectInfoAdapter.getCount();
						  for(int i = 0; i<count; i++) {
							  ProtectSetupInfo info = (ProtectSetupInfo)protectInfoAdapter.getItem(i);
							  if( info.getIsChecked() ) {
							   Util.setPreferences(getApplicationContext(),info.getApplicationInfo().packageName,true); 
							  }
						  }
						 }
						 isSelected = false;
						 ProtectAppSetupActivity.this.finish();
						 
						break;
				// Cancel closes without writing any preference, and the pending checks are
				// discarded with the activity.
				case R.id.btn_cancel_protected:
					isSelected = false;
					ProtectAppSetupActivity.this.finish();
					break;
			}
		}
	};
	
}
