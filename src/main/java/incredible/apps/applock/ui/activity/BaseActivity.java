/*
 * Common base of the app's screens that use the support action bar (the app theme has no action
 * bar, each screen sets its own Toolbar, whose "up" closes the screen).
 */
package incredible.apps.applock.ui.activity;

import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

public abstract class BaseActivity extends AppCompatActivity {

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
