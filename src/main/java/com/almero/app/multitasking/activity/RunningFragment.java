/*
 * Lists the device's running tasks in a list view, keeps that list current while the fragment is
 * resumed, and lets the user stop one package or all of them, change the sort order and switch
 * what detail each row shows. onStart builds a ProcessInfoAdapter from Util.getProcessInfoInTask,
 * filtered by the saved excluded-package set, and onResume starts a timer that asks for a refresh
 * every 3000 ms. Every refresh, sort change and detail change is posted to mHandler: refreshData
 * reloads the list into processList, then MSG_REFRESH_UI hands it to refreshUI, which sorts it and
 * toggles the empty view and the end-all button. Sort and detail choices live in static fields, so
 * they are shared by every instance and outlast a single fragment. mContext is set in onAttach and
 * used by every later step, so nothing here can run before attach.
 */
package com.almero.app.multitasking.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.almero.app.multitasking.R;
import com.almero.app.multitasking.data.DataUsageInfo;
import com.almero.app.multitasking.data.ProcessInfo;
import com.almero.app.multitasking.status.ProcessUsage;
import com.almero.app.multitasking.ui.ProcessInfoAdapter;
import com.almero.app.multitasking.util.DMsg;
import com.almero.app.multitasking.util.Util;

import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Listens for two kinds of click: the end-all button, wired in setEventListener, and the per-row
 * end buttons, wired through the adapter's setOnClearClickListener. It also listens for row taps,
 * which bring the tapped task to the front.
 */
