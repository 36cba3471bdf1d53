/*
 * Splash screen that binds UpdateService, registers an update callback on it and then asks it to
 * check for updates. The callback drives the screen. Missing update info, a non-APK pack or a
 * failure ends the splash. An APK pack shows an install button, plus a skip button unless the
 * update is forced. Ending the splash calls the owner's OnInitializeListener at most once, and the
 * install button carries the downloaded APK file as its tag.
 */
package com.galrator;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.galrator.update.Pack;
import com.galrator.update.UpdateInfo;
import com.galrator.update.UpdateManager;
import com.galrator.update.UpdateService;
import com.galrator.utils.Utility;

import java.io.File;

/**
 * Description: 启动界面
 */

public class SplashFragment extends Fragment implements View.OnClickListener {
    TextView labelText;
    Button installButton,skipButton;
    OnInitializeListener initializeListener;
    /**
     * Guards finishSplash, so the listener fires at most once even when several callbacks try to
     * end the splash.
     */
    boolean initialized = false;

    public void setOnInitializeListener(OnInitializeListener initializeListener) {
        this.initializeListener = initializeListener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_splash, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        labelText = view.findViewById(R.id.label_text);
        installButton = view.findViewById(R.id.install_button);
        skipButton = view.findViewById(R.id.skip_button);

        installButton.setOnClickListener(this);
        skipButton.setOnClickListener(this);

        // bind the UpdateService
        getActivity().bindService(new Intent(getActivity(), UpdateService.class), serviceConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.install_button:
                // The tag is the APK File stored in onPatchPack.
                Utility.installApk(getActivity(), (File) v.getTag());
                break;
            case R.id.skip_button:
                finishSplash();
                break;

        }
    }

    void finishSplash() {
        if (!initialized) {
            initialized = true;
            // With no listener set, the finish is recorded but nothing starts; MainActivity sets
            // the listener right after adding the fragment.
            if (initializeListener != null) {
                initializeListener.onInitializeFinish();
            }
        }
    }

    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast relies on the service returning an UpdateService.UpdateBinder from its
            // bind.
            UpdateService.UpdateBinder binder = (UpdateService.UpdateBinder) service;
            if (binder != null) {
                binder.getService().setCallback(new UpdateManager.Callback() {
                    @Override
                    public void onFetchUpdateInfo(@Nullable UpdateInfo updateInfo) {
                        // Non-null info means an update is in progress, so a fixed message
                        // replaces the label; null means there is nothing to update.
                        if (updateInfo != null) {
                            labelText.setText("\u6b63\u5728\u66f4\u65b0\uff0c\u8bf7\u7a0d\u7b49");
                        } else {
                            finishSplash();
                        }
                    }

                    @Override
                    public void onPatchPack(@Nullable UpdateInfo updateInfo, @NonNull Pack pack) {
                        // Only an APK pack keeps the splash up; any other pack ends it so React
                        // can load.
                        if (updateInfo.isUpdateApk()) {
                            installButton.setTag(new File(pack.filePath));
                            installButton.setVisibility(View.VISIBLE);
                            // A forced update hides skip, which leaves install as the only way
                            // forward.
                            skipButton.setVisibility(updateInfo.isForcedUpdate
                                    ? View.GONE : View.VISIBLE);

                            if (updateInfo.isForcedUpdate)
                                labelText.setText("\u65b0\u7248\u672c\u5df2\u51c6\u5907\u5c31\u7eea\uff0c\u5f3a\u5236\u66f4\u65b0");
                            else
                                labelText.setText("\u65b0\u7248\u672c\u5df2\u51c6\u5907\u5c31\u7eea");
                        } else {
                            finishSplash();
                        }
                    }

                    @Override
                    public void onDownloadProgress(long total, long current) {
                        // Percent from byte counts: current 512 of total 2048 gives 0.25 * 100 =
                        // 25; the float cast prevents integer division from yielding 0.
                        labelText.setText("\u6b63\u5728\u66f4\u65b0\uff0c\u8bf7\u7a0d\u7b49" + (int) (((float) current) / total * 100) + "%");
                    }

                    @Override
                    public void onFailure(Exception e) {
                        finishSplash();
                    }
                });

                // check update
                Intent intent = new Intent(getActivity(), UpdateService.class);
                // The callback is set before the check starts, so no result can arrive without a
                // receiver.
                intent.setAction(UpdateService.ACTION_CHECK_UPDATE);
                getActivity().startService(intent);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // do nothing.
        }
    };

    @Override
    public void onDestroy() {
        // Releases the binding made in onViewCreated.
        getActivity().unbindService(serviceConnection);
        super.onDestroy();
    }

    public interface OnInitializeListener{
        void onInitializeFinish();
    }
}
