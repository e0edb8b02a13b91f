/*
 * Shows an app list in a RecyclerView and lets the user tick apps to be locked. startLoad fetches
 * the list on a background thread, then fills both the shown list apps and the full copy
 * originalApps on the UI thread and clears mIsLoading. Until then, and whenever apps is empty, a
 * single placeholder row stands in for the list, and rows with an empty package name are drawn as
 * section dividers. Ticking a row updates its bean, merges the checked package names into the
 * saved list through saveToPreference and broadcasts an update. The "privacy_notification" row
 * instead drives the notification blocker setting, and the filter replaces apps with title matches
 * taken from originalApps.
 */
package incredible.apps.applock.ui.adapter;

import android.content.Intent;
import android.os.Handler;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import incredible.apps.applock.R;
import incredible.apps.applock.bean.AppBean;
import incredible.apps.applock.service.OverlayService;
import incredible.apps.applock.ui.activity.MainActivity;
import incredible.apps.applock.util.AppIconLoader;
import incredible.apps.applock.util.AppListHelper;
import incredible.apps.applock.util.PreferenceSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AllAppsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    /**
     * View type ids returned by getItemViewType and mapped to a layout in onCreateViewHolder.
     */
    public static final int TYPE_VIEW_EMPTY = 1;
    public static final int TYPE_VIEW_DIVIDER = 2;
    public static final int TYPE_VIEW_APP = 3;
    private ExecutorService mExecutorService;
    /**
     * Starts true so the first layout shows the progress row before the background load has
     * delivered anything.
     */
    private boolean mIsLoading = true;
    /**
     * The rows currently shown, either the full list or a filter result; the filter and the load
     * only ever change it on the UI thread.
     */
    private final List<AppBean> apps = new ArrayList<>();
    /**
     * The full loaded list, kept so that an empty search can restore every row, dividers included;
     * after a load it holds the same bean objects as apps.
     */
    private final List<AppBean> originalApps = new ArrayList<>();
    private MainActivity mActivity;
    private LayoutInflater mInflater;

    public AllAppsAdapter(MainActivity context) {
        mActivity = context;
        mInflater = context.getLayoutInflater();
        AppIconLoader.init(mActivity);
        startLoad();
    }

    private void startLoad() {
        mIsLoading = true;
        apps.clear();
        originalApps.clear();
        // A new single-thread executor is made per load; shutdown right after submit still lets
        // the queued load run, then lets the thread end.
        mExecutorService = Executors.newSingleThreadExecutor();
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                final List<AppBean> allApps = AppListHelper.getInstance().loadAppsList(mActivity);
                // Delivers nothing when the activity is already finishing, so no rows are added to
                // a list that is going away.
                if (mActivity == null || mActivity.isFinishing()) return;
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        apps.addAll(allApps);
                        originalApps.addAll(allApps);
                        mIsLoading = false;
                        notifyDataSetChanged();
                    }
                });
            }
        });
        mExecutorService.shutdown();
    }

    @Override
    public int getItemViewType(int position) {
        // While loading or when empty, getItemCount reports 1, so position 0 exists only as this
        // placeholder and getItem is never reached.
        if (getCount() == 0 || mIsLoading) {
            return TYPE_VIEW_EMPTY;
        } else if (getItem(position).getPackageName().length() == 0) {
            return TYPE_VIEW_DIVIDER;
        }
        return TYPE_VIEW_APP;
    }

    public AppBean getItem(int position) {
        return apps.get(position);
    }

    @Override
    public int getItemCount() {
        int count = getCount();
        return count == 0 ? 1 : count;
    }

    private int getCount() {
        return apps.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof AppHolder) {
            final AppHolder vHolder = (AppHolder) holder;
            vHolder.tvAppName.setText(getItem(position).getTitle());
            vHolder.tvDesc.setText(getItem(position).getDesc());
            final CheckBox checkBox = vHolder.mSwitch;
            final AppBean app = getItem(position);
            // The listener is removed before setChecked, otherwise a recycled holder's old
            // listener would fire with this row's value and change another bean.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(app.isChecked());
            if (app.getPackageName().equals("privacy_notification")) {
                vHolder.thumbIcon.setImageResource(R.drawable.ic_notification_tint);
            } else {
                AppIconLoader.getInstance().displayImage(app.getPackageName(), app.getActivityName(), vHolder.thumbIcon);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggling the box fires the change listener set below, so a row click and a
                    // box click take the same path.
                    checkBox.toggle();
                }
            });

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Ignores callbacks that match the bean's state already, such as a setChecked
                    // made while binding.
                    if (app.isChecked() == isChecked)
                        return;
                    if (app.getPackageName().equals("privacy_notification")) {
                        // Turning the blocker on without notification listener access opens the
                        // system settings and returns, leaving the bean and the blocker setting
                        // unchanged.
                        if (!AppListHelper.isNotificationEnabled(mActivity) && isChecked) {
                            openNotificationListenerSettings();
                            return;
                        }
                        apps.get(position).setChecked(isChecked);
                        PreferenceSettings.setNotificationBlocker(isChecked);
                        mActivity.showMessage(app.getTitle(),isChecked);
                        return;
                    }
                    apps.get(position).setChecked(isChecked);
                    // One package can appear in several rows, and all of them are set. Example: a
                    // package at positions 2 and 15 gives [2, 15], size 2, so the whole list is
                    // redrawn to show both rows ticked; a single row only shows a message.
                    List<Integer> positionList = setCheckedForPackage(apps.get(position).getPackageName(), isChecked);
                    if (positionList.size() > 1) {
                        saveToPreference();
                        notifyDataSetChanged();
                    } else {
                        saveToPreference();
                        mActivity.showMessage(app.getTitle(), isChecked);
                    }
                }
            });
        } else if (holder instanceof DividerHolder) {
            ((DividerHolder) holder).tvDivider.setText(getItem(position).getDesc());
        } else if (holder instanceof EmptyHolder) {
            // The same row shows a spinner while loading and the "no app" text once loading has
            // finished with nothing to show.
            if (mIsLoading) {
                holder.itemView.findViewById(R.id.tv_empty).setVisibility(View.GONE);
                holder.itemView.findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
            } else {
                holder.itemView.findViewById(R.id.tv_empty).setVisibility(View.VISIBLE);
                ((TextView) holder.itemView.findViewById(R.id.tv_empty)).setText(R.string.no_app);
                holder.itemView.findViewById(R.id.progressbar).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Brings the "privacy_notification" row in line with whether notification listener access is
     * really on; it does nothing while loading or when apps has no such row. When found is false,
     * it returns if the system state matches the stored setting, or if access is on. Otherwise
     * access is off while the setting was on, so both are turned off. Example: found false, access
     * off, stored true, so the row is unchecked, the setting is saved as false, a message is shown
     * and the row is redrawn. When found is true, the row simply takes the system state.
     */
    public void onResult(boolean found) {
        if (mIsLoading)
            return;

        int position = 0;
        AppBean bean = null;
        // position ends as the row's index in apps, the shown list, which notifyItemChanged needs.
        for (AppBean temp : apps) {
            if (temp.getPackageName().equals("privacy_notification")) {
                bean = temp;
                break;
            }
            position++;
        }
        if (bean == null)
            return;

        boolean isActive = AppListHelper.isNotificationEnabled(mActivity);
        if (!found) {
            if (isActive == PreferenceSettings.isNotificationBlocker()) {
                return;
            } else if (isActive) {
                return;
            } else {
                isActive = false;
            }
        }
        apps.get(position).setChecked(isActive);
        PreferenceSettings.setNotificationBlocker(isActive);
        saveToPreference();
        mActivity.showMessage(bean.getTitle(), isActive);
        notifyItemChanged(position);
    }

    private void openNotificationListenerSettings() {
        try {
            // A broadcast limited to this app's own package, carrying "com.android.settings", is
            // sent before the system notification listener settings are opened with request code
            // 12 and the access guide is shown.
            mActivity.sendBroadcast(new Intent("ACTION_APPLOCK_VERIFY_SUCCESS").
                    putExtra("package", "com.android.settings").setPackage(mActivity.getPackageName()));
            mActivity.startActivityForResult(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"), 12);
            OverlayService.showNotificationAccessGuide(mActivity);
        } catch (Exception e) {
            // If any step throws, for example when no activity handles the settings intent, the
            // list is redrawn so the checkbox shows the bean's unchanged state again.
            notifyDataSetChanged();
        }
    }

    /**
     * Sets every bean in apps that has this package name and returns their positions in order, or
     * an empty list when none match.
     */
    public List<Integer> setCheckedForPackage(String packageName, boolean isChecked) {
        int position = 0;
        List<Integer> positions = new ArrayList<>();
        for (AppBean bean : apps) {
            if (bean.getPackageName().equals(packageName)) {
                positions.add(position);
                bean.setChecked(isChecked);
            }
            position++;
        }
        return positions;

    }

    /**
     * Starts from the stored semicolon-separated list, so packages not in apps, such as rows
     * hidden by a filter, keep their saved state. Checked beans are added and unchecked ones
     * removed. Example: stored "a;b;", b unchecked and c checked gives {a, c}, written as "a;c;".
     */
    public void saveToPreference() {
        String list = PreferenceSettings.getAppsList(mActivity);
        String[] saved = list.split(";");
        // A TreeSet keeps each name once and writes them in sorted order.
        Set<String> appList = new TreeSet<>();
        if (saved.length > 0) {
            appList.addAll(Arrays.asList(saved));
        }
        for (AppBean bean : apps) {
            if (bean.isChecked()) {
                // The downloads UI package is always stored or removed together with the documents
                // UI package.
                if(bean.getPackageName().equals("com.android.providers.downloads.ui")) {
                    appList.add("com.android.documentsui");
                }
                appList.add(bean.getPackageName());
            } else {
                if(bean.getPackageName().equals("com.android.providers.downloads.ui")) {
                    appList.remove("com.android.documentsui");
                }
                appList.remove(bean.getPackageName());
            }

        }
        String newList = "";
        for (String packageName : appList) {
            // Empty names are skipped, so the saved string never holds empty entries between
            // separators.
            if (!packageName.isEmpty()) {
                newList += packageName + ";";
            }
        }
        PreferenceSettings.saveAppsList(mActivity, newList);
        // The update broadcast is posted 500 ms later on the calling thread's looper, after the
        // list has been saved.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mActivity.sendBroadcast(new Intent("ACTION_APPLIST_UPDATED").setPackage(mActivity.getPackageName()));
            }
        }, 500);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_VIEW_EMPTY) {
            return new EmptyHolder(mInflater.inflate(R.layout.adapter_item_empty, parent, false));
        } else if (viewType == TYPE_VIEW_DIVIDER) {
            return new DividerHolder(mInflater.inflate(R.layout.adapter_item_app_header, parent, false));
        }
        return new AppHolder(mInflater.inflate(R.layout.adapter_item_app, parent, false));
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                apps.clear();
                if (results != null && results.values != null) {
                    // With no result values apps stays empty, so the single placeholder row shows
                    // "no app".
                    apps.addAll((List<AppBean>) results.values);
                }
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<AppBean> filtered;
                if (constraint.length() == 0) {
                    // An empty query returns the full list itself, dividers included.
                    filtered = originalApps;
                } else {
                    filtered = getFilteredResults(constraint.toString().toLowerCase(Locale.getDefault()));
                }
                FilterResults results = new FilterResults();
                results.values = filtered;
                return results;
            }
        };
    }

    /**
     * Matches are case-insensitive substrings of the title in the default locale, so "ma" finds
     * both "Maps" and "Gmail". Dividers are left out, and a non-empty result is re-sorted by
     * AppListHelper.
     */
    protected List<AppBean> getFilteredResults(String search) {
        List<AppBean> list = new ArrayList<>();
        for (AppBean appBean : originalApps) {
            if (appBean.getPackageName().length() == 0)
                continue;
            if (appBean.getTitle().toLowerCase(Locale.getDefault()).contains(search)) {
                list.add(appBean);
            }
        }
        if (list.size() > 0) {
            return AppListHelper.getInstance().getSortedApps(list);
        } else {
            return list;
        }
    }

    static class AppHolder extends RecyclerView.ViewHolder {
        private final CheckBox mSwitch;
        final AppCompatImageView thumbIcon;
        private final TextView tvAppName;
        private final TextView tvDesc;

        public AppHolder(View itemView) {
            super(itemView);
            mSwitch = itemView.findViewById(R.id.switch_app);
            thumbIcon = itemView.findViewById(R.id.image_icon);
            tvAppName = itemView.findViewById(R.id.tv_name);
            tvDesc = itemView.findViewById(R.id.tv_desc);
            thumbIcon.setBackgroundDrawable(VectorDrawableCompat.create(itemView.getResources(), R.drawable.ic_hexagone_app, null));
        }

    }


    private static class EmptyHolder extends RecyclerView.ViewHolder {
        public EmptyHolder(View itemView) {
            super(itemView);
        }
    }

    private static class DividerHolder extends RecyclerView.ViewHolder {
        private TextView tvDivider;

        public DividerHolder(View itemView) {
            super(itemView);
            tvDivider = itemView.findViewById(R.id.tv_divider);
        }
    }
}
