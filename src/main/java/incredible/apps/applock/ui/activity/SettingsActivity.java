/*
 * The settings screen: a toolbar with "up" above SettingsFragment.
 */
package incredible.apps.applock.ui.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import incredible.apps.applock.R;
import incredible.apps.applock.ui.fragment.SettingsFragment;

public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.title_settings);
        // After recreation the FragmentManager restores the fragment by itself. Adding it again
        // would stack a second SettingsFragment in the container.
        if (savedInstanceState == null) {
            // replace rather than add, so the container holds only this fragment.
            getFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, new SettingsFragment())
                    .commit();
        }
    }
}
