package incredible.apps.applock.receiver;

/**
 * Device administrator of the app (res/xml/device_admin.xml asks for no policy): while it is
 * active the app cannot be uninstalled, which is the settings' uninstall protection.
 */
public class DeviceAdminReceiver extends android.app.admin.DeviceAdminReceiver {
}
