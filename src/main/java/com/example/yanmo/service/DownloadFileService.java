/*
 * Started service that, on a background thread, downloads a purchased courseware's page images and
 * then its optional video from the OSS bucket, and stops itself when done. The courseware id is
 * cut from the filepath extra, and each object under file/<id>/ is saved under its last path
 * segment. The static save helper is also used by MainShowDownFileService for covers.
 */
package com.example.yanmo.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.ListObjectsRequest;
import com.alibaba.sdk.android.oss.model.OSSObjectSummary;
import com.example.yanmo.utils.OssClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * @description: 下载已购课件：file/<id>/ 下的每页图片存到 files/<id>/，有视频时存到 files/vedio/
 **/
public class DownloadFileService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //课件编号：filepath 最后一个"/"与最后一个"_"之间的部分
        String filepath = intent.getExtras().getString("filepath");
        // For file/12_Title.pdf, the last "/" is at index 4 and the last "_" at index 7, so the id
        // is 12; a path with no "_" makes lastIndexOf return -1 and substring throw.
        String id = filepath.substring(filepath.lastIndexOf("/") + 1, filepath.lastIndexOf("_"));
        OSS oss = OssClient.getOssClient(this);
        // Network calls must stay off the main thread, so onStartCommand only starts the thread
        // and returns.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ListObjectsRequest list = new ListObjectsRequest("meiyi-ym");
                    list.setPrefix("file/" + id + "/");
                    for (OSSObjectSummary summary : oss.listObjects(list).getObjectSummaries()) {
                        String key = summary.getKey();
                        save(oss, key, new File(getFilesDir() + "/" + id, key.substring(key.lastIndexOf("/") + 1)));
                    }
                } catch (Exception e) {
                    Log.e("DownloadFileService", "课件下载失败", e);
                }
                // A separate try, so a missing video only logs that there is none and does not
                // touch the pages already saved.
                try {
                    save(oss, "vedio/" + id + "_video.mp4", new File(getFilesDir() + "/vedio", id + "_video.mp4"));
                } catch (Exception e) {
                    Log.d("DownloadFileService", "该课件没有视频");
                }
                // stopSelf with a start id stops the service only if no newer start request has
                // arrived, so overlapping downloads do not cut each other short.
                stopSelf(startId);
            }
        }).start();
        // If the process is killed, the download is not restarted.
        return START_NOT_STICKY;
    }

    //下载一个对象保存到文件
    static void save(OSS oss, String key, File file) throws Exception {
        GetObjectResult result = oss.getObject(new GetObjectRequest("meiyi-ym", key));
        // Creates the target directory on first use; FileOutputStream overwrites any file already
        // there.
        file.getParentFile().mkdirs();
        // Both streams are closed even when a read fails, though a partly written file can remain
        // on disk.
        try (InputStream in = result.getObjectContent(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
