/*
 * Shows a live dashboard of CPU, RAM, internal and external storage, and network throughput, with
 * every screen update done in one Handler on the main thread. Each broadcast of
 * MultiTaskingIntent.ACTION_UPDATE_SYSTEM becomes an UPDATE message, and so does one extra refresh
 * shortly after each resume. For each UPDATE the handler resamples Cpu and Network, reads Memory,
 * and writes the values into the circles, labels and progress bars of the inflated layout. Storage
 * sizes come from the IStorageInfo service held in mStorageInfo, so storage views change only
 * while that service is connected. An options menu item opens a tips dialog.
 */
package com.almero.app.multitasking.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.almero.app.multitasking.R;
import com.almero.app.multitasking.aidl.IStorageInfo;
import com.almero.app.multitasking.data.MultiTaskingIntent;
import com.almero.app.multitasking.status.Cpu;
import com.almero.app.multitasking.status.Memory;
import com.almero.app.multitasking.status.Network;
import com.almero.app.multitasking.ui.CircleView;
import com.almero.app.multitasking.util.DMsg;
import com.almero.app.multitasking.util.Util;

public class SystemFragment extends Fragment {
	private static final String TAG = "SystemFragment";
	/**
	 * UPDATE and FIRST_UPDATE are Message.what codes for mHandler, and DIALOG_TIP is the number
	 * passed to the tip dialog factory.
	 */
	private static final int		UPDATE = 10;
	private static final int		FIRST_UPDATE = 11;
	private static final int 		DIALOG_TIP = 1;

    private Context mContext;

	/**
	 * It is written by the service callbacks and read by the handler on every refresh, so each use
	 * there must check it for null first.
	 */
	IStorageInfo mStorageInfo = null;

