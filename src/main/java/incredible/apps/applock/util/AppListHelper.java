/*
 * Builds the lists of lockable entries shown in the lock UI. Both loaders query launcher
 * activities, skip this app's own package and wrap each activity as an AppBean carrying its lock
 * state, importance and system flag. They then sort with appComparator: the notification
 * pseudo-entry first, important apps next, and the rest by title. loadAppsList also adds
 * pseudo-entries for the system UI (recent apps) and for notifications and inserts header beans
 * between groups, while getSortedApps regroups an existing list the same way. Static helpers map
 * packages to lock-screen subtitle resources and check notification-listener and usage-stats
 * access.
 */
package incredible.apps.applock.util;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import incredible.apps.applock.R;
import incredible.apps.applock.bean.AppBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AppListHelper {
    /**
     * Eagerly created and stateless; all data comes from the Context passed to each call.
     */
    private static AppListHelper _instance = new AppListHelper();

    private AppListHelper() {

    }

    public static AppListHelper getInstance() {
        return _instance;
    }

    /**
     * Returns only beans that checkImportance marks important, every one created with lock state
     * true and sorted by title.
     */
    public List<AppBean> loadRecommendedList(Context context) {
        List<AppBean> apps = new ArrayList<>();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Yields one entry per launcher activity, so a package with two launcher activities
        // produces two beans.
        List<ResolveInfo> resolves = context.getPackageManager().queryIntentActivities(mainIntent, 0);
        int numResolves = resolves.size();
        for (int i = 0; i < numResolves; i++) {
            ResolveInfo resolveInfo = resolves.get(i);
            boolean isSystemApp = false;
            try {
                ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(resolveInfo.activityInfo.packageName, PackageManager.GET_META_DATA);
                isSystemApp = ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
                // This app is left out. If the lookup throws, this check is skipped and the entry
                // is still added with isSystemApp false.
                if (appInfo.packageName.equals(context.getPackageName())) {
                    continue;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            AppBean bean = new AppBean(resolveInfo.activityInfo.loadLabel(context.getPackageManager()).toString(),
                    resolveInfo.activityInfo.name,
                    resolveInfo.activityInfo.packageName,
                    true,
                    checkImportance(resolveInfo.activityInfo.packageName), isSystemApp
            );
            apps.add(bean);
        }
        // Sorting before filtering leaves the recommended list in title order.
        Collections.sort(apps, appComparator);

        List<AppBean> recommended = new ArrayList<>();
        for (AppBean bean : apps) {
            if (bean.isImportant()) {
                recommended.add(bean);
                continue;
            }
        }
        return recommended;
    }

    public List<AppBean> loadAppsList(Context context) {

        List<AppBean> apps = new ArrayList<>();

        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> resolves = context.getPackageManager().queryIntentActivities(mainIntent, 0);
        // The saved setting is a semicolon-separated package list. For example, "a.b;c.d" gives
        // two entries, and an empty setting gives one empty string that matches no package.
        String[] packages = PreferenceSettings.getAppsList(context).split(";");
        int numResolves = resolves.size();
        List<String> lockedPackages = Arrays.asList(packages);
        for (int i = 0; i < numResolves; i++) {
            ResolveInfo resolveInfo = resolves.get(i);
            boolean isSystemApp = false;
            // Lock state is keyed by package, so every launcher activity of one package shares the
            // same state.
            boolean state = lockedPackages.contains(resolveInfo.activityInfo.packageName);
            try {
                ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(resolveInfo.activityInfo.packageName, PackageManager.GET_META_DATA);
                isSystemApp = ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
                if (appInfo.packageName.equals(context.getPackageName())) {
                    continue;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            AppBean bean = new AppBean(resolveInfo.activityInfo.loadLabel(context.getPackageManager()).toString(),
                    resolveInfo.activityInfo.name,
                    resolveInfo.activityInfo.packageName,
                    state,
                    checkImportance(resolveInfo.activityInfo.packageName),
                    isSystemApp
            );
            apps.add(bean);
        }

        ApplicationInfo applicationInfo = null;
        try {
            // The system UI package stands in for the recent-apps screen. It is always marked
            // important and is titled with the app_recent string.
            boolean state = lockedPackages.contains("com.android.systemui");
            applicationInfo = context.getPackageManager().getApplicationInfo("com.android.systemui", 0);
            AppBean bean = new AppBean(context.getString(R.string.app_recent),
                    applicationInfo.name,
                    applicationInfo.packageName,
                    state,
                    true,
                    (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0
            );
            apps.add(bean);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        //only from API 18 on is the option to block notifications offered
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // The notification entry shows as locked only when the preference is on and listener
            // access is actually granted; if either is missing it shows as unlocked.
            boolean stateNotificationDetail = false;
            if (PreferenceSettings.isNotificationBlocker()) {
                if (isNotificationEnabled(context)) {
                    stateNotificationDetail = true;
                }
            }
            // privacy_notification is not a real package. appComparator and messageIds both key on
            // this literal, so it must stay in sync with them.
            AppBean bean = new AppBean(context.getString(R.string.notification_lock_title),
                    "notification",
                    "privacy_notification",
                    stateNotificationDetail,
                    true,
                    false
            );
            apps.add(bean);
        }

        // After sorting, the notification entry comes first, then important apps, then the rest by
        // title.
        Collections.sort(apps, appComparator);

        // needOtherHeader makes the "other" header appear once, before the first unimportant bean.
        // The recommended header is always added, even when no bean is important. For example,
        // [notification, Settings, Camera, Maps] becomes [recHeader, notification, Settings,
        // otherHeader, Camera, Maps].
        boolean needOtherHeader = true;
        List<AppBean> res = new ArrayList<>();
        res.add(new AppBean(R.string.app_content_header_rec));
        for (AppBean bean : apps) {
            if (bean.isImportant()) {
                res.add(bean);
                continue;
            }
            if (needOtherHeader) {
                res.add(new AppBean(R.string.app_content_header_other));
                needOtherHeader = false;
            }
            res.add(bean);
        }
        return res;
    }


    /**
     * Sorts the caller's list in place and then builds a new list in which each header appears
     * only if its group has at least one bean.
     */
    public List<AppBean> getSortedApps(List<AppBean> apps) {
        Collections.sort(apps, appComparator);
        List<AppBean> res = new ArrayList<>();
        boolean needRecHeader = true;
        boolean needOtherHeader = true;
        for (AppBean bean : apps) {
            if (bean.isImportant()) {
                if (needRecHeader) {
                    res.add(new AppBean(R.string.app_content_header_rec));
                    needRecHeader = false;
                }
                res.add(bean);

                continue;
            }
            if (needOtherHeader) {
                res.add(new AppBean(R.string.app_content_header_other));
                needOtherHeader = false;
            }
            res.add(bean);
        }
        return res;
    }

    /**
     * Ordering: the privacy_notification entry first, then important before unimportant, then
     * case-insensitive title order in the default locale.
     */
    private static Comparator<AppBean> appComparator = new Comparator<AppBean>() {
        @Override
        public int compare(AppBean lhs, AppBean rhs) {
            //here privacy bean notification should always on top
            if (lhs.getPackageName().equals("privacy_notification")) {
                //lhs should come first
                return -1;
            } else if (rhs.getPackageName().equals("privacy_notification")) {
                //rhs should come first
                return 1;
            }
            if (lhs.isImportant() && !rhs.isImportant()) {
                return -1;
            }
            if (!lhs.isImportant() && rhs.isImportant()) {
                return 1;
            }
            // Lowercasing both titles makes "camera" sort before "Maps".
            return lhs.mTitle.toLowerCase(Locale.getDefault()).compareTo(rhs.mTitle.toLowerCase(Locale.getDefault()));
        }
    };

    /**
     * Importance is fixed to three package names; every other package is unimportant.
     */
    private boolean checkImportance(String packageName) {
        return ("com.android.vending".equals(packageName)
                || "com.android.settings".equals(packageName)
                || "com.whatsapp".equals(packageName)
        );
    }

    /**
     * Secure-settings key whose value lists enabled notification listeners as colon-separated
     * flattened component names.
     */
    private static final String ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners";

    /**
     * Returns true when any enabled listener belongs to this package. For "p/p.Svc:q/q.Svc", each
     * part is unflattened and its package compared with this app's. Malformed parts, which
     * unflatten to null, are skipped, and a null or empty setting gives false.
     */
    public static boolean isNotificationEnabled(Context context) {
        String pkgName = context.getPackageName();
        final String flat = Settings.Secure.getString(context.getContentResolver(),
                ENABLED_NOTIFICATION_LISTENERS);
        if (!TextUtils.isEmpty(flat)) {
            final String[] names = flat.split(":");
            for (int i = 0; i < names.length; i++) {
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Maps a package name to the string resource used as its lock-screen subtitle. Keys that
     * appear twice are simply overwritten with the same value.
     */
    private static Map<String, Integer> messageIds = new HashMap<>();

    static {
        messageIds.clear();
        messageIds.put("com.jb.gosms", R.string.lock_subtitle_message); // go sms pro
        /***** social **********/
        messageIds.put("com.viber.voip", R.string.lock_subtitle_chat);  // viber
        messageIds.put("kik.android", R.string.lock_subtitle_chat);  // kik
        messageIds.put("com.tencent.mm", R.string.lock_subtitle_chat);  // wechat
        messageIds.put("com.whatsapp", R.string.lock_subtitle_chat);  // whatsapp
        messageIds.put("com.tencent.mtt", R.string.lock_subtitle_chat);  // qbrowser
        messageIds.put("com.tencent.mobileqq", R.string.lock_subtitle_chat);  // mobileqq
        messageIds.put("jp.naver.line.android", R.string.lock_subtitle_chat);  // line
        messageIds.put("com.instagram.android", R.string.lock_subtitle_facebook);  // instagram
        messageIds.put("com.facebook.orca", R.string.lock_subtitle_message);  //  facebook messenger
        messageIds.put("com.facebook.katana", R.string.lock_subtitle_facebook);  // facebook
        messageIds.put("com.facebook.lite", R.string.lock_subtitle_facebook);  // facebook lite

        /** system apps **/
        messageIds.put("com.android.mms", R.string.lock_subtitle_message);  // sms
        messageIds.put("com.android.settings", R.string.lock_subtitle_setting);  // settings
        messageIds.put("com.android.vending", R.string.lock_subtitle_market);  // google play store
        messageIds.put("com.sec.android.gallery3d", R.string.lock_subtitle_gallery);  // gallery samsung
        messageIds.put("com.android.gallery3d", R.string.lock_subtitle_gallery);  // gallery
        messageIds.put("com.android.contacts", R.string.lock_subtitle_contact);  // contacts
        messageIds.put("com.cooliris.media", R.string.lock_subtitle_gallery);  // cooliris
        messageIds.put("com.android.phone", R.string.lock_subtitle_phone);  // phone
        messageIds.put("com.android.packageinstaller", R.string.lock_subtitle_market);  // package installer
        messageIds.put("com.google.android.packageinstaller", R.string.lock_subtitle_market);  // package installer

        messageIds.put("com.sgiggle.production", R.string.lock_subtitle_chat);  // tango
        messageIds.put("com.snapchat.android", R.string.lock_subtitle_chat);  // snapchat
        messageIds.put("com.mico", R.string.lock_subtitle_chat);  // mico
        messageIds.put("com.unearby.sayhi", R.string.lock_subtitle_chat);  // sayhi
        messageIds.put("com.unii.fling", R.string.lock_subtitle_chat);  // unii
        messageIds.put("com.nimbuzz", R.string.lock_subtitle_chat);  // nimbuzz
        messageIds.put("com.futurebits.instamessage.free", R.string.lock_subtitle_chat);  // instamessage
        messageIds.put("com.askfm", R.string.lock_subtitle_chat);  // ask.fm
        messageIds.put("com.tumblr", R.string.lock_subtitle_chat);  // tumblr
        messageIds.put("com.jnj.mocospace.android", R.string.lock_subtitle_chat);  // mocospace
        messageIds.put("co.vine.android", R.string.lock_subtitle_chat);  // vine
        messageIds.put("com.quoord.tapatalkpro.activity", R.string.lock_subtitle_chat);  // tapatalk
        messageIds.put("com.jaumo", R.string.lock_subtitle_chat);  // jaumo
        messageIds.put("getInstance.veems", R.string.lock_subtitle_chat);  // veems
        messageIds.put("com.gogii.textplus", R.string.lock_subtitle_chat);  // gogii
        messageIds.put("com.waplog.social", R.string.lock_subtitle_chat);  // waplog

        // Matches the system UI pseudo-entry that loadAppsList adds for recent apps.
        messageIds.put("com.android.systemui", R.string.lock_subtitle_recent); // recent activity

        /** gallery **/
        messageIds.put("com.flayvr.flayvr", R.string.lock_subtitle_gallery); // flayvr
        messageIds.put("com.ikm.my.persnl.gallery", R.string.lock_subtitle_gallery);
        messageIds.put("com.vyom.gallery", R.string.lock_subtitle_gallery); // vyom
        messageIds.put("com.alensw.PicFolder", R.string.lock_subtitle_gallery);
        messageIds.put("com.badpigsoftware.advanced.gallery", R.string.lock_subtitle_gallery); // advanced gallery
        messageIds.put("com.alensw.PicFolder", R.string.lock_subtitle_gallery);
        messageIds.put("com.htc.album", R.string.lock_subtitle_gallery); // htc
        messageIds.put("com.omichsoft.gallery", R.string.lock_subtitle_gallery); // omichsoft
        messageIds.put("com.motorola.MotGallery2", R.string.lock_subtitle_gallery); // motorola
        messageIds.put("com.asus.gallery", R.string.lock_subtitle_gallery); // asus

        messageIds.put("com.twitter.android", R.string.lock_subtitle_feed);  // twitter
        messageIds.put("com.mxtech.videoplayer.ad", R.string.lock_subtitle_video);  // MXPlayer
        messageIds.put("com.mxtech.videoplayer.beta", R.string.lock_subtitle_video);  // MXPlayer beta
        messageIds.put("com.mxtech.videoplayer.pro", R.string.lock_subtitle_video);  // MXPlayer
        messageIds.put("org.videolan.vlc", R.string.lock_subtitle_video);  // VLC
        messageIds.put("com.imo.android.imoim", R.string.lock_subtitle_message);  // imo
        messageIds.put("com.imo.android.imoimbeta", R.string.lock_subtitle_message);  // imobeta

        messageIds.put("com.google.android.talk", R.string.lock_subtitle_message);  // google hangout or talk

        messageIds.put("com.unearby.sayhi", R.string.lock_subtitle_chat);  // say hi
        messageIds.put("com.icq.mobile.client", R.string.lock_subtitle_chat);  // ICQ
        messageIds.put("org.telegram.messenger", R.string.lock_subtitle_chat);  // telegram
        messageIds.put("com.bsb.hike", R.string.lock_subtitle_chat);  // hike
        messageIds.put("com.google.android.apps.fireball", R.string.lock_subtitle_chat);
        messageIds.put("com.google.android.apps.tachyon", R.string.lock_subtitle_chat);  // google duo video chat
        messageIds.put("com.futurebits.instamessage.free", R.string.lock_subtitle_chat);  // instamessage
        messageIds.put("com.jnj.mocospace.android", R.string.lock_subtitle_chat);  // mocospace
        messageIds.put("com.hitwe.android", R.string.lock_subtitle_chat);  // hitwe

        // Matches the notification pseudo-entry's fake package name.
        messageIds.put("privacy_notification", R.string.lock_subtitle_notification);  // notification
    }

    /**
     * Returns the app's label, or the literal "AppLock" for an unknown package or any other
     * failure.
     */
    public String getAppName(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            return ai.loadLabel(pm).toString();
        } catch (Exception e) {
            return "AppLock";
        }
    }

    /**
     * Returns -1 for unmapped packages, so callers must check before using the result as a
     * resource id.
     */
    public static int getMessageId(String key) {
        if (messageIds.containsKey(key)) {
            return messageIds.get(key);
        }
        return -1;
    }

    /**
     * Always true below Lollipop. From Lollipop on, only a usage-stats op mode of exactly
     * MODE_ALLOWED counts, so MODE_DEFAULT and a failed own-package lookup both give false.
     */
    public static boolean isPackageAccessPermitted(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return true; // This feature is applicable for 5.0 and above. Hence considered to be allowed
        }
        boolean isSuccess = false;
        try {
            AppOpsManager appOps = (AppOpsManager)
                    activity.getSystemService(Context.APP_OPS_SERVICE);
            int mode = 0;
            ApplicationInfo applicationInfo = activity.getPackageManager()
                    .getApplicationInfo(activity.getPackageName(), 0);
            // Checks the op against this app's own uid and package.
            mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    applicationInfo.uid, applicationInfo.packageName);
            isSuccess = (mode == AppOpsManager.MODE_ALLOWED);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return isSuccess;
    }
}
