/*
 * Robolectric tests that drive the app's themes screen against a theme server, run as a child Java
 * process for the whole class. startServer copies the server's themes into a temp folder and
 * starts the server on an OS-chosen port. It reads the port from the server's first output line
 * and publishes the base URL as the system property applock.theme.url. Each test opens screens
 * through the helper chain openThemes, page, names or card, and openDetail. clearStorage wipes the
 * app's storage folder after each test. Tests that rename or edit files in themesDir, or change
 * the URL property, restore them in finally blocks, because the server and that property are
 * shared by every later test.
 */
package incredible.apps.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static incredible.apps.applock.TestUtil.waitFor;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;

import incredible.apps.applock.theme.LockThemeUtils;
import incredible.apps.applock.ui.activity.LockActivity;
import incredible.apps.applock.ui.activity.MainActivity;
import incredible.apps.applock.ui.activity.ThemeDetailActivity;
import incredible.apps.applock.ui.activity.ThemesActivity;
import incredible.apps.applock.ui.adapter.ThemesAdapter;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Job 9, themes: MainActivity's theme tab against the theme server stand-in (stubs/themeserver), started
 * on a free local port over a copy of its themes (Forest, Night: pro, Ocean), which some tests change.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemesTest {

    /**
     * Child process running the theme server; destroyed in stopServer.
     */
    private static Process server;
    private static File themesDir;
    /**
     * Base URL ending in a slash, kept so tests that point the property elsewhere can restore it.
     */
    private static String url;

    @BeforeClass
    public static void startServer() throws Exception {
        // The stubs path is relative, so the tests must run with the project root as working
        // directory.
        themesDir = Files.createTempDirectory("themes").toFile();
        // Every entry under the themes folder must be a directory, since listFiles gives null for
        // a plain file; only one level of files per theme is copied.
        for (File theme : new File("stubs/themeserver/themes").listFiles()) {
            for (File f : theme.listFiles()) {
                Path to = new File(themesDir, theme.getName() + "/" + f.getName()).toPath();
                Files.createDirectories(to.getParent());
                Files.copy(f.toPath(), to);
            }
        }
        // Launches the server source file with the running JDK's java; port 0 lets the server bind
        // any free port, and it serves the temp copy.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/themeserver/ThemeServer.java", "0", themesDir.getPath()).redirectErrorStream(true).start();
        // "Theme server on port N serving DIR"
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        // Splitting "Theme server on port 8123 serving /tmp/x" on spaces gives [Theme, server, on,
        // port, 8123, …], so index 4 is the port.
        url = "http://localhost:" + line.split(" ")[4] + "/";
        // Set before any activity is built, so every test starts with the live server's address.
        System.setProperty("applock.theme.url", url);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.destroy();
        // Reverse order deletes each directory's contents before the directory itself; File.delete
        // fails on a non-empty folder.
        Files.walk(themesDir.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    }

    /** LocalThemeManager keeps its file paths for the process: the next test must not find this test's files. */
    @After
    public void clearStorage() throws Exception {
        // The app's folder under Robolectric's external storage; downloaded themes live in its
        // .themes subfolder (see installed).
        Path dir = new File(Environment.getExternalStorageDirectory(), "IncApplock").toPath();
        if (dir.toFile().exists()) {
            Files.walk(dir).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    /** MainActivity's theme tab opens ThemesActivity; returned once the catalogue shows or the screen closes. */
    private static ThemesActivity openThemes() throws Exception {
        // setup drives the activity through create, start and resume.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((AHBottomNavigation) main.findViewById(R.id.navigation)).setCurrentItem(1);
        // Robolectric records started intents rather than launching them, so ThemesActivity is
        // built by hand from the recorded intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        final ThemesActivity themes = Robolectric.buildActivity(ThemesActivity.class, intent).setup().get();
        // Covers both outcomes: the pager shows once the catalogue loads, and the screen finishes
        // when loading fails, as the offline and server-error tests expect.
        waitFor(() -> themes.isFinishing() || themes.findViewById(R.id.viewpager_theme).isShown());
        return themes;
    }

    /** The list of the page a bottom navigation item shows, once loaded. */
    private static RecyclerView page(ThemesActivity themes, int item) throws Exception {
        ((BottomNavigationView) themes.findViewById(R.id.navigation)).setSelectedItemId(item);
        // Built as android:switcher:<pager id>:<position>, the tag FragmentPagerAdapter gives its
        // page fragments; the position is read after the selection above has moved the pager.
        String tag = "android:switcher:" + R.id.viewpager_theme + ":"
                + ((ViewPager) themes.findViewById(R.id.viewpager_theme)).getCurrentItem();
        waitFor(() -> themes.getSupportFragmentManager().findFragmentByTag(tag) != null);
        RecyclerView list = themes.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.recyclerTheme);
        // Waits until row 0 is no longer the empty placeholder, so the list holds loaded data; the
        // adapter must have a row 0.
        waitFor(() -> list.getAdapter().getItemViewType(0) != ThemesAdapter.TYPE_VIEW_EMPTY);
        return list;
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        ThemesAdapter adapter = (ThemesAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Header rows get a trailing colon, so "[Dark:, Night]" tells a category header from a
            // theme of the same name.
            names.add(adapter.getItem(i).getName() + (adapter.getItemViewType(i) == ThemesAdapter.TYPE_VIEW_HEADER ? ":" : ""));
        }
        return names;
    }

    private static View card(RecyclerView list, String name) throws Exception {
        // The name must appear exactly as in names(list), with the colon for a header; otherwise
        // indexOf gives -1 and the wait below never succeeds.
        int position = names(list).indexOf(name);
        // View holders exist only for rows that are laid out, so the row is scrolled into view
        // first.
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    private static ThemeDetailActivity openDetail(ThemesActivity themes, String name) throws Exception {
        card(page(themes, R.id.navigation_theme_all), name).performClick();
        // The card click starts ThemeDetailActivity, whose intent is taken from the themes
        // screen's recorded starts.
        return Robolectric.buildActivity(ThemeDetailActivity.class, shadowOf(themes).getNextStartedActivity()).setup().get();
    }

    private static File installed(String name) {
        // Folder a downloaded theme is unpacked into.
        return new File(Environment.getExternalStorageDirectory(), "IncApplock/.themes/" + name);
    }

    @Test
    public void downloadApplyDeleteFromThemesTab() throws Exception {
        ThemesActivity themes = openThemes();
        // The all page lists only server themes; Default appears only on the installed page.
        assertEquals("[Forest, Night, Ocean]", names(page(themes, R.id.navigation_theme_all)).toString());

        ThemeDetailActivity detail = openDetail(themes, "Ocean");
        final Button button = detail.findViewById(R.id.btn_apply_theme);
        assertEquals("Download", button.getText().toString());
        button.performClick();
        // The label turns to Apply once the download has been unpacked.
        waitFor(() -> "Apply".contentEquals(button.getText()));
        assertTrue(new File(installed("Ocean"), "config.json").isFile());
        assertEquals("[Default, Ocean]", names(page(themes, R.id.navigation_theme_installed)).toString());

        // applied: the lock screen takes the theme's colours and wallpaper
        button.performClick();
        // 0xFF0D47A1 is the lock window colour the Ocean theme is expected to set once applied.
        waitFor(() -> LockThemeUtils.getInstance().getLockWindowColor() == 0xFF0D47A1);
        assertEquals("Applied", button.getText().toString());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("lock_type", "1").commit();
        LockActivity lock = Robolectric.buildActivity(LockActivity.class).setup().get();
        assertEquals(0xFF0D47A1, ((ColorDrawable) lock.findViewById(R.id.main).getBackground()).getColor());
        ImageView wallpaper = lock.findViewById(R.id.bg_lock);
        waitFor(() -> wallpaper.getDrawable() != null);

        // clickMenuItem returns true only if the activity handled the item; the idle then runs the
        // work the delete posted to the main looper.
        assertTrue(shadowOf(detail).clickMenuItem(R.id.menu_delete));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(installed("Ocean").exists());
        assertEquals("Download", button.getText().toString());
        assertEquals("[Default]", names(page(themes, R.id.navigation_theme_installed)).toString());
    }

    @Test
    public void offlineShowsTheCachedCatalogueElseCloses() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the real network info can be restored for the cached-catalogue half of the test.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the device look offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        // With nothing cached yet, the screen closes and a toast explains why.
        assertTrue(openThemes().isFinishing());
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());

        shadowOf(cm).setActiveNetworkInfo(online);
        // This online load fills the cache that the offline load below must show.
        openThemes();
        shadowOf(cm).setActiveNetworkInfo(null);
        ThemesActivity themes = openThemes();
        assertEquals("[Forest, Night, Ocean]", names(page(themes, R.id.navigation_theme_all)).toString());
    }

    @Test
    public void serverErrorsCloseOrFallBackToTheCache() throws Exception {
        // A path the server does not serve, so the catalogue request fails while the device is
        // still online.
        System.setProperty("applock.theme.url", url + "missing/");
        try {
            assertTrue(openThemes().isFinishing());
            // No toast here, unlike the offline case, so the two failures are told apart.
            assertNull(ShadowToast.getTextOfLatestToast());
            System.setProperty("applock.theme.url", url);
            // Loads the catalogue once from the real URL to fill the cache.
            openThemes();
            System.setProperty("applock.theme.url", url + "missing/");
            ThemesActivity themes = openThemes();
            assertEquals("[Forest, Night, Ocean]", names(page(themes, R.id.navigation_theme_all)).toString());

            // the zip is gone from the server: the download fails and can be tried again
            File forest = new File(themesDir, "Forest");
            // Renaming the Forest folder makes the server lose that theme's zip while the cached
            // catalogue still lists Forest.
            File moved = new File(themesDir, "Forest.off");
            assertTrue(forest.renameTo(moved));
            try {
                final Button button = openDetail(themes, "Forest").findViewById(R.id.btn_apply_theme);
                button.performClick();
                // The button is disabled while the download runs and enabled again once it fails.
                assertFalse(button.isEnabled());
                waitFor(button::isEnabled);
                assertEquals("Download", button.getText().toString());
                assertFalse(installed("Forest").exists());
            } finally {
                moved.renameTo(forest);
            }
        } finally {
            // Restored even when an assertion fails, because the property is process-wide and
            // later tests read it.
            System.setProperty("applock.theme.url", url);
        }
    }

    @Test
    public void unpaidProThemeStaysLockedBehindBuy() throws Exception {
        ThemesActivity themes = openThemes();
        View night = card(page(themes, R.id.navigation_theme_all), "Night");
        assertEquals("Buy", text(night, R.id.btn_apply_theme));
        assertEquals("$1.99", text(night, R.id.tv_theme_price));
        assertEquals("Paid", night.findViewById(R.id.im_theme_tag).getTag());
        assertEquals("Top", card(page(themes, R.id.navigation_theme_all), "Ocean").findViewById(R.id.im_theme_tag).getTag());

        night.findViewById(R.id.btn_apply_theme).performClick();
        // The purchase is refused because the billing stub's owned set is empty, so purchase
        // returns RESULT_USER_CANCELED.
        assertEquals("Not bought: the purchase was not completed.", ShadowToast.getTextOfLatestToast());
        assertEquals("Buy", text(card(page(themes, R.id.navigation_theme_all), "Night"), R.id.btn_apply_theme));

        Button button = openDetail(themes, "Night").findViewById(R.id.btn_apply_theme);
        assertEquals("Buy at $1.99", button.getText().toString());
        // Cleared so the assertion below sees a toast from this click and not the earlier one.
        ShadowToast.reset();
        button.performClick();
        // Runs the work posted to the main looper before the toast and button label are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Not bought: the purchase was not completed.", ShadowToast.getTextOfLatestToast());
        assertEquals("Buy at $1.99", button.getText().toString());
    }

    @Test
    public void newServerVersionShowsUpdateUntilDownloaded() throws Exception {
        // Installs version 1 of Forest first, so the catalogue change below can be seen as an
        // update.
        final Button first = openDetail(openThemes(), "Forest").findViewById(R.id.btn_apply_theme);
        first.performClick();
        waitFor(() -> "Apply".contentEquals(first.getText()));

        File meta = new File(themesDir, "Forest/theme.json");
        String v1 = new String(Files.readAllBytes(meta.toPath()), "UTF-8");
        // The text replacement needs theme.json to hold exactly "version": 1; with other spacing
        // nothing changes and the Update assertion fails.
        Files.write(meta.toPath(), v1.replace("\"version\": 1", "\"version\": 2").getBytes("UTF-8"));
        try {
            ThemesActivity themes = openThemes();
            assertEquals("Update", text(card(page(themes, R.id.navigation_theme_all), "Forest"), R.id.btn_apply_theme));
            final Button button = openDetail(themes, "Forest").findViewById(R.id.btn_apply_theme);
            assertEquals("Update", button.getText().toString());
            button.performClick();
            waitFor(() -> "Apply".contentEquals(button.getText()));
            // the new version is recorded: a new load no longer asks to update
            assertEquals("Apply", text(card(page(openThemes(), R.id.navigation_theme_all), "Forest"), R.id.btn_apply_theme));
        } finally {
            // Puts back the original bytes so later tests see version 1 again.
            Files.write(meta.toPath(), v1.getBytes("UTF-8"));
        }
    }

    @Test
    public void pagesGroupByCategoryAndPlacement() throws Exception {
        ThemesActivity themes = openThemes();
        // Each category header precedes its themes: Night under Dark, Forest and Ocean under
        // Nature.
        assertEquals("[Dark:, Night, Nature:, Forest, Ocean]", names(page(themes, R.id.navigation_theme_category)).toString());
        assertEquals("Nature", text(card(page(themes, R.id.navigation_theme_category), "Nature:"), R.id.tv_divider));
        assertEquals("[Forest, Ocean]", names(page(themes, R.id.navigation_theme_featured)).toString());
        assertEquals("[Night, Ocean]", names(page(themes, R.id.navigation_theme_top)).toString());
        // Only Default is installed, because clearStorage removed the downloads of earlier tests.
        assertEquals("[Default]", names(page(themes, R.id.navigation_theme_installed)).toString());
    }
}
