/*
 * Checks the server for an update, downloads its diff, rebuilds the full APK or JS bundle with
 * bspatch, checks the result's MD5, and records each stage in PreferenceHelpers so a later run can
 * resume. sync runs update on an AsyncTask worker thread and relays every event through
 * publishProgress to the caller's Callback on the UI thread. update calls onFetchUpdateInfo first,
 * even with null. It then calls either onPatchPack with the finished Pack or onFailure for any
 * exception, with onDownloadProgress calls in between while downloading.
 */
package com.galrator.update;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.galrator.App;
import com.galrator.Constants;
import com.galrator.utils.FileUtils;
import com.galrator.utils.Utility;
import com.galrator.utils.ZipUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Update Manager
 */
public class UpdateManager {

    /**
     * Preference file names for the in-progress Pack, one per update kind, so an APK record and a
     * bundle record never overwrite each other.
     */
    private static final String APK_PACK = "APK_PACK";
    private static final String BUNDLE_PACK = "BUNDLE_PACK";

    private static final String FILE_NAME_APK = "update.apk";
    private static final String FILE_NAME_APK_DIFF = "update.apk.diff";

    private static final String FILE_NAME_BUNDLE = "update.jsbundle";
    /**
     * 当前包已是 update.jsbundle 时合成到此文件，合成或校验失败时删掉的不是正在使用的包
     */
    private static final String FILE_NAME_BUNDLE_NEXT = "update.next.jsbundle";
    /**
     * 注意  这个必须和服务端搭配
     */
    private static final String FILE_NAME_BUNDLE_DIFF = "jsbundle.patch";

    /**
     * Download name of the bundle diff archive; unzipping it into the bundle directory yields
     * FILE_NAME_BUNDLE_DIFF.
     */
    private static final String FILE_NAME_BUNDLE_DIFF_ZIP = "update.bundle.diff.zip";


    public interface Callback {
        void onFetchUpdateInfo(@Nullable UpdateInfo updateInfo);

        void onPatchPack(@Nullable UpdateInfo updateInfo, @NonNull Pack pack);

        void onDownloadProgress(long total, long current);

        void onFailure(Exception e);
    }

    /**
     * 非线程安全，注意在UI线程中使用。
     */
    private AsyncTask<Void, Object, Void> asyncTask;

    public void sync(final Callback callback) {
        // A new sync cancels the running task with interruption; a cancelled AsyncTask no longer
        // delivers publishProgress, so the old callback stops receiving events.
        if (asyncTask != null && !asyncTask.isCancelled()) {
            asyncTask.cancel(true);
        }
        asyncTask = new AsyncTask<Void, Object, Void>() {
            // Event codes sent as the first element of each publishProgress array and read back in
            // onProgressUpdate.
            final int WHAT_ON_FETCH_UPDATE_INFO = 1;
            final int WHAT_ON_PATCH_PACK = 2;
            final int WHAT_ON_DOWNLOAD_PROGRESS = 3;
            final int WHAT_ON_FAILURE = 4;

            @Override
            protected Void doInBackground(Void... voids) {
                // Runs on the worker thread; each event is packed with its arguments into an
                // Object array, with long values autoboxed to Long.
                update(new Callback() {

                    @Override
                    public void onFetchUpdateInfo(@Nullable UpdateInfo updateInfo) {
                        publishProgress(WHAT_ON_FETCH_UPDATE_INFO, updateInfo);
                    }

                    @Override
                    public void onPatchPack(@Nullable UpdateInfo updateInfo, @NonNull Pack pack) {
                        publishProgress(WHAT_ON_PATCH_PACK, updateInfo, pack);
                    }

                    @Override
                    public void onDownloadProgress(long total, long current) {
                        publishProgress(WHAT_ON_DOWNLOAD_PROGRESS, total, current);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        publishProgress(WHAT_ON_FAILURE, e);
                    }
                });
                return null;
            }

            @Override
            protected void onProgressUpdate(Object... values) {
                if (callback != null) {
                    // The casts mirror the packing in doInBackground: the Integer code and the
                    // Long values unbox back to int and long.
                    int what = (int) values[0];
                    switch (what) {
                        case WHAT_ON_FETCH_UPDATE_INFO:
                            callback.onFetchUpdateInfo((UpdateInfo) values[1]);
                            break;
                        case WHAT_ON_PATCH_PACK:
                            callback.onPatchPack((UpdateInfo) values[1], (Pack) values[2]);
                            break;
                        case WHAT_ON_DOWNLOAD_PROGRESS:
                            callback.onDownloadProgress((long) values[1], (long) values[2]);
                            break;
                        case WHAT_ON_FAILURE:
                            callback.onFailure((Exception) values[1]);
                            break;
                    }
                }
            }
        };
        asyncTask.execute();
    }

