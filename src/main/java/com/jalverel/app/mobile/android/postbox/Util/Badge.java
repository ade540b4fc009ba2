/*
 * Sets the launcher icon badge count by broadcasting a BADGE_COUNT_UPDATE intent that names this
 * package and its launcher activity, which getLauncherClassName finds. A count of 0 also resets
 * the stored push count to 0 before the broadcast.
 */
package com.jalverel.app.mobile.android.postbox.Util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.jalverel.app.mobile.android.postbox.Util.Common.CommonConstants;

import java.util.List;

public class Badge {
    SharedPreferences sharedPrefs;
    private Context context;
    // notifictation sender 이거나 notification 에서 오는 count 에 따라 badge 처리
        public Badge(Context _context)
        {
            this.context = _context;
        }
    public void setCount(int count)
        {
            // Clearing the badge also resets the counter in the push_count preferences file, which
            // is stored under a key of the same name.
            if (count == 0) {
                sharedPrefs = context.getSharedPreferences(CommonConstants.PUSH_COUNT, Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = sharedPrefs.edit();
                edit.putInt(CommonConstants.PUSH_COUNT, 0);
                edit.commit();
            }
            // May be null when no launcher activity of this package is found; the broadcast is
            // still sent with that null extra.
            String launcherClassName = getLauncherClassName();
            Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            intent.putExtra("badge_count", count);
            intent.putExtra("badge_count_package_name", context.getPackageName());
            intent.putExtra("badge_count_class_name", launcherClassName);
            context.sendBroadcast(intent);
        }
    public String getLauncherClassName() {
            PackageManager pm = context.getPackageManager();

            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);

            // Lists every activity that handles MAIN with the LAUNCHER category and returns the
            // first one in this package, comparing names case-insensitively, or null.
            List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
            for (ResolveInfo resolveInfo : resolveInfos) {
                String pkgName = resolveInfo.activityInfo.applicationInfo.packageName;
                if (pkgName.equalsIgnoreCase(context.getPackageName())) {
                    return resolveInfo.activityInfo.name;
                }
            }
            return null;
        }
}
