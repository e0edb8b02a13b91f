package incredible.apps.applock.bean;

import android.support.annotation.StringRes;

import incredible.apps.applock.R;
import incredible.apps.applock.util.AppListHelper;

/**
 * One row of the app lists: a launcher app (or a pseudo entry such as recent apps or the
 * notification lock), or a header row, which has an empty package name and its text in desc.
 */
public class AppBean {

    public String mTitle;
    private final String activityName;
    private final String packageName;
    private boolean checked;
    private final boolean important;
    @StringRes
    private final int header;

    public AppBean(String title, String activityName, String packageName, boolean checked, boolean important, boolean systemApp) {
        this.mTitle = title;
        this.activityName = activityName;
        this.packageName = packageName;
        this.checked = checked;
        this.important = important;
        this.header = 0;
    }

    public AppBean(@StringRes int header) {
        this.mTitle = "";
        this.activityName = "";
        this.packageName = "";
        this.important = false;
        this.header = header;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * The header text, or for an app the line that tells what locking it protects.
     */
    @StringRes
    public int getDesc() {
        if (header != 0) {
            return header;
        }
        int id = AppListHelper.getMessageId(packageName);
        return id != -1 ? id : R.string.lock_subtitle_default;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getActivityName() {
        return activityName;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isImportant() {
        return important;
    }
}