    private void update(@NonNull final Callback callback) {
        try {
            Application application = App.getInstance();
            UpdateInfo updateInfo = fetchUpdateInfo();
            callback.onFetchUpdateInfo(updateInfo);
            if (updateInfo != null) {
                String key = updateInfo.isUpdateApk() ? APK_PACK : BUNDLE_PACK;
                Pack pack = PreferenceHelpers.getPack(application, key, updateInfo.versionCode);
                // The download is skipped when a record for this exact version exists and its file
                // is still present. Example: after version 12 is patched, the record holds isDiff
                // false and the patched path, so a second sync of 12 neither downloads nor patches
                // and passes that Pack straight to onPatchPack.
                if (pack == null || !new File(pack.filePath).exists()) {
                    File file = new File(getExternalCacheDir(), updateInfo.isUpdateApk() ? FILE_NAME_APK_DIFF : FILE_NAME_BUNDLE_DIFF_ZIP);
                    file = download(updateInfo.diffFilePath, file, new OnDownloadProgressListener() {
                        @Override
                        public void onProgress(long total, long current) {
                            callback.onDownloadProgress(total, current);
                        }
                    });
                    pack = new Pack();
                    pack.isDiff = true;
                    pack.filePath = file.getAbsolutePath();
                    pack.versionCode = updateInfo.versionCode;
                    // Saved before patching, so a run cut short after downloading resumes from the
                    // stored diff instead of fetching it again.
                    PreferenceHelpers.savePack(application, key, pack);
                }
                if (pack.isDiff) {
                    pack = patchPack(pack, updateInfo.isUpdateApk(), updateInfo.fileMd5);
                }
                callback.onPatchPack(updateInfo, pack);
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.onFailure(e);
        }
    }

    private UpdateInfo fetchUpdateInfo() throws IOException, JSONException {
        int versionCode = Utility.getApkVersionCode(App.getInstance());
        int bundleVersionCode = Utility.getBundleVersionCode(App.getInstance());
        // With APK version 12 and bundle version 3, the query ends in
        // versionCode=12&bundleVersionCode=3; appId comes from Constants.
        String url = String.format(Constants.UPDATE_INFO + "?appId=%s&versionCode=%d&bundleVersionCode=%d",
                Constants.UPDATE_APPID, versionCode, bundleVersionCode);
        Request request = new Request.Builder().url(url).build();
        Response response = getOkHttpClient().newCall(request).execute();
        JSONObject json = new JSONObject(response.body().string());
        UpdateInfo updateInfo = null;
        // Any code other than 1 yields null, which update reports through onFetchUpdateInfo before
        // stopping.
        if (json.getInt("code") == 1) {
            updateInfo = UpdateInfo.parseFromJSON(json.getJSONObject("data"));
        }
        return updateInfo;
    }

    private File download(@NonNull String filePath, @NonNull File targetFile, @NonNull OnDownloadProgressListener listener) throws IOException {
        Request request = new Request.Builder().url(filePath).build();
        Response response = getOkHttpClient().newCall(request).execute();
        // A non-2xx response is closed and turned into an IOException, which update passes to
        // onFailure.
        if (response.isSuccessful()) {
            InputStream inputStream = response.body().byteStream();
            // OkHttp reports -1 when the length is unknown, and that value reaches the listener as
            // total.
            long total = response.body().contentLength();
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(targetFile);
                byte[] buff = new byte[10240];
                int len = -1;
                long current = 0L;
                while ((len = inputStream.read(buff)) != -1) {
                    out.write(buff, 0, len);
                    current += len;
                    // Progress is reported after every chunk of up to 10240 bytes; for a
                    // 25000-byte body read in full chunks, the calls carry 10240, 20480 and 25000.
                    listener.onProgress(total, current);
                }
                out.close();
                inputStream.close();
            } finally {
                ZipUtil.closeQuietly(out, inputStream);
            }
            return targetFile;
        } else {
            response.close();
            throw new IOException("Not Found 404," + filePath);
        }
    }

