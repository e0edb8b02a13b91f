/*
 * Watcher that finds the foreground app from usage events and polls through a Handler. onStart
 * checks the latest foreground package and calls setAlarm, which queues message 4 for 200 ms
 * later; handling it calls onStart again, so the loop runs until removeAlarm drops the message. It
 * also tracks whether usage access is granted through an AppOpsManager listener, refreshing the
 * status notification and broadcasting the state on each change.
 */
package incredible.apps.applock.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

public class AppInterceptorImplL extends AppInterceptorImpl {
	private UsageStatsManager usm;
	private AppOpsManager appOpsManager;
	private boolean usageAccessGranted = false;
	private AppOpsManager.OnOpChangedListener opListener;
	/**
	 * Made with the no-argument constructor, so messages run on the looper of the thread that
	 * built this object.
	 */
	private final Handler monitorHandler;

	public AppInterceptorImplL(Context context) {
		super(context);
		initUsageAccess();

		monitorHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 4) {
					onStart();
				}
			}
		};
	}

	@Override
	public void onStart() {
		onActivityStarting(getForegroundPackage());
		setAlarm(200);
	}

	@Override
	public void onDestroy() {
		// Stops the usage-access listener registered in initUsageAccess before the receiver is
		// unregistered.
		appOpsManager.stopWatchingMode(opListener);
		super.onDestroy();
	}

	@Override
	protected void removeAlarm() {
		// Dropping the pending message breaks the onStart loop until the next setAlarm.
		monitorHandler.removeMessages(4);
	}

	@Override
	protected void setAlarm(long time) {
		monitorHandler.removeMessages(4);
		// The delay is fixed at 200 ms whatever time is passed.
		monitorHandler.sendEmptyMessageDelayed(4, 200L);
	}

	@SuppressLint("NewApi")
	private String getForegroundPackage() {
		String result = null;
		try {
			long time = System.currentTimeMillis();
			UsageEvents events = null;
			try {
				// Window runs from 10 s ago to 2.5 s ahead; if that query throws, it is retried
				// without the future part.
				events = usm.queryEvents(time - 10000, 2500 + time);
			}
			catch (Exception e) {
				e.printStackTrace();
				events = usm.queryEvents(time - 10000, time);
			}
			if (events != null) {
				UsageEvents.Event e = new UsageEvents.Event();
				while (events.hasNextEvent()) {
					events.getNextEvent(e);

					// Later events overwrite earlier ones, so the most recent move wins: A at -5 s
					// and B at -1 s gives B.
					if (e.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND)
						result = e.getPackageName();

				}
			}
		}
		catch (Exception ex) {
			// When usm is null because access was never granted, both queries throw and the result
			// stays null.
			ex.printStackTrace();
		}
		return result;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void initUsageAccess() {
		this.appOpsManager = ((AppOpsManager) mContext
				.getSystemService(Context.APP_OPS_SERVICE));
		// usm is fetched only when access is granted; until then getForegroundPackage yields null.
		this.usageAccessGranted = isPermitUsageAccess();
		if (this.usageAccessGranted)
			this.usm = ((UsageStatsManager) mContext
					.getSystemService(Context.USAGE_STATS_SERVICE));
		updateNotification(this.usageAccessGranted);
		// Same action string and extra key that LockDisabledReceiver checks, so it shows or hides
		// its warning.
		mContext.sendBroadcast(new Intent(
				"incredible.apps.applock.inc.applock.package_access_status_changed").putExtra(
						"status", this.usageAccessGranted));
		// The listener is kept in opListener so onDestroy can stop watching.
		this.appOpsManager.startWatchingMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
				mContext.getPackageName(), opListener = new AppOpsManager.OnOpChangedListener() {
					@Override
					public void onOpChanged(String op, String packageName) {
						if ((packageName == null) || (op == null))
							return;
						// Only this app's usage-stats op is handled; other ops and packages are
						// ignored.
						if ((op.equals(AppOpsManager.OPSTR_GET_USAGE_STATS))
								&& (packageName.equals(mContext.getPackageName()))) {
							// The callback carries no new mode, so it is read again here.
							usageAccessGranted = isPermitUsageAccess();
							if (usageAccessGranted) {
								usm = ((UsageStatsManager) mContext
										.getSystemService(Context.USAGE_STATS_SERVICE));
							}
							updateNotification(usageAccessGranted);
							mContext.sendBroadcast(new Intent(
									"incredible.apps.applock.inc.applock.package_access_status_changed")
											.putExtra("status", usageAccessGranted));
						}
					}
				});
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public boolean isPermitUsageAccess() {
		boolean permitted = false;
		try {
			if (this.appOpsManager == null)
				this.appOpsManager = ((AppOpsManager) mContext
						.getSystemService(Context.APP_OPS_SERVICE));
			ApplicationInfo applicationInfo = mPackageManager
					.getApplicationInfo(mContext.getPackageName(), 0);
			int mode = this.appOpsManager
					.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
							applicationInfo.uid,
							applicationInfo.packageName);
			// Only MODE_ALLOWED counts; any other mode, or a missing package, gives false.
			permitted = mode == AppOpsManager.MODE_ALLOWED;
		}
		catch (PackageManager.NameNotFoundException ignored) {
		}
		return permitted;
	}
}
