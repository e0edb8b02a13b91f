/*
 * Static and instance helpers that inspect the device maker, model and ROM and deal with vendor
 * battery or auto-start settings. Vendor settings screens are detected by resolving explicit
 * intents through PackageManager. ifHuaweiAlert then offers to open the screen it finds,
 * remembering in the "ProtectedApps" preferences when not to ask again. Hidden platform APIs
 * (system properties, the user serial) are reached through reflection, and one vendor content
 * provider is queried for this app's auto-start state.
 */
package incredible.apps.applock.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.app.AlertDialog;

import incredible.apps.applock.R;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class DeviceUtils {
    private static final String SAMSUNG_MANUFACTURER = "samsung";

    private static final String SAMSUNG_S3_DEVICE_COMMON_PREFIX = "d2";

    /**
     * Public fixed preview size, 640 by 480, paired with the isSamsungGalaxyS3 check; nothing in
     * this class reads it.
     */
    public static final Integer SAMSUNG_S3_PREVIEW_WIDTH = 640;
    public static final Integer SAMSUNG_S3_PREVIEW_HEIGHT = 480;

    static boolean isSamsungDevice() {
        return SAMSUNG_MANUFACTURER.equals(Build.MANUFACTURER.toLowerCase());
    }

    /**
     * Matches only on the Build.DEVICE prefix d2 and does not check the manufacturer.
     */
    public static boolean isSamsungGalaxyS3() {
        return Build.DEVICE.startsWith(SAMSUNG_S3_DEVICE_COMMON_PREFIX);
    }

    private boolean isMiAutoStartAvailable(Activity activity) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
        return isCallable(activity, intent);
    }

    private boolean isHuaweiProtectedAppsAvailable(Activity activity) {
        Intent intent = new Intent();
        intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
        return isCallable(activity, intent);
    }

    /**
     * Returns true only when it shows the dialog for one of the two detected settings screens.
     * Once the skip flag is set, it does nothing and returns false.
     */
    public boolean ifHuaweiAlert(final Activity hostActivity) {

        SharedPreferences preferences = hostActivity.getSharedPreferences("ProtectedApps", Activity.MODE_PRIVATE);
        boolean skipMessage = preferences.getBoolean("skipProtectedAppsMessage", false);
        if (!skipMessage) {

            final SharedPreferences.Editor editor = preferences.edit();
            final boolean foundHuawei = isHuaweiProtectedAppsAvailable(hostActivity);
            // The second screen is probed only when the first is absent, so at most one dialog
            // type is chosen.
            final boolean foundMI = !foundHuawei && isMiAutoStartAvailable(hostActivity);

            if (foundHuawei || foundMI) {
                new AlertDialog.Builder(hostActivity)
                        .setTitle(foundHuawei ? R.string.huawei_protected_title : R.string.mi_protected_title)
                        .setMessage(foundHuawei ? R.string.huawei_message : R.string.mi_message)
                        .setPositiveButton(foundHuawei ? R.string.huawei_ok : R.string.mi_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The skip flag is saved only on the positive button; Cancel
                                // leaves it unset, so the dialog comes back on the next call.
                                editor.putBoolean("skipProtectedAppsMessage", true);
                                editor.apply();

                                if (foundHuawei) {
                                    huaweiProtectedApps(hostActivity);
                                } else {
                                    miAutoStartApps(hostActivity);
                                }
                            }
                        }).setNegativeButton(R.string.btn_cancel, null)
                        .show();
                return true;
            } else {
                // With neither screen present, the flag is set right away, so the fallback notice
                // (shown only for two manufacturers) appears at most once.
                showOtherAlert(hostActivity);
                editor.putBoolean("skipProtectedAppsMessage", true);
                editor.apply();
            }

        }
        return false;
    }

    private void showOtherAlert(Activity hostActivity) {
        String manufacturer = Build.MANUFACTURER;
        if (manufacturer.equalsIgnoreCase("oppo") || manufacturer.equalsIgnoreCase("vivo")) {
            new AlertDialog.Builder(hostActivity)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.other_protected_title)
                    .setMessage(R.string.other_message)
                    .setPositiveButton(R.string.other_ok, null)
                    .show();
        }

    }

    /**
     * Callable means at least one activity resolves with MATCH_DEFAULT_ONLY; any exception during
     * the query counts as not callable.
     */
    private boolean isCallable(Context context, Intent intent) {
        try {
            List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            return list.size() > 0;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Launches the screen through an am start shell command rather than startActivity; on API 17
     * and up it adds --user with the current user's serial, and an IOException is ignored.
     */
    private void huaweiProtectedApps(Context context) {
        try {
            String cmd;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                cmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity --user " + getUserSerial(context);
            } else {
                cmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity";
            }
            Runtime.getRuntime().exec(cmd);
        } catch (IOException ignored) {
        }
    }

    private void miAutoStartApps(Activity activity) {
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
            activity.startActivity(intent);
        } catch (Exception ignored) {
        }
    }


    /**
     * Returns the current user's serial as text, or an empty string when the user service is
     * missing, the serial is null or a reflective call fails.
     */
    private String getUserSerial(Context context) {
        //noinspection ResourceType
        Object userManager = context.getSystemService(Context.USER_SERVICE);
        if (null == userManager) return "";

        try {
            // Process.myUserHandle is reached by reflection, and its runtime class is then used to
            // look up getSerialNumberForUser on the user service.
            Method myUserHandleMethod = android.os.Process.class.getMethod("myUserHandle", (Class<?>[]) null);
            Object myUserHandle = myUserHandleMethod.invoke(android.os.Process.class, (Object[]) null);
            Method getSerialNumberForUser = userManager.getClass().getMethod("getSerialNumberForUser", myUserHandle.getClass());
            Long userSerial = (Long) getSerialNumberForUser.invoke(userManager, myUserHandle);
            if (userSerial != null) {
                return String.valueOf(userSerial);
            } else {
                return "";
            }
        } catch (NoSuchMethodException | IllegalArgumentException | InvocationTargetException | IllegalAccessException ignored) {
        }
        return "";
    }

    public static Drawable getDrawableThumb(Context context) {
        return VectorDrawableCompat.create(context.getResources(), R.drawable.ic_theme_all_big, null);
    }

    /**
     * Lower-cases the manufacturer and matches exactly one of three names, so for example "Xiaomi"
     * qualifies.
     */
    public static boolean isKillableDevice() {
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        return manufacturer.equals("xiaomi") || manufacturer.equals("oppo") || manufacturer.equals("huawei");
    }

    /**
     * Passes the isKillableDevice result to PreferenceSettings.canShowNotification and returns its
     * answer.
     */
    public static boolean toShowNotification(Context context) {
        return PreferenceSettings.canShowNotification(context, isKillableDevice());
    }

    /**
     * Calls the hidden SystemProperties.get(String) by reflection; returns null on any exception
     * or when the result is not a String.
     */
    public static String get(String property) {
        String ret = null;
        try {
            final Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            final java.lang.reflect.Method getMethod = systemPropertiesClass.getMethod("get", new Class<?>[]{String.class});
            final Object object = getMethod.invoke(systemPropertiesClass, property);
            if (object != null && object instanceof String) {
                ret = (String) object;
            }
        } catch (Exception e) {
        }

        return ret;
    }

    /**
     * Returns the emui version property, which can be null when get fails.
     */
    public static String getRomName() {
        String s = "";
        try {
            s = get("ro.build.version.emui");
        } catch (Exception e) {
        }

        return s;
    }

    /**
     * A null ROM name makes the equalsIgnoreCase test false, so the Build.DISPLAY check alone
     * decides.
     */
    public static boolean isEmotionUI_23() {
        String rom = getRomName();
        // The UI build display string is checked as well.
        return "EmotionUI_2.3".equalsIgnoreCase(rom) || Build.DISPLAY.toLowerCase().contains("emui2.3");
    }

    /**
     * Returns true only on that ROM when the provider has a row for this package whose app_type is
     * 1; a null cursor, no rows or any exception gives false.
     */
    public static boolean getAutoStartStatus(Context context) {
        if (!isEmotionUI_23()) return false;
        Cursor cursor = context.getContentResolver().query(Uri.parse("content://com.huawei.android.batteryspriteprovider/startupallowapps"), null, "package_name=?", new String[]{context.getPackageName()}, null);
        if (cursor == null) {
            return false;
        }
        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Only the first matching row is read; each return path closes the cursor first.
                if (cursor.getInt(cursor.getColumnIndex("app_type")) == 1) {
                    cursor.close();
                    return true;
                }
            }
            cursor.close();
            return false;
        } catch (Exception e) {
            cursor.close();
            return false;
        }
    }

}