    /**
     * 用差分文件合成新文件并校验md5
     *
     * @param updateApk  true 为 APK 更新，否则为 js 包更新
     * @param newFileMd5 合成后文件的md5
     */
    private Pack patchPack(Pack pack, boolean updateApk, String newFileMd5) throws IOException {
        // Turns a diff Pack into a full-file Pack in place, or throws IOException so that update
        // reports onFailure. For an APK, the base is the installed APK and the output is
        // update.apk in the external cache.
        String oldFilePath = null;
        String newFilePath = null;
        String diffFilePath = null;

        boolean success = false;
        if (updateApk) {
            oldFilePath = getCurrentApkFilePath();
            newFilePath = new File(getExternalCacheDir(), FILE_NAME_APK).getAbsolutePath();
            diffFilePath = pack.filePath;
            success = FileUtils.bspatch(oldFilePath, newFilePath, diffFilePath);
        } else {
            File diffZipFile = new File(pack.filePath);
            // Deleting the archive after unzipping means a later run finds the recorded path
            // missing and downloads again.
            ZipUtil.unzip(diffZipFile, getBundleDir());//解压后在 getBundleDir() 中得到 jsbundle.patch
            diffZipFile.delete();
            // With no bundle record, this first copies the default bundle out of assets, so the
            // first patch applies to that copy.
            oldFilePath = getCurrentBundleFilePath();
            newFilePath = new File(getBundleDir(), FILE_NAME_BUNDLE).getAbsolutePath();
            // Patching must not write over its own input, so outputs alternate: the default bundle
            // patches into update.jsbundle, that file into update.next.jsbundle, and that one back
            // into update.jsbundle.
            if (newFilePath.equals(oldFilePath)) {
                newFilePath = new File(getBundleDir(), FILE_NAME_BUNDLE_NEXT).getAbsolutePath();
            }
            diffFilePath = new File(getBundleDir(), FILE_NAME_BUNDLE_DIFF).getAbsolutePath();
            success = FileUtils.bspatch(oldFilePath, newFilePath, diffFilePath);
        }
        if (success) {
            // 增加md5比对
            if (newFileMd5 != null && newFileMd5.equals(FileUtils.fileMD5(new File(newFilePath)))) {
                pack.filePath = newFilePath;
                pack.isDiff = false;
                // Stored with isDiff false so that a later sync of the same version skips both
                // download and patch.
                PreferenceHelpers.savePack(App.getInstance(), updateApk ? APK_PACK : BUNDLE_PACK, pack);
                // An APK update drops the JS bundle record; a bundle update makes the patched file
                // the current bundle and the base for the next diff.
                if (updateApk) {
                    PreferenceHelpers.clearJSBundlePack(App.getInstance());
                } else {
                    PreferenceHelpers.setJSBundlePack(App.getInstance(), pack);
                }
            } else {
                // On a mismatch, the diff and the bad output are deleted; the stored record still
                // says isDiff, but its file is gone, so the next run downloads again.
                File diffFile = new File(diffFilePath);
                if (diffFile.exists()) {
                    diffFile.delete();
                }
                File newFile = new File(newFilePath);
                StringBuilder errorMsg = new StringBuilder("md5比对失败：");
                errorMsg.append("\noldFilePath:" + oldFilePath);
                errorMsg.append(" md5:" + newFileMd5);
                errorMsg.append("\nnewFilePath:" + newFilePath);
                // Hashed before the delete below, while the output file still exists.
                errorMsg.append(" md5:" + FileUtils.fileMD5(newFile));
                if (newFile.exists()) {
                    newFile.delete();
                }
                throw new IOException(errorMsg.toString());
            }
        } else {
            // On bspatch failure only the diff is removed, which likewise forces a fresh download
            // next time.
            File diffFile = new File(diffFilePath);
            if (diffFile.exists()) {
                diffFile.delete();
            }
            String errorMsg = "bspatch 失败：";
            errorMsg += "\noldFilePath:" + oldFilePath;
            errorMsg += "\nnewFilePath:" + newFilePath;
            errorMsg += "\ndiffFilePath:" + diffFilePath;
            throw new IOException(errorMsg);
        }
        return pack;
    }

    private interface OnDownloadProgressListener {
        void onProgress(long total, long current);
    }

    private OkHttpClient okHttpClient;

    private OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            // Created once and reused; the 3-second connect timeout applies to every call, while
            // the 30-minute read timeout leaves room for long downloads.
            okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(3, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.MINUTES)
                    .build();
        }
        return okHttpClient;
    }

    private File getExternalCacheDir() {
        return App.getInstance().getExternalCacheDir();
    }

    private File getBundleDir() {
        return App.getInstance().getDir(Constants.BUNDLE_DIR, Context.MODE_PRIVATE);
    }

    private String getCurrentApkFilePath() {
        return App.getInstance().getApplicationInfo().sourceDir;
    }

    /**
     * Returns the recorded bundle path; with no record, it copies the default bundle from assets
     * into the bundle directory and records it with version code 1 before returning its path.
     */
    private String getCurrentBundleFilePath() throws IOException {
        Application application = App.getInstance();
        Pack p = PreferenceHelpers.getJSBundlePack(application);
        if (p == null) {
            InputStream is = application.getAssets().open(Constants.DEFAULT_BUNDLE_NAME);
            File out = new File(getBundleDir(), Constants.DEFAULT_BUNDLE_NAME);
            FileUtils.copy(is, out);
            p = new Pack();
            p.filePath = out.getAbsolutePath();
            PreferenceHelpers.setJSBundlePack(application, p);
        }
        return p.filePath;
    }
}
