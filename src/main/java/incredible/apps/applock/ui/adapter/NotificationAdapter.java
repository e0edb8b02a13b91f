/*
 * Backs a RecyclerView that lists stored notifications for NotificationActivity. Loading runs on a
 * one-shot background executor that reads grouped notifications from NotifDbUtil, then hands the
 * result back on the UI thread, clears isLoading and refreshes. While loading, or when the list is
 * empty, a single placeholder row shows either a progress view or the empty text. Each
 * notification row opens its notification on tap or deletes it through an overflow popup, and both
 * paths also drop the row locally. After list changes the options menu is invalidated.
 */
package incredible.apps.applock.ui.adapter;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import incredible.apps.applock.R;
import incredible.apps.applock.bean.NotificationBean;
import incredible.apps.applock.notification.NotifDbUtil;
import incredible.apps.applock.notification.NotificationHandler;
import incredible.apps.applock.notification.NotificationUtils;
import incredible.apps.applock.ui.activity.NotificationActivity;
import incredible.apps.applock.util.AppIconLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type of the single placeholder row shown while loading or when there are no
     * notifications.
     */
    public static final int TYPE_VIEW_EMPTY = 1;
    public static final int TYPE_VIEW_NOTIFICATION = 2;

    private NotificationActivity activity;

    private LayoutInflater mInflater;

    private ExecutorService mExecutorService;

    /**
     * Starts true because the constructor starts a load at once, so the placeholder shows a
     * spinner until the first result arrives.
     */
    private boolean isLoading = true;

    /**
     * Mutated only on the UI thread, by the posted load result and by click handlers, so adapter
     * reads never race a change.
     */
    private final List<NotificationBean> notifications = new ArrayList<>();

    public NotificationAdapter(NotificationActivity activity) {
        this.activity = activity;
        this.mInflater = activity.getLayoutInflater();

        AppIconLoader.init(activity);
        load();
    }

    /**
     * Returns early while a load is pending, so two loads cannot both append and duplicate
     * entries; clearing and notifying first swaps the rows for the spinner placeholder.
     */
    public void reload() {
        if (isLoading)
            return;
        isLoading = true;
        notifications.clear();
        notifyDataSetChanged();
        load();
    }

    private void load() {
        // A fresh single-thread executor per load; shutdown below lets the submitted task finish
        // but accepts nothing more, so the thread ends once the query is done.
        mExecutorService = Executors.newSingleThreadExecutor();
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                ArrayList<NotificationBean> loaded = NotifDbUtil.getAllNotificationInGroup();

                // If the activity is gone no result is posted, and isLoading stays true.
                if (activity == null || activity.isFinishing())
                    return;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notifications.addAll(loaded);
                        isLoading = false;
                        notifyDataSetChanged();
                        // Rebuilds the activity's options menu now that the list has content.
                        ActivityCompat.invalidateOptionsMenu(activity);
                    }
                });
            }
        });
        mExecutorService.shutdown();
    }

    @Override
    public int getItemViewType(int position) {
        // One placeholder type covers both the loading and the empty state; onBindViewHolder tells
        // them apart by isLoading.
        if (isLoading || getCount() == 0)
            return TYPE_VIEW_EMPTY;

        return TYPE_VIEW_NOTIFICATION;
    }

    public int getCount() {
        return notifications.size();
    }

    @Override
    public int getItemCount() {
        int count = getCount();

        // Reports at least one row so the placeholder exists; with 0 notifications the count is 1
        // and position 0 binds as an EmptyHolder.
        if (count <= 0)
            count = 1;

        return count;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof NotificationHolder) {
            // The position indexes the list directly, since a NotificationHolder is created only
            // for the notification type.
            final NotificationBean notification = notifications.get(position);
            final NotificationHolder vHolder = (NotificationHolder) holder;
            vHolder.tvTitle.setText(notification.title);
            vHolder.tvContent.setText(notification.content);
            vHolder.tvTime.setText(notification.getTime());
            // A saved icon file is loaded by URI through Glide; on failure the app icon for the
            // package is set instead, and returning false leaves Glide's own handling in place.
            if (notification.getIconFile(activity) != null) {
                Glide.with(activity).asBitmap()
                        .load(notification.getUri(activity))
                        .listener(new RequestListener<Bitmap>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                                        Target<Bitmap> target, boolean isFirstResource) {
                                vHolder.imageApp.setImageBitmap(AppIconLoader.getBitmapByPackageName(activity, notification.packageName));
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target,
                                                           DataSource dataSource, boolean isFirstResource) {
                                return false;
                            }
                        })
                        .into(vHolder.imageApp);
            } else {
                // With no saved icon, the icon is looked up by package name.
                AppIconLoader.getInstance().
                        displayImage(notification.packageName, "", vHolder.imageApp);
            }
            vHolder.imMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The adapter position is read at click time, not the bound position, because
                    // earlier removals shift rows.
                    showOverFlowPopup(v, holder.getAdapterPosition());
                }
            });
            vHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // If the holder is no longer attached the position is -1 and get throws,
                        // which the empty catch swallows.
                        int position = holder.getAdapterPosition();
                        NotificationUtils.openNotification(activity, notifications.get(position));
                        notifications.remove(position);
                        // Removing and then changing the same index also rebinds whatever row now
                        // occupies that slot.
                        notifyItemRemoved(position);
                        notifyItemChanged(position);
                    } catch (Exception ignored) {
                    }
                }
            });
        } else if (holder instanceof EmptyHolder) {
            // INVISIBLE keeps the text's layout space while the spinner shows; after loading the
            // spinner is GONE.
            if (isLoading) {
                ((EmptyHolder) holder).progress.setVisibility(View.VISIBLE);
                ((EmptyHolder) holder).tvEmpty.setVisibility(View.INVISIBLE);
            } else {
                ((EmptyHolder) holder).progress.setVisibility(View.GONE);
                ((EmptyHolder) holder).tvEmpty.setVisibility(View.VISIBLE);
                ((EmptyHolder) holder).tvEmpty.setText(R.string.no_notification);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Picks the layout from the type chosen by getItemViewType.
        if (viewType == TYPE_VIEW_EMPTY) {
            return new EmptyHolder(mInflater.inflate(R.layout.adapter_item_empty, parent, false));
        }
        return new NotificationHolder(mInflater.inflate(R.layout.adapter_notification_item, parent, false));
    }

    private void showOverFlowPopup(View anchor, final int position) {
        // The popup is built fresh per click with a single delete entry.
        PopupMenu popupMenu = new PopupMenu(activity, anchor, Gravity.BOTTOM);
        Menu menu = popupMenu.getMenu();
        menu.clear();
        menu.add(1, 1, 1, R.string.menu_theme_delete);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Matches the one item added above with order 1.
                if (item.getOrder() == 1) {
                    try {
                        // Deletes through the handler before touching the local list; a stale or
                        // out-of-range position throws and is ignored.
                        NotificationHandler.getInstance().deleteNotification(notifications.get(position));
                        notifications.remove(position);
                        notifyItemRemoved(position);
                        notifyItemChanged(position);
                        ActivityCompat.invalidateOptionsMenu(activity);
                    } catch (Exception ignored) {
                    }
                }
                // Returning true marks the click as handled for any item.
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * Clears the handler's store and the local list together, then notifies so the placeholder row
     * appears.
     */
    public void clearAll() {
        NotificationHandler.getInstance().clearAll();
        notifications.clear();
        notifyDataSetChanged();
        ActivityCompat.invalidateOptionsMenu(activity);
    }

    /**
     * Caches a notification row's views; imageApp is package-visible while the others are private.
     */
    static class NotificationHolder extends RecyclerView.ViewHolder {
        final ImageView imageApp;
        private final TextView tvTitle;
        private final TextView tvContent;
        private final TextView tvTime;
        private final ImageView imMore;

        public NotificationHolder(View view) {
            super(view);
            imageApp = view.findViewById(R.id.im_icon);
            tvTitle = view.findViewById(R.id.nf_title);
            tvContent = view.findViewById(R.id.nf_content);
            tvTime = view.findViewById(R.id.nf_time);
            imMore = view.findViewById(R.id.popup_menu_more);
        }
    }

    /**
     * Holds the placeholder row's empty text and progress view.
     */
    private static class EmptyHolder extends RecyclerView.ViewHolder {
        private final TextView tvEmpty;
        private final View progress;

        public EmptyHolder(View view) {
            super(view);
            tvEmpty = view.findViewById(R.id.tv_empty);
            progress = view.findViewById(R.id.progressbar);
        }
    }

}
