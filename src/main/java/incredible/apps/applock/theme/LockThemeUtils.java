/*
 * Holds the lock screen's active theme, meaning the folder it was unpacked to and its parsed
 * config.json, and answers colors, fonts, images and wallpapers from them with built-in defaults.
 * init reads the saved name and path from the LOCK_THEME preferences and loads them through
 * reload. changeTheme saves a new pair, reloads, sends a local DOWNLOAD_APPLIED broadcast and asks
 * LockService to reload. While mJson is null, every getter returns its default or null. Images are
 * returned as decoded at density 3 and otherwise scaled by density / 3, so init should run before
 * images are requested.
 */
package incredible.apps.applock.theme;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Environment;
import android.support.annotation.ColorInt;
import android.support.v4.content.LocalBroadcastManager;

import incredible.apps.applock.service.LockService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class LockThemeUtils implements IThemeKeysConsts {

    private static LockThemeUtils ourInstance = new LockThemeUtils();

    private File baseFile;
    private JSONObject mJson;
    /**
     * Both fields hold 1.5 until init replaces them from the display, so before init
     * getResizedBitmap enlarges images by 1.5.
     */
    private float density = 1.5f;
    private float scaleBitmap = 1.5f;

    public static LockThemeUtils getInstance() {
        return ourInstance;
    }

    private LockThemeUtils() {
    }

    private String currentTheme = null;

    public String getName() {
        return currentTheme;
    }

    /**
     * The preferences are written before reload so that a later init restores the same theme;
     * apply saves them asynchronously.
     */
    public void changeTheme(Context context, String themeName, String path) {
        SharedPreferences preferences = context.getSharedPreferences("LOCK_THEME", Context.MODE_PRIVATE);
        preferences
                .edit()
                .putString("theme_config_name", themeName)
                .putString("theme_config_path", path)
                .apply();
        reload(themeName, path);
        LocalBroadcastManager.getInstance(context.getApplicationContext())
                .sendBroadcast(new Intent("DOWNLOAD_APPLIED"));

        LockService.reloadLock(context);
    }



    /**
     * A saved path that still exists wins; otherwise the folder is IncApplock/.themes/<name>. A
     * null name, a themes folder that cannot be created, or a missing config.json each leave mJson
     * null, so getters fall back to defaults. In the first two cases baseFile keeps its previous
     * value.
     */
    private void reload(String name, String path) {
        currentTheme = name;
        if (currentTheme != null) {
            File themesDir = new File(Environment.getExternalStorageDirectory(), "IncApplock/.themes");
            if (!themesDir.exists()) {
                //Create base folder
                if (!themesDir.mkdirs()) {

                    mJson = null;
                    return;
                }
            }

            if (path != null && new File(path).exists()) {
                baseFile = new File(path);
            }
            else {
                baseFile = new File(themesDir, name);
            }
            File f = new File(baseFile, "config.json");
            if (f.exists()) {
                readFile(f);
            }
            else {
                mJson = null;
            }
        }
        else {
            mJson = null;
        }
    }

    public void init(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        // For example, density 2.0 gives scaleBitmap 0.6666667, so a 300×300 theme image becomes
        // 200×200.
        scaleBitmap = density / 3;
        SharedPreferences preferences = context.getSharedPreferences("LOCK_THEME", Context.MODE_PRIVATE);
        String themeName = preferences.getString("theme_config_name", null);
        final String themePath = preferences.getString("theme_config_path", null);


        reload(themeName, themePath);
    }

    private void readFile(final File f) {
        // read on the caller's thread, so the config is in place before the lock screens reload
        try {
            FileInputStream fileInputStream = new FileInputStream(f);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream));
            try {
                String data = "", line;
                while ((line = bufferedReader.readLine()) != null) {
                    data += line + "\n";
                }
                // mJson is replaced only after the whole file parses; on either error it is set to
                // null.
                mJson = new JSONObject(data);
            } finally {
                bufferedReader.close();
            }
        } catch (IOException e) {
            mJson = null;
        } catch (JSONException e) {
            e.printStackTrace();
            mJson = null;
        }
    }

    /**
     * The loaded config only decides whether to read at all; the value comes from the passed
     * object.
     */
    public int getIntValue(JSONObject jsonObject, String key, int defaultValue) {
        if (ourInstance == null || ourInstance.mJson == null) {
            return defaultValue;
        }
        return jsonObject.optInt(key, defaultValue);
    }

    private String getString(String key, String defaultValue) {
        if (ourInstance == null || ourInstance.mJson == null) {
            return defaultValue;
        }
        return ourInstance.mJson.optString(key, defaultValue);
    }

    /**
     * A missing key gives the default. A present string that Color.parseColor cannot parse makes
     * it throw IllegalArgumentException, which is not caught here.
     */
    private int getColorInt(String key, int defaultColor) {
        if (ourInstance == null || ourInstance.mJson == null) {
            return defaultColor;
        }
        String color = mJson.optString(key, null);
        if (color == null) {
            return defaultColor;
        }
        return Color.parseColor(color);
    }

    @ColorInt
    public int getMenuBgColor() {
        return getColorInt(KEY_MENU_BG_COLOR, 0xFF04071D);
    }

    @ColorInt
    public int getMenuColor() {
        return getColorInt(KEY_MENU_COLOR, 0xFF04071D);
    }

    @ColorInt
    public int getLockTopBarColor() {
        return getColorInt(KEY_TOPCONTAINER_BG_COLOR, 0xFFFFF857);
    }

    @ColorInt
    public int getLockBottomBarColor() {
        return getColorInt(KEY_BOTTOMCONTAINER_BG_COLOR, 0xFF04071D);
    }

    @ColorInt
    public int getMenuTextColor() {
        return getColorInt(KEY_MENU_TEXTCOLOR, 0xFFFFF857);
    }

    @ColorInt
    public int getLockActionBarColor() {
        return getColorInt(KEY_ACTIONBAR_BG_COLOR, 0xFFFFF857);
    }

    @ColorInt
    public int getLockWindowColor() {
        return getColorInt(KEY_WINDOW_BG_COLOR, 0xFF04071D);
    }

    @ColorInt
    public int getLockNameTextColor() {
        return getColorInt(KEY_APPNAME_TEXT_COLOR, 0xFF04071D);
    }

    /**
     * Returns null both when no config is loaded and when the config has no style_pattern object;
     * getPasscodeJSON does the same for style_passcode.
     */
    public JSONObject getPatternJSON() {
        if (ourInstance == null || ourInstance.mJson == null) {
            return null;
        }
        return ourInstance.mJson.optJSONObject(KEY_JSON_PATTERN);
    }

    public JSONObject getPasscodeJSON() {
        if (ourInstance == null || ourInstance.mJson == null) {
            return null;
        }
        return ourInstance.mJson.optJSONObject(KEY_JSON_PASSCODE);
    }

    /**
     * Unlike the private overload, this one does not consult mJson, so jsonObject must be
     * non-null.
     */
    public int getColorInt(JSONObject jsonObject, String key, int defaultColor) {
        String color = jsonObject.optString(key, null);
        if (color == null) {
            return defaultColor;
        }
        return Color.parseColor(color);
    }

    /**
     * key is a file name relative to the theme folder, and a missing file yields defaultBitmap.
     * The decoded image goes through getResizedBitmap unless density is exactly 3.
     */
    public Bitmap getBitmapFor(String key, Bitmap defaultBitmap) {
        File image = new File(baseFile, key);
        if (image.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(image.getAbsolutePath());
            if (density == 3) {
                return bitmap;
            }
            return getResizedBitmap(bitmap);
        }
        return defaultBitmap;
    }

    @ColorInt
    public int getCenterTextColor(int defaultColor) {
        return getColorInt(KEY_LOCK_ATCENTER_TEXTCOLOR, defaultColor);
    }

    @ColorInt
    public int getFingerTextColor() {
        return getColorInt(KEY_FINGERPRING_TITLECOLOR, 0xFFFFF857);
    }

    /**
     * Takes the image name from finger_print_image. Returns null when no config is loaded, the key
     * is absent, or the file does not exist.
     */
    public Bitmap getFingerPrintBitmap() {
        if (mJson == null) {
            return null;
        }
        String fingerImage = mJson.optString(KEY_FINGERPRING_IMAGE, null);
        if (fingerImage == null) {
            return null;
        }
        File image = new File(baseFile, fingerImage);
        if (image.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(image.getAbsolutePath());
            if (density == 3) {
                return bitmap;
            }
            return getResizedBitmap(bitmap);
        }
        return null;
    }

    public Bitmap getBitmapFor(String key) {
        if (key == null) {
            return null;
        }
        File image = new File(baseFile, key);
        if (image.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(image.getAbsolutePath());
            if (density == 3) {
                return bitmap;
            }
            return getResizedBitmap(bitmap);
        }
        return null;
    }

    /**
     * Scales both sides by scaleBitmap, truncating to int, and recycles the source, so callers
     * must use only the returned bitmap.
     */
    private Bitmap getResizedBitmap(Bitmap bm) {
        if (bm == null || bm.isRecycled()) {
            return null;
        }
        int width = bm.getWidth();
        int height = bm.getHeight();
        int newWidth = (int) (width * scaleBitmap);
        int newHeight = (int) (height * scaleBitmap);

        Bitmap resizedBitmap = Bitmap.createScaledBitmap(
                bm, newWidth, newHeight, true);
        bm.recycle();
        return resizedBitmap;
    }

    /**
     * Fonts are file names under the theme folder. Typeface.createFromFile loads one when the file
     * exists; otherwise the result is null.
     */
    private Typeface getTypeFace(String key) {
        File fontFile = new File(baseFile, key);
        if (fontFile.exists()) {
            return Typeface.createFromFile(fontFile);
        }
        return null;
    }

    /**
     * Reads the font name from the passed object, not the top-level config, so jsonObject must be
     * non-null.
     */
    public Typeface getPasscodeTypeFace(JSONObject jsonObject) {
        String font = jsonObject.optString(KEY_PASSCODE_TYPEFACE, null);
        return font == null ? null : getTypeFace(font);
    }

    public Typeface getAppNameTypeFace() {
        if (mJson == null) {
            return null;
        }
        String font = mJson.optString(KEY_APPNAME_FONT, null);
        if (font == null) {
            return null;
        }
        return getTypeFace(font);
    }

    public Typeface getPasscodeHintTypeFace(JSONObject jsonObject) {
        String font = jsonObject.optString(KEY_PASSCODE_HINT_TYPEFACE, null);
        if (font == null) {
            return null;
        }
        return getTypeFace(font);
    }

    public Typeface getPatternHintTypeFace(JSONObject jsonObject) {
        String font = jsonObject.optString(KEY_PATTERN_HINT_TYPEFACE, null);
        if (font == null) {
            return null;
        }
        return getTypeFace(font);
    }

    /**
     * Returns the wallpaper file only when the config names one and it exists under the theme
     * folder; getWallpaperPathLand does the same for wallpaper_land.
     */
    public File getWallpaperPath() {
        if (mJson == null) {
            return null;
        }
        String wallPaperPath = mJson.optString(KEY_WALLPAPER, null);
        if (wallPaperPath != null) {
            File wall = new File(baseFile, wallPaperPath);
            if (wall.exists()) {
                return wall;
            }
        }
        return null;
    }

    public File getWallpaperPathLand() {
        if (mJson == null) {
            return null;
        }
        String wallPaperPath = mJson.optString(KEY_WALLPAPER_LAND, null);
        if (wallPaperPath != null) {
            File wall = new File(baseFile, wallPaperPath);
            if (wall.exists()) {
                return wall;
            }
        }
        return null;
    }
}
