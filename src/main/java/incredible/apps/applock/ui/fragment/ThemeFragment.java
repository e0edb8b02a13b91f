/*
 * Shows one page of downloadable themes in a grid and hands the adapter its page position from the
 * arguments. A local broadcast receiver, registered in onCreate and unregistered in onDestroy,
 * passes download start, finish, failure, delete and apply events to the adapter by theme id. The
 * toolbar search filters the adapter as the query changes. The premium item opens the host's buy
 * dialog, so the host must be ThemesActivity. The column count depends on screen size and
 * orientation and is worked out again on configuration changes.
 */
package incredible.apps.applock.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import incredible.apps.applock.R;
import incredible.apps.applock.ui.activity.ThemesActivity;
import incredible.apps.applock.ui.adapter.ThemesAdapter;

public class ThemeFragment extends Fragment {

    private RecyclerView mRecyclerView;
    /**
     * Created in onViewCreated; the receiver and the search listener both use it, and a receiver
     * call made before then fails inside the catch.
     */
    private ThemesAdapter mAdapter;
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The theme id falls back to -1 when absent; completion also needs the path extra
                // so the adapter can record where the theme was saved.
                if (intent.getAction().equals("DOWNLOAD_COMPLETED") && intent.hasExtra("THEME_PATH")) {
                    long themeId = intent.getLongExtra("THEME_ID", -1);
                    mAdapter.downloadCompletedItem(themeId, intent.getStringExtra("THEME_PATH"));
                }else if (intent.getAction().equals("DOWNLOAD_FAILED") && intent.hasExtra("THEME_ID")) {
                    long themeId = intent.getLongExtra("THEME_ID", -1);
                    mAdapter.errorItem(themeId);
                }else if (intent.getAction().equals("DOWNLOAD_STARTED") && intent.hasExtra("THEME_ID")) {
                    long themeId = intent.getLongExtra("THEME_ID", -1);
                    mAdapter.startedItem(themeId);
                }else if (intent.getAction().equals("DOWNLOAD_DELETED") && intent.hasExtra("THEME_ID")) {
                    long themeId = intent.getLongExtra("THEME_ID", -1);
                    mAdapter.errorItem(themeId);
                }else if (intent.getAction().equals("DOWNLOAD_APPLIED")) {
                    // The apply event carries no id, so the whole list is redrawn.
                    mAdapter.notifyDataSetChanged();
                }
            }catch (Exception e){ }
        }
    };

    /**
     * The page position stored here is read in onViewCreated, which falls back to 0.
     */
    public static ThemeFragment getInstance(int position) {
        ThemeFragment fragment = new ThemeFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        try {
            IntentFilter downloadFilter = new IntentFilter();
            downloadFilter.addAction("DOWNLOAD_APPLIED");
            downloadFilter.addAction("DOWNLOAD_COMPLETED");
            downloadFilter.addAction("DOWNLOAD_DELETED");
            downloadFilter.addAction("DOWNLOAD_FAILED");
            downloadFilter.addAction("DOWNLOAD_STARTED");
            // Registered with the application context's LocalBroadcastManager, so only broadcasts
            // sent through that manager arrive; onDestroy unregisters from the same instance.
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                    .registerReceiver(mReceiver, downloadFilter);
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_premium) {
            ((ThemesActivity) getActivity()).showBuyDialog(false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears whatever items the menu already holds before the search menu is inflated.
        menu.clear();
        inflater.inflate(R.menu.search, menu);
        MenuItem searchItem = menu.findItem(R.id.menu_search);

        if (searchItem != null) {
            SearchView searchView =
                    (SearchView) MenuItemCompat.getActionView(searchItem);
            // IME_FLAG_NO_EXTRACT_UI keeps the keyboard from taking over the whole screen with its
            // own edit field in landscape.
            searchView.setImeOptions(searchView.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false on submit leaves the submit to the SearchView's default
                    // handling; filtering already happens on every change.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String query) {
                    mAdapter.getFilter().filter(query);
                    return true;
                }
            });
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A new GridLayoutManager is built because the span lookup captures spanCount, which
        // differs by orientation.
        final int spanCount = getColumnSize(getActivity(), newConfig.orientation);
        GridLayoutManager manager = new GridLayoutManager(getActivity(), spanCount);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Theme items take one cell, everything else spans the row
                switch (mAdapter.getItemViewType(position)) {
                    case ThemesAdapter.TYPE_VIEW_THEME:
                        return 1;
                    default:
                        return spanCount;
                }
            }
        });
        mRecyclerView.setLayoutManager(manager);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_theme, container, false);
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAdapter = new ThemesAdapter(this, getArguments().getInt("position", 0));
        mRecyclerView = view.findViewById(R.id.recyclerTheme);

        // Same rule as on configuration change: a theme cell takes one column and every other view
        // type fills the row.
        final int spanCount = getColumnSize(getActivity(), getResources().getConfiguration().orientation);
        GridLayoutManager manager = new GridLayoutManager(getActivity(), spanCount);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                switch (mAdapter.getItemViewType(position)) {
                    default:
                        return spanCount;
                    case ThemesAdapter.TYPE_VIEW_THEME:
                        return 1;
                }
            }
        });
        mRecyclerView.setLayoutManager(manager);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onDestroy() {
        try {
            // Both steps sit inside the catch, so a null activity or a receiver that was never
            // registered does not stop super.onDestroy.
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(mReceiver);
            if (mAdapter != null) mAdapter.destroy();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    /**
     * SCREENLAYOUT_SIZE_MASK keeps only the size bits, and large or xlarge counts as a tablet:
     * tablets get 5 columns in landscape and 3 in portrait, other screens 3 and 2.
     */
    private static int getColumnSize(Context context, int orientation) {
        int computedSize;
        int screenLayout = context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;
        boolean tabletSize = screenLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        if (tabletSize) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                computedSize = 5;
            else
                computedSize = 3;
        } else {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                computedSize = 3;
            else
                computedSize = 2;
        }
        return computedSize;
    }
}
