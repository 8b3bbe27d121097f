/*
 * Shows the downloaded apps in a list, loading them on a worker thread each time the fragment
 * resumes and letting the user sort, launch or uninstall them. onResume clears the shown list,
 * shows a progress bar and starts GetCheckAllDownloadAppInfoThread. That thread builds both lists
 * in arrangeAllDownloadAppList, which hands them to the main thread, and then queues a completion
 * message. Handling that message hides the progress bar and switches between the list and an empty
 * notice. The sort order and the sort dialog's state live in static fields, so all instances share
 * them and they outlive one fragment. When the ro.carrier property matches the one value tested
 * here, the menus, the tip layout and the list grouping use a carrier variant in which apps are
 * split into two groups, each under a separator row.
 */
package com.almero.app.multitasking.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.almero.app.multitasking.R;
import com.almero.app.multitasking.data.DownloadedAppResumeInfo;
import com.almero.app.multitasking.data.DownloadedAppResumeInfo.AllDownloadAppInfo;
import com.almero.app.multitasking.data.DownloadedAppSharedPreference;
import com.almero.app.multitasking.data.MultiTaskingIntent;
import com.almero.app.multitasking.ui.DownloadAppListAdapter;
import com.almero.app.multitasking.util.DMsg;

import java.util.ArrayList;

/**
 * Also acts as the uninstall-button listener for the adapter and as the item-click listener for
 * the list.
 */
