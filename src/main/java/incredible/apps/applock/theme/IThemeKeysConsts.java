/*
 * Names the keys of a theme's config.json that LockThemeUtils reads, both top-level values and
 * keys inside the nested passcode and pattern objects. Values marked "filename" are resolved
 * against the unpacked theme folder. Values marked "color" are parsed with Color.parseColor, which
 * accepts forms such as "#RRGGBB" and "#AARRGGBB".
 */
package incredible.apps.applock.theme;

/**
 * Several string values differ from their constant names, for example KEY_FINGERPRING_TITLECOLOR
 * is "hint_finger_print" and KEY_PASSCODE_BG_MODE is "passcode_color_bg", so match a theme's
 * config.json by the string, not the constant.
 */
public interface IThemeKeysConsts {
    /**
     * Read by getWallpaperPath and getWallpaperPathLand, which return the named file only if it
     * exists under the theme folder.
     */
    String KEY_WALLPAPER = "wallpaper";             // string
    String KEY_WALLPAPER_LAND = "wallpaper_land";    // string
    String KEY_HINT_TEXT_COLOR = "hint_text_color"; // string - color
    String KEY_FINGERPRING_TITLECOLOR = "hint_finger_print"; // string - color
    /**
     * Names an image file under the theme folder that getFingerPrintBitmap decodes and rescales
     * for the screen density.
     */
    String KEY_FINGERPRING_IMAGE = "finger_print_image"; // string - filename

    // passcode
    String KEY_JSON_PASSCODE = "style_passcode"; // json object
    String KEY_PASSCODE_IMAGE_NORMAL = "passcode_image_normal"; // string - filename
    String KEY_PASSCODE_IMAGE_PRESS = "passcode_image_press"; // string - filename
    String KEY_PASSCODE_BG_IMAGE_NORMAL = "passcode_bg_image_normal"; // string - filename
    String KEY_PASSCODE_BG_IMAGE_PRESS = "passcode_bg_image_press"; // string - filename
    String KEY_PASSCODE_BG_COLOR_NORMAL = "passcode_bg_color_normal"; // string - color
    String KEY_PASSCODE_BG_COLOR_PRESS = "passcode_bg_color_press"; // string - color

    String KEY_PASSCODE_TEXT_COLOR_NORMAL = "passcode_text_color_normal"; // string - color
    String KEY_PASSCODE_TEXT_COLOR_PRESS = "passcode_text_color_press"; // string - color
    /**
     * The shown lookups of this key and KEY_PASSCODE_HINT_TYPEFACE read them from the object
     * passed in, which comes from getPasscodeJSON, not from the top level of the config.
     */
    String KEY_PASSCODE_TYPEFACE = "passcode_typeface"; // string - filename
    String KEY_PASSCODE_HINT_TYPEFACE = "passcode_hint_typeface"; // string - filename
    String KEY_PASSCODE_TEXT_SIZE1 = "passcode_text_size1";
    String KEY_PASSCODE_TEXT_MODE = "passcode_text_mode";
    String KEY_PASSCODE_BG_MODE = "passcode_color_bg";
    String KEY_PASSCODE_DOT_COLOR_NORMAL = "passcode_dot_color_normal"; // string - color
    String KEY_PASSCODE_DOT_COLOR_SELECTED = "passcode_dot_color_press"; // string - color
    String KEY_PASSCODE_DOT_IMAGE_NORMAL = "passcode_dot_image_normal"; // string - filename
    String KEY_PASSCODE_DOT_IMAGE_SELECTED = "passcode_dot_image_press"; // string - filename
    String KEY_PASSCODE_DOT_COLOR_MODE = "passcode_dot_color_mode";

    // pattern
    String KEY_JSON_PATTERN = "style_pattern";
    String KEY_PATTERN_NORMAL_COLOR = "pattern_normal";
    String KEY_PATTERN_CORRECT_COLOR = "pattern_success";
    String KEY_PATTERN_WRONG_COLOR = "pattern_error";
    String KEY_PATTERN_BITMAP_NORMAL = "bitmap_normal";
    String KEY_PATTERN_BITMAP_TOUCH = "bitmap_touch";
    String KEY_PATTERN_BITMAP_CORRECT = "bitmap_success";
    String KEY_PATTERN_BITMAP_WRONG = "bitmap_error";
    String KEY_PATTERN_BITMAP_ARROW_GREEN = "bitmap_arrow_green";
    String KEY_PATTERN_BITMAP_ARROW_RED = "bitmap_arrow_red";
    String KEY_PATTERN_DOT_SIZE = "pattern_dot_size";
    String KEY_PATTERN_DOT_SIZE_ACTIVATED = "pattern_dot_size_activated";
    String KEY_PATTERN_DRAW_SIZE = "pattern_draw_size";
    String KEY_PATTERN_DRAW_COLOR = "pattern_draw_color";
    /**
     * Read by getPatternHintTypeFace from the object passed in, such as the one returned by
     * getPatternJSON for style_pattern.
     */
    String KEY_PATTERN_HINT_TYPEFACE = "pattern_hint_typeface";
    String KEY_MODERN_PATTERN = "pattern_modern";

    /**
     * These top-level colors are read by the private getColorInt in LockThemeUtils. Each public
     * getter supplies its own default when the key is missing or no config is loaded.
     */
    String KEY_MENU_COLOR = "overflow_color"; // string - color
    String KEY_TOPCONTAINER_BG_COLOR = "top_bar_color"; // string - color
    String KEY_BOTTOMCONTAINER_BG_COLOR = "bottom_bar_color"; // string - color
    String KEY_MENU_TEXTCOLOR = "menu_text_color"; // string - color
    String KEY_MENU_BG_COLOR = "menu_bg_color";
    String KEY_ACTIONBAR_BG_COLOR = "action_bar_color";
    String KEY_WINDOW_BG_COLOR = "window_background";
    String KEY_APPNAME_TEXT_COLOR = "appname_text_color";
    /**
     * Names a font file under the theme folder, loaded by getAppNameTypeFace.
     */
    String KEY_APPNAME_FONT = "appname_text_font";
    String KEY_LOCK_ATCENTER_TEXTCOLOR = "lock_center_textcolor";


    /**
     * Keys of further nested JSON objects, alongside KEY_JSON_PASSCODE and KEY_JSON_PATTERN.
     */
    String KEY_JSON_PASSCODE_IMAGES = "passcode_images";
    String KEY_JSON_PASSCODE_DOT = "passcode_dot";

}
