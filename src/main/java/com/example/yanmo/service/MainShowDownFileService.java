/*
 * Started service that fetches one cover image on a background thread through
 * DownloadFileService.save and then stops itself. A cover file that already exists locally is not
 * fetched again.
 */
package com.example.yanmo.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.alibaba.sdk.android.oss.OSS;
import com.example.yanmo.utils.OssClient;

import java.io.File;

/**
 * @description: 下载封面 fmurl 到 files/image/<最后一段>
 **/
public class MainShowDownFileService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String fmurl = intent.getExtras().getString("fmurl");
        OSS oss = OssClient.getOssClient(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Keeps only the last path segment, e.g. image/12_3.png is stored as
                // files/image/12_3.png.
                File file = new File(getFilesDir() + "/image", fmurl.substring(fmurl.lastIndexOf("/") + 1));
                try {
                    // Any existing file counts as already downloaded, whatever its size.
                    if (!file.exists()) {
                        DownloadFileService.save(oss, fmurl, file);
                    }
                } catch (Exception e) {
                    Log.e("MainShowDownFileService", "封面下载失败", e);
                }
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
