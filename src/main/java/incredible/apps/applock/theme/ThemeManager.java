/*
 * Loads the theme catalogue as JSON over the network with Retrofit and OkHttp, falling back to the
 * copy that LocalThemeManager keeps. It parses that JSON into ThemeBean objects and rebuilds the
 * category and product-key sets at the same time. It then overlays each theme's install or
 * download state from the local records. Callers read filtered lists through getThemes and remove
 * installed themes through deleteTheme, which also broadcasts the change. All of this state lives
 * in one eagerly created instance, so getThemes and getProductKeys only reflect the most recent
 * successful load.
 */
package incredible.apps.applock.theme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.SparseArrayCompat;

import incredible.apps.applock.IncAppLockApp;
import incredible.apps.applock.api.IRequestService;
import incredible.apps.applock.bean.LocalThemeBean;
import incredible.apps.applock.bean.ThemeBean;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;

public class ThemeManager {

    private static final String BASE_URL = "https://themes.example/";
    /**
     * Eager singleton, so every caller shares the same lists and sets below.
     */
    private static final ThemeManager instance = new ThemeManager();
    public static final String SKU_PREMIUM = "premium_adfree";

    public interface ILoadThemeListener {
        void onThemeLoaded();

        void onThemeError();
    }

    public static final String ACTION_THEME_STARTED = "DOWNLOAD_STARTED";
    public static final String ACTION_THEME_COMPLETED = "DOWNLOAD_COMPLETED";
    public static final String ACTION_THEME_ERROR = "DOWNLOAD_FAILED";
    public static final String ACTION_THEME_DELETED = "DOWNLOAD_DELETED";
    public static final String ACTION_THEME_APPLIED = "DOWNLOAD_APPLIED";

    public static final String EXTRA_THEME = "THEME";
    public static final String EXTRA_THEMEID = "THEME_ID";
    public static final String EXTRA_THEME_PATH = "THEME_PATH";
    public static final String EXTRA_THEME_NAME = "THEME_NAME";


    public static ThemeManager getInstance() {
        return instance;
    }

    /**
     * Refilled in place on each load, never replaced, so references handed out earlier see new
     * content.
     */
    private final List<ThemeBean> themeBeanList;
    /**
     * A TreeSet keeps categories sorted and unique, which fixes the order of the groups built in
     * getCategoryThemes.
     */
    private final Set<String> categories;
    private final Set<String> productKeys;
    /**
     * Compared by plain String equality in isProductPurchaged, so SKUs must match product keys
     * exactly.
     */
    private final List<String> ownedSkus;

    private ThemeManager() {
        themeBeanList = new ArrayList<>();
        categories = new TreeSet<>();
        productKeys = new TreeSet<>();
        ownedSkus = new ArrayList<>();
        productMapsKeys = new SparseArrayCompat<>();
    }

    /**
     * Replaces the whole owned list; addOwnSkus appends without checking for duplicates, which
     * contains() tolerates.
     */
    public void setOwnSkus(List<String> skuList) {
        ownedSkus.clear();
        ownedSkus.addAll(skuList);
    }

    public void addOwnSkus(String sku) {
        ownedSkus.add(sku);
    }

    /* Get list of all Products */
    public List<String> getProductKeys() {
        // Returns a copy, so callers cannot change the set that parseResponse rebuilds.
        return new ArrayList<>(productKeys);
    }

    /* Check if user have already purchased Products */
    public boolean isProductPurchaged(String productKey) {
        if ("free".equals("pro")) return true;
        return ownedSkus.contains(productKey);
    }

    /**
     * Keyed by the theme id cast to int and filled only for pro themes that have a product key.
     */
    private SparseArrayCompat<String> productMapsKeys;
    private Cache cache;

