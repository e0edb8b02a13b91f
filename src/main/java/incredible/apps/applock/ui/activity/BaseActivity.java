/*
 * Common base of the app's screens that use the support action bar (the app theme has no action
 * bar, each screen sets its own Toolbar).
 */
package incredible.apps.applock.ui.activity;

import android.support.v7.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity {
}
