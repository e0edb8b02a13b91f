/*
 * Shows the lock-screen themes of one category in a RecyclerView, with a search filter,
 * apply/buy/update buttons and live download progress. The constructor starts a background load
 * through ThemeManager, and the result is posted to the UI thread into two lists: `themes` holds
 * the rows shown and `allThemes` holds the full set. `getFilter` rebuilds `themes` from
 * `allThemes` by name. Until loading ends, or whenever `themes` is empty, the adapter reports a
 * single placeholder row. The host activity calls `startedItem`, `downloadCompletedItem` and
 * `errorItem` as downloads progress, and those methods update the shared ThemeBean objects and
 * refresh the affected rows.
 */
package incredible.apps.applock.ui.adapter;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import incredible.apps.applock.IncAppLockApp;
import incredible.apps.applock.R;
import incredible.apps.applock.bean.ThemeBean;
import incredible.apps.applock.theme.LockThemeUtils;
import incredible.apps.applock.theme.ThemeManager;
import incredible.apps.applock.ui.activity.ThemeDetailActivity;
import incredible.apps.applock.ui.activity.ThemesActivity;
import incredible.apps.applock.ui.fragment.ThemeFragment;
import incredible.apps.applock.util.DeviceUtils;
import incredible.apps.applock.view.TriangleLabelView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThemesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    /**
     * View types returned by getItemViewType; TYPE_VIEW_EMPTY covers both the loading spinner and
     * the "no theme" message.
     */
    public static final int TYPE_VIEW_EMPTY = 1;
    public static final int TYPE_VIEW_THEME = 2;
    public static final int TYPE_VIEW_HEADER = 3;

    /**
     * Both lists hold the same ThemeBean objects, so a change made through allThemes also shows in
     * the filtered themes list.
     */
    private final List<ThemeBean> themes = new ArrayList<>();
    private final List<ThemeBean> allThemes = new ArrayList<>();
    private LayoutInflater mInflater;
    private ThemesActivity mActivity;
    private ExecutorService mExecutorService;
    /**
     * Starts true so the first layout pass shows the spinner row before the background load has
     * returned.
     */
    private boolean mIsLoading = true;
    /**
     * Sent to ThemeManager on every load, and also checked by needReload to decide whether
     * download events trigger a full reload.
     */
    private final int themeType;

    public ThemesAdapter(ThemeFragment fragment, int themeType) {
        mActivity = (ThemesActivity) fragment.getActivity();
        mInflater = mActivity.getLayoutInflater();
        this.themeType = themeType;
        allThemes.clear();
        themes.clear();
        // The adapter has no data until this load's UI-thread callback runs, so it first reports
        // one empty row.
        startLoad(themeType);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        // Only theme rows carry a Glide thumbnail; clearing it stops a slow load from landing in a
        // row that now shows another theme.
        if (holder instanceof ThemeHolder) clearThumb((ThemeHolder) holder);
    }

    protected void clearThumb(ThemeHolder holder) {
        Glide.with(mActivity).clear(holder.thumb);
        holder.thumb.postInvalidate();
    }

    /**
     * shutdown() refuses new tasks but does not interrupt a load already running, so that load's
     * result can still be posted if the activity is not finishing; any exception here is ignored.
     */
    public void destroy() {
        try {
            if (mExecutorService != null) {
                if (!mExecutorService.isShutdown()) {
                    mExecutorService.shutdown();
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * Each call makes a fresh single-thread executor, which destroy() can later shut down.
     */
    private void startLoad(final int type) {
        mExecutorService = Executors.newSingleThreadExecutor();
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                final List<ThemeBean> loaded = ThemeManager.getInstance().getThemes(type);
                // Checked on the worker thread at the time of posting; if the activity is
                // finishing, the loaded list is dropped and mIsLoading stays true.
                if (mActivity != null && !mActivity.isFinishing())
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Both lists are filled on the UI thread, which also binds rows, so
                            // binding never sees a half-filled list.
                            themes.addAll(loaded);
                            allThemes.addAll(loaded);
                            mIsLoading = false;
                            notifyDataSetChanged();
                        }
                    });
            }
        });
        // The task is already queued, so shutdown lets it run and then frees the thread without
        // accepting more work.
        mExecutorService.shutdown();
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the single placeholder row when nothing is loaded, e.g. 0 themes gives
        // count 1 and type EMPTY.
        if (getCount() == 0 || mIsLoading) return TYPE_VIEW_EMPTY;
        // A bean with a null URL is a section header, not a downloadable theme.
        return getItem(position).getUrl() == null ? TYPE_VIEW_HEADER : TYPE_VIEW_THEME;
    }

    public ThemeBean getItem(int i) {
        return themes.get(i);
    }

    @Override
    public int getItemCount() {
        int count = getCount();
        // Never returns 0, so the placeholder row can show; 0 themes gives 1, and 7 themes gives
        // 7.
        return count == 0 ? 1 : count;
    }

    private int getCount() {
        return themes.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_VIEW_EMPTY) {
            return new EmptyHolder(mInflater.inflate(R.layout.adapter_item_empty, parent, false));
        } else if (viewType == TYPE_VIEW_HEADER) {
            return new DividerHolder(mInflater.inflate(R.layout.adapter_item_theme_header, parent, false));
        } else {
            return new ThemeHolder(mInflater.inflate(R.layout.adapter_item_theme, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder genHolder, final int position) {

        // The placeholder switches between the spinner while loading and the "no theme" text once
        // loading has finished with an empty result.
        if (genHolder instanceof EmptyHolder) {
            if (mIsLoading) {
                genHolder.itemView.findViewById(R.id.tv_empty).setVisibility(View.GONE);
                genHolder.itemView.findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
            } else {
                genHolder.itemView.findViewById(R.id.tv_empty).setVisibility(View.VISIBLE);
                ((TextView) genHolder.itemView.findViewById(R.id.tv_empty)).setText(R.string.no_theme);
                genHolder.itemView.findViewById(R.id.progressbar).setVisibility(View.GONE);
            }
            return;
        }


        // A header binds only its name; the ThemeHolder check below fails for it, so the method
        // ends there.
        if (genHolder instanceof DividerHolder) {
            ((DividerHolder) genHolder).tvDivider.setText(getItem(position).getName());
        }

        if (genHolder instanceof ThemeHolder) {
            final ThemeHolder holder = (ThemeHolder) genHolder;
            final ThemeBean theme = getItem(position);

            holder.tvThemeName.setText(theme.getName());

            // Glide caches both the original and the resized image on disk, and it shows the
            // device's default thumbnail if the load fails.
            RequestOptions requestOptions = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .error(DeviceUtils.getDrawableThumb(mActivity)).fitCenter();

            Glide.with(mActivity).asBitmap()
                    .load(theme.getDefaultThumb()).apply(requestOptions).into(holder.thumb);

            final boolean needBuy;
            // A theme that is not installed shows the download FAB instead of the apply button, so
            // the two never show together.
            final boolean needDownload = !theme.isInstalled();
            holder.btnApply.setVisibility(needDownload ? View.GONE : View.VISIBLE);
            holder.fabCircle.setVisibility(needDownload ? View.VISIBLE : View.GONE);

            if (needDownload) {
                // INVISIBLE rather than GONE keeps the row's layout stable when a download starts
                // or stops.
                if (theme.isDownloading())
                    holder.progressBar.setVisibility(View.VISIBLE);
                else
                    holder.progressBar.setVisibility(View.INVISIBLE);
            } else {
                    // With a current theme name set, the row whose name matches shows "applied"
                    // and is disabled, so it cannot be applied again.
                    if (LockThemeUtils.getInstance().getName() != null) {
                    boolean curTheme = LockThemeUtils.getInstance().getName().equals(theme.getName());
                        holder.btnApply.setEnabled(!curTheme);
                        holder.btnApply.setText(curTheme ? R.string.btn_theme_applied : R.string.btn_theme_apply);
                    } else {
                        // With no current theme name, the negative-id row (the built-in default
                        // theme, which the apply click sets by passing nulls) is shown as applied.
                        if (theme.getId() < 0) {
                            holder.btnApply.setEnabled(false);
                            holder.btnApply.setText(R.string.btn_theme_applied);
                        } else {
                            holder.btnApply.setText(R.string.btn_theme_apply);
                            holder.btnApply.setEnabled(true);
                        }
                    }
                    // An available update overrides the applied/apply state, so even the current
                    // theme gets an enabled "update" button.
                    if (theme.isNeedUpdate()) {
                        holder.btnApply.setEnabled(true);
                        holder.btnApply.setText(R.string.btn_theme_update);
                    }
            }

            // needBuy is captured once per bind; a purchase changes the buttons only after the row
            // is bound again.
            needBuy = theme.isPro() && !ThemeManager.getInstance().isProductPurchaged(theme.getProductKey());

            holder.themeTag.setTag(theme.getTopTag());
            // The price is hidden first because a recycled row may still show the previous theme's
            // price.
            holder.tvPrice.setVisibility(View.INVISIBLE);
            // An unpaid pro theme overrides every state above: the buy button replaces the FAB
            // whether or not the theme is installed, and a price shows only if the activity has
            // one for the product key.
            if (needBuy) {
                holder.themeTag.setTag("Paid");
                String price = mActivity.getPrice(theme.getProductKey());
                if (price != null && !price.isEmpty()) {
                    holder.tvPrice.setText(price);
                    holder.tvPrice.setVisibility(View.VISIBLE);
                }

                holder.btnApply.setVisibility(View.VISIBLE);
                holder.fabCircle.setVisibility(View.GONE);
                holder.btnApply.setEnabled(true);
                holder.btnApply.setText(R.string.btn_buy);
            }

            holder.btnApply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checks run in order buy, then update, then apply, matching the priority that
                    // set the button's label.
                    if (needBuy) {
                        mActivity.onPurchaseTheme(theme);
                        return;
                    }

                    if (theme.isNeedUpdate()) {
                        int msgId = ((IncAppLockApp)mActivity.getApplication()).startDownload(theme);
                        // A msgId of 0 means startDownload gave no message, and in that case
                        // neither the event nor the snackbar is produced.
                        if (msgId != 0){
                            Bundle params = new Bundle();
                            params.putString("state", "update_started");
                            params.putString("name", theme.getName());
                            mActivity.logEvent("download_theme", params);
                            showMessage(msgId);
                        }

                        return;
                    }
                    Bundle params = new Bundle();
                    params.putString("name", theme.getName());
                    mActivity.logEvent("theme_applied", params);

                    showMessage(mActivity.getString(R.string.theme_applied, theme.getName()));
                    // A negative id applies the default theme by clearing the name and path; any
                    // other id applies the theme's local files.
                    if (theme.getId() < 0)
                        LockThemeUtils.getInstance().changeTheme(mActivity.getApplicationContext(), null, null);
                    else
                        LockThemeUtils.getInstance().changeTheme(mActivity.getApplicationContext(), theme.getName(), theme.getLocalPath());
                }
            });

            holder.mFabDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        // The default theme has nothing to download, and a theme that is not paid
                        // for goes to the purchase flow instead.
                        if (theme.getId() < 0) return;
                        if (needBuy) {
                            mActivity.onPurchaseTheme(theme);
                            return;
                        }
                    int msgId = ((IncAppLockApp)mActivity.getApplication()).startDownload(theme);
                    if (msgId != 0){
                        Bundle params = new Bundle();
                        params.putString("state", "download_started");
                        params.putString("name", theme.getName());
                        mActivity.logEvent("download_theme", params);
                        showMessage(msgId);
                    }
                }
            });

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the default theme only shows a message; a theme with no preview
                    // images opens nothing.
                    if (theme.getId() < 0) {
                        showMessage(R.string.default_theme);
                        return;
                    }
                    if (theme.getPreviews().size() < 1) return;
                    // The price is forwarded to the detail screen only when the theme is unpaid
                    // and a non-empty price is known; otherwise the detail screen gets just the
                    // theme JSON.
                    if (needBuy) {
                        String price = mActivity.getPrice(theme.getProductKey());
                        if (price != null && !price.isEmpty()) {
                            mActivity.startActivity(new Intent(mActivity, ThemeDetailActivity.class)
                                    .putExtra("THEME", theme.getJsonString()).putExtra("price", price));
                            return;
                        }
                    }
                    mActivity.startActivity(new Intent(mActivity, ThemeDetailActivity.class).putExtra("THEME", theme.getJsonString()));
                }
            });
        }
    }

    /**
     * Both overloads need a view with id coordinator in the activity layout to anchor the
     * snackbar.
     */
    private void showMessage(@StringRes final int messageId) {
        Snackbar.make(mActivity.findViewById(R.id.coordinator), messageId, Snackbar.LENGTH_SHORT).show();
    }

    private void showMessage(final String message) {
        Snackbar.make(mActivity.findViewById(R.id.coordinator), message, Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread; themes is rebuilt from the result, and a null result
                // leaves it empty.
                themes.clear();
                if (results != null && results.values != null) {
                    themes.addAll((List<ThemeBean>) results.values);
                }
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Runs on Filter's worker thread; an empty query returns allThemes itself, which
                // publishResults copies into themes.
                List<ThemeBean> filteredResults =
                        constraint.length() == 0 ? allThemes
                                : getFilteredResults(constraint.toString().toLowerCase(Locale.getDefault()));

                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredResults;

                return filterResults;
            }
        };
    }

    /**
     * The constraint must already be lower-cased; e.g. "dark" matches "Dark Night" because the
     * name is lower-cased with the same default locale.
     */
    protected List<ThemeBean> getFilteredResults(String constraint) {
        List<ThemeBean> results = new ArrayList<>();

        for (ThemeBean item : allThemes) {
            if (item.getName().toLowerCase(Locale.getDefault()).contains(constraint)) {
                results.add(item);
            }
        }
        return results;
    }

    public void downloadCompletedItem(long id, String path) {
        // When a reload happens, it fetches fresh state and this event's per-item update is
        // skipped.
        if (needReload()) return;

        String themeName = null;
        // While filtered, rows are not looked up by position: every matching bean in allThemes is
        // updated and the whole list is refreshed. Setting localVersion to the current version
        // records the installed version. The event is logged once, with the name of the last
        // match.
        if (isFiltered()) {
            for (ThemeBean theme : allThemes) {
                if (theme.getId() == id) {
                    theme.setDownloading(false);
                    theme.setInstalled(true);
                    theme.setLocalPath(path);
                    theme.setLocalVersion(theme.getVersion());
                    themeName = theme.getName();
                }
            }
            if (themeName != null) {
                Bundle params = new Bundle();
                params.putString("state", "download_completed");
                params.putString("name", themeName);
                mActivity.logEvent("download_theme", params);
            }

            notifyDataSetChanged();
        } else {
            // Unfiltered, every row in themes with this id is updated and redrawn on its own.
            List<Integer> positions = getItemPositionById(id);
            for (Integer pos : positions) {
                themes.get(pos).setDownloading(false);
                themes.get(pos).setInstalled(true);
                themes.get(pos).setLocalPath(path);
                themes.get(pos).setLocalVersion(themes.get(pos).getVersion());
                notifyItemChanged(pos);
                themeName = themes.get(pos).getName();
            }
            if (themeName != null) {
                Bundle params = new Bundle();
                params.putString("state", "download_completed");
                params.putString("name", themeName);
                mActivity.logEvent("download_theme", params);
            }
        }
    }

    /**
     * Mirrors downloadCompletedItem but marks the theme as not installed and drops its local path.
     */
    public void errorItem(long id) {
        if (needReload()) return;

        String themeName = null;
        if (isFiltered()) {
            for (ThemeBean theme : allThemes) {
                if (theme.getId() == id) {
                    theme.setDownloading(false);
                    theme.setInstalled(false);
                    theme.setLocalPath(null);
                    themeName = theme.getName();
                }
            }
            if (themeName != null) {
                Bundle params = new Bundle();
                params.putString("state", "download_error");
                params.putString("name", themeName);
                mActivity.logEvent("download_theme", params);
            }

            notifyDataSetChanged();
        } else {
            List<Integer> positions = getItemPositionById(id);
            for (Integer pos : positions) {
                themes.get(pos).setDownloading(false);
                themes.get(pos).setInstalled(false);
                themes.get(pos).setLocalPath(null);
                themeName = themes.get(pos).getName();
                notifyItemChanged(pos);
            }
            if (themeName != null) {
                Bundle params = new Bundle();
                params.putString("state", "download_error");
                params.putString("name", themeName);
                mActivity.logEvent("download_theme", params);
            }
        }
    }

    /**
     * Only sets the downloading flag, which makes bind show the progress bar; no reload check is
     * made here.
     */
    public void startedItem(long id) {
        if (isFiltered()) {
            for (ThemeBean theme : allThemes) {
                if (theme.getId() == id) {
                    theme.setDownloading(true);
                }
            }
            notifyDataSetChanged();
        } else {
            List<Integer> positions = getItemPositionById(id);
            for (Integer pos : positions) {
                allThemes.get(pos).setDownloading(true);
                notifyItemChanged(pos);
            }
        }
    }

    /**
     * True only when the filter hides at least one theme, e.g. 10 loaded and 3 shown; a query
     * matching every theme counts as unfiltered.
     */
    private boolean isFiltered() {
        return allThemes.size() > themes.size();
    }

    /**
     * Collects every position with the id, since one id can appear more than once; returns an
     * empty list when none match.
     */
    private List<Integer> getItemPositionById(long id) {
        List<Integer> itemPositions = new ArrayList<>();
        try {
            int pos = 0;
            for (ThemeBean item : themes) {
                if (item.getId() == id) itemPositions.add(pos);
                pos++;
            }
        } catch (Exception e) {
        }

        return itemPositions;
    }

    /**
     * For themeType 4 any download event forces a full reload; while a load is already running it
     * returns true without starting a second one.
     */
    private boolean needReload() {
        if (themeType == 4) {
            if (mIsLoading) return true;
            allThemes.clear();
            themes.clear();
            mIsLoading = true;
            // Notifying after clearing shows the spinner row at once, before startLoad begins.
            notifyDataSetChanged();
            startLoad(themeType);
            return true;
        }
        return false;
    }

    /**
     * Holder for the single placeholder row; onBindViewHolder looks up its views each time it
     * binds.
     */
    private static class EmptyHolder extends RecyclerView.ViewHolder {

        public EmptyHolder(View view) {
            super(view);

        }
    }

    /**
     * Both fabCircle (its visibility is toggled) and mFabDownload (it gets the click listener)
     * come from the same row layout.
     */
    public static class ThemeHolder extends RecyclerView.ViewHolder {
        private final TriangleLabelView themeTag;
        private final TextView btnApply;
        private final FloatingActionButton mFabDownload;
        private final ImageView thumb;
        private final TextView tvPrice;
        private final TextView tvThemeName;
        private final View progressBar;
        private final View fabCircle;

        public ThemeHolder(View itemView) {
            super(itemView);
            themeTag = itemView.findViewById(R.id.im_theme_tag);
            btnApply = itemView.findViewById(R.id.btn_apply_theme);
            thumb = itemView.findViewById(R.id.im_theme_thumb);
            tvPrice = itemView.findViewById(R.id.tv_theme_price);
            tvThemeName = itemView.findViewById(R.id.tv_theme_name);
            progressBar = itemView.findViewById(R.id.progressbar);
            fabCircle = itemView.findViewById(R.id.fab_download_theme);
            mFabDownload = itemView.findViewById(R.id.fab);
        }
    }

    /**
     * Holder for a section header row, which shows only the header's name.
     */
    private static class DividerHolder extends RecyclerView.ViewHolder {
        private TextView tvDivider;

        public DividerHolder(View itemView) {
            super(itemView);
            tvDivider = itemView.findViewById(R.id.tv_divider);
        }
    }
}
