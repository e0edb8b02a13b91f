/*
 * One record of IncApplock/.downloads/downloads.json, keyed there by the theme id: the download
 * status of a theme, its version and, once unzipped, the folder it lives in ("path").
 */
package incredible.apps.applock.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalThemeBean {

    /**
     * The status values stored in the record. A record read without a status gets STATUS_NONE.
     */
    public static final int STATUS_NONE = 0;
    public static final int STATUS_DOWNLOADING = 1;
    public static final int STATUS_UNZIPPING = 2;
    public static final int STATUS_INSTALLED = 3;

    public String key;
    public int status;
    public String path;
    public int version;
    private String name;

    public LocalThemeBean(String id, String name, int version) {
        this.key = id;
        this.name = name;
        this.version = version;
        this.status = STATUS_NONE;
    }

    /**
     * A missing or JSON-null name or path reads back as null rather than as a string, and a
     * missing version reads as 0.
     */
    public LocalThemeBean(JSONObject json, String id) {
        this.key = id;
        this.name = json.isNull("name") ? null : json.optString("name");
        this.version = json.optInt("version");
        this.status = json.optInt("status", STATUS_NONE);
        this.path = json.isNull("path") ? null : json.optString("path");
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * key is not written, because it names the record in the outer object. JSONObject.put with a
     * null value drops the entry, and the JSON constructor turns that back into null.
     */
    public JSONObject getJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("version", version);
        json.put("status", status);
        json.put("path", path);
        return json;
    }
}
