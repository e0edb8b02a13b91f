/*
 * Lists the intruder photos (IntruderAdapter); opening it marks them as seen, which clears the
 * badge of the main screen. "Clear all" in the menu shows only while there are photos.
 */
package incredible.apps.applock.ui.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;

import incredible.apps.applock.R;
import incredible.apps.applock.ui.adapter.IntruderAdapter;
import incredible.apps.applock.util.AppIconLoader;
import incredible.apps.applock.util.PreferenceSettings;

import java.text.DateFormat;
import java.util.Date;

public class IntrudersActivity extends BaseActivity {

    private IntruderAdapter mAdapter;

    /* Date and time of a row, e.g. "Jan 5, 2024 10:32 AM" */
    public static String getDateByTime(long millis) {
        // Builds a new formatter on each call, with a medium date and a short time in the default
        // locale.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(millis));
    }

    /* How long ago, e.g. "5 minutes ago" */
    public static String getTimeByMillis(long millis) {
        // The span is measured against the current clock, so the same millis reads differently as
        // time passes.
        return DateUtils.getRelativeTimeSpanString(millis).toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppIconLoader.init(this);
        setContentView(R.layout.activity_intruders);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // The action bar is non-null here only because the toolbar was installed as the support
        // action bar on the line above, so these two lines must stay in this order.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.title_intruders);

        RecyclerView view = findViewById(R.id.recycler_intruders);
        view.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new IntruderAdapter(this);
        view.setAdapter(mAdapter);
        // Passing false sets the unseen count to zero rather than lowering it, so every photo
        // counts as seen as soon as the screen opens.
        PreferenceSettings.saveNewIntruder(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_clear, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Called before the menu is shown, so visibility follows the adapter's count at that
        // moment; the null check avoids a crash if it runs before onCreate has built the adapter.
        menu.findItem(R.id.menu_clear_all).setVisible(mAdapter != null && mAdapter.getCount() > 0);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_clear_all) {
            mAdapter.clearAll();
            return true;
        }
        // Any other item, such as Up, goes to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