    /* Download themes information from Server */
    public void startLoad(@NonNull final Activity context, @NonNull final ILoadThemeListener listener) {

        // When offline, the saved catalogue is tried first so themes can appear without any
        // request. If there is no saved copy or it fails to parse, control falls through to the
        // request below, whose interceptor asks OkHttp for a cached response.
        if (!IncAppLockApp.isNetworkAvailable(context)) {
            try {
                String themesFromCache = LocalThemeManager.getInstance().readCacheTheme();
                if (themesFromCache != null) {
                    JSONObject jsonObject = new JSONObject(themesFromCache);
                    themeBeanList.clear();
                    themeBeanList.addAll(parseResponse(jsonObject));
                    invalidateThemeWithLocal();
                    listener.onThemeLoaded();
                    return;
                }

            } catch (Exception e) {
            }
        }

        // 10 MiB HTTP disk cache in the app cache directory; a new client is built on every call,
        // over the one Cache that owns that directory.
        int cacheSize = 10 * 1024 * 1024;
        if (cache == null || !cache.directory().equals(context.getCacheDir())) cache = new Cache(context.getCacheDir(), cacheSize);
        OkHttpClient okClient = new OkHttpClient.Builder()
                .cache(cache)
                .addInterceptor(
                        new Interceptor() {
                            @Override
                            public Response intercept(Chain chain) throws IOException {
                                Request original = chain.request();
                                // max-age=600 lets a response be reused for 10 minutes. Offline,
                                // header() replaces that value with only-if-cached and accepts
                                // entries up to 604800 seconds (7 days) stale.
                                Request.Builder requestBuilder =
                                        original.newBuilder()
                                                .header("Cache-Control", "public, max-age=600");

                                if (!IncAppLockApp.isNetworkAvailable(context)) {
                                    requestBuilder = requestBuilder
                                            .header("Cache-Control", "public, only-if-cached, max-stale=604800");

                                }
                                Request request = requestBuilder.build();
                                return chain.proceed(request);
                            }
                        }).build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("applock.theme.url", BASE_URL))
                .client(okClient)
                .build();

