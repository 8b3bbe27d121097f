/*
 * Lets the user pick protected apps to unprotect: it loads the protected apps from Util, hides
 * secret ones unless secret mode is on, and shows them in a multi-choice list. Each row's checked
 * flag lives on its ProtectInfo object, and the ListView's checked state is kept in step with it.
 * An action mode, started in onCreate, shows the checked count and a select-all/deselect-all
 * popup, and enables the confirm button. Confirming removes the checked package names from the
 * stored preference set and closes the screen. The static isSelected flag is shared by the action
 * mode callback and the buttons, and it gates that write.
 */
package com.almero.app.multitasking.activity;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.almero.app.multitasking.R;
import com.almero.app.multitasking.data.ProtectInfo;
import com.almero.app.multitasking.data.SecretAppContentList;
import com.almero.app.multitasking.ui.UnProtectListAdapter;
import com.almero.app.multitasking.util.DMsg;
import com.almero.app.multitasking.util.SetUnprotectMultiCheckListener;
import com.almero.app.multitasking.util.Util;

import java.util.ArrayList;
import java.util.HashSet;

public class UnprotectListActivity extends Activity {
	/**
	 * Static, so it outlives this instance; it is reassigned each time getProtectList runs.
	 */
	private static SecretAppContentList mSecretAppContentList;
	/**
	 * True while at least one row is checked; it is recomputed by selectActionBar_status. Being
	 * static, it is cleared in onCreate so a new screen never starts with the previous one's
	 * value.
	 */
	private static boolean isSelected = false;
	private static boolean isCheckedAll = false;
	private static final String TAG = "UnprotectListActivity";
	private Context mContext;
	private ActionMode mSelectionMode;
	private UnProtectListAdapter mAdapter;
	private ListView mListView = null;
	private Toast msgNoItemSelected = null;
	private ArrayList<ProtectInfo> protectList;
	/**
	 * Checked flags by adapter position, filled in onSaveInstanceState and reapplied in onResume.
	 */
	private boolean[] checkedItemList;
	SetUnprotectMultiCheckListener mListener;
	private SelectionModeCallback mLastSelectionModeCallback;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.unprotect_list);
		
		
		// The flag is static and may still hold a value set by an earlier instance.
		isSelected = false;
		
		mContext = getApplicationContext();
		init(savedInstanceState);
		initActionBar();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		DMsg.v(TAG, " frg onConfigurationChanged");
		super.onConfigurationChanged(newConfig);		
		
		// Pushes each ProtectInfo flag back onto the ListView, so after the configuration change
		// the list shows the same checks as the model.
		for (int i=0; i<mAdapter.getCount(); i++) {
			ProtectInfo info = (ProtectInfo) mAdapter.getItem(i) ;
			if(info.getChecked()){
				info.setChecked(true);
				mListView.setItemChecked(i, true);
			}else if(!info.getChecked()){
				info.setChecked(false);
				mListView.setItemChecked(i, false);
			}
		}
		mAdapter.notifyDataSetChanged();
		
		if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
			DMsg.v(TAG, "Configuration.ORIENTATION_PORTRAIT");
		}
		else if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
			DMsg.v(TAG, "Configuration.ORIENTATION_LANDSCAPE");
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
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		DMsg.v(TAG, "onResume()");
		// The array is only set once onSaveInstanceState has run, so a first resume skips this
		// step.
		if(checkedItemList != null){
			setCheckedList(checkedItemList);
		}
		super.onResume();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Positions follow the adapter's sorted order, which is the order setCheckedList reads
		// them back in.
		this.checkedItemList = getCheckedItemIndex();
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
		// The screen is closed whenever it stops, so a pending selection never survives leaving
		// it.
		finish(); 
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	protected void initActionBar() {
		// The callback is kept so that setChecked can refresh the action bar after a row is
		// toggled.
		mLastSelectionModeCallback = new SelectionModeCallback();
		startActionMode(mLastSelectionModeCallback);	
	}
	
	private class SelectionModeCallback implements ActionMode.Callback, PopupMenu.OnMenuItemClickListener {
		
		private Menu mMenu, mDropDownMenu;
		private Button mButton;
		private PopupMenu mPopupMenu;
		public void setTitleUpdate(String title) {
			if (mButton != null) {
				mButton.setText(title);
			}
		}
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Kept so selectActionBar_status can invalidate the mode, which makes
			// onPrepareActionMode run again.
			mSelectionMode = mode;
			getMenuInflater().inflate(R.menu.menu_unprotect_confirm, menu);			
			mMenu = menu;
			View customView = LayoutInflater.from(getActionBar().getThemedContext())
					.inflate(R.layout.custom_multiselect_in_action_bar, null);
			mButton = (Button) customView.findViewById(R.id.selection_menu);
			
			mPopupMenu = new PopupMenu(UnprotectListActivity.this, mButton);
			mDropDownMenu = mPopupMenu.getMenu();
			mPopupMenu.getMenuInflater().inflate(R.menu.unprotected_selected_info_menu, mDropDownMenu);
			mPopupMenu.setOnMenuItemClickListener(this);
			
			// The popup offers only the option that changes something. For example, with 3 of 5
			// rows checked it shows select all, and with 5 of 5 it shows deselect all.
			mButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (!checkSelectedAll()) {  
						mDropDownMenu.findItem(R.id.action_select_all).setVisible(true);						
						mDropDownMenu.findItem(R.id.action_deselect_all).setVisible(false);
					} else if(checkSelectedAll()) {						
						mDropDownMenu.findItem(R.id.action_select_all).setVisible(false);
						mDropDownMenu.findItem(R.id.action_deselect_all).setVisible(true);						 
					}
					mPopupMenu.show();
				}
			});
			
			mode.setCustomView(customView);
			// The count comes from the ProtectInfo flags, so after a restore it matches the rows
			// restored in init.
			String title = String.format(getString(R.string.number_of_item_selected), getCheckedItemNum());
			setTitleUpdate(title);
			return true;
		}
		
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) 
		{  
			boolean handled = false;
			// It does the same write as the confirm button and then closes the screen whether or
			// not anything was checked.
			if (item.getItemId() == R.id.menu_delete_selected) {
				Log.i(TAG, "onActionItemClicked 'v' button");
				if (isSelected) {
					// Same rule as the confirm button: the checked rows are dropped from the stored
					// list, and apps this screen does not show (secret ones) stay protected.
					HashSet<String> packagaNames = Util.getPackageNamesPreference(UnprotectListActivity.this);
					int count = mAdapter.getCount();
					for (int i = 0; i < count; i ++) {
						ProtectInfo info = (ProtectInfo) mAdapter.getItem(i);
						if (info.getChecked()) {
							packagaNames.remove(info.getPackagename());
						}
					}
					Util.setPreferences(UnprotectListActivity.this, packagaNames);
				}			
				isSelected = false;
				finish();
				handled = true;
			}
			return handled;
		}
		
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mSelectionMode = null;
			// Ending the action mode, for example with its done control, also leaves the screen.
			finish();
		}
		
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			boolean handled = true;
			switch (item.getItemId()) {
			case R.id.action_deselect_all :
				// Both the model flag and the ListView state are set, because other code reads one
				// or the other.
				for (int i = 0; i < mAdapter.getCount(); i++) {
					ProtectInfo info = (ProtectInfo) mAdapter.getItem(i);
					info.setChecked(false);
					mListView.setItemChecked(i, false);
				}
				mAdapter.notifyDataSetChanged();
				selectActionBar_status();
				break;
			case R.id.action_select_all :
				for (int i = 0; i < mAdapter.getCount(); i++) {
					ProtectInfo info = (ProtectInfo) mAdapter.getItem(i);
					info.setChecked(true);
					mListView.setItemChecked(i, true);
				}
				mAdapter.notifyDataSetChanged();
				selectActionBar_status();
				break;
			default :
				handled = false;
				break;
			}
			return handled;
		}
		
		public void selectActionBar_status() {
			// Each call walks the whole adapter; isSelected is true for one or more checked rows
			// and false for none.
			if (getCheckedItemNum() > 0)	{
				isSelected = true;
			} else if(getCheckedItemNum() == 0)	{
				isSelected = false;
			}
			
			try {
				// invalidate leads to onPrepareActionMode, which refreshes the count text and the
				// confirm button. The mode is null once onDestroyActionMode has run, hence the
				// catch.
				mSelectionMode.invalidate();
			}catch(NullPointerException e) {
				DMsg.v(TAG, "selectActionBar_status but mSelectionMode is null"); 
			}
		}
		
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			mMenu = menu;
			// This assumes onCreateActionMode has already set mButton.
			mButton.setText(String.format(getString(R.string.number_of_item_selected), getCheckedItemNum()));
			
			Button confirm_unprotected = (Button)findViewById(R.id.btn_confirm_unprotected);
			// The confirm button in the layout follows isSelected; it is disabled and greyed out
			// while nothing is checked. The delete item is hidden in both branches.
			if(!isSelected) {
				mMenu.findItem(R.id.menu_delete_selected).setVisible(false);
				confirm_unprotected.setEnabled(false);
				confirm_unprotected.setFocusable(false);
				confirm_unprotected.setTextColor(0xff6b6b6b);
			}
			else if(isSelected) {
				mMenu.findItem(R.id.menu_delete_selected).setVisible(false);
				confirm_unprotected.setEnabled(true);
				confirm_unprotected.setFocusable(true);
				confirm_unprotected.setTextColor(0xfff0f0f0);
			}
			return false;
		}
	}
	
	private boolean[] getCheckedItemIndex(){
		// Returns null when there is no adapter yet. Otherwise it returns one entry per row, true
		// only where the row is checked.
		boolean[] checkedIndex = null;
		
		if(mAdapter == null) {
			checkedIndex = null;
		}else {
			int num = mAdapter.getCount();
			checkedIndex = new boolean[num];
			for(int i=0; i<mAdapter.getCount(); i++) {
				ProtectInfo info = (ProtectInfo) mAdapter.getItem(i);
				if(info.getChecked()) {
					checkedIndex[i] = true;
				}
			}	
		}
		return checkedIndex;
	}
	
	/**
	 * Returns 0 when there is no adapter.
	 */
	private int getCheckedItemNum(){
		if(mAdapter != null){
			int checkedNum = 0;
			for(int i=0; i<mAdapter.getCount(); i++) {
				ProtectInfo info = (ProtectInfo) mAdapter.getItem(i);
				if(info.getChecked()) {
					checkedNum++;
				}
			}	
			return checkedNum;
		}else{
			return 0;
		}
	}
	
	
	private void init(Bundle savedInstanceState) {
		mListView = (ListView) findViewById(R.id.unprotect_list);
		mListView.setDividerHeight(2);
		mListView.setItemsCanFocus(true);
		// The buttons get their listeners before the list is filled, so they do not depend on the
		// adapter.
		setEventListener();
		protectList = new ArrayList<ProtectInfo>();
		protectList.addAll(getProtectList());
		
		mAdapter = new UnProtectListAdapter(UnprotectListActivity.this, protectList);
		// Sorting happens before the list is attached and before saved flags are applied, so saved
		// positions line up with the same order.
		mAdapter.sortList(0); 
		
		mListener = new SetUnprotectMultiCheckListener(this, mListView, this);
		mListView.setAdapter(mAdapter);
		
		mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		// Checking is done through the touch and scroll listener and through onKeyUp, not through
		// item clicks.
		mListView.setOnItemClickListener(null);								
		mListView.setOnTouchListener(mListener);							
		mListView.setOnScrollListener(mListener);                        
		 
		if(savedInstanceState!=null) {
			// The saved array is indexed by adapter position from the previous instance, so it
			// assumes the same apps in the same sorted order.
			boolean[] checkedItem = savedInstanceState.getBooleanArray("checkedItemIndex");
			setCheckedList(checkedItem);
		}
		
	}
	private ArrayList<ProtectInfo> getProtectList() {
		ArrayList<ProtectInfo> protectList = new ArrayList<ProtectInfo>();
		
		mSecretAppContentList = SecretAppContentList.getInstance(mContext);
		
		// In secret mode every protected app is listed. Otherwise apps named by
		// getSecretAppsList(false) are dropped from the list, so they cannot be unprotected here.
		if(mSecretAppContentList.isSecretMode()) {
			DMsg.v(TAG, "InitListView, SecretMode");
			protectList = Util.getProtectList(mContext);
		}
		else if(!mSecretAppContentList.isSecretMode())
		{    
			DMsg.v(TAG, "InitListView, not SecretMode");
			
			ArrayList<ProtectInfo> allProtectList = new ArrayList<ProtectInfo>();
			allProtectList = Util.getProtectList(mContext);
			
			mSecretAppContentList = SecretAppContentList.getInstance(mContext);
			
			ArrayList<String> mSecretAppContentPackages = mSecretAppContentList.getSecretAppsList(false);
			
			for (ProtectInfo mProtectInfo : allProtectList)
			{
				if(!mSecretAppContentPackages.contains(mProtectInfo.getPackagename()))
				{
					DMsg.v(TAG, "not SecretMode add display: " + mProtectInfo.getPackagename());
					protectList.add(mProtectInfo);
				}
				else
					DMsg.v(TAG, "not SecretMode so not display: " + mProtectInfo.getPackagename());
			}    
		}
		return protectList;
		
	}
	
	/**
	 * It only turns flags on and never clears one. The array must be non-null and have at least
	 * getCount() entries, and ListView check states are not touched here.
	 */
	protected void setCheckedList(boolean[] checkedItemList) {
		for(int i = 0; i < mAdapter.getCount(); i++) {
			if(checkedItemList[i]){
				ProtectInfo info = (ProtectInfo) mAdapter.getItem(i);
				info.setChecked(true);
			}
		}
		mAdapter.notifyDataSetChanged();
	}
	
	public boolean checkSelectedAll() {
		int checkedCount = 0;
		// An empty list counts as all selected, because 0 == 0.
		int allCount = mAdapter.getCount();;
		for (int i=0; i<allCount; i++) {
			ProtectInfo info = (ProtectInfo) mAdapter.getItem(i);
			if(info.getChecked()) {
				checkedCount++;
				}
			}
		if (checkedCount == allCount) isCheckedAll =true;
		else if (checkedCount != allCount) isCheckedAll =false;
		
		return isCheckedAll;
	}
	
	
	public boolean getItemCheckedState(int position) {
		ProtectInfo info = (ProtectInfo) mAdapter.getItem(position);
		
		return info.getChecked();
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Centre and enter toggle the focused row; a return of false lets other handling run.
		if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
			try {
				View child = mListView.findFocus();
				if(child == null) {
					Log.i(TAG, "mListView.findFocus() == null");
					return handled;
				}
			} catch (NullPointerException e) {
				Log.i(TAG, "mListView.findFocus() NullPointerException");
				return handled;
			}
			
			int focusPos = mListView.getSelectedItemPosition();
			// -1 means no row is selected, so nothing is toggled.
			if(focusPos != -1) {
				setChecked(focusPos, getItemCheckedState(focusPos), true);
				handled = true;
			}
		}
		return handled;
		
	}
	
	/**
	 * checkedState is the row's current state, and the row is set to its opposite. The model flag
	 * is flipped only when needNotify is true and mListener exists, while the ListView state is
	 * always set.
	 */
	public void setChecked(int position, boolean checkedState, boolean needNotify) {
		if(needNotify && mListener != null) {
			ProtectInfo info = (ProtectInfo) mAdapter.getItem(position);
			info.setChecked(!checkedState);
		}
		mListView.setItemChecked(position, !checkedState?true:false);
		mAdapter.notifyDataSetChanged();
		// This runs after both updates so the count and the confirm button reflect the new state.
		mLastSelectionModeCallback.selectActionBar_status();
	}
	
	private void setEventListener() {
		
		Button cancel_unprotected = (Button)findViewById(R.id.btn_cancel_unprotected);
		Button confirm_unprotected = (Button)findViewById(R.id.btn_confirm_unprotected);
		
		cancel_unprotected.setOnClickListener(unProtectAppListener);
		confirm_unprotected.setOnClickListener(unProtectAppListener);
	}
	
	public View.OnClickListener unProtectAppListener = new View.OnClickListener()	{
		
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.btn_cancel_unprotected:					
				//cancel button
				isSelected = false;
				finish();
				break;
				
			// Only checked rows are removed from the stored set; unchecked apps and apps this
			// screen never listed stay protected. For example, with {a, b, c} stored and only b
			// checked, {a, c} is written back.
			case R.id.btn_confirm_unprotected:
				//confirm button
				if (isSelected) {
					HashSet<String> packagaNames = Util.getPackageNamesPreference(UnprotectListActivity.this);
					int count = mAdapter.getCount();
					for (int i = 0; i < count; i ++) {
						ProtectInfo info =  (ProtectInfo)mAdapter.getItem(i);
						if (info.getChecked()) {
							packagaNames.remove(info.getPackagename());
						}
					}
					Util.setPreferences(UnprotectListActivity.this, packagaNames);
				}			
				isSelected = false;
				finish();
				break;
			}
		}
	};	
	
	
};
