/*
 * Keeps a JSON record of downloaded themes in downloads.json, keyed by theme id, and caches a
 * theme config string in themes.json, both under IncApplock/.downloads on external storage. Every
 * change reads the whole file through readLocalFile, edits one entry, and rewrites it indented by
 * 4, while holding both the instance monitor and the static mLock. DownloadTask drives the status
 * changes in order: addThemeToLocal, then updateThemeStatus, then updatePath on success.
 * getAllList returns installed records. cacheLocalTheme and readCacheTheme rely on init having set
 * their file, while the record methods call init themselves when the downloads file is missing.
 */
package incredible.apps.applock.theme;

import android.os.Environment;

import incredible.apps.applock.bean.LocalThemeBean;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalThemeManager {
    private static final LocalThemeManager ourInstance = new LocalThemeManager();

    /**
     * Each record method holds this static lock as well as the instance monitor, so
     * read-modify-write cycles on downloads.json do not interleave within this process.
     */
    private static Object mLock = new Object();

    private File localDownloadsFile;
    private File localThemeFile;

    public static LocalThemeManager getInstance() {
        return ourInstance;
    }

    private LocalThemeManager() {
    }

    public void init() {
        // Returns early once the downloads file exists, so repeated calls keep the same File
        // objects. Otherwise it creates the folder and sets both file references.
        if (this.localDownloadsFile != null && this.localDownloadsFile.exists()) {
            return;
        }
        File path = new File(Environment.getExternalStorageDirectory(), "IncApplock/.downloads");
        if (!path.exists()) {
            path.mkdirs();
        }

        localDownloadsFile = new File(path, "downloads.json");
        localThemeFile = new File(path, "themes.json");
    }

    public void cacheLocalTheme(String config) {
        writeToFile(localThemeFile, config);
    }

    public String readCacheTheme() {
        if (localThemeFile != null && localThemeFile.exists()) {
            try {
                return readFromFile(localThemeFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * A new id gets the bean's full JSON with status downloading. An existing id keeps its other
     * fields, such as a stored path, and only status and version change.
     */
    synchronized void addThemeToLocal(String id, String name, int version) {
        synchronized (mLock) {
            String localConfig = readLocalFile();
            JSONObject newJson = null;

            try {
                LocalThemeBean bean = new LocalThemeBean(id, name, version);
                bean.setStatus(LocalThemeBean.STATUS_DOWNLOADING);
                JSONObject object = bean.getJSON();

                // If the file holds invalid JSON this throws, newJson stays null, and the
                // NullPointerException below is caught, so nothing is written.
                newJson = new JSONObject(localConfig);
                JSONObject info = newJson.optJSONObject(id);
                if (info == null) {
                    newJson.put(id, object);
                }
                else {
                    info.put("status", LocalThemeBean.STATUS_DOWNLOADING);
                    info.put("version", version);
                    newJson.put(id, info);
                }
            } catch (JSONException e) {
            }
            try {
                writeToFile(localDownloadsFile, newJson.toString(4));
            } catch (JSONException | NullPointerException e) {
            }
        }

    }

    /**
     * Returns false when the id has no record or the file does not parse. True means only that the
     * JSON was handed to writeToFile, which reports no I/O error.
     */
    synchronized boolean updateThemeStatus(String themeId, int status) {
        synchronized (mLock) {
            String localConfig = readLocalFile();

            JSONObject localObject;
            try {
                localObject = new JSONObject(localConfig);
                JSONObject themeObject = localObject.optJSONObject(themeId);
                if (themeObject == null) {
                    return false;
                }

                themeObject.put("status", status);
                localObject.put(themeId, themeObject);
            } catch (JSONException e) {
                return false;
            }

            try {
                writeToFile(localDownloadsFile, localObject.toString(4));
                return true;
            } catch (JSONException | NullPointerException e) {
            }
            return false;
        }
    }

    /**
     * Marks the record installed and stores the absolute folder path, which getAllList later
     * checks on disk.
     */
    synchronized boolean updatePath(String themeId, File path) {
        synchronized (mLock) {
            String localConfig = readLocalFile();

            JSONObject localObject;
            try {
                localObject = new JSONObject(localConfig);
                JSONObject themeObject = localObject.optJSONObject(themeId);
                if (themeObject == null) {
                    return false;
                }

                themeObject.put("status", LocalThemeBean.STATUS_INSTALLED);
                themeObject.put("path", path.getAbsolutePath());
                localObject.put(themeId, themeObject);
            } catch (JSONException e) {
                return false;
            }

            try {
                // Ensures localDownloadsFile is set before writing; init returns at once when the
                // file already exists.
                init();
                writeToFile(localDownloadsFile, localObject.toString(4));
                return true;
            } catch (JSONException | NullPointerException e) {
            }
            return false;
        }
    }

    /**
     * Returns only records whose stored path exists on disk, leaving out themes not yet installed
     * or whose folder is gone.
     */
    synchronized List<LocalThemeBean> getAllList() {
        List<LocalThemeBean> themes = new ArrayList<>();
        synchronized (mLock) {
            JSONObject localObject;
            String localConfig = readLocalFile();
            try {
                localObject = new JSONObject(localConfig);
                Iterator<String> iterator;
                for (iterator = localObject.keys(); iterator.hasNext();) {
                    String id = iterator.next();
                    // A value that is not an object makes themeObject null. The resulting
                    // exception is caught below and ends the loop with the themes gathered so far.
                    JSONObject themeObject = localObject.optJSONObject(id);
                    String path = themeObject.optString("path");
                    if (new File(path).exists()) {
                        themes.add(new LocalThemeBean(themeObject, id));
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returns the records in the reverse of the order keys() produced them.
            if (themes.size() > 1) {
                Collections.reverse(themes);
            }
            return themes;
        }
    }

    /**
     * Falls back to "{}" so callers can always build a JSON object. When the file is missing it
     * calls init, so later writes have a target.
     */
    private synchronized String readLocalFile() {
        String config = "{}";

        if (localDownloadsFile != null && localDownloadsFile.exists()) {
            try {
                String text = readFromFile(localDownloadsFile);
                if (text != null) {
                    config = text;
                }
            } catch (IOException e) {
            }
        }
        else {
            init();
        }
        return config;
    }

    /**
     * Writes the given text to a file as UTF-8.
     *
     * @param file The file to write.
     * @param text The text to write.
     */
    private void writeToFile(File file, String text) {
        try {
            InputStream stream = new ByteArrayInputStream(text.getBytes("UTF-8"));
            FileOutputStream out = new FileOutputStream(file);
            try {
                // For a ByteArrayInputStream, available() is the full remaining length, so one
                // read copies all the text. The file is overwritten, not appended to.
                byte[] buffer = new byte[stream.available()];
                stream.read(buffer);
                out.write(buffer);
                stream.close();
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads a text file line by line.
     *
     * @param file The file to read.
     * @return The file content, or null if the file does not exist.
     * @throws IOException Exception that occurred while reading the file.
     */
    private String readFromFile(File file) throws IOException {
        if (file.exists()) {
            StringBuilder text = new StringBuilder();
            BufferedReader br = new BufferedReader(new FileReader(file));
            try {
                String line;
                while ((line = br.readLine()) != null) {
                    // Every line, including the last, gets a trailing newline, which JSON parsing
                    // ignores.
                    text.append(line);
                    text.append('\n');
                }
            } finally {
                br.close();
            }
            return text.toString();
        }
        return null;
    }
}
