/*
 * Pairs an ApplicationInfo with its label and icon, looked up once by package name at
 * construction, plus a selection flag that starts false and changes through setChecked. The
 * PackageManager is kept in a field but is used only in the constructor.
 */
package com.almero.app.multitasking.data;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

public class ProtectSetupInfo {
    PackageManager pkgManager;
    ApplicationInfo applicationInfo;   
    String label;
    Drawable icon;
    boolean isChecked;

    public ProtectSetupInfo(PackageManager _pkgManager, ApplicationInfo _applicationInfo) {
        pkgManager = _pkgManager;
        applicationInfo = _applicationInfo;
        isChecked = false;

        try {
            PackageInfo pInfo;
            // Looks the package up with GET_DISABLED_COMPONENTS; if it is not found, the label
            // becomes "none!!" and the icon becomes the default activity icon.
            pInfo = pkgManager.getPackageInfo(applicationInfo.packageName, PackageManager.GET_DISABLED_COMPONENTS);

            label = pInfo.applicationInfo.loadLabel(pkgManager).toString();
            icon = pInfo.applicationInfo.loadIcon(pkgManager);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            label = "none!!";
            icon = pkgManager.getDefaultActivityIcon();
        }
    }

   
    public ApplicationInfo getApplicationInfo() {
        return applicationInfo;
    }


    public String getLabel() {
        return label;
    }

    public Drawable getIcon() {
        return icon;
    }
   
    public boolean getIsChecked() {
        return isChecked;
    }

    public void setChecked(boolean recvSelect) {
        isChecked = recvSelect;
    }


}
