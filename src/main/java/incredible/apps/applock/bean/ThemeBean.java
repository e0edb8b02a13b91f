/*
 * One theme of the catalogue ({"themes":[...]}) served by the theme server, plus its local state
 * (installed, downloading, local path and version). getJsonString writes both, so a bean handed
 * to another screen or task through an Intent or a Groundy argument comes back with its state.
 */
package incredible.apps.applock.bean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ThemeBean {

    private long id;
    private String name;
    private String url;
    private int version;
    private final List<String> categories = new ArrayList<>();
    private final List<String> showIn = new ArrayList<>();
    private boolean pro;
    private String productKey;
    private final List<String> previews = new ArrayList<>();
    private String thumb;
    private String topTag;

    /**
     * Local state. It is absent from a plain catalogue entry, so it reads there as false, null and
     * 0. getJsonString writes it, so a copy keeps it.
     */
    private boolean installed;
    private boolean downloading;
    private String localPath;
    private int localVersion;

    /**
     * Only id and name are required: without them, getLong or getString throws JSONException.
     * Every other key is optional.
     */
    public ThemeBean(JSONObject json) throws JSONException {
        id = json.getLong("id");
        name = json.getString("name");
        url = optString(json, "url");
        version = json.optInt("version");
        readArray(json.optJSONArray("categories"), categories);
        readArray(json.optJSONArray("show_in"), showIn);
        pro = json.optBoolean("pro");
        productKey = optString(json, "product_key");
        readArray(json.optJSONArray("previews"), previews);
        thumb = optString(json, "thumb");
        topTag = optString(json, "top_tag");

        installed = json.optBoolean("installed");
        downloading = json.optBoolean("downloading");
        localPath = optString(json, "local_path");
        localVersion = json.optInt("local_version");
    }

    /**
     * The built-in theme: always installed, never downloaded.
     */
    public ThemeBean(long id, String name, String thumbUrl) {
        // url is the empty string here, while a header row's url stays null.
        this.id = id;
        this.name = name;
        this.url = "";
        this.thumb = thumbUrl;
        this.installed = true;
    }

    /**
     * A category header row: it has no url.
     */
    public ThemeBean(long id, String category) {
        // All lists stay empty and every flag stays false, while url, thumb and the other strings
        // stay null.
        this.id = id;
        this.name = category;
    }

    private static String optString(JSONObject json, String key) {
        // Returns null both for a missing key and for JSON null, so an absent value stays null
        // instead of becoming a string.
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * Null entries are skipped and the others are turned into text, so a number 3 is kept as "3".
     */
    private static void readArray(JSONArray array, List<String> into) {
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            if (!array.isNull(i)) {
                into.add(array.optString(i));
            }
        }
    }

    /**
     * put drops null fields, and the JSON constructor reads a missing key back as null, so the
     * round trip keeps them null. A JSONException is only logged, and the object built so far is
     * returned.
     */
    public String getJsonString() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("name", name);
            json.put("url", url);
            json.put("version", version);
            json.put("categories", new JSONArray(categories));
            json.put("show_in", new JSONArray(showIn));
            json.put("pro", pro);
            json.put("product_key", productKey);
            json.put("previews", new JSONArray(previews));
            json.put("thumb", thumb);
            json.put("top_tag", topTag);
            json.put("installed", installed);
            json.put("downloading", downloading);
            json.put("local_path", localPath);
            json.put("local_version", localVersion);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public int getVersion() {
        return version;
    }

    public List<String> getCategories() {
        return categories;
    }

    public List<String> getShowIn() {
        return showIn;
    }

    public boolean isPro() {
        return pro;
    }

    public String getProductKey() {
        return productKey;
    }

    public List<String> getPreviews() {
        return previews;
    }

    public String getDefaultThumb() {
        return thumb;
    }

    public String getTopTag() {
        return topTag;
    }

    public boolean isInstalled() {
        return installed;
    }

    public void setInstalled(boolean installed) {
        this.installed = installed;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public void setLocalVersion(int localVersion) {
        this.localVersion = localVersion;
    }

    /**
     * True only for an installed theme whose local copy is older. For example, installed with
     * local version 2 and catalogue version 3 gives true, while a theme that is not installed
     * gives false whatever the numbers. localVersion stays 0 until it is set or read back, so an
     * installed bean without it and with version 1 also counts as needing an update.
     */
    public boolean isNeedUpdate() {
        return installed && localVersion < version;
    }
}
