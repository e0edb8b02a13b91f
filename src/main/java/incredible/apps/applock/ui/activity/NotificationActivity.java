/*
 * Lists the notifications hidden from locked apps (NotificationAdapter). The screen locks itself
 * when opened, and reloads the list whenever NotificationHandler reports a change. "Clear all" in
 * the menu shows only while there are notifications.
 */
package incredible.apps.applock.ui.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import incredible.apps.applock.R;
import incredible.apps.applock.bean.NotificationBean;
import incredible.apps.applock.notification.NotificationHandler;
import incredible.apps.applock.service.LockService;
import incredible.apps.applock.ui.adapter.NotificationAdapter;

/**
 * Registers with the NotificationHandler singleton for its whole life, so hidden notifications
 * arriving or being cleared refresh the list straight away.
 */
public class NotificationActivity extends BaseActivity implements NotificationHandler.Listener {

    private NotificationAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The lock is requested only on first creation. After a rotation the saved state is
        // non-null, so no second lock request is sent; the app's package and this class name are
        // passed as the target.
        if (savedInstanceState == null) {
            LockService.startLock(getApplicationContext(), getPackageName(),
                    "incredible.apps.applock.ui.activity.NotificationActivity");
        }
        setContentView(R.layout.activity_notification);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.notification_lock_title);

        RecyclerView view = findViewById(R.id.recycler_notifications);
        view.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new NotificationAdapter(this);
        view.setAdapter(mAdapter);
        // The singleton holds this listener until onDestroy removes it. Without that removal it
        // would keep calling reload on a destroyed screen's adapter.
        NotificationHandler.getInstance().addListener(this);
    }

    @Override
    protected void onDestroy() {
        NotificationHandler.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void notifyAnimate(NotificationBean notificationBean) {
        // All three callbacks ignore the bean they are given and simply reload the adapter.
        mAdapter.reload();
    }

    @Override
    public void notifyDefault(NotificationBean notificationBean) {
        mAdapter.reload();
    }

    @Override
    public void onNotificationCleared() {
        mAdapter.reload();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_clear, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // "Clear all" is hidden while the adapter is empty. mAdapter is null-checked so that
        // preparing the menu never depends on onCreate having built it.
        menu.findItem(R.id.menu_clear_all).setVisible(mAdapter != null && mAdapter.getCount() > 0);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Clearing empties the adapter and consumes the click; every other item goes to the base
        // class.
        if (item.getItemId() == R.id.menu_clear_all) {
            mAdapter.clearAll();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