	/**
	 * mStorageInfo is null until the bound service connects, and it is set back to null when the
	 * service disconnects or the fragment pauses.
	 */
	ServiceConnection mSrvConn = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) { mStorageInfo = IStorageInfo.Stub.asInterface(service); }
		public void onServiceDisconnected(ComponentName name) { mStorageInfo = null; }
	};

	/**
	 * The receiver only posts a message, so all view work stays in handleMessage. It receives only
	 * between its registration in the delayed resume task and its removal in onDestroy.
	 */
	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(( action != null) && action.equals(MultiTaskingIntent.ACTION_UPDATE_SYSTEM)) { 
				sendMessageToHandler(UPDATE);
			} 
		}
	};


    @Override
    public void onAttach(Activity activity) {
    	DMsg.v(TAG, "onAttach()");

    	// The activity is kept as the context because binding, registering the receiver, and
    	// reading memory all go through mContext rather than getActivity().
    	mContext = activity;
    	super.onAttach(activity);
        
 		Intent intent = new Intent();
		intent.setAction("com.almero.app.multitasking.aidl.STORAGEINFO");
		intent.setPackage(mContext.getPackageName());
		// setPackage makes the intent explicit, so only a service in this app's own package can
		// answer the action.
		mContext.bindService(intent, mSrvConn, Context.BIND_AUTO_CREATE);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DMsg.v(TAG, "onCreate()");

		// Without this call, onCreateOptionsMenu and onOptionsItemSelected are not called for this
		// fragment.
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated with no parent, so the container's layout params are not applied.
		// Every lookup in the handler goes through getView() on this tree.
		return inflater.inflate(R.layout.system,null);
	}
	@Override
	public void onResume() {
		super.onResume();

		Intent intent = new Intent();
		intent.setAction("com.almero.app.multitasking.aidl.STORAGEINFO");
		intent.setPackage(mContext.getPackageName());
		mContext.bindService(intent, mSrvConn, Context.BIND_AUTO_CREATE);
		
		intent.setAction("com.almero.app.multitasking.aidl.STORAGEINFO");
		mContext.bindService(intent, mSrvConn, Context.BIND_AUTO_CREATE);
		// The receiver is registered, and the first refresh sent, only after 200 ms, so the service
		// has mostly connected by then.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				// The filter lists both the update action and the multitask category, while
				// onReceive itself checks only the action.
				IntentFilter commandFilter = new IntentFilter();
				commandFilter.addAction(MultiTaskingIntent.ACTION_UPDATE_SYSTEM);
				commandFilter.addCategory(MultiTaskingIntent.CATEGORY_MULTITASK);
				mContext.registerReceiver(mIntentReceiver,commandFilter);
				// This first UPDATE is sent directly, so the screen fills right away instead of
				// waiting for the next broadcast.
				sendMessageToHandler(UPDATE);
			}
		}, 200);

	}

	/**
	 * Releases every bind made since the last pause, so UpdateService stops with the activity;
	 * onResume binds again.
	 */
	@Override
	public void onPause() {
		super.onPause();
		mContext.unbindService(mSrvConn);
		// It is cleared here because unbinding does not call onServiceDisconnected, and the
		// handler would otherwise keep calling a released binder.
		mStorageInfo = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A refresh still delayed from onResume would register the receiver after this.
		mHandler.removeCallbacksAndMessages(null);
		
		IntentFilter commandFilter = new IntentFilter();
		commandFilter.addAction(MultiTaskingIntent.ACTION_UPDATE_SYSTEM);
		commandFilter.addCategory(MultiTaskingIntent.CATEGORY_MULTITASK);
		// unregisterReceiver throws IllegalArgumentException if the receiver was never registered,
		// for example when the fragment is destroyed within 200 ms of a resume. That case is
		// caught and only logged.
		try {
			mContext.unregisterReceiver(mIntentReceiver);
			DMsg.v(TAG, "onDestroy Receiver unregister");
		} catch(Exception e) {
			DMsg.v(TAG, "onDestroy Receiver not registered");
		}
		
	}
	
	/**
	 * The handler is created with the fragment on the main thread, so receiver posts and delayed
	 * tasks all run here one message at a time, in order.
	 */
	private Handler	mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
				case FIRST_UPDATE: {

					// This case samples CPU and network, then sets only the SD card title and
					// marker from the first storage total, without drawing any usage circles.
					Cpu.calculateUsage();
					Network.calculateUsage();

					// Until the storage service connects, or when a call to it fails, the label is
					// left as it is.
					if (mStorageInfo == null) return;
					try { mStorageInfo.usedSecondExternalStorage(); } catch (RemoteException e) { e.printStackTrace(); }		
					long ext[] = null; try { ext = mStorageInfo.getExternalStorageSize(); } catch (RemoteException e) { e.printStackTrace(); return; }
					// Index 0 of the size array is the total, and a total of -1 makes
					// setSDCardView show the "?" marker.
					long total = ext[0];
					setSDCardView(total);

				}
				break;
				case UPDATE:
				/* update texts */

				Cpu.calculateUsage();
				Network.calculateUsage();
				
				
				/* change CPU Usage */
				// only update when this fragment is in activity.
				if(!isAdded()) {
					return;
				}
				
				CircleView cpuCircle = (CircleView) getView().findViewById(R.id.system_cpu_circle);
				TextView cpuTextView = (TextView) getView().findViewById(R.id.system_cpu_usage);
		
				// cpuTotalUsage is treated as tenths of a percent: it is clamped to 0..1000 and
				// divided by 10, so 537 shows as 53.7% and 1200 as 100.0%.
				int cpuInt = Cpu.cpuTotalUsage;
				
				if(cpuInt < 0 )
					cpuInt = 0;
				else if(cpuInt > 1000)
					cpuInt = 1000;
					
				cpuCircle.setPercent((float)cpuInt/10);
				cpuTextView.setText((float)cpuInt/10 + "%");
				TextView tv = (TextView) getView().findViewById(R.id.cpu_circle_text);
				tv.setText((float)cpuInt/10 + "%");
				
		
		
				/* change Memory Usage */
				long total, used;
		
				total = Memory.totalMemory;
				used = Memory.getUsedMemory(mContext);
				// This is the whole percent of RAM in use. Multiplying before dividing keeps the
				// result in long arithmetic: used 1500 of total 4000 gives 150000/4000 = 37, with
				// the .5 dropped.
				int ramInt = (int) (used*100/total); 
				CircleView ramCircle = (CircleView) getView().findViewById(R.id.system_ram_circle);
				TextView ramTextView = (TextView) getView().findViewById(R.id.system_ram_usage);
		
				ramCircle.setPercent(ramInt);
				ramTextView.setText(Util.formatFileSizeSuffix(used) + " / " + Util.formatFileSizeSuffix(total));
				tv = (TextView) getView().findViewById(R.id.ram_circle_text);
				tv.setText(Util.formatFileSizeSuffix(used));
				
			/* change Internal/External Memory Usage */
				
				// Until the storage service connects, the storage views keep what they show, and a
				// failed call to it ends this refresh there.
				boolean external = false; try { external = mStorageInfo != null && mStorageInfo.usedSecondExternalStorage(); } catch (RemoteException e) { e.printStackTrace(); return; }
		
				// With a second external volume, getExternalStorageSize feeds the internal circle
				// and getSecondExternalStorageSize feeds the SD card circle. Otherwise the single
				// external size feeds the SD card circle and the internal block is hidden.
				if(external) {
					
					long ext[] = null; try { ext = mStorageInfo.getExternalStorageSize(); } catch (RemoteException e) { e.printStackTrace(); return; }
					// Each size array holds the total at index 0 and the used amount at index 1. A
					// total of -1 skips the matching circle and labels, so they keep their old
					// values.
					total = ext[0];
					used = ext[1];
					int internalInt = (int) (used*100/total);
					
					/* for INTERNAL MEMORY */
					if (total != -1) {
						CircleView interCircle = (CircleView) getView().findViewById(R.id.system_internal_memory_circle);
						interCircle.setPercent(internalInt);
						TextView interTextView = (TextView) getView().findViewById(R.id.system_internal_memory_usage);
						interTextView.setText(Util.formatFileSizeSuffix(used) + " / " + Util.formatFileSizeSuffix(total));
						tv = (TextView) getView().findViewById(R.id.internal_circle_text);
						tv.setText(Util.formatFileSizeSuffix(used));
					}
		
					ext = null; try { ext = mStorageInfo.getSecondExternalStorageSize(); } catch (RemoteException e) { e.printStackTrace(); return; }
					total = ext[0];
					used = ext[1];
					internalInt = (int) (used*100/total);
					
					// setSDCardView runs before the circle text is written because it clears
					// sd_card_circle_text, or sets it to "?". When a card is present, the used
					// size then replaces the empty text.
					setSDCardView(total);
					
					/* for EXTERNAL MEMORY */
					if (total != -1) {
						CircleView externalCircle = (CircleView) getView().findViewById(R.id.system_sd_card_circle);
						externalCircle.setPercent(internalInt);
						TextView externalTextView = (TextView) getView().findViewById(R.id.system_sd_card_usage);
						externalTextView.setText(Util.formatFileSizeSuffix(used) + " / " + Util.formatFileSizeSuffix(total));
						tv = (TextView) getView().findViewById(R.id.sd_card_circle_text);
						tv.setText(Util.formatFileSizeSuffix(used));
					} 
				} else if (mStorageInfo != null) { 
					/* SINGLE */
					
					LinearLayout internalLayout = (LinearLayout)getView().findViewById(R.id.system_layout_internal);
					ImageView internalImageView =  (ImageView)getView().findViewById(R.id.system_separator_internal);
					// The internal block and its separator are hidden, and nothing in this class
					// makes them visible again for this view.
					internalLayout.setVisibility(View.GONE);
					internalImageView.setVisibility(View.GONE);
									
					long ext[] = null; try { ext = mStorageInfo.getExternalStorageSize(); } catch (RemoteException e) { e.printStackTrace(); return; }
		
					total = ext[0];
					used = ext[1];
						
					int internalInt = (int) (used*100/total);
					setSDCardView(total);
					if(total!=-1) {
						CircleView externalCircle = (CircleView) getView().findViewById(R.id.system_sd_card_circle);
						externalCircle.setPercent (internalInt);
						TextView externalTextView = (TextView) getView().findViewById(R.id.system_sd_card_usage);
						externalTextView.setText(Util.formatFileSizeSuffix(used) + " / " + Util.formatFileSizeSuffix(total));
						tv = (TextView) getView().findViewById(R.id.sd_card_circle_text);
						tv.setText(Util.formatFileSizeSuffix(used));
					}
					
				}
				
				/* change Network Usage */
				TextView upText = (TextView)getView().findViewById(R.id.net_up_txt);
				// Util.formatNetwork gets the up rate and the code appends "bps" as the unit.
				upText.setText( Util.formatNetwork(Network.getUpBps()) + "bps");
				
				TextView downText = (TextView)getView().findViewById(R.id.net_down_txt);
				downText.setText( Util.formatNetwork(Network.getDownBps()) + "bps");
				
				ProgressBar upBar = (ProgressBar)getView().findViewById(R.id.net_up_progress);
				// The raw rates are used as progress values, so the bars' maximum from the layout
				// sets the scale, and ProgressBar clamps any rate above it.
				upBar.setProgress( Network.getUpBps() );
	
				ProgressBar downBar = (ProgressBar)getView().findViewById(R.id.net_down_progress);
				downBar.setProgress( Network.getDownBps() );
	
				LinearLayout lout = (LinearLayout)getView().findViewById(R.id.system_linear);
				lout.invalidate();
				break;
			}
		}
	};

	void showTipDialog() {
        // Any tip dialog already showing is removed in the same transaction that shows the new
        // one, so repeated menu taps leave one dialog. addToBackStack lets Back pop that
        // transaction.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("TIP_DIALOG");
        
        if (prev != null) {
            ft.remove(prev);
        }

        ft.addToBackStack(null);

        
        DialogFragment newFragment = MySystemTipDialogFragment.newInstance(DIALOG_TIP);
        newFragment.show(ft, "TIP_DIALOG");       
        
        DMsg.v(TAG, "Dialog show");
	}

    
    public static class MySystemTipDialogFragment extends DialogFragment{
    	View v;
    	static ScrollView sv;
    	
        static MySystemTipDialogFragment newInstance(int num) {
            MySystemTipDialogFragment f = new MySystemTipDialogFragment();
            return f;
        }

        /**
         * Create the system tips dialog with a single close button.
         */
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            DMsg.v(TAG, "Dialog onCreateDialog");
            
        	// String.format with no arguments only processes format escapes in the resource text
        	// before it is used as the title.
        	String tipTitle = String.format(getResources().getString(R.string.system_tips_title));
    		String tipCloseBtn = String.format(getResources().getString(R.string.tips_ok));
        	
            
     		v = LayoutInflater.from(getActivity()).inflate(R.layout.system_tips,null);
     		sv = (ScrollView)v.findViewById(R.id.system_tip_scroll);
    		
    		AlertDialog tip = new AlertDialog.Builder(getActivity())
    										 .setTitle(tipTitle)
    										 .setView(v)											
    										 .setPositiveButton(tipCloseBtn, new DialogInterface.OnClickListener() {
    																				// The listener is empty, but the dialog still closes
    																				// because AlertDialog dismisses itself after a
    																				// button click.
    																				public void onClick(DialogInterface dialog, int whichButton) {

    																					
    																				}
    																			}
    										 )
    										 .create();
    		// Touches outside the dialog do not dismiss it, so only the button or Back closes it.
    		tip.setCanceledOnTouchOutside(false);
    		return tip;
        }
    }
    
    
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	 	DMsg.v(TAG, " frg onCreateOptionsMenu()");
	 	inflater.inflate(R.menu.menu_system, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = false;
		switch(item.getItemId()) {
			// Only the tip item is handled here; other items return false so the activity or other
			// fragments can still handle them.
			case (R.id.menu_tip):
				showTipDialog();
				returnValue = true;
				break;				
		}
		return returnValue;           
	}

	/**
	 * sd_size is a total size where -1 means no external disk. In that case it shows a large "?"
	 * at 30dp and the insert-disk title; otherwise it sets the SD card title and clears the text
	 * at 12dp for the caller to fill.
	 */
	private void setSDCardView( long sd_size ) {
		TextView sizeText = (TextView) getView().findViewById(R.id.sd_card_circle_text);

		if(sd_size != -1) {
			sizeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			sizeText.setText("");
			TextView t = (TextView) getView().findViewById(R.id.system_sd_card_title);
			t.setText(R.string.sd_card);
		} else {
			sizeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
			sizeText.setText("?");
			TextView t = (TextView) getView().findViewById(R.id.system_sd_card_title);
			t.setText(R.string.insert_external_disk);
		}
	}
	
	
	/**
	 * obtainMessage takes a Message from the shared pool, and sendMessage queues it so the refresh
	 * runs later on the handler's thread, after any messages already waiting.
	 */
	private void sendMessageToHandler(int msg) {
		Message handMsg = mHandler.obtainMessage(msg);
		mHandler.sendMessage(handMsg);
	}
}
