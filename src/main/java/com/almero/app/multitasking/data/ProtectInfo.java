/*
 * Holds display data for one package. It keeps a label and icon resolved once from PackageManager
 * at construction, a running flag given by the caller, and a checked state that starts false and
 * changes only through setChecked.
 */
package com.almero.app.multitasking.data;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

public class ProtectInfo {
    private String packageName;
    private String label;
    private Drawable icon;
    private boolean mRunning;
    private boolean checked = false;

    /**
     * If the package cannot be found, the label becomes "uninstalled : " followed by the package
     * name, and the icon falls back to the default activity icon.
     */
    public ProtectInfo(PackageManager pm, String _packageName, boolean isRunning) {
        
        packageName = _packageName;

        mRunning = isRunning;
        checked = false;
        try {
            PackageInfo pInfo = pm.getPackageInfo(packageName, 0);
            label = pInfo.applicationInfo.loadLabel(pm).toString();
            icon = pInfo.applicationInfo.loadIcon(pm);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            label = "uninstalled : " + packageName;
            icon = pm.getDefaultActivityIcon();

        }
    }


    public String getLabel() {
        return label;
    }

    public Drawable getIcon() {
        return icon;
    }
   
    public boolean getRunning() {
        return mRunning;
    }

    public boolean getChecked() {
        return checked;
    }
    public void setChecked(boolean _checked) {
        checked = _checked;
    }
    public String getPackagename() {
        return packageName;
    }
}
