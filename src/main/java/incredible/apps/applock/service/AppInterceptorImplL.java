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
import android.os.Handler;
import android.os.Message;

public class AppInterceptorImplL extends AppInterceptorImpl {
	private UsageStatsManager usm;
	private AppOpsManager appOpsManager;
	private boolean protectedL = false;
	private AppOpsManager.OnOpChangedListener opListener;
	private final Handler monitorHandler;

	public AppInterceptorImplL(Context context) {
		super(context);
		initL();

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
		onActivityStarting(getProcessNew());
		setAlarm(200);
	}

	@Override
	public void onDestroy() {
		appOpsManager.stopWatchingMode(opListener);
		super.onDestroy();
	}

	@Override
	protected void removeAlarm() {
		monitorHandler.removeMessages(4);
	}

	@Override
	protected void setAlarm(long time) {
		monitorHandler.removeMessages(4);
		monitorHandler.sendEmptyMessageDelayed(4, 200L);
	}

	@SuppressLint("NewApi")
	private String getProcessNew() {
		String result = null;
		try {
			long time = System.currentTimeMillis();
			UsageEvents events = null;
			try {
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

					if (e.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND)
						result = e.getPackageName();

				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	@TargetApi(21)
	private void initL() {
		this.appOpsManager = ((AppOpsManager) mContext
				.getSystemService("appops"));
		this.protectedL = isPermitUsageAccess();
		if (this.protectedL)
			this.usm = ((UsageStatsManager) mContext
					.getSystemService("usagestats"));
		updateNotification(this.protectedL);
		mContext.sendBroadcast(new Intent(
				"incredible.apps.applock.inc.applock.package_access_status_changed").putExtra(
						"status", this.protectedL));
		this.appOpsManager.startWatchingMode("android:get_usage_stats",
				mContext.getPackageName(), opListener = new AppOpsManager.OnOpChangedListener() {
					@Override
					public void onOpChanged(String op, String packageName) {
						if ((packageName == null) || (op == null))
							return;
						if ((op.equals("android:get_usage_stats"))
								&& (packageName.equals(mContext.getPackageName()))) {
							protectedL = isPermitUsageAccess();
							if (protectedL) {
								usm = ((UsageStatsManager) mContext
										.getSystemService("usagestats"));
							}
							updateNotification(protectedL);
							mContext.sendBroadcast(new Intent(
									"incredible.apps.applock.inc.applock.package_access_status_changed")
											.putExtra("status", protectedL));
						}
					}
				});
	}

	@TargetApi(21)
	public boolean isPermitUsageAccess() {
		boolean permitted = false;
		try {
			if (this.appOpsManager == null)
				this.appOpsManager = ((AppOpsManager) mContext
						.getSystemService("appops"));
			ApplicationInfo applicationInfo = mPackageManager
					.getApplicationInfo(mContext.getPackageName(), 0);
			int mode = this.appOpsManager
					.checkOpNoThrow("android:get_usage_stats",
							applicationInfo.uid,
							applicationInfo.packageName);
			boolean allowed = mode == 0;
			permitted = allowed;
		}
		catch (PackageManager.NameNotFoundException ignored) {
		}
		return permitted;
	}
}