        retrofit.create(IRequestService.class).loadThemes().enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                try {
                    JSONObject jsonObject = null;
                    if (response.isSuccessful()) {
                        // The body is read once and then saved pretty-printed with an indent of 4,
                        // so later offline loads use the newest catalogue.
                        jsonObject = new JSONObject(response.body().string());

                        LocalThemeManager.getInstance().cacheLocalTheme(jsonObject.toString(4));
                    } else {
                        // A non-2xx reply falls back to the saved copy; with none, jsonObject
                        // stays null and the listener gets onThemeError.
                        String themesFromCache = LocalThemeManager.getInstance().readCacheTheme();
                        if (themesFromCache != null) {
                            jsonObject = new JSONObject(themesFromCache);
                        }
                    }
                    if (jsonObject != null) {
                        // Clear plus addAll keeps the same list instance; local state is merged
                        // before the listener is told.
                        themeBeanList.clear();
                        themeBeanList.addAll(parseResponse(jsonObject));
                        invalidateThemeWithLocal();
                        listener.onThemeLoaded();
                    } else {
                        listener.onThemeError();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onThemeError();
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                listener.onThemeError();
            }
        });
    }

    /* To get Theme list for particular category */
    public List<ThemeBean> getThemes(int type) {
        if (type == 0) {
            return getCategoryThemes();
        } else if (type == 1) {
            return themeBeanList;
        } else {
            List<ThemeBean> themeBeans = new ArrayList<>();
            String tab = "Installed";
            if (type == 2) {
                tab = "Featured";
            } else if (type == 3) {
                tab = "Top";
            } else {
                themeBeans.add(new ThemeBean(-1L, "Default", "file:///android_asset/themes/thumb.jpg"));
            }
            for (ThemeBean bean : themeBeanList) {
                if (tab.equalsIgnoreCase("Top") || tab.equalsIgnoreCase("Featured")) {
                    if (bean.getShowIn().contains(tab))
                        themeBeans.add(bean);
                } else if (tab.equalsIgnoreCase("Installed")) {
                    if (bean.isInstalled())
                        themeBeans.add(bean);
                }

            }
            return themeBeans;
        }

    }

    /**
     * Does nothing, not even a broadcast, when the theme has no local path. Both the passed bean
     * and the list entry with the same id are reset, since they may be separate objects. The
     * persisted status is then set to STATUS_NONE and the id is broadcast locally as a long extra.
     */
    public void deleteTheme(Context context, ThemeBean theme) {

        if (theme.getLocalPath() != null) {

            long id = theme.getId();
            File currentTheme = new File(theme.getLocalPath());
            if (currentTheme.exists()) {
                deleteDir(currentTheme);
            }


            theme.setInstalled(false);
            for (ThemeBean themeBean : themeBeanList) {
                if (themeBean.getId() == id) {
                    themeBean.setDownloading(false);
                    themeBean.setInstalled(false);
                    themeBean.setLocalPath(null);
                    break;
                }
            }

            LocalThemeManager.getInstance().updateThemeStatus(String.valueOf(id), LocalThemeBean.STATUS_NONE);

            Intent intent = new Intent(ACTION_THEME_DELETED)
                    .putExtra(EXTRA_THEMEID, id);
            LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
        }
    }

    /**
     * Deletes children first because File.delete fails on a non-empty directory; any exception,
     * including a null listFiles result, is swallowed and deletion just stops.
     */
    private void deleteDir(File dir) {
        try {
            if (dir.isDirectory()) {
                for (File child : dir.listFiles()) {
                    deleteDir(child);
                }
            }
            dir.delete();
        } catch (Exception e) {

        }
    }

    /**
     * The derived sets are cleared before parsing so they match only this response. The premium
     * SKU is always added first, so it is listed even when no theme is pro. A theme entry that
     * fails to parse is skipped on its own.
     */
    private List<ThemeBean> parseResponse(JSONObject response) {
        categories.clear();
        productKeys.clear();
        productMapsKeys.clear();
        productKeys.add(SKU_PREMIUM);
        List<ThemeBean> themeBeans = new ArrayList<>();
        if (response != null) {
            JSONArray themes = response.optJSONArray("themes");
            for (int i = 0; i < themes.length(); i++) {
                try {
                    ThemeBean theme = new ThemeBean(themes.getJSONObject(i));
                    themeBeans.add(theme);
                    categories.addAll(theme.getCategories());
                    if (theme.isPro() && theme.getProductKey() != null) {
                        productKeys.add(theme.getProductKey());
                        // The cast keeps only the low 32 bits of the long id.
                        productMapsKeys.put((int) theme.getId(), theme.getProductKey());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }


        return themeBeans;
    }

    /**
     * Matches each theme to a local record by comparing the id as a string with the record key;
     * the first match wins. STATUS_NONE means not installed, STATUS_INSTALLED copies the path and
     * version, and any other status marks the theme as downloading. Themes without a record keep
     * the flags they were parsed with.
     */
    private void invalidateThemeWithLocal() {
        List<LocalThemeBean> allList = LocalThemeManager.getInstance().getAllList();
        for (ThemeBean theme : themeBeanList) {
            for (LocalThemeBean localTheme : allList) {
                if (localTheme.key.equals(String.valueOf(theme.getId()))) {
                    if (localTheme.status == LocalThemeBean.STATUS_NONE) {
                        theme.setInstalled(false);
                        theme.setDownloading(false);
                    } else if (localTheme.status == LocalThemeBean.STATUS_INSTALLED) {
                        theme.setInstalled(true);
                        theme.setLocalPath(localTheme.path);
                        theme.setDownloading(false);
                        theme.setLocalVersion(localTheme.version);
                    } else {
                        theme.setInstalled(false);
                        theme.setDownloading(true);
                    }
                    break;
                }
            }

        }
    }

    /**
     * For each sorted category, emits a header bean followed by the themes in that category, so a
     * theme with two categories appears twice. For example, {Dark, Nature} gives [Dark header,
     * dark themes…, Nature header, nature themes…]. Header ids come from the current time, so
     * headers built within the same millisecond share an id.
     */
    private List<ThemeBean> getCategoryThemes() {
        List<ThemeBean> themeWithCategory = new ArrayList<>();
        for (String category : categories) {
            themeWithCategory.add(new ThemeBean(System.currentTimeMillis(), category));
            for (ThemeBean theme : themeBeanList) {
                if (theme.getCategories().contains(category)) {
                    themeWithCategory.add(theme);
                }
            }
        }

        return themeWithCategory;
    }

}
