/*
 * Keeps a home-screen widget showing how many task processes are running, colored per widget, and
 * lets the user stop every package that is not protected. The provider handles system widget
 * callbacks and theme-update broadcasts. It picks a wide or a one-by-one layout from the widget's
 * reported minimum width and pushes color changes with partial updates. The nested service does
 * the heavier work: it rebuilds every widget with a full update and then reapplies its colors, and
 * on a clear request it stops packages and reports the outcome with a toast. Both sides share the
 * static widgetDefault flag, which must be set for a widget before buildViews reads it.
 */
package com.almero.appwidget.multitasking;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.almero.app.multitasking.R;
import com.almero.app.multitasking.data.MultiTaskingIntent;
import com.almero.app.multitasking.data.ProcessInfo;
import com.almero.app.multitasking.util.DMsg;
import com.almero.app.multitasking.util.Util;

import java.util.HashSet;
import java.util.List;

public class MultiTaskingAppWidget2 extends AppWidgetProvider {
	
	/**
	 * Intent extra key whose string value tells onStartCommand which job to run; the two values
	 * sent from this file are SERVICE_UPDATE_WIDGET and SERVICE_CLEAR_ALL_TASKS.
	 */
	private static final String SERVICE_START_TYPE = "multitasking.service.start_type";
	private static final String SERVICE_UPDATE_WIDGET = "com.almero.intent.multitasking.service.UPDATE_WIDGET";
	private static final String ACTION_HOME_ON_TOP = "com.almero.intent.action.HOME_ON_TOP";
	private static final String ACTION_CLEAR_ALL_TASKS = "com.almero.intent.action.CLEAR_ALL_TASKS";
	private static final String SERVICE_CLEAR_ALL_TASKS = "com.almero.intent.multitasking.service.CLEAR_ALL_TASKS";
	private static final String CATEGORY_TASKMANAGER = "com.almero.intent.category.TASKMANAGER";
	private static final String TAG = "MultiTaskingAppWidget";
	/**
	 * Bound to the main looper, so work posted from onReceive runs on the UI thread after
	 * onReceive has already returned.
	 */
	private Handler mHandler  = new Handler(Looper.getMainLooper());
	
	/**
	 * Shared by the provider and the service: true selects R.layout.widget and false selects the
	 * one-by-one layout. It holds whatever size was computed last, so each caller sets it for the
	 * widget at hand right before buildViews runs. When parsing fails, the previous widget's value
	 * stays.
	 */
	private static boolean widgetDefault = false;

