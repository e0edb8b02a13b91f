/*
 * Runs in the background to fetch one theme archive, unpack it into the themes folder on external
 * storage, and keep the theme's record in LocalThemeManager in step with each phase.
 * doInBackground drives the sequence: it registers the theme as downloading, downloads into the
 * external cache with progress and cancel callbacks, marks it unzipping, extracts it through unzip
 * and resolveEntry, then either records the install path or resets the status. Every result
 * carries THEME_ID so the listener can match it to its request, and successes also carry
 * THEME_PATH and THEME_NAME.
 */
package incredible.apps.applock.theme;

import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.telly.groundy.GroundyTask;
import com.telly.groundy.TaskResult;
import com.telly.groundy.util.DownloadUtils;

import incredible.apps.applock.bean.LocalThemeBean;
import incredible.apps.applock.bean.ThemeBean;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public class DownloadTask extends GroundyTask {
    @Override
    protected TaskResult doInBackground() {
        TaskResult result;
        // THEME_ID defaults to -1 when the caller omits it. It is only echoed back in results and
        // progress, while the LocalThemeManager record is keyed by the bean's own id.
        final long requestId = getLongArg("THEME_ID", -1);
        try {
            // Any failure from here on, including bad THEME JSON or a download error, lands in the
            // catch below and yields failed().
            ThemeBean bean = new ThemeBean(new JSONObject(getStringArg("THEME")));
            final String id = String.valueOf(bean.getId());
            final String name = bean.getName();
            String url = bean.getUrl();
            // The record is created or refreshed as downloading before any network work, so a
            // later cancel or failure has an entry to reset to STATUS_NONE.
            LocalThemeManager.getInstance().addThemeToLocal(id, name, bean.getVersion());
            File cacheDownloadPath = new File(getContext().getExternalCacheDir(), "Zip");
            if (!cacheDownloadPath.exists()) {
                cacheDownloadPath.mkdirs();
            }
            // The timestamp gives each download its own file name, so a retry for the same theme
            // writes to a new archive file.
            File downloadFile = new File(cacheDownloadPath, "theme_ " + name + "_" + System.currentTimeMillis() + ".zip");

            DownloadUtils.downloadFile(getContext(),
                    url, downloadFile, new DownloadUtils.DownloadProgressListener() {
                        @Override
                        public void onProgress(String fileId, int progressPercentage) {
                            // Forwards each percentage together with the request id and theme
                            // name; see progress.
                            progress(progressPercentage, requestId, name);
                        }
                    }, new DownloadUtils.DownloadCancelListener() {
                        @Override
                        public boolean shouldCancelDownload() {
                            // Polled by the download so that stopping the Groundy task aborts the
                            // transfer.
                            return isQuitting();
                        }
                    });

            // If the task was stopped, the record is reset and cancelled() ends the task before
            // any unzipping.
            if (isQuitting()) {
                LocalThemeManager.getInstance().updateThemeStatus(id, LocalThemeBean.STATUS_NONE);
                return cancelled();
            }

            LocalThemeManager.getInstance().updateThemeStatus(id, LocalThemeBean.STATUS_UNZIPPING);

            // Themes are unpacked to IncApplock/.themes/<name>, the same folder
            // LockThemeUtils.reload falls back to when no saved path exists.
            File localThemePath = new File(Environment.getExternalStorageDirectory(), "IncApplock/.themes/");

            File path = new File(localThemePath, name);
            if (!path.exists()) {
                if (!path.mkdirs()) {
                    LocalThemeManager.getInstance().updateThemeStatus(id, LocalThemeBean.STATUS_NONE);
                    return failed().add("THEME_ID", requestId);
                }
            }

            // Only after a full extract is the path recorded, which also marks the theme
            // installed, and the archive deleted. On failure the zip stays in the cache.
            if (unzip(downloadFile.getAbsolutePath(), path)) {
                result = succeeded()
                        .add("THEME_PATH", path.getAbsolutePath())
                        .add("THEME_NAME", name)
                        .add("THEME_ID", requestId);
                LocalThemeManager.getInstance().updatePath(id, path);
                deleteFile(downloadFile);

            } else {
                result = failed().add("THEME_ID", requestId);
                LocalThemeManager.getInstance().updateThemeStatus(id, LocalThemeBean.STATUS_NONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Keyed by the THEME_ID argument, because the bean id does not exist if parsing
            // failed.
            LocalThemeManager.getInstance().updateThemeStatus(String.valueOf(requestId), LocalThemeBean.STATUS_NONE);
            result = failed().add("THEME_ID", requestId);
        }

        return result;
    }

    /**
     * Packs THEME_ID and THEME_NAME into the progress bundle so each update names the theme it
     * belongs to.
     */
    public void progress(int progress, long themeId, String name) {
        Bundle updateBundle = new Bundle();
        updateBundle.putLong("THEME_ID", themeId);
        updateBundle.putString("THEME_NAME", name);
        updateProgress(progress, updateBundle);
    }

    /***
     * Unzip
     *
     * @param zipname      Source
     * @param targetFolder Target
     * @return whether the archive was extracted
     */
    private boolean unzip(String zipname, File targetFolder) {
        try {
            FileInputStream inputStream = new FileInputStream(zipname);
            ZipInputStream zipInputStream = new ZipInputStream(inputStream);
            try {
                ZipEntry zipEntry = null;
                int size;
                byte[] buffer = new byte[1024];

                // Entries are processed in archive order, and each is first resolved against the
                // target folder. An entry naming a path outside it throws, so the whole unzip
                // returns false, with earlier entries left on disk.
                while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                    File entryFile = resolveEntry(targetFolder, zipEntry.getName());
                    if (zipEntry.isDirectory()) {
                        ensureDir(targetFolder.getAbsolutePath(), zipEntry.getName());
                    }
                    else {
                        try {
                            // Parent folders of a file entry are created from its name, since an
                            // archive need not list directory entries before their files. Failures
                            // here are ignored and surface instead when the file is opened.
                            File entryPath = new File(zipEntry.getName());
                            if (entryPath.getParent() != null) {
                                ensureDir(targetFolder.getAbsolutePath(), entryPath.getParent());
                            }
                        } catch (Exception ignore) {
                        }

                        FileOutputStream fileout = new FileOutputStream(entryFile);
                        // This wrapper is not closed, because closing it would close the archive
                        // stream that later entries still need. read returns -1 at the end of the
                        // current entry.
                        BufferedInputStream bufferedInputStream = new BufferedInputStream(zipInputStream);
                        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileout);
                        try {
                            while ((size = bufferedInputStream.read(buffer, 0, 1024)) >= 0) {
                                bufferedOutputStream.write(buffer, 0, size);
                            }
                            zipInputStream.closeEntry();
                        } finally {
                            // Closing the buffered output flushes it and also closes the
                            // underlying file stream.
                            bufferedOutputStream.close();
                        }
                    }
                }
            } finally {
                zipInputStream.close();
            }
            return true;
        } catch (Exception e) {
            Log.e("Decompress", "unzip", e);
            return false;
        }
    }

    /**
     * Deletes only a regular file and ignores the outcome, so a leftover archive never turns a
     * successful install into a failure.
     */
    private void deleteFile(File file) {
        try {
            if (file.exists()) {
                if (file.isFile()) {
                    file.delete();
                }
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Canonical forms collapse '..' and symlinks. For example, target /t with entry '../x' gives
     * /x, which neither equals /t nor starts with '/t/', so it throws. The separator suffix stops
     * a sibling such as /t2 from passing the prefix test.
     */
    private File resolveEntry(File targetFolder, String entryName) throws IOException {
        File base = targetFolder.getCanonicalFile();
        File file = new File(base, entryName).getCanonicalFile();
        if (!file.equals(base) && !file.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Zip entry outside target folder: " + entryName);
        }
        return file;
    }

    /**
     * Creates dir under parentPath unless it is already a directory; the mkdirs result is ignored.
     */
    private void ensureDir(String parentPath, String dir) {
        File f = new File(parentPath, dir);
        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }
}