public class RunningFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	private static final String TAG = "RunningFragment";

	// Dialog Id
	private static final int DIALOG_TIP = 1;

	// Handler messages
	private static final int MSG_REORDER_LIST = 0;
	/**
	 * sendMessageToHandler drops any pending message of the same code before posting, so each code
	 * has at most one message queued. MSG_REFRESH_UI carries the process count in arg1, and the
	 * two reorder codes carry the new sort or detail value.
	 */
	private static final int MSG_REFRESH_UI = 1;
	private static final int MSG_REORDER_DETAIL_INFO = 2;
	private static final int MSG_REFRESH_DATA = 3;

	/**
	 * Period of the refresh timer. Its first run comes 100 ms after startTimer.
	 */
	private static final int CHECK_TIMEOUT_MS = 3000;

	// List sorting order
	public static final int SORT_START_TIME = 0;
	public static final int SORT_NAME = 1;
	public static final int SORT_MEMORY = 2;
	/**
	 * SORT_MEMORY and SORT_DATA both sit on the third dialog row. In the RAM dialog, row 2 maps to
	 * 2; in the data dialog, row 2 maps to 3.
	 */
	public static final int SORT_DATA = 3;

	//state of kill process in kill all menu
	private static final int STATE_KILLED = 0x01;
	/**
	 * Bit flags that killAllPackage ORs together, so both can be set at once. For example, 0x03
	 * means at least one package was stopped and at least one excluded row was skipped.
	 */
	private static final int STATE_CONTAIN_EXCLUDE = 0x02;

	private ProcessInfoAdapter mProcessInfoAdapter;

	private Timer mTimer;
	/**
	 * Passed to DataUsageInfo.getInstance in onCreate. This class never assigns it again.
	 */
	private int mUid = -1;

	/**
	 * mSortOrder is the applied sort key, and mSortBtnCheck is the committed dialog row.
	 * mCheckedItem and mSortCheckedItemBackup hold the pending key and row while the dialog is
	 * open. The key and the row differ only in data mode, where row 2 means SORT_DATA.
	 */
	private static int mSortOrder = 0;
	private static int mSortBtnCheck = 0;
	private static int mCheckedItem = 0;
	private static int mSortCheckedItemBackup = 0;

	// Detail info order
	public static int mDetailInfoOrder = 0;
	/**
	 * mCheckedDetailInfo is the value committed by OK. mDetailCheckedItemBackup holds the row
	 * picked while the dialog is open.
	 */
	private static int mCheckedDetailInfo = 0;
	private static int mDetailCheckedItemBackup = 0;
	public static final int DETAIL_INFO_RAM_USAGE = 0;
	public static final int DETAIL_INFO_DATA_USAGE = 1;

	// View resources
	private ListView mListView;
	/**
	 * Shown in place of the list whenever the process count is zero.
	 */
	private FrameLayout notExistRunningApp;

	// Cached members
	private Context mContext;
	/**
	 * Written only by refreshData and read by refreshUI. initListView uses a local variable of the
	 * same name, so this field is first set by refreshData.
	 */
	private List<ProcessInfo> processList;

	private WindowManager wm;

	//for excluded packages
	HashSet<String> mExcludedPackages;

	/**
	 * Built with no explicit Looper, so it handles messages on the thread that constructed the
	 * fragment. The timer task only posts here, which keeps list reloads and view changes off the
	 * timer thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REORDER_LIST:
				DMsg.i(TAG, "REORDER_LIST");
				// Values outside the four sort keys are ignored. A value equal to the current
				// order is also ignored, so pressing OK without a new pick does no work.
				if (msg.arg1 == SORT_START_TIME || msg.arg1 == SORT_NAME || msg.arg1 == SORT_MEMORY
						|| msg.arg1 == SORT_DATA) {
					if(msg.arg1 != mSortOrder) {
						DMsg.i(TAG, "SortOrder: " + msg.arg1);
						mSortOrder = msg.arg1;
						mProcessInfoAdapter.sortList(mSortOrder);
					}
				}
				break;
			case MSG_REFRESH_UI:
				refreshUI(msg.arg1);
				break;
			case MSG_REORDER_DETAIL_INFO :
				DMsg.i(TAG, "REORDER_DETAIL_INFO");

				// Keeps the sort key matched to the shown detail. For example, switching to RAM
				// while sorted by data changes 3 to 2, and the reverse changes 2 to 3.
				// mSortBtnCheck stays 2 either way, because both dialogs use row 2 for these keys.
				if ((msg.arg1 == DETAIL_INFO_RAM_USAGE) || (msg.arg1 == DETAIL_INFO_DATA_USAGE)) {
					//Change DetailInfo Type
					if(msg.arg1 == mDetailInfoOrder) {
						break;
					}
					
					DMsg.v(TAG,"MSG_REORDER_DETAIL_INFO mDetailInfoOrder Change");
					mDetailInfoOrder = msg.arg1;

					if(mDetailInfoOrder == DETAIL_INFO_RAM_USAGE) {
						if(mSortOrder == SORT_DATA) {
							mSortOrder = SORT_MEMORY;
							DMsg.v(TAG,"Detail_Info Change to RamUsage so SortOrder change to RamUsage too.");
						}
					}
					else if(mDetailInfoOrder == DETAIL_INFO_DATA_USAGE) {
						if(mSortOrder == SORT_MEMORY) {
							mSortOrder = SORT_DATA;
							DMsg.v(TAG,"Detail_Info Change to DataUsage so SortOrder change to DataUsage too.");
						}
					}
					// The reload ends in refreshUI, which sorts with the updated mSortOrder.
					refreshData();
				}
				break;
			case MSG_REFRESH_DATA :
				DMsg.i(TAG, "REFRESH_DATA");
				refreshData();
				break;
			default:
				DMsg.i(TAG, "msg=" + msg.what);
				break;
			}
		}
	};

	public void onClick(View v) {
		int id = v.getId();
		DMsg.v(TAG, "v.getId() = " + v.getId());
		switch (id) {
		case R.id.btn_end_all_app:
			DMsg.i(TAG, "KILL_ALL_TASKS");
			// ret picks the toast. STATE_KILLED with STATE_CONTAIN_EXCLUDE reports that protected
			// items were kept, STATE_KILLED alone reports that all tasks ended, and no
			// STATE_KILLED reports that nothing but protected items was running.
			int ret = killAllPackage();
			Context pContext = new ContextThemeWrapper(mContext, 16974597);
			if ((ret & STATE_KILLED) != 0) {
				if ((ret & STATE_CONTAIN_EXCLUDE) != 0) {
					Toast.makeText(pContext, R.string.widget_kill_all_tasks_except_protected_item,
							Toast.LENGTH_SHORT).show();
				}
				else {
					Toast.makeText(pContext, R.string.widget_kill_all_tasks,
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(pContext, R.string.nothing_running_program_except_protect,
						Toast.LENGTH_SHORT).show();				
			}
			// Reloads after the kills so that stopped packages leave the list.
			refreshData();
			break;
		case R.id.app_end:
			DMsg.i(TAG, "KILL_TASK");
			// The row's end button carries the process name as its tag, and killPackage uses that
			// name as a package name.
			String processName = (String) v.getTag();
			DMsg.v(TAG, " -- R.id.app_end kill processName = " + processName);
			killPackage(processName);
			refreshData();
			break;
		default:
			break;
		}
	}

	/**
	 * Runs on the Timer's own thread and only posts MSG_REFRESH_DATA, so the reload itself happens
	 * on the handler's thread.
	 */
	private class MyTask extends TimerTask {
		public void run() {
			// periodically refresh
			DMsg.i(TAG, " MyTask run()");
			sendMessageToHandler(MSG_REFRESH_DATA, 0);
		}
	}

	/**
	 * Creates a new Timer on each call. It is paired with stopTimer in onPause, so refreshes run
	 * only while the fragment is resumed.
	 */
	private void startTimer() {
		DMsg.v(TAG, "startTimer");
		mTimer = new Timer();
		MyTask myTask = new MyTask();
		mTimer.schedule(myTask, 100, CHECK_TIMEOUT_MS);

	}

	/**
	 * Cancelling stops future runs only. A refresh message already posted to the handler still
	 * runs.
	 */
	private void stopTimer() {
		DMsg.v(TAG, "stopTimer");
		if (mTimer != null) {
			mTimer.cancel();
		}
	}
	
	/**
	 * Removing the pending message first coalesces bursts. For example, three calls within 100 ms
	 * leave one message carrying the last arg1.
	 */
	private void sendMessageToHandler (int msgId, int arg1) {
		Message msg = mHandler.obtainMessage(msgId);
		msg.arg1 = arg1;
		mHandler.removeMessages(msgId);
		mHandler.sendMessageDelayed(msg, 100);
	}

	@Override
	public void onAttach(Activity activity) {
		DMsg.v(TAG, " frg onAttach()");
		// Stored before anything else uses it. onCreate passes it to DataUsageInfo, and every
		// later method uses it for system services and Util calls.
		mContext = activity;
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		DMsg.v(TAG, " frg onCreate()");		
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Done once per fragment creation, before onStart builds the list. The shared
		// DataUsageInfo.dataUsageInfo is replaced with an instance for mUid.
		ProcessUsage.reset();
		DataUsageInfo.dataUsageInfo = DataUsageInfo.getInstance(mContext,mUid);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		DMsg.v(TAG, " frg onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			DMsg.v(TAG, "Configuration.ORIENTATION_PORTRAIT");
		}
		else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			DMsg.v(TAG, "Configuration.ORIENTATION_LANDSCAPE");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		DMsg.v(TAG, " frg onCreateView()");
		return inflater.inflate(R.layout.running_list, null);	
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		DMsg.v(TAG, " frg onActivityCreated()");
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Runs on every onStart. Returning to the fragment therefore rereads the excluded packages and
	 * builds a fresh adapter, sorted by the stored mSortOrder.
	 */
	private void initListView() {
		DMsg.i(TAG, "initListView()");
		
		mExcludedPackages = Util.getPackageNamesPreference(mContext);
		List<ProcessInfo> processList = Util
				.getProcessInfoInTask(mContext, mExcludedPackages);
		mProcessInfoAdapter = new ProcessInfoAdapter(mContext, processList);
		mProcessInfoAdapter.sortList(mSortOrder);
		DMsg.v(TAG, "Sort : " + mSortOrder);
		mProcessInfoAdapter.notifyDataSetChanged();

		mListView.setAdapter(mProcessInfoAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setDivider(getResources()
				.getDrawable(R.drawable.pt_list_divider_holo_dark));
		mListView.setDividerHeight(2);
		// Sends the adapter's per-row end buttons to onClick, where they are handled as
		// R.id.app_end.
		mProcessInfoAdapter.setOnClearClickListener(this);

		// The empty check uses the list just loaded. Later changes to visibility come from
		// refreshUI.
		if (processList.size() == 0) {
			mListView.setVisibility(View.INVISIBLE);
			notExistRunningApp.setVisibility(View.VISIBLE);
		} else {
			mListView.setVisibility(View.VISIBLE);
			notExistRunningApp.setVisibility(View.INVISIBLE);
		}
	}

	public void onStart() {
		DMsg.v(TAG, " frg onStart()");
		// Views are looked up here because getView is only available after onCreateView. The
		// end-all button starts out disabled and is enabled by the first refreshUI with a nonzero
		// count.
		mListView = (ListView) getView().findViewById(R.id.runnig_listview);
		notExistRunningApp = (FrameLayout) getView().findViewById(R.id.not_exist_runnig_app);
		notExistRunningApp.setVisibility(View.GONE);
		final Button btnEndAll = (Button) getView().findViewById(R.id.btn_end_all_app);
		btnEndAll.setEnabled(false);
		btnEndAll.setTextColor(0xff3c3c3c);

		initListView();
		setEventListener();
		super.onStart();
	}

	public void onResume() {
		DMsg.v(TAG, " frg onResume()");
		super.onResume();
		// Starting here and stopping in onPause ties the periodic refresh to the resumed state.
		startTimer();
	}

	public void onPause() {
		DMsg.v(TAG, " frg onPause()");
		// Only the reorder and UI messages are removed here. A queued MSG_REFRESH_DATA or
		// MSG_REORDER_DETAIL_INFO is left in place.
		mHandler.removeMessages(MSG_REORDER_LIST);
		mHandler.removeMessages(MSG_REFRESH_UI);
		super.onPause();
		stopTimer();
	}

	public void onStop() {
		DMsg.v(TAG, " frg onStop()");		
		super.onStop();
	}

	public void onDestroy() {
		DMsg.v(TAG, " frg onDestroy()");
		super.onDestroy();
	}

	public void onDetach() {
		DMsg.v(TAG, " frg onDetach()");
		super.onDetach();
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		DMsg.v(TAG, " frg onCreateOptionsMenu()");
		inflater.inflate(R.menu.menu_exist_running, menu);
	}
	
	/**
	 * Clears the menu from onCreateOptionsMenu and inflates one of two menus, chosen by a fresh
	 * task count each time the menu is prepared.
	 */
	public void onPrepareOptionsMenu(Menu menu) {
		DMsg.v(TAG, " frg onPrepareOptionsMenu()");
		menu.clear();
		int runningTaskCount = Util.getProcessInfoInTask(mContext, mExcludedPackages).size();
		if (runningTaskCount == 0){
			new MenuInflater(mContext).inflate(R.menu.menu_running_not_exist, menu);
		}
		else{
			new MenuInflater(mContext).inflate(R.menu.menu_exist_running, menu);
		}
	}

	/**
	 * Returns true for every handled item, including home, which is consumed with no action. It
	 * returns false for anything else so other handlers can take it.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			return true;

		case R.id.menu_sort:
			DMsg.v(TAG, "mSortOrder="+mSortOrder);
			// A pick left by a cancelled dialog is dropped, so OK alone keeps the checked row.
			mSortCheckedItemBackup = mSortBtnCheck;
			// Seeding the pending key with the current order means that OK without a pick resends
			// the current order, and the handler ignores it.
			mCheckedItem = mSortOrder;
			if(mDetailInfoOrder == DETAIL_INFO_RAM_USAGE) {
				// In the RAM dialog, the row index equals the sort constant, so the pick is used
				// as is.
				AlertDialog alertDialog_ramusage = new AlertDialog.Builder(mContext)
				.setTitle(R.string.option_sort)
				.setSingleChoiceItems(R.array.sort_popup_ramusage, mSortBtnCheck, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						DMsg.v(TAG, "popup click whichButton="+whichButton);
						mSortCheckedItemBackup = whichButton;
						mCheckedItem = whichButton;
					}
				})
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Only OK commits the picked position. Cancel leaves mSortBtnCheck as it
						// was; the pick is dropped when the dialog opens again.
						mSortBtnCheck = mSortCheckedItemBackup;

						DMsg.v(TAG, "popup Positive mSelectedSortOrder="+mCheckedItem);
						sendMessageToHandler(MSG_REORDER_LIST, mCheckedItem);

					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						DMsg.v(TAG, "popup Negative mSelectedSortOrder="+mCheckedItem);
					}
				})
				.create();
				alertDialog_ramusage.setCanceledOnTouchOutside(false);
				alertDialog_ramusage.show();
			}
			else if (mDetailInfoOrder == DETAIL_INFO_DATA_USAGE) {
				AlertDialog alertDialog_datausage = new AlertDialog.Builder(mContext)
				.setTitle(R.string.option_sort)
				.setSingleChoiceItems(R.array.sort_popup_datausage, mSortBtnCheck, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						DMsg.v(TAG, "popup click whichButton="+whichButton);
						mSortCheckedItemBackup = whichButton;

						// Maps the data dialog's third row past SORT_MEMORY: row 2 becomes
						// SORT_DATA (3), while rows 0 and 1 pass through. The row itself is kept
						// in mSortCheckedItemBackup, so the dialog reopens on that row.
						if(whichButton == SORT_MEMORY) {
							mCheckedItem = whichButton + 1;
						}
						else {
							mCheckedItem = whichButton;
						}
					}
				})
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						mSortBtnCheck = mSortCheckedItemBackup;

						DMsg.v(TAG, "popup Positive mSelectedSortOrder="+mCheckedItem);
						sendMessageToHandler(MSG_REORDER_LIST, mCheckedItem);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						DMsg.v(TAG, "popup Negative mSelectedSortOrder="+mCheckedItem);
					}
				})
				.create();
				alertDialog_datausage.setCanceledOnTouchOutside(false);
				alertDialog_datausage.show();
			}	 
			break;
			
		case R.id.menu_detail_info:
			DMsg.v(TAG, "mDetailInfoOrder=" + mDetailInfoOrder);
			// Seeded with the current mode, so OK without a pick posts the current value and the
			// handler ignores it.
			mDetailCheckedItemBackup = mDetailInfoOrder;
			AlertDialog alertDialog = new AlertDialog.Builder(mContext)
			.setTitle(R.string.option_detail_info)
			.setSingleChoiceItems(R.array.running_apps_detail_info, mDetailInfoOrder, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					DMsg.v(TAG, "popup click whichButton="+whichButton);
					mDetailCheckedItemBackup = whichButton;
				}
			})
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					mCheckedDetailInfo = mDetailCheckedItemBackup;
					
					DMsg.v(TAG, "popup Positive mDetailInfo="+mCheckedDetailInfo);
					sendMessageToHandler(MSG_REORDER_DETAIL_INFO, mCheckedDetailInfo);
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					DMsg.v(TAG, "popup Negative mSelectedSortOrder="+mCheckedDetailInfo);
				}
			})
			.create();
			// An outside touch does not dismiss the dialog, so only OK, Cancel or back can close
			// it.
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.show();
			break;

		case R.id.menu_tip:
			showTipDialog();
			break;

		default:
			return false;
		}

		return true;
	}
	
    /**
     * Removes any tip dialog already shown under "TIP_DIALOG" in the same transaction, so only one
     * tip dialog exists. Adding the transaction to the back stack lets back undo it, and show
     * commits it.
     */
    void showTipDialog() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("TIP_DIALOG");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        MyDialogFragment newFragment = MyDialogFragment.newInstance(DIALOG_TIP);
        newFragment.show(ft, "TIP_DIALOG");
    }
    
    public static class MyDialogFragment extends DialogFragment {
    	static ScrollView sv;
    	static MyDialogFragment newInstance(int num) {
            MyDialogFragment f = new MyDialogFragment();
            return f;
        }
    	@Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Normal dialog style with the platform's light Holo dialog theme.
            int style = STYLE_NORMAL, theme = android.R.style.Theme_Holo_Light_Dialog;
            setStyle(style, theme);

        }
    	@Override
    	public Dialog onCreateDialog(Bundle savedInstanceState){
    		String tipTitle = String.format(getResources()
					.getString(R.string.running_apps_tips_title));
    		String tipCloseBtn = String.format(getResources()
					.getString(R.string.tips_ok));

			View v = LayoutInflater.from(getActivity()).inflate(R.layout.tips, null);
			sv = (ScrollView)v.findViewById(R.id.running_app_tip_scroll);
			AlertDialog tip = new AlertDialog.Builder(getActivity())
			.setTitle(tipTitle)
			.setView(v)
			.setPositiveButton(tipCloseBtn, new DialogInterface.OnClickListener() {
				// Has no body. The dialog closes itself when the button is pressed.
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.create();
			tip.setCanceledOnTouchOutside(false);
			return tip;
        }
    }

	/**
	 * Does not check the request code, so any result rereads the excluded packages and reloads the
	 * list.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		DMsg.v(TAG, "onActivityResult()");
		mExcludedPackages = Util.getPackageNamesPreference(mContext);
		refreshData();
	}

	private void setEventListener() {
		Button end_all = (Button) getView().findViewById(R.id.btn_end_all_app);
		end_all.setOnClickListener(this);
	}

	/**
	 * Acts only on rows whose getRunTaskEnable is true. It tries to bring the task to the front by
	 * its task id.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		DMsg.v(TAG, "onItemClick()");
		ProcessInfo process = (ProcessInfo) mProcessInfoAdapter.getItem(position);
		ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);

		int taskId = process.getTaskId();

		if (process.getRunTaskEnable() == true) {
			try {
				DMsg.i(TAG, "StartActivity TaskId");
				// If moving the task fails, the package's launch intent, if it has one, is started
				// instead. NEW_TASK is added so the activity opens in its own task.
				am.moveTaskToFront(taskId, 0);
			} catch (Exception e) {
				e.printStackTrace();
				DMsg.i(TAG, "StartActivity PackageName");
				PackageManager pm = mContext.getPackageManager();
				Intent startSelectedProcess = pm.getLaunchIntentForPackage(process.getProcessName());
				// A package with no launcher activity has no launch intent; then nothing starts.
				if (startSelectedProcess == null) return;
				startSelectedProcess.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(startSelectedProcess);

			}
		} else {
			DMsg.v(TAG, "This process is not BaseActivity");
		}
	}

	/**
	 * Loads on the calling thread, either the handler or a click. The list reaches the views 100
	 * ms later through MSG_REFRESH_UI, with its size in arg1.
	 */
	private void refreshData() {
		DMsg.v(TAG, "refreshData()");
		processList = Util.getProcessInfoInTask(mContext,mExcludedPackages);
		sendMessageToHandler(MSG_REFRESH_UI, processList.size());
	}

	/**
	 * The adapter gets the new list before the isAdded check. Sorting, visibility and the end-all
	 * button are then updated only while the fragment is attached. With a count of 0, the list is
	 * hidden and the button disabled; any other count reverses both.
	 */
	private void refreshUI(int numProcess) {
		DMsg.v(TAG, "refreshUI numProcess = " + numProcess);
		
		mProcessInfoAdapter.setProcessInfoList(processList);
		mProcessInfoAdapter.updateAllStatus();
		if (isAdded() == false) {
			return;
		}
		if (mProcessInfoAdapter != null) {
			mProcessInfoAdapter.sortList(mSortOrder);
			mProcessInfoAdapter.notifyDataSetChanged();
			final String text;
			if (numProcess == 0) {
				text = String.format(getResources().getString(
                        R.string.total_program_zero), numProcess);
				mListView.setVisibility(View.INVISIBLE);
				notExistRunningApp.setVisibility(View.VISIBLE);
			} else {
				text = String.format(getResources().getQuantityString(
                        R.plurals.total_program, numProcess), numProcess);
				mListView.setVisibility(View.VISIBLE);
				notExistRunningApp.setVisibility(View.INVISIBLE);
			}
			final Button btnEndAll = (Button) getView().findViewById(R.id.btn_end_all_app);
			if (numProcess == 0) {
				btnEndAll.setEnabled(false);
				btnEndAll.setFocusable(false);
				btnEndAll.setTextColor(0xff3c3c3c);
			} else {
				btnEndAll.setEnabled(true);
				btnEndAll.setFocusable(true);
				btnEndAll.setTextColor(0xfffafafa);
			}
		}
	}

	/**
	 * Runs up to five passes over the adapter's current rows, and the adapter is not reloaded
	 * between passes. ret is never cleared, so a first pass that stops anything makes the loop run
	 * all five passes. If every row is excluded or there are no rows, it stops after one pass.
	 */
	private int killAllPackage() {
		getActivity().closeOptionsMenu();
		int ret = 0x00;
		int repeatcount =0;
		do {
			repeatcount ++;
			ProcessInfoAdapter adapter = (ProcessInfoAdapter) mListView.getAdapter();
			for (int i = 0; i < adapter.getCount(); i++) {
				ProcessInfo process = (ProcessInfo) adapter.getItem(i);
				// Excluded rows are skipped but still set STATE_CONTAIN_EXCLUDE. The toast uses
				// this flag to report that protected items were kept.
				if (process.isExcluded()) {
					ret |= STATE_CONTAIN_EXCLUDE;
					continue;
				}
				String processName = process.getProcessName();
				killPackage(processName);
				ret |= STATE_KILLED;
			}
		} while(((ret & STATE_KILLED) != 0) && (repeatcount < 5));
		return ret;
	}

	/**
	 * Force-stops the package. For two fixed package names it also stops companion packages, each
	 * only if it appears in Util.getPackagesInTaskNotExclude. It always returns true.
	 */
	private boolean killPackage(String pkgName) {
		DMsg.i(TAG, "KillPackage pkgName = " + pkgName);

		getActivity().closeOptionsMenu();
		ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);

		// The companion of this package is stopped before the package itself.
		if (pkgName.equals("com.almero.app.socialgallery")) {
			if (Util.getPackagesInTaskNotExclude(mContext).contains(
					"com.almero.app.lbs.platform")) {
				am.forceStopPackage("com.almero.app.lbs.platform");
			}
		}
		am.forceStopPackage(pkgName);

		// The three companions of this package are stopped after it, and each is checked against a
		// single fetched package set.
		if (pkgName.equals("com.almero.app.sns")) {
			HashSet<String> allPackageName = Util
					.getPackagesInTaskNotExclude(mContext);
			if (allPackageName.contains("com.almero.app.sns.facebook"))
				am.forceStopPackage("com.almero.app.sns.facebook");
			if (allPackageName.contains("com.almero.app.sns.twitter"))
				am.forceStopPackage("com.almero.app.sns.twitter");
			if (allPackageName.contains("com.almero.app.sns.me2day"))
				am.forceStopPackage("com.almero.app.sns.me2day");
		}
		return true;
	}
}