	public MultiTaskingAppWidget2(){
	}
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		DMsg.v(TAG, "onDeleted()");
		super.onDeleted(context, appWidgetIds);
	}

	//Called when the very first instance of the widget is created.
	@Override	
	public void onEnabled(Context context) {
		DMsg.v(TAG, "onEnabled() - frist 1 created");
		// Builds every widget once without starting the service; the service is started later by
		// onUpdate or by a clear request.
		MultiTaskingAppWidgetService.setWidgetView(context);
		super.onEnabled(context);
	}
		
	//Called when the last instance of the widget is deleted.
	@Override
	public void onDisabled(Context context) {
		DMsg.v(TAG, "onDisabled() - last 1 deleted");
		super.onDisabled(context);
		// Stopping the service lets its onDestroy unregister the runtime receiver, so no delayed
		// redraws are scheduled once no widget remains.
		Intent i = new Intent(context, MultiTaskingAppWidgetService.class);
		context.stopService(i);
	}
	
		
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Each widget is painted with its stored colors, or with the defaults when all four stored
		// values equal the defaults; both paths pass the same four values, only read from
		// different places.
		for (int i = 0; i < appWidgetIds.length; i++){
			MyWidgetManager.WidgetColor colors = MyWidgetManager.getWidgetValues( context, appWidgetIds[i], null );
			if( colors.getBg1() == MyWidgetManager.DEFAULT_BG1_COLOR 				&&
				colors.getText1() == MyWidgetManager.DEFAULT_TEXT1_COLOR 			&&
					colors.getText2() == MyWidgetManager.DEFAULT_TEXT2_COLOR 			&& 
						colors.getOutline1() == MyWidgetManager.DEFAULT_OUTLINE1_COLOR ) {
				requestUpdateWidget_AllTargetColor( context, appWidgetIds[i], MyWidgetManager.DEFAULT_BG1_COLOR, MyWidgetManager.DEFAULT_TEXT1_COLOR, MyWidgetManager.DEFAULT_TEXT2_COLOR, MyWidgetManager.DEFAULT_OUTLINE1_COLOR );
			} else {
				if( colors != null )
					requestUpdateWidget_AllTargetColor( context, appWidgetIds[i], colors.getBg1(), colors.getText1(), colors.getText2(), colors.getOutline1() );
				else
					requestUpdateWidget_AllTargetColor( context, appWidgetIds[i], MyWidgetManager.DEFAULT_BG1_COLOR, MyWidgetManager.DEFAULT_TEXT1_COLOR, MyWidgetManager.DEFAULT_TEXT2_COLOR, MyWidgetManager.DEFAULT_OUTLINE1_COLOR );
			}
		}
		// After the colors are set, the service rebuilds every instance of this provider, not only
		// appWidgetIds, with a full update and then reapplies each theme.
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		// update widget display.				
		Intent i = new Intent(); 
		i.setClass(context, MultiTaskingAppWidgetService.class);  
		i.putExtra(SERVICE_START_TYPE, SERVICE_UPDATE_WIDGET);
		context.startService(i);
	}
		
	/**
	 * API 16 is where widget options and OPTION_APPWIDGET_MIN_WIDTH appear.
	 */
	@TargetApi(16)
	@Override
	public void onReceive(Context context, Intent intent) {
		// super.onReceive dispatches standard widget actions such as onUpdate and onDisabled
		// synchronously; everything below runs later on the main looper, once for every broadcast
		// received.
		super.onReceive(context, intent);
		final Intent mIntent = intent;
		final Context mContext = context;
		mHandler.post(new Runnable() {
		
			@Override
			public void run() {
				// Theme broadcasts are handled first, then the clear check and the resize check;
				// these are independent ifs, so one intent can match more than one of them.
				performOnReceive(mContext, mIntent);
				String action = mIntent.getAction();
				Bundle extras = mIntent.getExtras();
				if (action != null) {
					// The clear button's PendingIntent from buildViews arrives here and is
					// forwarded to the service, which stops the packages and shows the toast.
					if( action.equals(ACTION_CLEAR_ALL_TASKS)){
						DMsg.i(TAG, "doing ACTION_CLEAR_ALL_TASKS");
						Intent i = new Intent(); 
						i.setClass(mContext, MultiTaskingAppWidgetService.class);  
						i.putExtra(SERVICE_START_TYPE, SERVICE_CLEAR_ALL_TASKS);
						mContext.startService(i);
						
					}
		
					// Only intents that carry both a widget id and an options bundle, as the
					// options-changed broadcast does, reach the resize path.
					if (extras != null && extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID) && extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS)) {
						int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
						Bundle mwidgetExtras = extras.getBundle(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS);
						// appwidget an event is occurred
						onAppWidgetOptionsChanged(mContext, AppWidgetManager.getInstance(mContext), appWidgetId, mwidgetExtras);
						// Min width threshold 74: a widget reported at 110 gets the wide layout
						// (widgetDefault true), and one at 70 gets the one-by-one layout. Both
						// branches then replace the views fully with buildViews and reapply all
						// colors (target 3), so the click intents and the count survive the layout
						// swap.
						if( Integer.parseInt(mwidgetExtras.get(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH).toString()) > 74){
							widgetDefault = true;
							MultiTaskingAppWidgetService.setClickedWidgetView(mContext, appWidgetId);
							updateWidgetTheme(mContext, appWidgetId, true, false, 3, mIntent);
						}else if( Integer.parseInt(mwidgetExtras.get(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH).toString()) <= 74){
							widgetDefault = false;
							MultiTaskingAppWidgetService.setClickedWidgetView(mContext, appWidgetId);
							updateWidgetTheme(mContext, appWidgetId, true, false, 3, mIntent);
						}
					}
				}
			}
		});
	}
	
	/**
	 * Responds only to actions containing MyWidgetManager.ACTION_MYWIDGET_UPDATE; the extras
	 * widget_id, applyall and update_target choose which widgets are recolored and which parts
	 * change.
	 */
	private void performOnReceive( Context context, Intent intent ) {
		DMsg.v(TAG, "performOnReceive()");
			if( intent.getAction().contains( MyWidgetManager.ACTION_MYWIDGET_UPDATE ) ) {
			AppWidgetManager awm = AppWidgetManager.getInstance(context);
			int appWidgetIds [] = awm.getAppWidgetIds(new ComponentName(context.getPackageName(), MultiTaskingAppWidget2.class.getName()));
			int widgetId = intent.getIntExtra( "widget_id", -1);
			boolean isApplyAll = intent.getBooleanExtra( "applyall", false );
			boolean isThisWidget = false;
			// isThisWidget is true only when widget_id belongs to this provider, so a broadcast
			// naming another provider's widget is still applied here when applyall is set.
			for( int i = 0 ; i < appWidgetIds.length ; i++ ) {
				if( appWidgetIds[i] == widgetId ) {
					isThisWidget = true;
					break;
				}
			}
			// A missing widget_id (-1) always drops the request, even with applyall set.
			if( widgetId != -1 && (isThisWidget || isApplyAll) ) {
				int target = intent.getIntExtra( "update_target", -1 );
				updateWidgetTheme( context, widgetId, isThisWidget, isApplyAll, target, intent );
			}
		}
	}
	
		/**
		 * Repaints every color target of one widget with the given values through a partial
		 * update, which merges into the views already shown and leaves the click intents and count
		 * text in place.
		 */
		private static void requestUpdateWidget_AllTargetColor( Context context, int widget_id, int bg1_color, int text1_color, int text2_color, int outline1_color ) {
		AppWidgetManager awm = AppWidgetManager.getInstance( context );
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
		// Same 74 min-width threshold as elsewhere, but read straight from the widget's options,
		// so this method neither reads nor changes widgetDefault.
		if( awm.getAppWidgetOptions(widget_id).getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) <= 74 )
			views = new RemoteViews(context.getPackageName(), R.layout.widget_one_by_one);
		// Stored values are read here only for the theme name, which picks a black or white base
		// for the divider.
		MyWidgetManager.WidgetColor colors = MyWidgetManager.getWidgetValues(context, widget_id, null);
		views.setInt(R.id.widget_bg, "setBackgroundColor", bg1_color );
		views.setInt(R.id.widget_1_layout_line_top, "setBackgroundColor", outline1_color );
		views.setInt(R.id.widget_1_layout_line_bottom, "setBackgroundColor", outline1_color );
		views.setInt(R.id.widget_1_layout_line_left, "setBackgroundColor", outline1_color );
		views.setInt(R.id.widget_1_layout_line_right, "setBackgroundColor", outline1_color );
		if( colors.getTheme().equals("black")) {
			// The divider color string is "#" plus alphaCal's result for the text color plus six
			// hex digits; Color.parseColor throws IllegalArgumentException if the concatenation is
			// not a valid color.
			views.setInt(R.id.widget_divider, "setBackgroundColor", Color.parseColor("#" + MyWidgetManager.alphaCal(text1_color, "33") + "000000"));
		}
		else{
			views.setInt(R.id.widget_divider, "setBackgroundColor", Color.parseColor("#" + MyWidgetManager.alphaCal(text1_color, "33") + "ffffff"));
		}
		views.setTextColor(R.id.widget_running_task_count, text1_color);
		views.setTextColor(R.id.running_apps_txt, text1_color);
		views.setTextColor(R.id.btn_widget_end_all_task, text1_color);
		awm.partiallyUpdateAppWidget(widget_id, views);
	}
	
	/**
	 * appwidget theme, update new color for apply 
	 * @param context
	 * @param id appwidget's id
	 * @param isThisWidget theme's new value update only this target appwidget
	 * @param applyAll all of the appwidget theme's new value update
	 * @param target 0 => background, 1 => text1, 2 => outline1, 3 => all
	 */
	private static void updateWidgetTheme( Context context, int id, boolean isThisWidget, boolean applyAll, int target, Intent intent ) {
		DMsg.v( TAG, "updateWidgetTheme" );
		DMsg.v(TAG, "id:" + id + " isThisWidget:" + isThisWidget + " applyAll:" + applyAll + " target:" + target);
		MyWidgetManager.WidgetColor colors;
		// With applyAll, every instance of this provider is repainted in all targets from its own
		// stored values. The widget named by id is skipped when isThisWidget is true: with ids {5,
		// 8}, id 5 and isThisWidget true, only 8 is repainted. The target argument is not used in
		// this branch.
		if( applyAll == true ) {
			AppWidgetManager awm = AppWidgetManager.getInstance( context );
			int mIds [] = awm.getAppWidgetIds( new ComponentName( context.getPackageName(), MultiTaskingAppWidget2.class.getName() ) );
			for(int i = 0; i<mIds.length; i++ ) {
				if ( isThisWidget == false || mIds[i] != id ) {
					colors = MyWidgetManager.getWidgetValues( context, mIds[i], intent );
					if( colors != null ) {
						requestUpdateWidget_AllTargetColor( context, mIds[i], colors.getBg1(), colors.getText1(), colors.getText2(), colors.getOutline1() );
					}
				}
			}
		} else {
			// Single-widget path: recolors only the parts that target names, on widget id alone.
			colors = MyWidgetManager.getWidgetValues( context, id , intent );
			if( colors != null ) {
				AppWidgetManager awm = AppWidgetManager.getInstance( context );
				RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
		        Bundle widgetOptions = awm.getAppWidgetOptions(id);
		        widgetOptions.keySet();
		        /*MinWidth값으로 위젯의 크기를 구분한다.*/
		        try {
		        	// The options bundle may lack a min width; the resulting exception is caught
		        	// and logged, and widgetDefault keeps its previous value, which then picks the
		        	// layout below.
		        	if( Integer.parseInt(widgetOptions.get(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH).toString()) > 74 ){
		        		widgetDefault = true;
		        		
		        	}else if( Integer.parseInt(widgetOptions.get(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH).toString()) <= 74 ){
		        		widgetDefault = false; 
		        	}				
		        	
		        } catch (Exception e) {
			    	DMsg.v(TAG, "TaskManager's setWidgetView Exception : " + e );
		        }
		        // The partial-update views still need a layout id, chosen by the same size rule as
		        // in buildViews.
		        if( widgetDefault == false )
		        	views = new RemoteViews(context.getPackageName(), R.layout.widget_one_by_one);
				ShapeDrawable drawable = new ShapeDrawable(new OvalShape( ));
	
				// set paint color.
				Paint paint = drawable.getPaint( );
				paint.setColor( 0xff74ac23 );
				
				// target 1 sets the text color on the count, label and clear button, plus the
				// divider derived from it; target 2 sets the four outline strips; target 3 sets
				// everything; target 0 sets only the background. Any other value reaches the
				// update with no setters applied.
				if( target == 1 ) {
					views.setTextColor( R.id.widget_running_task_count, colors.getText1() );
					views.setTextColor(R.id.running_apps_txt, colors.getText1());
					views.setTextColor(R.id.btn_widget_end_all_task, colors.getText1());
					if( colors.getTheme().equals("black")) {
						views.setInt(R.id.widget_divider, "setBackgroundColor", Color.parseColor("#" + MyWidgetManager.alphaCal(colors.getText1(), "33") + "000000"));
					}
					else{
						views.setInt(R.id.widget_divider, "setBackgroundColor", Color.parseColor("#" + MyWidgetManager.alphaCal(colors.getText1(), "33") + "ffffff"));
					}
				} else if( target == 2 ) {
					/*위젯 모서리 outline 변경*/
					
					views.setInt( R.id.widget_1_layout_line_top, "setBackgroundColor", colors.getOutline1() );
					views.setInt( R.id.widget_1_layout_line_bottom, "setBackgroundColor", colors.getOutline1() );
					views.setInt( R.id.widget_1_layout_line_left, "setBackgroundColor", colors.getOutline1() );
					views.setInt( R.id.widget_1_layout_line_right, "setBackgroundColor", colors.getOutline1() );
				} else if( target == 3 ) {
					views.setInt ( R.id.widget_bg,"setBackgroundColor", colors.getBg1() );
					
					/*위젯 모서리 outline 변경*/
					
					views.setInt( R.id.widget_1_layout_line_top, "setBackgroundColor", colors.getOutline1() );
					views.setInt( R.id.widget_1_layout_line_bottom, "setBackgroundColor", colors.getOutline1() );
					views.setInt( R.id.widget_1_layout_line_left, "setBackgroundColor", colors.getOutline1() );
					views.setInt( R.id.widget_1_layout_line_right, "setBackgroundColor", colors.getOutline1() );
					if( colors.getTheme().equals("black")) {
						views.setInt(R.id.widget_divider, "setBackgroundColor", Color.parseColor("#" + MyWidgetManager.alphaCal(colors.getText1(), "33") + "000000"));
					}
					else{
						views.setInt(R.id.widget_divider, "setBackgroundColor", Color.parseColor("#" + MyWidgetManager.alphaCal(colors.getText1(), "33") + "ffffff"));
					}
					views.setTextColor( R.id.widget_running_task_count, colors.getText1() );
					views.setTextColor(R.id.running_apps_txt, colors.getText1());
					views.setTextColor(R.id.btn_widget_end_all_task, colors.getText1());
				} else if( target == 0 ) {
					views.setInt ( R.id.widget_bg,"setBackgroundColor", colors.getBg1() );
				}
				// A partial update merges these setters into the widget's current views; a full
				// update here would drop the click intents and count set by buildViews.
				awm.partiallyUpdateAppWidget( id, views );
			}
		}
	}
	
	/**
	 * Runs the jobs the provider requests and, while alive, listens for runtime broadcasts that
	 * trigger a delayed redraw of every widget. It returns START_STICKY, so the system may restart
	 * it with a null intent, which onStartCommand treats as a redraw.
	 */
	public static class MultiTaskingAppWidgetService extends Service {
		
		static final String TAG = "MultiTaskingAppWidget";
		private BroadcastReceiver mBroadcastReceiver;

		/**
		 * Created while the service object is constructed on the main thread, so the delayed
		 * redraws run there.
		 */
		Handler mHandler = new Handler();
		Context mContext;
		
		private static final long SIZE_KB = 1024L;
	    private static final long SIZE_MB = SIZE_KB * SIZE_KB;
	    private static final long SIZE_GB = SIZE_MB * SIZE_KB;
	    
		/**
		 * Registered from onCreate and unregistered in onDestroy, so these actions are heard only
		 * while the service is running.
		 */
		public void initBroadcastReceiver() {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(ACTION_HOME_ON_TOP);
			intentFilter.addAction(Intent.ACTION_USER_PRESENT); 
			intentFilter.addAction(MultiTaskingIntent.CHANGE_DMBAOT);
			
				
			mBroadcastReceiver = new BroadcastReceiver(){
				@Override
				public void onReceive(Context context, Intent intent) {
					onBroadcastReceive(intent);
				}				
			};			
			registerReceiver(mBroadcastReceiver, intentFilter);
					
		}  
		
		
		/**
		 * Each recognized action schedules setWidgetView after its own delay: 900 ms for
		 * home-on-top, 700 ms for user-present and 1500 ms for CHANGE_DMBAOT. Several quick
		 * broadcasts each schedule their own redraw, and none is cancelled.
		 */
		final void onBroadcastReceive(Intent intent) {
			String action = intent.getAction();
			DMsg.v(TAG, "Service onReceive() = "+ action);
			if (action != null) {
				if (action.equals(ACTION_HOME_ON_TOP)) {
					DMsg.v(TAG, "HOME_ON_TOP INTENT Received");
					mHandler.postDelayed(new Runnable(){
						@Override
						public void run() {
							DMsg.v(TAG, "HOME_ON_TOP INTENT Received and delayed 900ms");
							setWidgetView(mContext);
						}				
					}, 900);
					
				} if (action.equals(Intent.ACTION_USER_PRESENT)) {
					DMsg.v(TAG, "ACTION_USER_PRESENT INTENT Received");
					mHandler.postDelayed(new Runnable(){
						@Override
						public void run() {
							DMsg.v(TAG, "ACTION_USER_PRESENT INTENT Received and delayed 700ms");
							setWidgetView(mContext);
						}				
					}, 700);
					
					
					
				} if (action.equals(MultiTaskingIntent.CHANGE_DMBAOT)) {
					DMsg.v(TAG, "CHANGE_DMBAOT INTENT Received");
					mHandler.postDelayed(new Runnable(){
						@Override
						public void run() {
							DMsg.v(TAG, "CHANGE_DMBAOT Received and delayed 1500ms");
							setWidgetView(mContext);
						}				
					}, 1500);
					
					
				}
			}
		}	
		
		@Override
		public void onCreate() {
			DMsg.v(TAG, "onCreate()");
			super.onCreate();
			// Set before the receiver is registered, so the delayed runnables in
			// onBroadcastReceive find a context.
			mContext = this.getApplicationContext();
			initBroadcastReceiver(); 
		}		
		

		@Override
		public void onDestroy() {
			if (mBroadcastReceiver != null) {
				unregisterReceiver(mBroadcastReceiver);				
			}
			DMsg.v(TAG, "onDestroy()");
			super.onDestroy();	
		}
		
		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}
		
		public int onStartCommand(Intent intent, int flags, int startId) {
			DMsg.v(TAG, "onStartCommand");
			String type;
			// A null intent comes from a sticky restart and is treated as a redraw request.
			if( intent == null ) {
				type = SERVICE_UPDATE_WIDGET;	
			} else {
				type = intent.getStringExtra(SERVICE_START_TYPE);
			}
			// Takes a snapshot of task packages, stops them, then picks the toast from that
			// snapshot. killAllPackage only reassigns its own parameter, so the set here still
			// holds the packages found before stopping.
			if (type.equals(SERVICE_CLEAR_ALL_TASKS)) {
				HashSet<String> allPackageName = Util.getPackagesInTask(this);
				boolean isContainExcluded = killAllPackage(allPackageName);
				mContext = this.getApplicationContext();
				ContextThemeWrapper pContext = new ContextThemeWrapper(mContext, 16974597);
				// Example: a snapshot {a, b, p} with p protected gives the except-protected
				// message. A snapshot {p} gives nCount 1, equal to size 1, and so the
				// nothing-running-except-protected message. An empty snapshot gives the no-tasks
				// message.
				if (allPackageName.isEmpty() == false) {
					if( isContainExcluded ) {
						int nCount = getExcludedCount(allPackageName);
						if ( nCount == allPackageName.size() ) {
							Toast.makeText (pContext, R.string.nothing_running_program_except_protect, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText (pContext, R.string.widget_kill_all_tasks_except_protected_item, Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText (pContext, R.string.widget_kill_all_tasks, Toast.LENGTH_SHORT).show();
					}	
					
					// Redraws every widget so the count reflects the stopped packages.
					setWidgetView(this);
					
				} else {
					
					// The no-tasks toast is kept in a static field, so repeated taps reuse one
					// Toast object and only reset its text.
					if (msgNotRunning == null) {
						msgNotRunning = Toast.makeText (pContext, R.string.widget_kill_no_tasks, Toast.LENGTH_SHORT);					
					} else {
						msgNotRunning.setText(R.string.widget_kill_no_tasks);
					}						
					msgNotRunning.show();
						
				}
				
			} else if (type.equals(SERVICE_UPDATE_WIDGET)) {
				setWidgetView(this);
			}
			return START_STICKY;
			
		}

		/**
		 * Does a full update with buildViews, so the caller must set widgetDefault for this id
		 * first; the count and click intents are rebuilt, but colors are not reapplied here.
		 */
		private static void setClickedWidgetView(Context context, int id) {
			DMsg.v(TAG, "setClickedWidgetView)");
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			
			RemoteViews views = buildViews(context);
			
			// request for update & change widget	
			manager.updateAppWidget(id, views);
		}
		
		static Toast msgNotRunning = null;
		/**
		 * Rebuilds every instance of this provider. For each id it sets widgetDefault from that
		 * widget's min width, replaces its views with buildViews, then reapplies all colors with a
		 * partial update. The order matters because the full update resets the colors. An
		 * exception for one widget is logged, and the loop continues with the next.
		 */
		@TargetApi(16)
		public static void setWidgetView(Context context) {	
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			ComponentName thisWidget = new ComponentName(context.getPackageName(), MultiTaskingAppWidget2.class.getName());	
			int[] appWidgetAllIds = manager.getAppWidgetIds(thisWidget);
			// This service intent carries no extras; it is only passed through to
			// updateWidgetTheme.
			Intent intent = new Intent(context, MultiTaskingAppWidgetService.class);
			
			for ( int i = 0; i < appWidgetAllIds.length; i++ ) {
				/*위젯크기에 따라 값읽어 오기.*/
				Bundle mwidgetExtras = manager.getAppWidgetOptions(appWidgetAllIds[i]);
				DMsg.v(TAG, "TaskManager's setWidgetView appWidgetAllIds[i] : " + appWidgetAllIds[i] );
		        mwidgetExtras.keySet();
		        /*MinWidth값으로 위젯의 크기를 구분한다.*/
		        try {
		        	if( Integer.parseInt(mwidgetExtras.get(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH).toString()) > 74 ){
		        		widgetDefault = true;
		        		
		        	}else if( Integer.parseInt(mwidgetExtras.get(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH).toString()) <= 74 ){
		        		widgetDefault = false; 
		        	}				
					// build Views
					RemoteViews views = buildViews(context);
					
					// request for update & change widget	
					manager.updateAppWidget(appWidgetAllIds[i], views);	
					updateWidgetTheme(context, appWidgetAllIds[i], true, false, 3, intent );
				} catch (Exception e) {
			    	DMsg.v(TAG, "TaskManager's setWidgetView Exception : " + e );
		        }
			}
		}		
		
		/**
		 * Returns whether any excluded package was seen. It makes up to 5 passes: each stops every
		 * listed package not in the excluded set, then reads the task packages again. The loop
		 * ends after a pass that stopped nothing or after the fifth pass, so a package that keeps
		 * reappearing is tried five times.
		 */
		private boolean killAllPackage(HashSet<String> allPackageName) {
			boolean containExcluded =  false;
			HashSet<String> excludedPackages = Util.getPackageNamesPreference(this);
			for (String excluded: excludedPackages) {
				DMsg.v(TAG, "excluded = " + excluded);
			}
			
			
			boolean killed = false;
			int repeatcount = 0;
			do {
				killed = false;
				++repeatcount;

				for (String pkgName:allPackageName) {				
					if (!excludedPackages.contains(pkgName)) {	
						killed = true;
						killPackage(pkgName);		
		
					} else {
						containExcluded = true;
					}	
				}
				allPackageName = Util.getPackagesInTask(this);
				
			} while (killed == true && repeatcount < 5);
		
			return containExcluded;
		}		
				
		/**
		 * Counts how many packages in the given set are in the protected preference set; the
		 * caller compares this with the set size to tell whether everything left is protected.
		 */
		private int getExcludedCount(HashSet<String> allPackageName) {
			int nCount = 0;
			HashSet<String> excludedPackages = Util.getPackageNamesPreference(this);
			for (String pkgName: allPackageName) {
				if (excludedPackages.contains(pkgName)) nCount++;				
			}
			return nCount;
		}		

		/**
		 * Asks ActivityManager to force-stop the package; it always returns true, and the caller
		 * ignores the result.
		 */
		private boolean killPackage(String pkgName) {

			DMsg.i(TAG, "KillPackage pkgName = " + pkgName);
			ActivityManager am = (ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE);	
			am.forceStopPackage(pkgName);
			
			// Stopping this one package also stops up to three related packages, each only if it
			// appears among the non-excluded task packages.
			if (pkgName.equals("com.almero.app.sns")) {
				// get all tasks by packagenames which are not excluded pakagename
				
				HashSet<String> allPackageName = Util.getPackagesInTaskNotExclude(this);
				if (allPackageName.contains("com.almero.app.sns.facebook")) {
					am.forceStopPackage("com.almero.app.sns.facebook");
				}
				if (allPackageName.contains("com.almero.app.sns.twitter")) {
					am.forceStopPackage("com.almero.app.sns.twitter");
				}
				if (allPackageName.contains("com.almero.app.sns.me2day")) {
					am.forceStopPackage("com.almero.app.sns.me2day");
				}
					
			}		
	
			return true;
		}
		
		
		/**
		 * Reads widgetDefault to choose the layout, so callers set it for the target widget first.
		 */
		private static RemoteViews buildViews(Context context) {
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
			if( widgetDefault == false )
				views = new RemoteViews(context.getPackageName(), R.layout.widget_one_by_one);
			// click on the widget 
			Intent intent = new Intent();
			
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(CATEGORY_TASKMANAGER);
			
			
			// register onClickListener for widget 
			PendingIntent pendingBGClick = PendingIntent.getActivity( context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			// The background opens the activity matching ACTION_MAIN with the task-manager
			// category. The clear button sends ACTION_CLEAR_ALL_TASKS as a broadcast, which the
			// provider's onReceive forwards to the service.
			views.setOnClickPendingIntent(R.id.widget_bg, pendingBGClick);

			// click on the clear all tasks button
			Intent clearAllIntent = new Intent();
			clearAllIntent.setAction(ACTION_CLEAR_ALL_TASKS);
			
			PendingIntent pendingClearAllClick = PendingIntent.getBroadcast( context, 0, clearAllIntent, PendingIntent.FLAG_UPDATE_CURRENT );
			views.setOnClickPendingIntent(R.id.btn_widget_end_all_task, pendingClearAllClick);			
			// get the processes in tasks
			HashSet<String> mExcludedPackages = Util.getPackageNamesPreference(context);			
						
			// The count shown is the size of the process list returned for the current excluded
			// set; the loop below only logs the names.
			List<ProcessInfo> processList = Util.getProcessInfoInTask(context, mExcludedPackages);
			
			DMsg.v("TaskManager_Widget_Process_Count", "Process Count: " + processList.size());
			
			
			for(int i = 0; i < processList.size(); i++) {
				DMsg.v("TaskManager_Widget_Process", "ProcessName: " + processList.get(i).getProcessName() );
			}
			//set the number of widget_apps for update values.
			views.setTextViewText(R.id.widget_running_task_count, String.valueOf(processList.size()));
			
			return views;			
		}	
	}
}
