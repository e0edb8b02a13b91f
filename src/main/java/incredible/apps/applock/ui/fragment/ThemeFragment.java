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
    private ThemesAdapter mAdapter;
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals("DOWNLOAD_COMPLETED") && intent.hasExtra("THEME_PATH")) {
                    long mId = intent.getLongExtra("THEME_ID", -1);
                    mAdapter.downloadCompletedItem(mId, intent.getStringExtra("THEME_PATH"));
                }else if (intent.getAction().equals("DOWNLOAD_FAILED") && intent.hasExtra("THEME_ID")) {
                    long mId = intent.getLongExtra("THEME_ID", -1);
                    mAdapter.errorItem(mId);
                }else if (intent.getAction().equals("DOWNLOAD_STARTED") && intent.hasExtra("THEME_ID")) {
                    long mId = intent.getLongExtra("THEME_ID", -1);
                    mAdapter.startedItem(mId);
                }else if (intent.getAction().equals("DOWNLOAD_DELETED") && intent.hasExtra("THEME_ID")) {
                    long mId = intent.getLongExtra("THEME_ID", -1);
                    mAdapter.errorItem(mId);
                }else if (intent.getAction().equals("DOWNLOAD_APPLIED")) {
                    mAdapter.notifyDataSetChanged();
                }
            }catch (Exception e){ }
        }
    };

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
            IntentFilter lockFilter = new IntentFilter();
            lockFilter.addAction("DOWNLOAD_APPLIED");
            lockFilter.addAction("DOWNLOAD_COMPLETED");
            lockFilter.addAction("DOWNLOAD_DELETED");
            lockFilter.addAction("DOWNLOAD_FAILED");
            lockFilter.addAction("DOWNLOAD_STARTED");
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                    .registerReceiver(mReceiver, lockFilter);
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
        menu.clear();
        inflater.inflate(R.menu.search, menu);
        MenuItem searchItem = menu.findItem(R.id.menu_search);

        if (searchItem != null) {
            SearchView searchView =
                    (SearchView) MenuItemCompat.getActionView(searchItem);
            int options = searchView.getImeOptions();
            searchView.setImeOptions(options | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String filterPref) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String filterPref) {
                    mAdapter.getFilter().filter(filterPref);
                    return true;
                }
            });
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        final int sizes = getColumnSize(getActivity(), newConfig.orientation);
        GridLayoutManager manager = new GridLayoutManager(getActivity(), sizes);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Theme items take one cell, everything else spans the row
                switch (mAdapter.getItemViewType(position)) {
                    case 2:
                        return 1;
                    default:
                        return sizes;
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
        int value = getArguments().getInt("position", 0);
        mAdapter = new ThemesAdapter(this, value);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerTheme);

        final int cSize = getColumnSize(getActivity(), getResources().getConfiguration().orientation);
        GridLayoutManager manager = new GridLayoutManager(getActivity(), cSize);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                switch (mAdapter.getItemViewType(position)) {
                    default:
                        return cSize;
                    case 2:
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
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(mReceiver);
            if (mAdapter != null) mAdapter.destroy();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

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
