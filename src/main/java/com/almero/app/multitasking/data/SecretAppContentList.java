/*
 * Keeps an in-memory list of package names read from the "package_name" column of a
 * content-provider table, and reloads it whenever that table changes. The constructor loads the
 * list once and registers an observer on the main looper. The observer's onChange reloads through
 * getSecretAppsList(true), which clears the shared list and refills it with loadSecretAppsFromDb.
 * getInstance hands out one shared instance, while isSecretMode reads a system property separately
 * from the list. Callers get the live list object, so its contents change in place on each reload.
 */
package com.almero.app.multitasking.data;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemProperties;

import com.almero.app.multitasking.util.DMsg;

import java.util.ArrayList;

public class SecretAppContentList{
	private static final String		TAG = "SecretAppContentList";

    public static final Uri SECRET_CONTENT_URI =
        Uri.parse("content://com.almero.app.secret.settings/table_secret_apps_settings");
    private ArrayList<String> secretPackageNameList = new ArrayList<String>();
    private static SecretAppContentList secretAppContentList = null;
    /**
     * Static, so it is overwritten by every constructor call and by the first getInstance call.
     */
    private static Context mContext;
	private ContentResolver mContentResolver;
	
	public SecretAppContentList(Context context){
		mContext = context;
		mContentResolver = mContext.getContentResolver();
        // getSecretAppsList clears and refills this same list and returns it, so the field keeps
        // pointing at the list created above.
        secretPackageNameList = getSecretAppsList(true);
        for(int i = 0; i < secretPackageNameList.size(); i ++)
            DMsg.i(TAG, "Creator " + secretPackageNameList.get(i));
        
        try {
            Handler mHander = new Handler(Looper.getMainLooper());
            SecretContentObserver mSecretContentObserver = new SecretContentObserver(mHander);
            
            // Passing true also reports changes to URIs below this table. If registration throws,
            // the error is only logged and the list loaded above is never reloaded.
            mContentResolver.registerContentObserver(SECRET_CONTENT_URI, true, mSecretContentObserver);
        } catch (RuntimeException e) {
            DMsg.e(TAG, "SecretContentObserver Register fail cause RuntimeException");
            
        } catch (Exception e) {
            DMsg.e(TAG, "SecretContentObserver Register fail");
        }
	}
	
    /**
     * Synchronized so that concurrent first calls create only one instance; the context passed on
     * later calls is ignored.
     */
    public synchronized static SecretAppContentList getInstance(Context context) {
        if(secretAppContentList == null) {
        	mContext = context;
            secretAppContentList = new SecretAppContentList(mContext);
        }
        return secretAppContentList;
    }

    public boolean isSecretMode() {
        // Any value other than "0" counts as secret mode; an unset property falls back to "0",
        // which gives false.
        return !SystemProperties.get("persist.sky.kg.secretmode", "0").equals("0");
    }
	
	/**
	 * With load false the current list is returned unchanged. With load true it is cleared first,
	 * so a reload that throws part way leaves it empty or partly filled. The field itself is
	 * returned, not a copy.
	 */
	public ArrayList<String> getSecretAppsList(boolean load){
		if(load)
			try{
				secretPackageNameList.clear();
				loadSecretAppsFromDb();
			} catch(Exception e) {
				e.printStackTrace();
			}
		return secretPackageNameList;
	}
	
    public void loadSecretAppsFromDb() {
		Cursor mSecretAppDBCursor = null;

		try{
			// If the query throws, the cursor stays null; the block below then fails on its first
			// cursor call and logs, and the close in its finally fails and logs too.
			mSecretAppDBCursor = mContentResolver.query(SECRET_CONTENT_URI, null, null, null, null);
		}catch (Exception e){
			DMsg.e(TAG,"SECRET_CONTENT_URI loading cursor interrupted: " +e);
		}

        try {
            final int secret_pkg_name_column = 
                mSecretAppDBCursor.getColumnIndexOrThrow("package_name");
            DMsg.i(TAG, "mSecretAppDBCursor.getColumnIndexOrThrow Success " + 
            		"package_name" + " Column: " + secret_pkg_name_column);
            
            mSecretAppDBCursor.moveToFirst();
            // Each row is read inside its own try, with moveToNext in the finally, so a row that
            // throws is skipped instead of ending the loop or repeating the same row forever.
            while (!mSecretAppDBCursor.isAfterLast()) {
            	try{
                    final String secretPkgName = mSecretAppDBCursor.getString(secret_pkg_name_column);
                    // Rows with a null package name are left out of the list.
                    if(secretPkgName != null) {
                    	DMsg.i(TAG, secretPkgName + " add SecretDBList");
                    	secretPackageNameList.add(secretPkgName);
                    }
                    DMsg.i(TAG,"mSecretAppDBCursor read Success secret_pkg_name_column's String");
            	} catch(Exception e) {
                    DMsg.e(TAG,"SECRET_CONTENT_URI loading interrupted: " +e);
            	} finally {
            		mSecretAppDBCursor.moveToNext();
            	}
            }
        } catch (Exception e) {
        	DMsg.e(TAG, "Read SECRET_CONTENT_URI error");
        } finally {
    		try{
    			mSecretAppDBCursor.close();
    		} catch (Exception e){
    			DMsg.e(TAG, "SECRET_CONTENT_URI loading cursor interrupted: " + e);
    		}
        }
    }
    
	/**
	 * Its Handler is built on the main looper, so onChange runs on the main thread.
	 */
	class SecretContentObserver extends ContentObserver{

		public SecretContentObserver(Handler handler) {
			super(handler);
			DMsg.v(TAG, "SecretContentObserver Create");
		}
		
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
            // getSecretAppsList(true) clears this same list again before refilling it and returns
            // the same object.
            secretPackageNameList.clear();
            secretPackageNameList = getSecretAppsList(true);
            for(int i = 0; i < secretPackageNameList.size(); i++)
            	DMsg.i(TAG, "onChange" + secretPackageNameList.get(i));
            DMsg.i(TAG, "Change Secret List DB by ContentObserver");

		}
	};
}
