/*
 * Shows the user's protected apps in a list, lets them sort it, launch an entry, open the setup
 * and unprotect screens, and see a tip dialog. Most work goes through mHandler on the main looper.
 * onResume queues MSG_REFRESH_LIST, which reloads the adapter from getProtectList, switches
 * between the list and the empty view, and starts CheckEnableProtectListThread. That thread's
 * count then drives MSG_CHECK_ENABLE_PROTECT_LIST, which enables or greys out the add button.
 * onStart must run before any of this because it finds the views and creates the adapter the
 * messages use; a broadcast and a return from a started activity trigger the same refresh.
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
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.almero.app.multitasking.R;
import com.almero.app.multitasking.data.CheckEnableProtectSetApp;
import com.almero.app.multitasking.data.MultiTaskingIntent;
import com.almero.app.multitasking.data.ProtectInfo;
import com.almero.app.multitasking.data.SecretAppContentList;
import com.almero.app.multitasking.ui.ProtectListAdapter;
import com.almero.app.multitasking.util.DMsg;
import com.almero.app.multitasking.util.Util;

import java.util.ArrayList;
import java.util.List;

public class ProtectFragment extends Fragment implements AdapterView.OnItemClickListener{

    private static final String TAG = "ProtectFragment";

    private Context mContext;
    /**
     * Static, so every instance of this fragment shares it; getProtectList replaces it with the
     * current instance on each call.
     */
    private static SecretAppContentList mSecretAppContentList;

    private ListView mListView;
    private FrameLayout notExistProtectedApp;
    /**
     * Count of apps that could still be protected. CheckEnableProtectListThread writes it and the
     * MSG_CHECK_ENABLE_PROTECT_LIST case reads it; zero disables the add button.
     */
    private int enableProtectAppCount = 0;
    private static CheckEnableProtectSetApp mCheckEnableProtectSetApp;
    private List<ApplicationInfo> allInstalledAppInfo;

    Button btnAddProtectApp;
    private static final int DIALOG_TIP = 1;

    /**
     * These three sort fields are static, so the chosen order outlives a recreated fragment for as
     * long as the process lives. mSortOrder is the order applied to the adapter, mSortOrderBtn is
     * the row checked when the sort dialog opens, and mSelectedSortOrder is the row picked while
     * the dialog is showing.
     */
    private static int mSortOrder = ProtectFragment.SORT_NAME;
    private static int mSortOrderBtn = 0;
    private static int mSelectedSortOrder = 0;

    private static final int SORT_NAME = 0;
    private static final int SORT_ISRUNNING = 1;

    private ProtectListAdapter mProtectInfoAdapter;

    /**
     * Message codes for mHandler. Each sender removes pending messages with the same code before
     * sending, so a burst of requests collapses into one handling.
     */
    private static final int MSG_REORDER_LIST = 0;
    private static final int MSG_CHECK_ENABLE_PROTECT_LIST = 1;
    private static final int MSG_REFRESH_LIST = 2;
    private static final int MSG_START_PROTECT_APP_SETUP = 3;

    /**
     * Bound to the looper of the thread that constructs the fragment. It only carries the delayed
     * second refresh from refreshListCheck, which onPause clears.
     */
    private Handler mHandlerDelay = new Handler();

    /**
     * Registered in onResume and unregistered in onPause, so the broadcast is only acted on while
     * the fragment is resumed.
     */
    private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(MultiTaskingIntent.CHANGE_SHOWING_FRAGMENT_PROTECTED)) {
                    mHandler.removeMessages(MSG_REFRESH_LIST);
                    mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
                }
            }
        }
    };

    /**
     * Runs on the main looper, so each case may touch views; messages from the worker thread, the
     * sort dialog and the click listener all arrive here.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
            case MSG_REORDER_LIST:
                DMsg.i(TAG, "REORDER_LIST");
                // Values other than the two known orders are ignored, and an order equal to the
                // current one skips the resort. Example: picking row 1 sends arg1 1, which is
                // SORT_ISRUNNING; if mSortOrder was 0 it becomes 1 and the adapter resorts.
                if (msg.arg1 == SORT_NAME || msg.arg1 == SORT_ISRUNNING) {
                    if (msg.arg1 != mSortOrder) {
                        DMsg.v(TAG, "MSG_REORDER_LIST msg.arg1 != mSortOrder");
                        mSortOrder = msg.arg1;
                        mProtectInfoAdapter.sortList(mSortOrder);
                    }
                }
                break;
            case MSG_CHECK_ENABLE_PROTECT_LIST:
                DMsg.i(TAG, "CHECK_ENALBE_PROTECT_LIST");
                // With zero remaining candidates the button is greyed out and made unfocusable;
                // any positive count restores it.
                if (enableProtectAppCount == 0) {
                    btnAddProtectApp.setEnabled(false);
                    btnAddProtectApp.setFocusable(false);
                    btnAddProtectApp.setTextColor(0xff3c3c3c);
                } else {
                    btnAddProtectApp.setEnabled(true);
                    btnAddProtectApp.setFocusable(true);
                    btnAddProtectApp.setTextColor(0xfffafafa);
                }
                break;
            case MSG_REFRESH_LIST:
                DMsg.i(TAG, "REFRESH_LIST");
                refreshList();
                break;
            case MSG_START_PROTECT_APP_SETUP:
                {
                    DMsg.i(TAG, "MSG_START_PROTECT_APP_SETUP");
                    // Request code 1 is shared with the unprotect screen. onActivityResult does
                    // not check it and refreshes either way.
                    Intent intent = new Intent(mContext, ProtectAppSetupActivity.class);
                    startActivityForResult(intent, 1);
                }
                break;
            default:
                DMsg.i(TAG, "msg=" + msg.what);
                break;
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        DMsg.v(TAG,"onAttach()");
        mContext = activity;
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DMsg.v(TAG,"onCreate()");
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        DMsg.v(TAG,"onCreateView()");

        return inflater.inflate(R.layout.protect_list, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        DMsg.v(TAG,"onActivityCreated()");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        DMsg.v(TAG," frg onStart()");
        // The views are looked up again on each start, and initListView builds a new adapter.
        // setProtectFragmentView reads that adapter, so it must come after initListView.
        mListView = (ListView)getView().findViewById(R.id.protect_listview);
        notExistProtectedApp = (FrameLayout) getView().findViewById(R.id.not_exist_protected_app);
        notExistProtectedApp.setVisibility(View.INVISIBLE);
        btnAddProtectApp = (Button) getView().findViewById(R.id.add_protect_app);
        initListView();
        setProtectFragmentView();
        super.onStart();
    }

    @Override
    public void onResume() {
        DMsg.v(TAG," frg onResume()");
        // The worker thread started by each refresh reads this static field, so it is set before
        // the refresh is queued.
        mCheckEnableProtectSetApp = CheckEnableProtectSetApp.getInstance(mContext);
        refreshListCheck();
        btnAddProtectApp.setOnClickListener(btnAddProtectApp_clickListener);
        IntentFilter filter = new IntentFilter();
        filter.addAction(MultiTaskingIntent.CHANGE_SHOWING_FRAGMENT_PROTECTED);
        mContext.registerReceiver(mIntentReceiver, filter);
        super.onResume();
    }

    @Override
    public void onPause() {
        DMsg.v(TAG," frg onDestroy()");
        // Pairs with the registration in onResume. Unregistering a receiver that is not registered
        // throws, so the two calls must stay balanced.
        mContext.unregisterReceiver(mIntentReceiver);
        // The delayed refresh is posted again by onResume.
        mHandlerDelay.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        DMsg.v(TAG," frg onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_protect_exist, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt each time it is prepared, replacing what onCreateOptionsMenu
        // inflated: the not-exist menu when the filtered list is empty, the exist menu otherwise.
        menu.clear();
        ArrayList<ProtectInfo> protectList = new ArrayList<ProtectInfo>();
        protectList.addAll(getProtectList());
        if (protectList.size() == 0) {
            new MenuInflater(mContext).inflate(R.menu.menu_protect_not_exist, menu);
        } else {
            new MenuInflater(mContext).inflate(R.menu.menu_protect_exist, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch(item.getItemId()){
            case R.id.menu_sort:
                {
                    DMsg.v(TAG,"mSortOrder="+mSortOrder);
                    // A pick left by a cancelled dialog is dropped, so OK alone keeps the checked row.
                    mSelectedSortOrder = mSortOrderBtn;
                    // The dialog opens with mSortOrderBtn checked. Tapping a row only updates
                    // mSelectedSortOrder; only OK copies it to mSortOrderBtn and posts
                    // MSG_REORDER_LIST, so Cancel leaves both the order and the checked row
                    // unchanged.
                    AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                        .setTitle(R.string.option_sort)
                        .setSingleChoiceItems(R.array.sort_protect_popup, mSortOrderBtn, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                DMsg.v(TAG,"popup click whichButton="+whichButton);
                                mSelectedSortOrder = whichButton;
                            }
                        }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mSortOrderBtn = mSelectedSortOrder;
                                DMsg.v(TAG,"popup Positive mSelectedSortOrder="+mSelectedSortOrder);
                                sendMessageToHandler(MSG_REORDER_LIST, mSelectedSortOrder);
                            }
                        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                DMsg.v(TAG,"popup Negative mSelectedSortOrder="+mSelectedSortOrder);
                            }
                        }).create();

                        // A touch outside the dialog does not dismiss it, so a stray tap does not
                        // discard the pick.
                        alertDialog.setCanceledOnTouchOutside(false);
                        alertDialog.show();
                }
                break;
            case R.id.menu_unprotect:
                {
                    Intent intent = new Intent(mContext, UnprotectListActivity.class);
                    startActivityForResult(intent, 1);
                }
                break;
            case R.id.menu_tip:
                showTipDialog();
                break;
            // The home item is consumed without any action; it returns true so it counts as
            // handled.
            case android.R.id.home:
                break;
            default:
                // Returning false for unknown items lets the caller pass them on.
                ret = false;
                break;
        }
        return ret;
    }

    /**
     * Builds the adapter from a fresh copy of the filtered list and applies the stored sort order
     * before the list is first shown.
     */
    private void initListView() {
        ArrayList<ProtectInfo> protectList = new ArrayList<ProtectInfo>();
        protectList.addAll(getProtectList());

        mProtectInfoAdapter = new ProtectListAdapter(mContext, protectList);
        mListView.setAdapter(mProtectInfoAdapter);
        mProtectInfoAdapter.sortList(mSortOrder);
        mListView.setOnItemClickListener(this);
        mListView.setDivider(getResources().getDrawable(R.drawable.pt_list_divider_holo_dark));
        mListView.setDividerHeight(2);
    }

    /**
     * Reloads from the data source each time, reapplies the current sort and the empty or list
     * view, then recounts the apps that can be protected on a new thread.
     */
    private void refreshList() {
        ArrayList<ProtectInfo> protectList = new ArrayList<ProtectInfo>();
        protectList.addAll(getProtectList());
        mProtectInfoAdapter.setProtectInfoList(protectList);
        mProtectInfoAdapter.sortList(mSortOrder);
        setProtectFragmentView();

        CheckEnableProtectListThread checkEnableProtectListThread = new CheckEnableProtectListThread();
        checkEnableProtectListThread.start();
    }

    /**
     * Queues one refresh now and another after 2000 ms through mHandlerDelay. Each clears any
     * pending MSG_REFRESH_LIST first, so at most one is waiting. onPause drops the delayed one if
     * it has not yet fired.
     */
    private void refreshListCheck() {
        mHandler.removeMessages(MSG_REFRESH_LIST);
        mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
        mHandlerDelay.postDelayed(new Runnable() {
            @Override
            public void run() {
                mHandler.removeMessages(MSG_REFRESH_LIST);
                mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
            }
        }, 2000);
    }

    /**
     * The adapter's item count decides which view is shown, and exactly one of the list and the
     * empty-state frame is visible.
     */
    private void setProtectFragmentView() {
        if(mProtectInfoAdapter.getCount() == 0){
            mListView.setVisibility(View.INVISIBLE);
            notExistProtectedApp.setVisibility(View.VISIBLE);
        } else {
            mListView.setVisibility(View.VISIBLE);
            notExistProtectedApp.setVisibility(View.INVISIBLE);
        }
    }

    void showTipDialog() {
        // An existing tip dialog is removed in the same transaction, so repeated taps leave a
        // single dialog. Adding the transaction to the back stack lets Back undo it.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("TIP_DIALOG");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        // Create and show the dialog.
        DialogFragment newFragment = MyProtectTipDialogFragment.newInstance(DIALOG_TIP);
        newFragment.show(ft, "TIP_DIALOG");
    }

    /**
     * Static nested class, so the framework can recreate it through its no-argument constructor,
     * for example after a configuration change.
     */
    public static class MyProtectTipDialogFragment extends DialogFragment {

        static MyProtectTipDialogFragment newInstance(int num) {
            MyProtectTipDialogFragment f = new MyProtectTipDialogFragment();
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String tipTitle = String.format(getResources().getString(R.string.protect_app_tip_title));
            String tipCloseBtn = String.format(getResources().getString(R.string.tips_ok));

            final LayoutInflater inflater = LayoutInflater.from(getActivity());
            View v = inflater.inflate(R.layout.protectedapp_tips, null);
            // The positive button's listener is empty; the alert dialog dismisses itself when the
            // button is pressed.
            AlertDialog tip = new AlertDialog.Builder(getActivity())
                .setTitle(tipTitle)
                .setView(v)
                .setPositiveButton(tipCloseBtn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();
            tip.setCanceledOnTouchOutside(false);
            return tip;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DMsg.v(TAG,"onActivityResult()");
        mHandler.removeMessages(MSG_REFRESH_LIST);
        mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
        // The refresh above is only queued, so this reads the adapter count as it was before that
        // refresh runs; the refresh sets the view again.
        setProtectFragmentView();
    }

    /**
     * Takes a pooled Message, stores the argument in arg1 and replaces any pending message with
     * the same code, so only the latest sort request is handled.
     */
    private void sendMessageToHandler(int msgId, int arg1) {
        Message msg = mHandler.obtainMessage(msgId);

        msg.arg1 = arg1;

        mHandler.removeMessages(msgId);
        mHandler.sendMessage(msg);
    }

    public View.OnClickListener btnAddProtectApp_clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DMsg.i(TAG, "btnAddProtectApp OnClick");
            // Removing first means several taps before the handler runs open the setup screen only
            // once.
            mHandler.removeMessages(MSG_START_PROTECT_APP_SETUP);
            mHandler.sendEmptyMessage(MSG_START_PROTECT_APP_SETUP);
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        DMsg.v(TAG,"onItemClick()");
        ProtectInfo mProtectProcess = (ProtectInfo) mProtectInfoAdapter.getItem(position);
        DMsg.v(TAG,"StartActivity By PackageName");

        PackageManager pm = mContext.getPackageManager();
        // getLaunchIntentForPackage returns null for a package with no launchable activity.
        // addFlags then throws NullPointerException, which the catch turns into a toast instead of
        // a crash.
        Intent startSelectedProcess = pm.getLaunchIntentForPackage(mProtectProcess.getPackagename());

        try {
            // NEW_TASK is needed to start an activity from a context that may not be an activity.
            // RESET_TASK_IF_NEEDED lets the system reset the app's existing task when it is
            // brought forward.
            startSelectedProcess.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(startSelectedProcess);
        } catch(NullPointerException e) {
            Toast.makeText(new ContextThemeWrapper(mContext, 16974597), R.string.cannot_start_this_activity, Toast.LENGTH_LONG).show();
            DMsg.v(TAG,"Start Activity Exception: "+e);
        }
    }

    /**
     * Returns the protected apps to show. In secret mode that is the full list from Util;
     * otherwise it is that list minus every package named by getSecretAppsList(false). Example:
     * with protected packages a, b and c and a secret list of [b], outside secret mode the result
     * is a and c, in their original order.
     */
    private ArrayList<ProtectInfo> getProtectList() {
        ArrayList<ProtectInfo> protectList = new ArrayList<ProtectInfo>();
        ArrayList<String> mSecretAppContentPackages = new ArrayList<String>();

        mSecretAppContentList = SecretAppContentList.getInstance(mContext);
        if(mSecretAppContentList.isSecretMode() == true) {
            DMsg.v(TAG, "InitListView, SecretMode");
            protectList = Util.getProtectList(mContext);
        } else if(mSecretAppContentList.isSecretMode() == false){
            DMsg.v(TAG, "InitListView, not SecretMode");
            ArrayList<ProtectInfo> allProtectList = Util.getProtectList(mContext);

            mSecretAppContentList = SecretAppContentList.getInstance(mContext);
            mSecretAppContentPackages.addAll(mSecretAppContentList.getSecretAppsList(false));

            // Outside secret mode, secret apps are hidden from the list
            for(ProtectInfo mProtectInfo : allProtectList) {
                if(mSecretAppContentPackages.contains(mProtectInfo.getPackagename()) == true) {
                    DMsg.v(TAG, "not SecretMode so not display: "+ mProtectInfo.getPackagename());
                } else {
                    DMsg.v(TAG, "not SecretMode add display: "+ mProtectInfo.getPackagename());
                    protectList.add(mProtectInfo);
                }
            }
        }
        return protectList;
    }

    /**
     * Each refreshList starts a new thread, so several can run when refreshes come close together.
     * Each posts the same message, and removeMessages collapses those posts into one.
     */
    class CheckEnableProtectListThread extends Thread {
        @Override
        public void run() {
            // This runs off the main thread, so it only stores the count and leaves the button
            // change to MSG_CHECK_ENABLE_PROTECT_LIST, which runs on the main looper where views
            // may be touched.
            enableProtectAppCount = mCheckEnableProtectSetApp.getEnableProtectSetAppList().size();
            mHandler.removeMessages(MSG_CHECK_ENABLE_PROTECT_LIST);
            mHandler.sendEmptyMessage(MSG_CHECK_ENABLE_PROTECT_LIST);
        }
    }
}
