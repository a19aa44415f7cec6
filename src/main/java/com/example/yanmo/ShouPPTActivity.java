/*
 * Shows a set of locally stored page images one at a time in landscape, with a cover image and an
 * optional video. initView reads the filepath and fmpath extras, then setDownLoadFile indexes the
 * page files already stored under the app's files directory, setDownloadFM shows the cover from
 * files/image/, and getVideo reveals the play button when a matching video exists. Pages are
 * tracked in fileList and map, and the click handler moves the yema index through them.
 * getPPTFile, downloadOneFile and setFM fetch missing pages or covers through the OSS client
 * asynchronously and hand their results back on the UI thread.
 */
package com.example.yanmo;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.ListObjectsRequest;
import com.alibaba.sdk.android.oss.model.ListObjectsResult;
import com.alibaba.sdk.android.oss.model.OSSObjectSummary;
import com.example.yanmo.utils.OssClient;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class ShouPPTActivity extends AppCompatActivity implements View.OnClickListener {
/**
 * Absolute paths of every indexed page file; its size is the upper bound onClick uses for paging,
 * while the pages themselves are looked up through map.
 */
ArrayList<String> fileList=new ArrayList<>();
    VideoView core_video;
    ImageView imageView,iv_fengmian;
    MediaController mediaController;
    ImageView show_video1;
    VideoView show_video2,show_video3;
    TextView text_up,text_down;
    TextView show_cencel;
    LinearLayout linearLayout;
    /**
     * Index of the page on screen; it starts at 0, which is the page setDownLoadFile shows, and
     * onClick keeps it within 0 to fileList.size()-1.
     */
    int yema=0;
    /**
     * Maps a page number, taken as the part of a file name before its last underscore, to that
     * file's absolute path; e.g. .../lesson3/2_a.jpg is stored under key "2", and a later file
     * with the same number replaces the earlier one.
     */
    HashMap<String,String> map=new HashMap<>();
    /**
     * Only the last segment of this path is used, as the cover's file name under files/image/.
     */
    String fmpath;
    /**
     * The last segment of this path, cut at its last underscore, names both the local page folder
     * and the video; e.g. docs/lesson3_1.pdf gives lesson3.
     */
    String filePath;
    private Window window;
    File[] files;

    OSS oss;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_showppt);
        getSupportActionBar().hide();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        mediaController = new MediaController(this);
        // window and mediaController must be set before initView, which adds a flag to the window
        // and binds the controller to the video view.
        window = getWindow();
        initView();
    }

    public void initView() {
        // FLAG_SECURE keeps the pages and video out of screenshots and off non-secure displays.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        core_video=(VideoView)findViewById(R.id.core_video);
        // The controller and the view are linked both ways so that the on-screen controls drive
        // core_video.
        core_video.setMediaController(mediaController);
        mediaController.setMediaPlayer(core_video);
        show_video1=(ImageView) findViewById(R.id.shou_video1);
        show_video1.setBackgroundResource(R.drawable.videobtn);
        show_video1.setOnClickListener(this);
        show_cencel=findViewById(R.id.show_cencel);
        show_cencel.setOnClickListener(            new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        imageView=(ImageView)findViewById(R.id.show_image);


        iv_fengmian=(ImageView)findViewById(R.id.shou_fengmian);
        iv_fengmian.setOnClickListener(this);
        text_up=(TextView)findViewById(R.id.shou_up);
        text_up.setOnClickListener(this);
        text_down=(TextView)findViewById(R.id.shou_down);
        text_down.setOnClickListener(this);
        linearLayout=(LinearLayout)findViewById(R.id.showppt_rl);
        Bundle bundle = this.getIntent().getExtras();//得到传过来的bundle
      // Both extras must be present, because the methods below call lastIndexOf on filePath and
      // fmpath.
      filePath = (String)bundle.get("filepath");
//获得fmpath的值
        fmpath = (String)bundle.get("fmpath");
        // Only the download methods use the client; the three calls below read local storage only.
        oss= OssClient.getOssClient(this);
         setDownLoadFile();
         setDownloadFM();
         getVideo();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void setDownLoadFile(){
        // filePath needs an underscore after its last slash, otherwise substring throws.
        int i=filePath.lastIndexOf("/");
        int r=filePath.lastIndexOf("_");
        String path=filePath.substring(i+1,r);
        //查找文件夹中是否存在该文件夹
        File loadFile=new File(getFilesDir()+"/"+ path +"/");
        // When the folder is missing, only a toast is shown and fileList stays empty, so both
        // paging buttons leave yema at 0.
        if (!loadFile.exists()){
                Toast.makeText(ShouPPTActivity.this,"请先购买或预加载",Toast.LENGTH_SHORT).show();
        }else {
            // Only plain files are indexed, and their listing order doesn't matter because onClick
            // looks pages up by the number in their name.
            File[] files = loadFile.listFiles();
            if (files.length!=0){
                for (int a = 0; a <files.length ; a++) {
                    if (files[a].isFile()){
                        String tempname=files[a].getAbsolutePath();
                        fileList.add(tempname);
                        // Example: .../files/lesson3/2_a.jpg puts start3 at the slash before 2 and
                        // end at the underscore, so temp is "2".
                        int start3=tempname.lastIndexOf("/");
                        int end=tempname.lastIndexOf("_");
                        String temp=tempname.substring(start3+1,end);
                        map.put(temp,tempname);
                    }
                }
                // path1 is derived from filePath in the same way as path above, so it names the
                // same folder.
                int a=filePath.lastIndexOf("/");
                int b=filePath.lastIndexOf("_");
                String path1=filePath.substring(a+1,b);
                // Page "0" may still be downloading: then no page is shown yet.
                if (map.get("0")!=null){
                    // The segment taken from the map keeps its leading slash; the doubled
                    // separator is collapsed by File.
                    File tempFile=new File(getFilesDir()+"/"+path1+"/"+(map.get("0")).substring(map.get("0").lastIndexOf("/")));
                    Uri uri=Uri.fromFile(tempFile);
                    imageView.setImageURI(uri);
                }
            }
        }
    }
    public void setDownloadFM(){
    // Covers of every set share this one folder.
    String dir=getFilesDir()+"/image/";
    File tempFile=new File(dir);
        if (!tempFile.exists()){
            Toast.makeText(ShouPPTActivity.this,"封面文件不存在",Toast.LENGTH_SHORT).show();

        }else {
            int start=fmpath.lastIndexOf("/");
            // e.g. fmpath covers/lesson3.jpg gives .../files/image/lesson3.jpg.
            String tempFile2=dir+fmpath.substring(start+1);
            File file=new File(tempFile2);
            if (!file.exists()){
    Toast.makeText(ShouPPTActivity.this,"封面文件不存在",Toast.LENGTH_SHORT).show();
            }else {
                // Builds the same path as tempFile2 again before loading it into the cover view.
                int start2=fmpath.lastIndexOf("/");
                String tempFile3=dir+fmpath.substring(start2+1);
                File file2=new File(tempFile3);
                Uri uri2=Uri.fromFile(file2);
                iv_fengmian.setImageURI(uri2);
            }

        }
}


    public void getPPTFile(String url){
        int i=url.lastIndexOf("/");
        int r=url.lastIndexOf(".");
        // Here the folder name is cut at the last dot instead of the last underscore:
        // file/lesson3.pdf gives lesson3.
        String path=url.substring(i+1,r);
        //查找文件夹中是否存在该文件夹
        File loadFile=new File(getFilesDir()+"/"+ path +"/");
        // Only a missing folder triggers a remote listing; an existing folder, even an empty or
        // partial one, is indexed as it is.
        if (!loadFile.exists()){
            ListObjectsRequest listObjectsRequest = new ListObjectsRequest("lmc-yanmo");
//指定返回结果中Object key值包含的前缀。
            listObjectsRequest.setPrefix("file/"+path+"/");
//异步列举指定存储空间（bucket）内的Object。
            oss.asyncListObjects(listObjectsRequest, new OSSCompletedCallback<ListObjectsRequest, ListObjectsResult>() {
                @Override
                public void onSuccess(ListObjectsRequest request, ListObjectsResult result) {
                    // Each listed key gets its own asynchronous download, so the pages can arrive
                    // in any order.
                    for (OSSObjectSummary ossObjectSummary : result.getObjectSummaries()) {
                        Log.i("ListObjects", ossObjectSummary.getKey() + "+++++++++++" + ossObjectSummary.getStorageClass());

                        downloadOneFile(loadFile,ossObjectSummary.getKey());
                    }
                }

                @Override
                public void onFailure(ListObjectsRequest request, ClientException clientException, ServiceException serviceException) {
                    // Listing failures are only logged: nothing is shown to the user and no retry
                    // is made.
                    if (clientException != null) {
                        // 本地异常，如网络异常等。
                        clientException.printStackTrace();
                    }
                    if (serviceException != null) {
                        // 服务异常。
                        Log.e("ErrorCode", serviceException.getErrorCode());
                        Log.e("RequestId", serviceException.getRequestId());
                        Log.e("HostId", serviceException.getHostId());
                        Log.e("RawMessage", serviceException.getRawMessage());
                    }
                }
            });
        }else {
            //遍历出文件夹中的文件,并集合到集合当中
            File[] files = loadFile.listFiles();
            for (int a = 0; a <files.length ; a++) {
                if (files[a].isFile()){
                    String tempname=files[a].getAbsolutePath();
                    fileList.add(tempname);
                    int start3=tempname.lastIndexOf("/");
                    int end=tempname.lastIndexOf("_");
                   String temp=tempname.substring(start3+1,end);
                    map.put(temp,tempname);
                }
            }

        }
    }

    public void downloadOneFile(File dir,final String filename){
        //创建文件夹
        dir.mkdir();
        if (dir.exists()){
            GetObjectRequest get = new GetObjectRequest("meiyi-ym",filename);

            oss.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
                @Override
                public void onSuccess(final GetObjectRequest request, final GetObjectResult result) {


                    // 请求成功
                    Log.d("start", "开始读取");
                    FileOutputStream fout = null;
                    //将文件写入磁盘
                    long length = result.getContentLength();
                    // A zero or unknown length writes nothing and adds no page.
                    if (length > 0) {
                        // The whole object is buffered in memory at its declared length, cast to
                        // int.
                        byte[] buffer = new byte[(int) length];
                        int count = 0;
                        // read may return fewer bytes than asked for, so the loop keeps filling
                        // from offset count until length bytes arrive, the stream ends or a read
                        // fails.
                        while (count < length) {
                            try {
                                int read = result.getObjectContent().read(buffer, count, (int) length - count);
                                // 流已读完
                                if (read == -1) {
                                    break;
                                }
                                count += read;
                            } catch (Exception e) {
                                OSSLog.logInfo(e.toString());
                                break;
                            }
                        }
                        try {
                            int start=filename.lastIndexOf("/");
                            // The file keeps the last segment of the key, e.g.
                            // file/lesson3/2_a.jpg becomes <dir>/2_a.jpg, so its page number can
                            // still be parsed for the map.
                            String tempFile=dir.getAbsolutePath()+"/"+filename.substring(start+1);
                            fout = new FileOutputStream(tempFile);
                            fout.write(buffer);
                            fout.flush();
                            fout.close();
                            // Downloads finish on several worker threads: the page index is only
                            // changed on the UI thread, which also reads it.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    fileList.add(tempFile);
                                    int start3=tempFile.lastIndexOf("/");
                                    int end=tempFile.lastIndexOf("_");
                                    String temp=tempFile.substring(start3+1,end);
                                    map.put(temp,tempFile);
                                }
                            });
                        } catch (Exception e) {
                            OSSLog.logInfo(e.toString());
                        }
                    }
                }
                @Override
                public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
                    // On failure only a toast is shown; the page stays absent from fileList and
                    // map.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ShouPPTActivity.this,"下载图片失败",Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        }


    }
    public void setData(){
        //检查是否有数据
        if (fileList.size()!=0){
            for (int i = 0; i < fileList.size() ; i++) {
                int start=fileList.get(i).lastIndexOf("/");
                int end=fileList.get(i).lastIndexOf("_");
                String temp=fileList.get(i).substring(start+1,end);
                map.put(temp,fileList.get(i));

            }

            int i=filePath.lastIndexOf("/");
            // Here path is cut at the last dot, unlike setDownLoadFile, which cuts at the last
            // underscore.
            int r=filePath.lastIndexOf(".");
            String path=filePath.substring(i+1,r);
                File tempFile=new File(getFilesDir()+"/"+path+"/"+(map.get("0")).substring(map.get("0").lastIndexOf("/")));
                Uri uri=Uri.fromFile(tempFile);
                imageView.setImageURI(uri);

        }
    }
    public void setFM(String path){
        //检查是否存在该文件夹
        String dir=getFilesDir()+"/image/";
        File tempFile=new File(dir);
        if (!tempFile.exists()){
            //不存在，创建文件夹
tempFile.mkdir();
        }
        int start=path.lastIndexOf("/");
        String tempFile2=dir+path.substring(start+1);
        File file=new File(tempFile2);
        // An existing cover file is reused without comparing it with the remote copy.
        if (!file.exists()){

            GetObjectRequest get = new GetObjectRequest("meiyi-ym",path);

            oss.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
                @Override
                public void onSuccess(final GetObjectRequest request, final GetObjectResult result) {


                    // 请求成功
                    Log.d("start", "开始读取");
                    FileOutputStream fout = null;
                    //将文件写入磁盘
                    long length = result.getContentLength();
                    if (length > 0) {
                        byte[] buffer = new byte[(int) length];
                        int count = 0;
                        while (count < length) {
                            try {
                                int read = result.getObjectContent().read(buffer, count, (int) length - count);
                                // 流已读完
                                if (read == -1) {
                                    break;
                                }
                                count += read;
                            } catch (Exception e) {
                                OSSLog.logInfo(e.toString());
                                break;
                            }
                        }
                        try {
                            String dir= getFilesDir()+"/image/";
                            int start=path.lastIndexOf("/");
                            String tempFile=dir+path.substring(start+1);
                            System.out.println("+++++++++++++++封面图片地址:"+tempFile);
                            fout = new FileOutputStream(tempFile);
                            fout.write(buffer);
                            fout.flush();
                            fout.close();
                            // The bitmap is decoded on the callback thread, and only setting it is
                            // posted to the UI thread, because views may only be touched there.
                            Bitmap bitmap= BitmapFactory.decodeFile(tempFile);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    iv_fengmian.setImageBitmap(bitmap);
                                }
                            });

                        } catch (Exception e) {
                            OSSLog.logInfo(e.toString());
                        }
                    }
                }
                @Override
                public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ShouPPTActivity.this,"下载封面图片失败",Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        }else {
            // Same path as tempFile2, built again for display.
            dir= getFilesDir()+"/image/";
            int start2=path.lastIndexOf("/");
            String tempFile3=dir+path.substring(start2+1);
            File file2=new File(tempFile3);
            Uri uri2=Uri.fromFile(file2);
            iv_fengmian.setImageURI(uri2);
        }
    }
    /**
     * The play button shows only when this set's video, files/vedio/<path>_video.mp4, exists.
     */
    public void getVideo(){
        //根据文件路径，获得视频
        int i=filePath.lastIndexOf("/");
        int r=filePath.lastIndexOf("_");
        String path=filePath.substring(i+1,r);

        // The folder is spelled vedio here and in onClick, and both must match where the video is
        // stored.
        File videoFile=new File(this.getFilesDir()+"/vedio/"+path+"_video.mp4");
        if (videoFile.exists()){
            //视频文件存在,显示播放
        show_video1.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onClick(View view) {
       // The folder name is derived from filePath again on every click.
       int i=filePath.lastIndexOf("/");
       int r=filePath.lastIndexOf("_");
       String path=filePath.substring(i+1,r);
        switch (view.getId()){
            case R.id.shou_down:
                // Moving forward needs a next index below fileList.size(); e.g. with 5 pages yema
                // rises to 4, and after that a toast reports the last page.
                if (yema<fileList.size()-1){
                    yema++;
                        // The lookup goes by page number, not by list position, so the files are
                        // expected to be numbered 0 to size-1.
                        File tempFile=new File(getFilesDir()+"/"+path+"/"+(map.get(String.valueOf(yema))).substring(map.get(String.valueOf(yema)).lastIndexOf("/")));
                        Uri uri=Uri.fromFile(tempFile);
                        imageView.setImageURI(uri);

                }else {
                    Toast.makeText(ShouPPTActivity.this,"最后一页",Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.shou_up:
                // On the first page a back tap does nothing and shows no toast.
                if (yema>0){
                    yema--;
                        File tempFile=new File(getFilesDir()+"/"+path+"/"+(map.get(String.valueOf(yema))).substring(map.get(String.valueOf(yema)).lastIndexOf("/")));

                        Uri uri=Uri.fromFile(tempFile);
                        imageView.setImageURI(uri);

                }
                break;
            case R.id.shou_fengmian:
                // Tapping the cover switches from the video back to the page view without changing
                // yema.
                imageView.setVisibility(View.VISIBLE);
                core_video.setVisibility(View.INVISIBLE);
                break;
            case R.id.shou_video1:
                imageView.setVisibility(View.INVISIBLE);
                core_video.setVisibility(View.VISIBLE);
                // setVideoPath only loads the file; playback is then started through the media
                // controller.
                core_video.setVideoPath(getFilesDir() + "/vedio/" + path + "_video.mp4");//获取视频
                break;
        }
    }
}
