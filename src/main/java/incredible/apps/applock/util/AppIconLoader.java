/*
 * Loads app and activity icons into ImageViews in the background and caches the results.
 * displayImage records which key (package name plus activity name) each view currently wants, then
 * shows a cached bitmap or the stub resource and queues a PhotosLoader on a 20-thread pool. The
 * loader resolves the icon through getDrawable, stores it in MemoryCache and posts a
 * BitmapDisplayer to the main looper. Both the worker and the UI step re-check the view's current
 * key, so a view that has been rebound to another app never receives a stale icon. init must run
 * once before getInstance, which returns null until then.
 */
package incredible.apps.applock.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import incredible.apps.applock.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppIconLoader {
    /**
     * Shared by every instance and by the static three-argument getDrawable; it stays 60 until the
     * constructor replaces it with a density-based value.
     */
    private static int iconSize = 60;
    private static AppIconLoader _instance = null;
    private PackageManager manager;
    /**
     * Maps each view to the key it last asked for. Weak keys let discarded views drop out, and the
     * wrapper is synchronized because pool threads read it while the main thread writes it.
     */
    private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap());
    private ExecutorService executorService;
    private MemoryCache memoryCache = new MemoryCache();
    private final int stub_id;
    /**
     * Bound to the main looper so that BitmapDisplayer touches views only on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private AppIconLoader(Context c, int defaultIcon) {
        // Overwrites the static default with 32 density-independent pixels, e.g. density 2.0 gives
        // 64 and density 3.0 gives 96.
        iconSize = (int) (c.getResources().getDisplayMetrics().density * 32.0f);
        manager = c.getPackageManager();
        stub_id = defaultIcon;
        executorService = Executors.newFixedThreadPool(20);
    }

    public static AppIconLoader getInstance() {
        return _instance;
    }

    /**
     * Only the first call constructs the instance. Later calls ignore their context, so the stub
     * and icon size stay fixed from that first call.
     */
    public static void init(Activity context) {
        if (_instance == null) {
            _instance = new AppIconLoader(context, R.mipmap.ic_launcher);

        }
    }

    /**
     * Scales width and height by independent factors, so the aspect ratio is not kept: 120x80 to
     * 60x60 uses factors 0.5 and 0.75.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int wantedWidth, int wantedHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix mat = new Matrix();
        mat.postScale((float)wantedWidth / width, (float)wantedHeight / height);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, mat, true);
    }

    public void displayImage(String pName, String activityName, ImageView imageView) {
        // The view's key is recorded before the lookup so that any loader still running for an
        // older request sees the mismatch and discards its result.
        imageViews.put(imageView, pName + activityName);
        Bitmap bitmap = memoryCache.get(pName + activityName);
        if (bitmap != null)
            imageView.setImageBitmap(bitmap);
        else {
            queuePhoto(pName, activityName, imageView);
            imageView.setImageResource(stub_id);
        }
    }

    /**
     * Returns null for an unknown package or a nine-patch icon, and returns a bitmap icon's own
     * bitmap unscaled. Any other drawable is rendered at its intrinsic size, using RGB_565 when it
     * reports itself opaque and ARGB_8888 otherwise.
     */
    public static Bitmap getBitmapByPackageName(Context context, String name) {
        Drawable drawable;
        try {
            drawable = context.getPackageManager().getApplicationIcon(name);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        if (drawable instanceof NinePatchDrawable) {
            return null;
        }

        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable
                .getIntrinsicHeight(), drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    private void queuePhoto(String pName, String activityName, ImageView imageView) {
        executorService.submit(new PhotosLoader(new PhotoToLoad(pName, activityName, imageView)));
    }

    /**
     * Uses the shared iconSize, so the target size depends on whether init has already run.
     */
    public static Bitmap getDrawable(PackageManager manager, String pName, String aName) {
        return getDrawable(manager, pName, aName, iconSize);
    }

    /**
     * Prefers the activity's own icon when an activity name is given, swallowing any failure, and
     * falls back to the application icon. Returns null only when neither icon can be found.
     */
    public static Bitmap getDrawable(PackageManager manager, String pName, String aName, int size) {
        Drawable d = null;
        if (aName != null && !aName.isEmpty()) {
            try {
                d = manager.getActivityIcon(new ComponentName(pName, aName));
            } catch (Exception e) {
            }
        }
        if (d == null) {
            try {
                d = manager.getApplicationInfo(pName, 0).loadIcon(
                        manager);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        if (d != null) {
            if (d instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // The bitmap is written out as PNG so it can be decoded again with a sample size;
                // PNG is lossless, so the quality argument of 0 does not reduce quality.
                bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
                byte[] bitmapdata = stream.toByteArray();

                ByteArrayInputStream b = new ByteArrayInputStream(bitmapdata);

                BitmapFactory.Options o = new BitmapFactory.Options();
                // This first pass reads only the dimensions into o and allocates no pixels.
                o.inJustDecodeBounds = true;

                BitmapFactory.decodeStream(b, null, o);

                int width_tmp = o.outWidth, height_tmp = o.outHeight;
                int scale = 1;

                // Keeps halving while both halved sides stay at least size. For 192x192 with size
                // 64: 96 is at least 64, so scale becomes 2; 48 is below 64, so the loop stops.
                // The result is decoded at 96x96, which is not exactly size.
                while (true) {
                    if (width_tmp / 2 < size || height_tmp / 2 < size) {
                        break;
                    }
                    width_tmp /= 2;
                    height_tmp /= 2;
                    scale *= 2;
                }

                BitmapFactory.Options o2 = new BitmapFactory.Options();
                o2.inSampleSize = scale;

                // A fresh stream is needed because the bounds pass has already consumed the first
                // one.
                b = new ByteArrayInputStream(bitmapdata);
                return BitmapFactory.decodeStream(b, null, o2);
            } else {
                // Icons that are not bitmaps are drawn stretched into a square of exactly size by
                // size.
                Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                d.setBounds(0, 0, size, size);
                d.draw(canvas);
                return bitmap;
            }
        }
        return null;
    }

    private class PhotosLoader implements Runnable {
        PhotoToLoad photoToLoad;

        PhotosLoader(PhotoToLoad photoToLoad) {
            this.photoToLoad = photoToLoad;
        }

        @Override
        public void run() {
            // Skips the load entirely if the view was rebound while this task waited in the queue.
            if (imageViewReused(photoToLoad))
                return;
            Bitmap bmp = getDrawable(manager, photoToLoad.pName, photoToLoad.activityName);
            // Stored under the same concatenated key that displayImage looks up.
            memoryCache.put(photoToLoad.pName + photoToLoad.activityName, bmp);
            // Checked again because the icon lookup can be slow and the view may have been rebound
            // in the meantime.
            if (imageViewReused(photoToLoad))
                return;
            mHandler.post(new BitmapDisplayer(bmp, photoToLoad));
        }
    }

    private class BitmapDisplayer implements Runnable {
        Bitmap bitmap;
        PhotoToLoad photoToLoad;

        BitmapDisplayer(Bitmap bitmap, PhotoToLoad p) {
            this.bitmap = bitmap;
            photoToLoad = p;
        }

        public void run() {
            // Final check on the UI thread, since the view can be rebound between the post and
            // this run.
            if (imageViewReused(photoToLoad))
                return;

            // A null result from getDrawable falls back to the stub image.
            if (bitmap != null)
                photoToLoad.imageView.setImageBitmap(bitmap);
            else
                photoToLoad.imageView.setImageResource(stub_id);
        }
    }

    /**
     * A view counts as reused when it has no key, such as after clearCache, or when its key
     * differs from this request's key.
     */
    private boolean imageViewReused(PhotoToLoad photoToLoad) {
        String tag = imageViews.get(photoToLoad.imageView);
        return (tag == null || !tag.equals(photoToLoad.pName + photoToLoad.activityName));
    }

    /**
     * Clearing the view map makes every in-flight loader treat its view as reused and drop its
     * result.
     */
    public void clearCache() {
        imageViews.clear();
        memoryCache.clear();
    }


    static class MemoryCache {
        /**
         * Access-ordered LinkedHashMap with no eviction rule, so entries are removed only by
         * clear.
         */
        private Map<String, Bitmap> cache = Collections.synchronizedMap(
                new LinkedHashMap<String, Bitmap>(50, 1.5f, true));

        public Bitmap get(String id) {
            try {
                // containsKey and get each lock separately, so the pair is not atomic.
                if (!cache.containsKey(id)) {
                    return null;
                }
                return cache.get(id);
            } catch (NullPointerException ex) {
                return null;
            }
        }

        void put(String id, Bitmap bitmap) {
            try {
                // The first value stored for a key wins, and later puts for that key are ignored.
                if (!cache.containsKey(id)) {
                    cache.put(id, bitmap);
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }

        void clear() {
            cache.clear();
        }
    }


    /**
     * One pending request: the view plus the package and activity names that form its key.
     */
    private static class PhotoToLoad {
        String pName;
        String activityName;
        public ImageView imageView;

        public PhotoToLoad(String pName, String actName, ImageView imageView) {
            this.pName = pName;
            activityName = actName;
            this.imageView = imageView;
        }
    }
}
