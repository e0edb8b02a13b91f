/*
 * A single Robolectric test walks the app's launch chain. On each pass it resolves the current
 * intent to an activity class, builds that activity through its full lifecycle and idles three
 * seconds. It then dumps the visible texts and renders the decor view to a PNG before taking the
 * next queued start as the following intent. The loop stops after STEPS screens, when nothing was
 * started, or when an implicit intent resolves to no activity. Native graphics and the fixed
 * 360x640dp xhdpi qualifier give the pictures real pixels and a stable size.
 */
package incredible.apps.applock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The start command (not a test: its name matches no surefire pattern, so a plain "mvn test" skips it):
 *   mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * Plays the launcher under Robolectric: asks the PackageManager for the app's launch intent, starts that
 * activity, then follows the activities each screen starts, for a few steps. For each screen it prints the
 * activity class and the texts shown, and saves a picture of it as target/screens/N_Activity.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    /**
     * Caps the chain, so screens that keep launching one another cannot loop forever.
     */
    private static final int STEPS = 5;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A null result means the manifest declares no MAIN/LAUNCHER activity for this package.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) {
            throw new AssertionError("no launcher activity in the manifest");
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        for (int step = 1; intent != null && step <= STEPS; step++) {
            // Explicit intents name their component; implicit ones are resolved through the
            // package manager, which may find nothing and return null.
            ComponentName component = intent.getComponent() != null
                    ? intent.getComponent() : intent.resolveActivity(app.getPackageManager());
            if (component == null) {
                System.out.println("== no activity answers " + intent);
                break;
            }
            // asSubclass throws if the resolved class is not an Activity, ending the run with that
            // error.
            Class<? extends Activity> cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            // Three seconds let delayed handlers run, so a screen that starts another after a
            // pause is still followed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            System.out.println("== screen " + step + ": " + cls.getName() + (activity.isFinishing() ? " (finishing)" : ""));
            View decor = activity.getWindow().getDecorView();
            printTexts(decor);
            File png = new File(dir, step + "_" + cls.getSimpleName() + ".png");
            save(decor, png);
            System.out.println("   picture: " + png.getAbsolutePath());
            // Only the first start recorded since the last read is followed; null ends the loop.
            intent = shadowOf(app).getNextStartedActivity();
        }
    }

    private static void printTexts(View view) {
        // isShown is false when this view or any ancestor is not visible, so hidden subtrees are
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // An empty text falls back to the hint, so empty input fields still print their
            // prompt.
            CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
            if (text != null && text.toString().trim().length() > 0) {
                System.out.println("   " + view.getClass().getSimpleName() + ": " + text.toString().trim().replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private static void save(View view, File file) throws Exception {
        // A decor view that was never laid out is sized to the full display first, because a
        // bitmap cannot have zero width or height. At xhdpi, 360x640dp gives 720x1280 pixels.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            DisplayMetrics dm = view.getResources().getDisplayMetrics();
            view.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, dm.widthPixels, dm.heightPixels);
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        OutputStream out = new FileOutputStream(file);
        try {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
