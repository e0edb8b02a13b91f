/*
 * On a package-added broadcast, offers the new app to OverlayService's floating package service
 * when the new-apps preference is on. It skips its own package and any package whose last update
 * time is later than its first install time, so updates of existing apps are not offered.
 */
package incredible.apps.applock.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import incredible.apps.applock.service.OverlayService;
import incredible.apps.applock.util.PreferenceSettings;

public class PackageInstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {

        String act = intent.getAction();
        if (act == null) {
            return;
        }

        // isNewApps takes no context, so preferences are initialised with this one first.
        PreferenceSettings.init(context);
        if (act.equals(Intent.ACTION_PACKAGE_ADDED)) {
            // The data URI has the form package:name, and its scheme-specific part is the bare
            // package name.
            final String packageName = intent.getData().getSchemeSpecificPart();
            if (packageName.equals(context.getPackageName())) {
                return;// no need to react on installation of IncApplock
            }

            if (PreferenceSettings.isNewApps()) {
                PackageInfo packageInfo = null;
                try {
                    packageInfo = context.getPackageManager().getPackageInfo(packageName,
                            PackageManager.GET_META_DATA);
                    if (packageInfo.lastUpdateTime > packageInfo.firstInstallTime) {
                        return; // an update, not a new install
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // When the package can't be found the update check is skipped and the service
                    // is still started below.
                    e.printStackTrace();
                }

                OverlayService.startFloatingPackageService(context, packageName);
            }
        }
    }

}
