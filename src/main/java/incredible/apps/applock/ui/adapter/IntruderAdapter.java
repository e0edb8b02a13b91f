/*
 * Lists captured intruder records, each with a photo, the app it was taken for and the time, in a
 * RecyclerView. load reads every record from IntruderHelper on a one-off background thread and
 * hands them to the UI thread, which clears isLoading and rebuilds the options menu. While
 * loading, or when no records exist, a single placeholder row shows a spinner or a "no intruder"
 * text. Tapping a row opens IntruderViewDialog with the full photo and details, and the overflow
 * menu deletes one record while clearAll deletes them all. In both deletions the list changes only
 * after the helper reports success.
 */
package incredible.apps.applock.ui.adapter;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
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

import incredible.apps.applock.R;
import incredible.apps.applock.bean.Intruder;
import incredible.apps.applock.db.IntruderHelper;
import incredible.apps.applock.ui.activity.IntrudersActivity;
import incredible.apps.applock.util.AppIconLoader;
import incredible.apps.applock.util.AppListHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class IntruderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private IntrudersActivity activity;
    private LayoutInflater mInflater;

    public static final int TYPE_VIEW_EMPTY = 1;
    public static final int TYPE_VIEW_INTRUDER = 2;
    private ExecutorService mExecutorService;
    /**
     * Starts true so the first bind shows the spinner; only the load result sets it to false.
     */
    private boolean isLoading = true;
    private final List<Intruder> intruders = new ArrayList<>();
    private IntruderHelper helper;

    public IntruderAdapter(IntrudersActivity activity) {
        this.activity = activity;
        this.mInflater = activity.getLayoutInflater();
        helper = new IntruderHelper(activity);
        load();
    }

    void load() {
        // A new executor is made per load and shut down right after submit, so its thread ends
        // once the query has finished.
        intruders.clear();
        mExecutorService = Executors.newSingleThreadExecutor();
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                final List<Intruder> allIntruders = helper.getAllLookMyPrivates();
                // Drops the result when the activity is finishing, so no rows or menu are updated
                // for a closing screen.
                if (activity == null || activity.isFinishing()) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        intruders.addAll(allIntruders);
                        isLoading = false;
                        notifyDataSetChanged();
                        // Asks the activity to rebuild its options menu now that the list content
                        // has changed.
                        ActivityCompat.invalidateOptionsMenu(activity);
                    }
                });
            }
        });
        mExecutorService.shutdown();
    }

    @Override
    public int getItemViewType(int position) {
        // While loading or when empty, getItemCount returns 1, so position 0 is only ever the
        // placeholder row.
        if (isLoading || getCount() == 0)
            return TYPE_VIEW_EMPTY;
        return TYPE_VIEW_INTRUDER;
    }

    public int getCount() {
        return intruders.size();
    }

    @Override
    public int getItemCount() {
        int count = getCount();
        return count <= 0 ? 1 : count;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof IntruderHolder) {
            final Intruder intruder = intruders.get(position);
            final IntruderHolder vHolder = (IntruderHolder) holder;
            Glide.with(activity).load(new File(intruder.getPicPath())).into(vHolder.thumbIcon);
            vHolder.tvAppName.setText(AppListHelper.getInstance().getAppName(activity, intruder.getPackageName()));
            // A record taken for this app itself uses the launcher icon; other apps' icons come
            // from AppIconLoader.
            if (intruder.getPackageName().equals(activity.getPackageName())) {
                vHolder.imageApp.setImageResource(R.mipmap.ic_launcher);
            } else {
                AppIconLoader.getInstance().displayImage(intruder.getPackageName(), intruder.getActivity(), vHolder.imageApp);
            }
            vHolder.tvTime.setText(IntrudersActivity.getDateByTime(intruder.getTime()));
            vHolder.mOverflow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time rather than the bound one, because
                    // deletions shift later rows. NO_POSITION, meaning the holder is being removed
                    // or is waiting on an update, ignores the click.
                    if (vHolder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    showOverFlowPopup(v, vHolder.getAdapterPosition());
                }
            });
            vHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (vHolder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    show(vHolder.getAdapterPosition());
                }
            });
        } else if (holder instanceof EmptyHolder) {
            if (isLoading) {
                ((EmptyHolder) holder).progress.setVisibility(View.VISIBLE);
                ((EmptyHolder) holder).tvEmpty.setVisibility(View.INVISIBLE);
            } else {
                ((EmptyHolder) holder).progress.setVisibility(View.GONE);
                ((EmptyHolder) holder).tvEmpty.setVisibility(View.VISIBLE);
                ((EmptyHolder) holder).tvEmpty.setText(R.string.no_intruder);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_VIEW_EMPTY) {
            return new EmptyHolder(mInflater.inflate(R.layout.adapter_item_empty, parent, false));
        }
        return new IntruderHolder(mInflater.inflate(R.layout.adapter_item_intruder, parent, false));
    }

    public void clearAll() {
        // The in-memory list is cleared only if the database clear succeeded, so the screen never
        // drops records that are still stored.
        if (helper.clearLookMyPrivate()) {
            intruders.clear();
            notifyDataSetChanged();
            ActivityCompat.invalidateOptionsMenu(activity);
        }
    }

    /**
     * pos is the adapter position at the moment of the click. The record is removed from storage
     * first, and only then from the list, with notifyItemRemoved shifting the rows below it.
     */
    public void showOverFlowPopup(View anchor, final int pos) {
        PopupMenu popup = new PopupMenu(activity, anchor, Gravity.BOTTOM);

        Menu menu = popup.getMenu();
        menu.clear();
        menu.add(1, 1, 1, R.string.menu_theme_delete);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Matches the single item added above, which has order 1.
                if (item.getOrder() == 1) {
                    final Intruder intruder = intruders.get(pos);
                    if (helper.removeLookMyPrivate(intruder)) {
                        intruders.remove(pos);
                        notifyItemRemoved(pos);
                        ActivityCompat.invalidateOptionsMenu(activity);
                    }
                }
                return true;
            }
        });
        popup.show();
    }

    /**
     * Full-screen view of one record, with its app icon, a title naming the app, the time and the
     * unlock type, and the photo. intruder is set only through getInstance and is not kept in the
     * fragment arguments. A dialog recreated by the fragment manager therefore has it null and
     * dismisses itself.
     */
    public static class IntruderViewDialog extends DialogFragment {

        Intruder intruder;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(STYLE_NO_TITLE, R.style.AppTheme_Dialog);
        }

        static IntruderViewDialog getInstance(Intruder intruder) {
            IntruderViewDialog dialog = new IntruderViewDialog();
            dialog.intruder = intruder;
            return dialog;
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.dialog_fullview_intruder, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            if (intruder == null) {
                dismiss();
                return;
            }

            if (intruder.getPackageName().equals(getActivity().getPackageName())) {
                ((ImageView) view.findViewById(R.id.image_app)).setImageResource(R.mipmap.ic_launcher);
            } else {
                // Sizes the icon at 50 dp in pixels, so a density of 2.0 gives 100 px.
                int size = (int) (50 * getActivity().getResources().getDisplayMetrics().density);
                Bitmap icon = AppIconLoader.getDrawable(getActivity().getPackageManager(), intruder.getPackageName(), intruder.getActivity(), size);
                ((ImageView) view.findViewById(R.id.image_app)).setImageBitmap(icon);
            }
            // A passType of 1 is shown as passcode, 2 as fingerprint, and any other value as
            // pattern.
            int typeInt = intruder.getPassType();
            String type;
            if (typeInt == 1)
                type = getActivity().getString(R.string.locktype_passcode);
            else if (typeInt == 2)
                type = getActivity().getString(R.string.locktype_finger);
            else
                type = getActivity().getString(R.string.locktype_pattern);
            // The title string takes the app name, the formatted time and the unlock type, in that
            // order.
            String title = getActivity().getString(R.string.title_intruder_detail, AppListHelper.getInstance().getAppName(getActivity(), intruder.getPackageName()), IntrudersActivity.getTimeByMillis(intruder.getTime()), type);
            ((TextView) view.findViewById(R.id.title)).setText(title);
            ImageView photo = view.findViewById(R.id.photo_view);
            Glide.with(getActivity()).load(new File(intruder.getPicPath())).into(photo);
            view.findViewById(R.id.dialog_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

    static class IntruderHolder extends RecyclerView.ViewHolder {

        final ImageView thumbIcon;
        private final TextView tvAppName;
        final ImageView imageApp;
        private final TextView tvTime;
        private final ImageView mOverflow;

        public IntruderHolder(View itemView) {
            super(itemView);
            imageApp = itemView.findViewById(R.id.image_app);
            mOverflow = itemView.findViewById(R.id.popup_menu_more);
            thumbIcon = itemView.findViewById(R.id.image_thumb);
            tvAppName = itemView.findViewById(R.id.app_name);
            tvTime = itemView.findViewById(R.id.time);
        }
    }


    private static class EmptyHolder extends RecyclerView.ViewHolder {
        private final TextView tvEmpty;
        private final View progress;

        public EmptyHolder(View itemView) {
            super(itemView);
            tvEmpty = itemView.findViewById(R.id.tv_empty);
            progress = itemView.findViewById(R.id.progressbar);

        }
    }


    private void show(int position) {
        // Opens the detail dialog for the record at this adapter position under the tag
        // "view_intruder".
        IntruderViewDialog.getInstance(intruders.get(position)).show(activity.getSupportFragmentManager(), "view_intruder");

    }
}
