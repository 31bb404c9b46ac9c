package com.ixdevo.kwessi;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/** Labels of the activities listed in R.array.activity_000_classes. */
final class ActivityLabels {
    private ActivityLabels() {
    }

    /**
     * The manifest label of the activity at that index (class name: package name + "." + entry),
     * or the application's label when the index is -1 or unknown.
     */
    static String getLabel(Context context, int index) {
        PackageManager packageManager = context.getPackageManager();
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classNames.length) {
            ComponentName component = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
            try {
                return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
