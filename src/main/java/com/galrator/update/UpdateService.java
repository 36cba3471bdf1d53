/*
 * Runs an update check when started with ACTION_CHECK_UPDATE, handing the work to one
 * UpdateManager and forwarding each event to a callback that bound clients may set. Every event is
 * logged. The service stops itself once no update is returned, the patched Pack arrives or a
 * failure occurs.
 */
package com.galrator.update;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.galrator.utils.LogUtil;

public class UpdateService extends Service {

    public static final String ACTION_CHECK_UPDATE = "ACTION_CHECK_UPDATE";
    private UpdateManager mUpdateManager;
    /**
     * Set by a bound client through UpdateBinder.getService().setCallback; while it is null,
     * events are only logged.
     */
    private UpdateManager.Callback mCallback;

    @Override
    public void onCreate() {
        super.onCreate();
        mUpdateManager = new UpdateManager();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return new UpdateBinder();
    }

    public void setCallback(UpdateManager.Callback callback) {
        mCallback = callback;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CHECK_UPDATE.equals(intent.getAction())) {
            // Each start with this action calls sync again, which cancels a check still running on
            // the same manager.
            mUpdateManager.sync(new UpdateManager.Callback() {

                @Override
                public void onFetchUpdateInfo(@Nullable UpdateInfo updateInfo) {
                    if (mCallback != null) {
                        mCallback.onFetchUpdateInfo(updateInfo);
                    }
                    // A null result ends the flow, since update sends no further event after it.
                    if (updateInfo == null) {
                        stopSelf();
                    }
                    LogUtil.i("onFetchUpdateInfo:" + updateInfo);
                }

                @Override
                public void onPatchPack(@Nullable UpdateInfo updateInfo, @NonNull Pack pack) {
                    if (mCallback != null) {
                        mCallback.onPatchPack(updateInfo, pack);
                    }
                    LogUtil.i("onPatchPack:" + updateInfo + "   Pack:" + pack);
                    stopSelf();
                }

                @Override
                public void onDownloadProgress(long total, long current) {
                    if (mCallback != null) {
                        mCallback.onDownloadProgress(total, current);
                    }
                    // Progress events do not stop the service; only the final events do.
                    LogUtil.i("onDownloadProgress:" + current + "/" + total);
                }

                @Override
                public void onFailure(Exception e) {
                    if (mCallback != null) {
                        mCallback.onFailure(e);
                    }
                    LogUtil.i("onFailure:" + e);
                    stopSelf();
                }
            });
        }
        return super.onStartCommand(intent, flags, startId);
    }


    public class UpdateBinder extends Binder {
        /**
         * Hands bound clients the running service so that they can call setCallback.
         */
        public UpdateService getService() {
            return UpdateService.this;
        }
    }
}
