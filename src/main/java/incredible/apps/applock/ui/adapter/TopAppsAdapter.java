/*
 * Shows a list of recommended apps during onboarding, each with a checkbox, so the user can pick
 * which apps to lock. The constructor sets up AppIconLoader and loads the list on a background
 * thread, then posts it to the UI thread. Each check change updates the bean, switches the
 * activity's lock button between "lock" and "finish", and reports to the activity whether every
 * app is checked. saveToPreference writes the checked packages as one semicolon-separated string
 * and then broadcasts an in-package update.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import incredible.apps.applock.R;
import incredible.apps.applock.bean.AppBean;
import incredible.apps.applock.ui.activity.WelcomeActivity;
import incredible.apps.applock.util.AppIconLoader;
import incredible.apps.applock.util.AppListHelper;
import incredible.apps.applock.util.PreferenceSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TopAppsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int TYPE_VIEW_APP = 3;

    private final List<AppBean> apps = new ArrayList<>();
    private LayoutInflater mInflater;
    private ExecutorService mExecutorService;
    private WelcomeActivity mActivity;

    public TopAppsAdapter(WelcomeActivity activity) {
        mActivity = activity;
        mInflater = mActivity.getLayoutInflater();
        AppIconLoader.init(mActivity);
        startLoad();
    }

    /**
     * Sets every app at once; with check true at least one app is locked (if the list is not
     * empty), so the button reads "lock", otherwise "finish".
     */
    public void check(boolean check){
        for (AppBean appBean : apps){
            appBean.setChecked(check);
        }
        Button btnLock = mActivity.findViewById(R.id.btn_lock);
        btnLock.setText(check?R.string.btn_lock:R.string.btn_finish);
        notifyDataSetChanged();
    }

    /**
     * Same load pattern as the themes list: one queued task, then shutdown so the thread ends once
     * the task finishes.
     */
    private void startLoad() {
        apps.clear();
        mExecutorService = Executors.newSingleThreadExecutor();
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                final List<AppBean> appsList = AppListHelper.getInstance().loadRecommendedList(mActivity);

                // The loaded list is dropped if the activity is already finishing by the time
                // loading completes.
                if (mActivity != null && !mActivity.isFinishing())
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            apps.addAll(appsList);
                            notifyDataSetChanged();
                        }
                    });
            }
        });
        mExecutorService.shutdown();
    }

    public AppBean getItem(int i) {
        return apps.get(i);
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        // Resets to the launcher icon so a recycled row does not show the previous app's icon
        // while the new one loads.
        if (holder instanceof AppHolder) {
            ((AppHolder) holder).thumbIcon
                    .setImageResource(R.mipmap.ic_launcher);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder genHolder, final int position) {
        if (genHolder instanceof AppHolder) {
            AppHolder holder = (AppHolder) genHolder;
            holder.tvAppName.setText(getItem(position).getTitle());
            holder.tvDesc.setText(getItem(position).getDesc());

            final CheckBox checkBox = holder.mSwitch;
            final AppBean app = getItem(position);
            // The old listener is removed first; otherwise setChecked on a recycled view would
            // fire it for the previous row's app.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(app.isChecked());

            AppIconLoader.getInstance().displayImage(app.getPackageName(), app.getActivityName(), holder.thumbIcon);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkBox.toggle();
                }
            });

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only a real change goes further; after check() rebinds rows, the states
                    // already match and nothing runs.
                    if (app.isChecked() != isChecked) {
                        // Uses the position captured at bind time; it refers to the same bean as
                        // app as long as the list has not changed since.
                        apps.get(position).setChecked(isChecked);
                        Button btnLock = mActivity.findViewById(R.id.btn_lock);
                        // The button reads "lock" while at least one app is checked and "finish"
                        // when none is.
                        btnLock.setText(isChecked || isAnyLocked() ? R.string.btn_lock : R.string.btn_finish);
                        mActivity.setCheck(TopAppsAdapter.this, isAllLocked());
                    }
                }
            });
        }
    }

    /**
     * Returns false for an empty list.
     */
    private boolean isAnyLocked() {
        boolean locked = false;
        for (AppBean rec : apps) {
            if (rec.isChecked()) {
                locked = true;
                break;
            }
        }
        return locked;
    }

    /**
     * Returns true for an empty list, since no app is unchecked.
     */
    private boolean isAllLocked() {
        boolean locked = true;
        for (AppBean rec : apps) {
            if (!rec.isChecked()) {
                locked = false;
                break;
            }
        }
        return locked;
    }

    public void saveToPreference() {
        // If nothing is checked, nothing is saved and no broadcast is sent.
        if (!isAnyLocked()) return;
        String list = "";
        for (AppBean app : apps) {
            if (app.isChecked()) {
                // The downloads UI package also adds documentsui in front of it; e.g. checking it
                // and "a.b" saves
                // "com.android.documentsui;com.android.providers.downloads.ui;a.b;".
                if (app.getPackageName().equals("com.android.providers.downloads.ui")) {
                    list += "com.android.documentsui;";
                }
                list += app.getPackageName() + ";";
            }
        }
        PreferenceSettings.saveAppsList(mActivity, list);

        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, such as the UI thread. The broadcast goes out 500 ms later, limited to
        // this app's package.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mActivity.sendBroadcast(new Intent("ACTION_APPLIST_UPDATED").setPackage(mActivity.getPackageName()));
            }
        }, 500);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AppHolder(mInflater.inflate(R.layout.adapter_item_app, parent, false));
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_VIEW_APP;
    }

    static class AppHolder extends RecyclerView.ViewHolder {
        private final CheckBox mSwitch;
        private final TextView tvDesc;
        private final TextView tvAppName;
        final AppCompatImageView thumbIcon;

        public AppHolder(View itemView) {
            super(itemView);
            mSwitch = itemView.findViewById(R.id.switch_app);
            thumbIcon = itemView.findViewById(R.id.image_icon);
            tvAppName = itemView.findViewById(R.id.tv_name);
            tvDesc = itemView.findViewById(R.id.tv_desc);
            // The hexagon vector is set once per holder as the icon's background, and the app icon
            // is drawn over it.
            thumbIcon.setBackgroundDrawable(VectorDrawableCompat.create(itemView.getResources(), R.drawable.ic_hexagone_app, null));
        }
    }
}