public class DownloadFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	private static final String TAG = "DownloadFragment";
	
    /**
     * These are the values of mSortOrder passed to DownloadedAppResumeInfo.getAllDownloadAppInfo,
     * and the only reorder arguments the handler accepts.
     */
    public static final int SORT_RESUME_TIME = 0;
    public static final int SORT_NAME = 1;
    
	/**
	 * The what codes handled by mHandler.
	 */
	private static final int MSG_GET_DOWNLOAD_APP_LIST_COMPLETE = 0 ;
	private static final int MSG_REORDER_DOWNLOAD_APP_LIST = 1;
	
	/**
	 * Static, so the chosen order is kept across fragment instances and used by every later load.
	 */
	private static int mSortOrder = SORT_RESUME_TIME;
	/**
	 * mSortBtnCheck is the row shown checked when the sort dialog opens; mCheckedItem and
	 * mSortCheckedItemBackup hold the dialog's pending pick until OK is pressed.
	 */
	private static int mSortBtnCheck = 0;
	private static int mCheckedItem = 0;
	private static int mSortCheckedItemBackup = 0;
	
	ListView downloadAppList;
    LinearLayout loadingProgressBar;
    LinearLayout notExistDownloadApp;
    LinearLayout downloadAppBottomBg;
    ImageView unUsedInfo;
    /**
     * Number of real apps from the last load, read by onPrepareOptionsMenu to choose between the
     * empty and non-empty menus.
     */
    private static int appCount = 0;
    
    DownloadAppListAdapter downloadAppListAdapter;
	DownloadedAppSharedPreference downloadedAppSharedPreference;

	private static final int DIALOG_TIP = 1;
	
    Context mContext;
	
    /**
     * recvAllDownloadAppInfo holds the apps as loaded; arrangeAllDownloadAppInfo is what the list
     * shows and may include separator rows.
     */
    ArrayList<AllDownloadAppInfo> recvAllDownloadAppInfo;
	ArrayList<AllDownloadAppInfo> arrangeAllDownloadAppInfo;
	
	/**
	 * Both lists are created once and afterwards only cleared and refilled, never replaced.
	 */
	public DownloadFragment(){
		recvAllDownloadAppInfo = new ArrayList<AllDownloadAppInfo>();
		arrangeAllDownloadAppInfo = new ArrayList<AllDownloadAppInfo>();
	}


	/**
	 *  mHandler를 통해 메시지 전달.	 
	 */
	private void sendMessageToHandler(int msgId, int arg1) {
		// The message is obtained before removeMessages, so only earlier queued messages with this
		// code are dropped. A burst of calls within 100 ms ends in one message that carries the
		// last arg1.
		Message msg = mHandler.obtainMessage(msgId);
		msg.arg1 = arg1;
		mHandler.removeMessages(msgId);
		mHandler.sendMessageDelayed(msg, 100);
	}
	
	/**
	 * 메시지 처리 Handler
	 * 1. 다운로드 앱 조회 완료 메시지 처리
	 * 2. 다운로드 앱 정렬 변경 시 메시지 처리.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper())  {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case MSG_GET_DOWNLOAD_APP_LIST_COMPLETE:
			    // A finished load hides the progress bar and redraws the list, and showAppCount
			    // picks either the list or the empty notice.
			    loadingProgressBar.setVisibility(View.GONE);
				downloadAppListAdapter.notifyDataSetChanged();
				showAppCount();
				DMsg.i(TAG,"Get_Downloaded_App");
				break;
			case MSG_REORDER_DOWNLOAD_APP_LIST:
				DMsg.i(TAG, "MSG_REORDER_LIST");
				// An arg1 other than the two sort codes is ignored. Rebuilding happens only on a
				// real change: with mSortOrder 0, an arg1 of 1 stores 1 and calls
				// arrangeAllDownloadAppList here on the main thread, while an arg1 of 0 just
				// redraws.
				if(msg.arg1 == SORT_RESUME_TIME || msg.arg1 == SORT_NAME){
	                if(msg.arg1 != mSortOrder){
	                    DMsg.i(TAG,"SortOrder: " + msg.arg1);
	                    mSortOrder = msg.arg1;
	                    arrangeAllDownloadAppList();
	
	                }
	                downloadAppListAdapter.notifyDataSetChanged();
					}

				break;
			}
		}
	};
	
	@Override
	public void onAttach(Activity activity) {
		DMsg.v(TAG, " frg onAttach()");
		super.onAttach(activity);
		// The activity is kept as mContext and used for receivers, dialogs, menu inflaters and
		// starting activities.
		mContext = activity;
		downloadedAppSharedPreference = DownloadedAppSharedPreference.getInstance(mContext);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		DMsg.v(TAG, " frg onCreate()");
		super.onCreate(savedInstanceState);
		// Without this call, onCreateOptionsMenu and onPrepareOptionsMenu are not invoked.
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		DMsg.v(TAG, " frg onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
			DMsg.v(TAG, "Configuration.ORIENTATION_PORTRAIT");
		else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
			DMsg.v(TAG, "Configuration.ORIENTATION_LANDSCAPE");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		DMsg.v(TAG, " frg onCreateView()");

		// Inflated with no parent, so the view is returned unattached for the fragment manager to
		// add.
		return inflater.inflate(R.layout.download_app_list, null);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		DMsg.v(TAG, " frg onActivityCreated()");
		super.onActivityCreated(savedInstanceState);
		// Views are looked up here because getView() is set only after onCreateView returns. The
		// empty notice and the count bar start hidden until showAppCount decides which to show.
		downloadAppList = (ListView)getView().findViewById(R.id.download_listview);
		loadingProgressBar = (LinearLayout)getView().findViewById(R.id.loading_progress_bar);
		notExistDownloadApp = (LinearLayout)getView().findViewById(R.id.not_exist_download_app);
		notExistDownloadApp.setVisibility(View.INVISIBLE);
		downloadAppBottomBg = (LinearLayout)getView().findViewById(R.id.unused_program_count_layout);
		downloadAppBottomBg.setVisibility(View.GONE);
		initListView();
		
		
		
	}

	private void initListView(){
		Log.i(TAG,"initListView");
		// Needs mContext from onAttach and downloadAppList from onActivityCreated, so it must run
		// after both.
		downloadAppListAdapter = new DownloadAppListAdapter(mContext, arrangeAllDownloadAppInfo);
		downloadAppList.setAdapter(downloadAppListAdapter);
		downloadAppList.setOnItemClickListener(this);
		downloadAppList.setDivider(getResources().getDrawable(R.drawable.pt_list_divider_holo_dark));
		downloadAppList.setDividerHeight(2);
		// Uninstall buttons in the rows report to onClick, with the package name as the view's
		// tag.
		downloadAppListAdapter.setOnUnInstallClickListener(this);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * 1. 리스트 리셋화
	 * 2. ProgressBar Visible
	 * 3. 백그라운드에서 정보 취합.
	 */
    @Override
    public void onResume() {
        super.onResume();
		DMsg.v(TAG, "onResume");

		//1. 리스트 리셋화
		arrangeAllDownloadAppInfo.clear();
		// Empties the view at once so that entries from the previous pass are not shown while the
		// thread loads.
		downloadAppListAdapter.notifyDataSetChanged();

		//2. ProgressBar Visible
		loadingProgressBar.setVisibility(View.VISIBLE);
		downloadAppBottomBg.setVisibility(View.GONE);
		
		//3. 백그라운드에서 정보 취합.
		IntentFilter filter = new IntentFilter();
		filter.addAction(MultiTaskingIntent.CHANGE_SHOWING_FRAGMENT_DOWNLOADED);
        // Paired with the unregister in onPause, so the receiver is live only while the fragment
        // is resumed.
        mContext.registerReceiver(mIntentReceiver, filter);

		// A new thread starts on every resume. Earlier threads are not stopped, and each one ends
		// by replacing both lists.
		GetCheckAllDownloadAppInfoThread getCheckAllDownloadAppInfoThread = new GetCheckAllDownloadAppInfoThread();
		getCheckAllDownloadAppInfoThread.start();

		
    }

	@Override
	public void onPause() {
		DMsg.v(TAG, " frg onPause()");
		//리시버를 해제함.
		mContext.unregisterReceiver(mIntentReceiver);
		
		super.onPause();
	}

	@Override
	public void onStop() {
		DMsg.v(TAG, " frg onStop()");
		//리스트 리셋.
		arrangeAllDownloadAppInfo.clear();
		// onStop also hides the list, which becomes visible again only through showAppCount after
		// the next load.
		downloadAppListAdapter.notifyDataSetChanged();
		Log.i(TAG,"onStop() and DownloadAppList clear");

		//모든 View 초기화.
		downloadAppBottomBg.setVisibility(View.GONE);
		notExistDownloadApp.setVisibility(View.INVISIBLE);
		downloadAppList.setVisibility(View.INVISIBLE);
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		DMsg.v(TAG, " frg onDestoryView()");
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		DMsg.v(TAG, " frg onDestroy()");
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		DMsg.v(TAG, " frg onDetach()");
		super.onDetach();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu,MenuInflater inflater){
		DMsg.v(TAG, " frg onCreateOptionsMenu()");
		// The first menu uses the non-empty variant; onPrepareOptionsMenu replaces it before each
		// showing.
		if (SystemProperties.get("ro.carrier", "unknown").equals("SKT-KOR")) {
			inflater.inflate(R.menu.menu_download_exist, menu);
		} else {
			inflater.inflate(R.menu.menu_download_exist_other, menu);
		}
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		DMsg.v(TAG, " frg onPrepareOptionsMenu()");
		// Clearing first keeps items from doubling, since a fresh menu resource is inflated on
		// each call. The choice depends on the carrier and on appCount: an appCount of 0 selects a
		// not-exist menu.
		menu.clear();
		if (SystemProperties.get("ro.carrier", "unknown").equals("SKT-KOR")) {
			if(appCount == 0){
				new MenuInflater(mContext).inflate(R.menu.menu_download_not_exist, menu);
			}else{
				new MenuInflater(mContext).inflate(R.menu.menu_download_exist, menu);
			}
		} else {
			if(appCount == 0){
		        new MenuInflater(mContext).inflate(R.menu.menu_download_not_exist_other, menu);
		    }else{
				new MenuInflater(mContext).inflate(R.menu.menu_download_exist_other, menu);        
			}
		}
	}
	
	/**
	 * Menu Item 선택시 처리.
	 * 1. Sort Menu 클릭 : Sort Dialog. 
	 * 2. Tip Menu 클릭 : Tip Dialog.
	 * 3. Setup Menu 클릭 : Download Setup Activity.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns false only for unknown ids, so those reach other handlers; home is consumed
		// without doing anything.
		boolean menuSelected = true;
		 switch(item.getItemId()) {
		 	case android.R.id.home:
		 		//No Actions
		 		break;
	        case R.id.menu_download_sort:
	            // A pick left by a cancelled dialog is dropped, so OK alone keeps the checked row.
	            mSortCheckedItemBackup = mSortBtnCheck;
	            // mCheckedItem starts at the current order, so OK without a new pick sends the
	            // same order and the handler only redraws. Example: with order 0, tapping row 1
	            // and then OK sets mSortBtnCheck to 1 and queues a reorder with arg1 1.
	            mCheckedItem = mSortOrder;
	            AlertDialog downloadedSortDialog = new AlertDialog.Builder(mContext)

	                .setTitle(R.string.option_sort)
	                .setSingleChoiceItems(R.array.sort_downloadsort_popup, mSortBtnCheck
	                        , new DialogInterface.OnClickListener(){

	                            @Override
	                            public void onClick(DialogInterface dialog,
	                                    int whichButton) {
	                                DMsg.v(TAG,"popup click whichButton="+whichButton);
	                                mSortCheckedItemBackup = whichButton;
	                                mCheckedItem = whichButton;
	                            }
	                        })
	                        .setPositiveButton(android.R.string.ok, 
	                                new DialogInterface.OnClickListener() {
	                                    public void onClick(DialogInterface dialog, int whichButton) {
	                                        mSortBtnCheck = mSortCheckedItemBackup; 
	                                        DMsg.v(TAG,"popup Positive mSelectedSortOrder="+mCheckedItem);
	                                        sendMessageToHandler(MSG_REORDER_DOWNLOAD_APP_LIST, mCheckedItem);
	                                    }
	                                }
	                                )
	                                .setNegativeButton(android.R.string.cancel,
	                                        new DialogInterface.OnClickListener() {
	                                            public void onClick(DialogInterface dialog, int whichButton) {
	                                                // Cancel sends nothing and leaves mSortBtnCheck,
	                                                // mSortOrder and the list as they were.
	                                                DMsg.v(TAG,"popup Negative mSelectedSortOrder="+mCheckedItem);
	                                            }
	                                        })
	                                        .create();
	            // Touches outside the dialog are ignored, so only the buttons or back close it.
	            downloadedSortDialog.setCanceledOnTouchOutside(false);
	            downloadedSortDialog.show();
	            break;
	        case R.id.menu_download_tip:
	            showTipDialog();
	            break;
	            
	        case R.id.menu_download_setup:
	            Intent unusedSettingIntent = new Intent(mContext, DownloadedAppSettingPreferenceActivity.class);
	            startActivity(unusedSettingIntent);
	            break;
	            
	        default:
	        	menuSelected = false;
	            break;
	    }
		return menuSelected;
	}
			        
	    /**
	     * 안사용 앱 Tip 다이얼로그 보여줌.
	     */
	    void showTipDialog() {
	        // DialogFragment.show() will take care of adding the fragment
	        // in a transaction.  We also want to remove any currently showing
	        // dialog, so make our own transaction and take care of that here.
	        FragmentTransaction ft = getFragmentManager().beginTransaction();
	        // The same "TIP_DIALOG" tag is used for this lookup and for show, which is how an
	        // earlier tip dialog is found and removed.
	        Fragment prev = getFragmentManager().findFragmentByTag("TIP_DIALOG");
	        if (prev != null) {
	            ft.remove(prev);
	        }
	        // Adding to the back stack lets back pop the dialog's transaction.
	        ft.addToBackStack(null);

	        // Create and show the dialog.
            MyUnUsedTipDialogFragment.newInstance(DIALOG_TIP).show(ft, "TIP_DIALOG");
	    }
	    

	/**
	 * 다운로드 앱 개수를 보여줌
	 */
	public void showAppCount() {
		appCount = 0;
		// Counts recvAllDownloadAppInfo rather than the shown list, so separator rows are not
		// counted. With three apps split into two groups, the shown list has five rows but
		// appCount is 3.
		appCount = recvAllDownloadAppInfo.size();
		// Zero shows the empty notice and hides the list and the count bar; any other count does
		// the reverse.
		if (appCount == 0) {
			downloadAppBottomBg.setVisibility(View.GONE);
			notExistDownloadApp.setVisibility(View.VISIBLE);
			downloadAppList.setVisibility(View.INVISIBLE);
		} else {
			downloadAppBottomBg.setVisibility(View.VISIBLE);
			notExistDownloadApp.setVisibility(View.INVISIBLE);
			downloadAppList.setVisibility(View.VISIBLE);
		}

	}
	
	/**
	 * 다운로드 앱 Uninstall 버튼 클릭 처리.
	 */
	@Override
	public void onClick(View v) {
		// The button's tag is read as the package name and turned into a package: URI.
		// ACTION_DELETE opens the system uninstall screen, and no result is awaited.
		String processName = (String) v.getTag();
		
		Uri packageURI = Uri.parse("package:" + processName);
		DMsg.v(TAG, "Uninstall pkgName: " + processName);
		Intent uninstallIntent = new Intent(
				Intent.ACTION_DELETE, packageURI);
		mContext.startActivity(uninstallIntent);
	}

	/**
	 * 다운로드 앱 Start Application 처리 
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
    	Intent startSelectedProcess;
    	String unUsedPackageName;
 	    try {
    		// position indexes the shown list, which may contain separator rows. A null entry or a
    		// null package info ends the click here without launching anything.
    		unUsedPackageName = arrangeAllDownloadAppInfo.get(position).getAllDownloadAppInfo().packageName;
    		DMsg.i(TAG,"StartActivity PackageName");
    		PackageManager pm = mContext.getPackageManager();
    		// getLaunchIntentForPackage returns null for a package without a launcher entry. That
    		// null surfaces as the NullPointerException caught below, which shows a toast.
    		startSelectedProcess = pm.getLaunchIntentForPackage(unUsedPackageName);
    	} catch(NullPointerException e) {
    		//리스트가 갱신되면서 원하는 정보가 없는 경우 NullPointException 가능함.
    		DMsg.v(TAG, "Start Application but AppInfo is null");
    		return;
    	}
    	
    	try {
            // NEW_TASK together with RESET_TASK_IF_NEEDED starts the app in its own task and
            // brings an existing task forward, as a launcher would.
            startSelectedProcess.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            mContext.startActivity(startSelectedProcess);
    	} catch(NullPointerException e) {
    		// The toast uses a ContextThemeWrapper over mContext, with the theme id given as a
    		// literal.
    		Toast.makeText(new ContextThemeWrapper(mContext, 16974597),
                    R.string.cannot_start_this_activity, Toast.LENGTH_LONG).show();
            DMsg.v(TAG, "Start Activity Exception: " + e);
    	}
	}
	
	/**
	 * AllDownloadApp 정보 모두 가져오기 
	 * SKT와 other 통신사 처리.
	 */
	public void arrangeAllDownloadAppList(){
		DownloadedAppResumeInfo appResumeInfo = new DownloadedAppResumeInfo();
		// The helper supplies both separator rows: true gives the row placed before entries whose
		// getTimeoutInfo is true, and false gives the row placed before the rest.
		AllDownloadAppInfo unUsedSeparatorAppInfo = appResumeInfo.getSeparatorAppInfo(true);
		AllDownloadAppInfo usedSeparatorAppInfo = appResumeInfo.getSeparatorAppInfo(false);
		// Both lists are rebuilt from scratch on each call, with the order given by mSortOrder. They
		// are built apart and handed to the adapter's lists on the main thread, since the loader
		// thread calls this too.
		final ArrayList<AllDownloadAppInfo> recvList = new ArrayList<AllDownloadAppInfo>(appResumeInfo.getAllDownloadAppInfo(mContext,mSortOrder));
		final ArrayList<AllDownloadAppInfo> arrangeList = new ArrayList<AllDownloadAppInfo>();
		// With the matched carrier, two passes keep recvList's sorted order within each group. For
		// example, [A timed out, B not, C timed out] becomes [unused separator, A, C, used
		// separator, B]. A separator is added only before the first member of its group, so an
		// empty group gets no separator.
		if (SystemProperties.get("ro.carrier", "unknown").equals("SKT-KOR")) {
			int count = 0;
			for(AllDownloadAppInfo allDownloadAppInfo : recvList){
				if(allDownloadAppInfo.getTimeoutInfo()){
					if(count == 0){
						arrangeList.add(unUsedSeparatorAppInfo);
						DMsg.v(TAG,"unUsedSeparator added in Download App List");
					}
					DMsg.v(TAG,"Downloasd App List add: "+ allDownloadAppInfo.getAllDownloadAppInfo().packageName);
					arrangeList.add(allDownloadAppInfo);
					count++;
				}
			}
			count =0;
			for(AllDownloadAppInfo allDownloadAppInfo : recvList){
				if(!allDownloadAppInfo.getTimeoutInfo()){
					if(count == 0){
						arrangeList.add(usedSeparatorAppInfo);
						DMsg.v(TAG,"usedSeparator added in Download App List");
					}
					DMsg.v(TAG,"Download App List add: "+ allDownloadAppInfo.getAllDownloadAppInfo().packageName);
					arrangeList.add(allDownloadAppInfo);
					count ++;
				}
			}
		}else{
			// Other carriers show the loaded list as it is, with no separators.
			for(AllDownloadAppInfo allDownloadAppInfo : recvList){
				arrangeList.add(allDownloadAppInfo);
			}
		}
		// Not through mHandler, whose removeMessages(MSG_GET_DOWNLOAD_APP_LIST_COMPLETE) would also
		// drop a posted Runnable (its what is 0 too).
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				// Both lists are swapped together in one main-thread step, so the list never sees
				// one of them updated without the other.
				recvAllDownloadAppInfo.clear();
				recvAllDownloadAppInfo.addAll(recvList);
				arrangeAllDownloadAppInfo.clear();
				arrangeAllDownloadAppInfo.addAll(arrangeList);
				downloadAppListAdapter.notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * 백그라운드에서의 프로세스 조회 Thread 
	 */
    class GetCheckAllDownloadAppInfoThread extends Thread {
        @Override
        public void run() {
            super.run();
            // This runs off the main thread. The completion message is queued after the lists'
            // hand-over, so it is handled once both lists are filled.
            arrangeAllDownloadAppList();
            // Removing first leaves a single pending completion even when several threads finish
            // close together.
            mHandler.removeMessages(MSG_GET_DOWNLOAD_APP_LIST_COMPLETE);
            mHandler.sendEmptyMessage(MSG_GET_DOWNLOAD_APP_LIST_COMPLETE);
        }
        
    }
    
	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        // The filter holds only this action, and the null and equals checks keep any other
	        // intent from acting.
	        if(action != null) {
	            if(action.equals(MultiTaskingIntent.CHANGE_SHOWING_FRAGMENT_DOWNLOADED)){
	            	clearFocusDownloadAppListView();
	            }
	        }
	    }
	};

	/**
	 * 사용자가 선택한 프로세스 취소해 clear를 누를시 포커스에 남음.
	 * 예외처리 
	 */
	public void clearFocusDownloadAppListView() {
		try {
			// findFocus returns null when nothing in the list has focus, and the resulting
			// exception is caught, so the broadcast then only logs.
			downloadAppList.findFocus().clearFocus();
		} catch (RuntimeException e) {
	    	e.printStackTrace();
			}
			DMsg.v(TAG,"clearFocus downloadApplist");
	}
	

    /**
     * 사용 tip 다이얼로그를 생성함
     */
    public static class MyUnUsedTipDialogFragment extends DialogFragment {
        /**
         * Create a new instance of MyUnUsedTipDialogFragment; "num" is not used.
         */
        static MyUnUsedTipDialogFragment newInstance(int num) {
        	// num is dropped and the fragment carries no arguments, so the dialog built below is
        	// the same for any value.
        	MyUnUsedTipDialogFragment f = new MyUnUsedTipDialogFragment();
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The layout is chosen by the same carrier property. The close button's listener is
            // empty because the AlertDialog dismisses itself on a button click.
            String tipTitle = String.format(getResources().getString(R.string.downloaded_app_tip_title));
            String tipCloseBtn = String.format(getResources().getString(R.string.tips_ok));
            View v;
            LayoutInflater tipLayout =LayoutInflater.from(getActivity());
            if (SystemProperties.get("ro.carrier", "unknown").equals("SKT-KOR")) {
                v = tipLayout.inflate(R.layout.downloaded_app_tips, null);
            } else {
                v = tipLayout.inflate(R.layout.downloaded_app_tips_others, null);
            }
                AlertDialog downloadedTipDialog = new AlertDialog.Builder(getActivity())
                .setTitle(tipTitle)
                .setView(v)
                .setPositiveButton(tipCloseBtn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) { }
                }).create();
                // Outside touches do not close the tip; only the button or back does.
                downloadedTipDialog.setCanceledOnTouchOutside(false);
                return downloadedTipDialog;
        }
    }
}
