/*
 * Feeds a RecyclerView of course rows, each built from a map holding a "user" entry and a
 * "courseware" entry, and on a cover tap opens DetailActivity for a logged-in user. Binding
 * converts both entries through JsonUtil, fills name, price and an intro cut from kjurl, and looks
 * for the cover under filesDir/image/, named by the last segment of fmurl. A missing cover is
 * handed to MainShowDownFileService, while startRefreshLoop polls on the shared handler until the
 * file appears. The image view's tag ties each poll to the bind that started it. The get methods
 * fetch objects from the OSS bucket "meiyi-ym" into that same folder, using names derived from the
 * same fmurl.
 */
package com.example.yanmo.adapter;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.example.yanmo.DetailActivity;
import com.example.yanmo.R;
import com.example.yanmo.pojo.Courseware;
import com.example.yanmo.pojo.User;
import com.example.yanmo.service.MainShowDownFileService;
import com.example.yanmo.utils.ActivityCollector;
import com.example.yanmo.utils.JsonUtil;
import com.example.yanmo.utils.OssClient;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.ViewHolder> {

    /**
     * Rows shown, one per position. The entries are typed with User and Courseware keys, but they
     * are read by the string keys "user" and "courseware". The constructor copies the given list's
     * elements, while addHeaderItem swaps in the caller's own list.
     */
    private ArrayList<LinkedTreeMap<User,Courseware>> arrayList= new ArrayList<>();
    private final String TAG = "RecyclerAdapter";



    /**
     * 4.创建自定义类 必须继承 RecyclerView.ViewHolder
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView textView;
        TextView tv_price;//价格
        TextView tv_jianjie;//课件简介

        public ViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.item_image);
            textView = (TextView) itemView.findViewById(R.id.item_text);
            tv_price=(TextView)itemView.findViewById(R.id.item_price);
            tv_jianjie=(TextView)itemView.findViewById(R.id.item_jianjie);
        }
    }

    /**
     * 2.初始化构造函数
     */
    public RecyclerAdapter(ArrayList<LinkedTreeMap<User,Courseware>> list) {
        // Copies the elements, so later changes to the caller's list do not reach the adapter
        // until addHeaderItem hands a list over.
        this.arrayList.addAll(list);
    }

    /**
     * 3.创建holder
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 1.加载 xml
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_item, parent, false);
        // 2.实例化Viewholer
        return new ViewHolder(view);
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the adapter, so every
     * refresh runnable runs there. All bound rows share this one handler.
     */
    Handler handler = new Handler();
    private boolean isRefreshing = false;
    /**
     * Checks every 2000 ms for the cached cover and reposts itself until the file exists, then
     * shows it and stops. It also stops once the holder is bound again, to this or another row;
     * while the holder keeps the row and the file never arrives, it never stops.
     */
    private void startRefreshLoop(final RecyclerAdapter.ViewHolder holder,final HashMap courMap) {

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Identity check against the tag set in onBindViewHolder. A later bind puts its
                // own map in the tag, so this run ends without touching the view.
                if (holder.imageView.getTag() != courMap) {
                    return;
                }
                //在这里执行任务
                String fileName = null;
                // The path is recomputed from fmurl by the same rule as onBindViewHolder, so both
                // look for the same file.
                String temp_path = holder.itemView.getContext().getFilesDir() + "/image/";
                int i = courMap.get("fmurl").toString().lastIndexOf("/");
                fileName = temp_path + courMap.get("fmurl").toString().substring(i + 1);
                //创建文件
                File fmFile = new File(fileName);
                if (!fmFile.exists()){
                    // Posts a fresh 2000 ms check instead of waiting in place, so the thread is
                    // never held between checks.
                    startRefreshLoop(holder, courMap);
                } else  {
                    Uri uri = Uri.fromFile(fmFile);
                    // Nothing more is posted after this, which ends the loop for this bind.
                    holder.imageView.setImageURI(uri);
                }
            }
        }, 2000);
    }

    /**
     * 5.绑定；数据
     */
    @Override
    public void onBindViewHolder(RecyclerAdapter.ViewHolder holder, int position) {
        // The entries are generic maps. A round trip through JSON turns "user" into a User and
        // "courseware" into a HashMap keyed by field name.
        String tojson = JsonUtil.toJson(arrayList.get(position).get("user"));
        User user = JsonUtil.fromJson(tojson, User.class);
        String json = JsonUtil.toJson(arrayList.get(position).get("courseware"));
        final HashMap courMap = JsonUtil.getCour(json);
        holder.textView.setText(user.getName());
        // Double quotes are stripped from the price text, so a value stored with quotes around 30
        // shows as 30.
        holder.tv_price.setText(""+courMap.get("price").toString().replace("\"",""));
        // Shows the part of kjurl between its last "_" and its last ".". For example,
        // "x/7_intro.pdf" gives "intro". kjurl needs a "." after its last "_", or substring
        // throws.
        holder.tv_jianjie.setText(courMap.get("kjurl").toString().substring(courMap.get("kjurl").toString().lastIndexOf("_")+1,courMap.get("kjurl").toString().lastIndexOf(".")));

        String fileName = null;
        String temp_path = holder.itemView.getContext().getFilesDir() + "/image/";//图片地址
        //截取图片名称
        int i = courMap.get("fmurl").toString().lastIndexOf("/");
        // For fmurl "image/12_cover.jpg", i is 5 and the file is <filesDir>/image/12_cover.jpg.
        fileName = temp_path + courMap.get("fmurl").toString().substring(i + 1);
        //创建文件
        File fmFile = new File(fileName);
        // When the cover is missing, the download is left to MainShowDownFileService. The refresh
        // loop below shows the file once it lands; until then a recycled row shows no cover.
        if (!fmFile.exists()){
            // The service gets the remote key, not the local path, under the extra "fmurl".
            Intent intent = new Intent(holder.itemView.getContext(), MainShowDownFileService.class);
            Bundle bundle = new Bundle();
            bundle.putString("fmurl", courMap.get("fmurl").toString());
            intent.putExtras(bundle);
            holder.itemView.getContext().startService(intent);
            // Clears any cover left from the row this holder showed before.
            holder.imageView.setImageURI(null);
        } else  {
            Uri uri = Uri.fromFile(fmFile);
            holder.imageView.setImageURI(uri);
        }
        // Runs whether or not the cover existed. The tag names the row this holder shows now, so
        // a loop of an earlier bind of the holder ends instead of showing its row's cover here.
        holder.imageView.setTag(courMap);
        // The loop starts even when the file already exists. Its first check, after 2000 ms, then
        // sets the same URI again and stops.
        startRefreshLoop(holder,courMap);

        //设置点击事件
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //同时把与开发数据无关的resource数据也弄过来
                getYG(courMap.get("fmurl").toString(), holder);
                // When its file is missing, getZY sleeps 2 s on this click thread, so the detail
                // screen opens only after that delay.
                getZY(courMap.get("fmurl").toString(), holder);

                Intent intent = new Intent(v.getContext(), DetailActivity.class);
                intent.putExtra("user", new Gson().toJson(user));

                List<HashMap> arrCour = new ArrayList<>();
                arrCour.add(courMap);
                // The "courmap" extra is a one-element list wrapping a one-element list that holds
                // this row's map.
                ArrayList arrcour = new ArrayList<>();
                arrcour.add(arrCour);

                intent.putParcelableArrayListExtra("courmap", arrcour);
                // A null getUser() means no login. Only the toast shows and DetailActivity is
                // not started.
                if (ActivityCollector.getInstance().getUser() == null) {
                    Toast.makeText(v.getContext(), "暂未登录，请前往登录！", Toast.LENGTH_SHORT).show();
                } else {
                    v.getContext().startActivity(intent);
                }
            }
        });
    }

    /**
     * 返回数据的个数
     *
     * @return
     */
    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    /**
     * 将新请求的数据添加进去
     * @param arrayList
     */
    public void addHeaderItem(ArrayList<LinkedTreeMap<User,Courseware>> arrayList){
        // Keeps the caller's list itself, not a copy, and redraws every row. Nothing is prepended
        // despite the name.
        this.arrayList = arrayList;
        notifyDataSetChanged();
    }
    /**
     * 显示图片
     * 然后把它保存到本地
     *
     * @param path
     * @param holder
     */
    public void getFM(String path, final RecyclerAdapter.ViewHolder holder) {
        // Fetches one cover by its remote key, path, and stores it under the last segment of that
        // key.
        OSS oss = OssClient.getOssClient(holder.itemView.getContext());


        String fileName = null;
        // 要保存的文件存到哪里
        String temp_path = holder.itemView.getContext().getFilesDir() + "/image/";
        //创建文件夹
        File tempRootFolder = new File(temp_path);
        if (!tempRootFolder.exists()) {
            // mkdir creates only this last folder. getFilesDir already exists.
            tempRootFolder.mkdir();
        }
        //截取图片名称
        int i = path.lastIndexOf("/");
        fileName = temp_path + path.substring(i + 1);
        //创建文件
        final File file = new File(fileName);

        // An existing file counts as complete and is never fetched again.
        if (!file.exists()) {
            GetObjectRequest get = new GetObjectRequest("meiyi-ym", path);
            // The request runs asynchronously, so getFM continues before any bytes arrive.
            oss.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
                @Override
                public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                    Log.d("start","开始读取");
                    long length = result.getContentLength();
                    // A content length of 0 or below writes nothing and leaves the file missing.
                    if (length > 0) {
                        // The whole object is held in memory, sized by the reported content
                        // length.
                        byte[] buffer = new byte[(int) length];
                        int readCount = 0;
                        // A read may return fewer bytes than asked, so readCount advances until it
                        // reaches length. For example, 5000 bytes may arrive as 4096 and then 904.
                        while (readCount < length) {
                            try {
                                //这段代码也可能读取不到资源
                                int read = result.getObjectContent().read(buffer, readCount, (int) length - readCount);
                                // A stream that ends or fails early writes no file, so the file is
                                // asked for again.
                                if (read == -1) {
                                    return;
                                }
                                readCount += read;
                            } catch (Exception e) {
                                OSSLog.logInfo(e.toString());
                                return;
                            }

                        }
                        try {

                            String fileName = null;
                            String temp_path = holder.itemView.getContext().getFilesDir() + "/image/";
                            //截取图片名称
                            int i = path.lastIndexOf("/");
                            // Same naming rule as the outer method, recomputed inside the
                            // callback.
                            fileName = temp_path + path.substring(i + 1);
                            //打印日志
                            System.out.println("+++++++++++++++封面图片地址:" + fileName);

                            // Writing starts only after the whole body is in the buffer.
                            FileOutputStream fout = new FileOutputStream(fileName);

                            fout.write(buffer);
                            fout.flush();
                            fout.close();
                        } catch (Exception e) {
                            OSSLog.logInfo(e.toString());
                        }
                    }
                }

                @Override
                public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
                }


            });
            try {
                //一般1秒=1000毫秒，这里设置为2秒
                Thread.sleep(2 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /*
     * 保存【课件简介】到本地
     *
     * */
    public void getYG(String path, final RecyclerAdapter.ViewHolder holder) {
        //获取以"/"分隔符分割的最后一个子字符串 （获取课件id）
        int i = path.lastIndexOf("/");
        // The name is the text between the last "/" and the last "_". For "image/12_cover.jpg", i
        // is 5, r is 8 and onstr is "12". The last "_" must come after the last "/", or substring
        // throws.
        int r = path.lastIndexOf("_");
        String onstr = path.substring(i + 1, r);

        // The image folder is not created here. If it is absent, the later FileOutputStream throws
        // and the catch only logs.
        File file = new File(holder.itemView.getContext().getFilesDir() + "/image/" + onstr + "_yugao");
        if (!file.exists()) {
            OSS oss = OssClient.getOssClient(holder.itemView.getContext());
            // The remote key always uses the "image/" prefix plus onstr, whatever folder fmurl
            // itself names.
            GetObjectRequest get = new GetObjectRequest("meiyi-ym", "image/" + onstr + "_yugao");
            oss.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
                @Override
                public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                    long length = result.getContentLength();
                    if (length > 0) {
                        byte[] buffer = new byte[(int) length];
                        int readCount = 0;
                        while (readCount < length) {
                            try {
                                //这段代码也可能读取不到资源
                                int read = result.getObjectContent().read(buffer, readCount, (int) length - readCount);
                                // A stream that ends or fails early writes no file, so the file is
                                // asked for again.
                                if (read == -1) {
                                    return;
                                }
                                readCount += read;
                            } catch (Exception e) {
                                OSSLog.logInfo(e.toString());
                                return;
                            }
                        }
                        try {
                            String fileName = null;
                            String temp_path = holder.itemView.getContext().getFilesDir() + "/image/";
                            //截取图片名称
                            int i = path.lastIndexOf("/");
                            int r = path.lastIndexOf("_");
                            // Rebuilds the same local name as the outer check, for example
                            // 12_yugao.
                            fileName = temp_path + path.substring(i + 1, r) + "_yugao";

                            FileOutputStream fout = new FileOutputStream(fileName);
                            fout.write(buffer);
                            fout.flush();
                            fout.close();
                        } catch (Exception e) {
                            OSSLog.logInfo(e.toString());
                        }
                    }
                }

                @Override
                public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
                    // Logs only the local path that stays missing. A later tap asks again.
                    Log.d("RecyclerAdapter", "下载封面图片失败:" + file.getPath());
                }

            });
        }
    }
    /*
     * 保存【另附作业】到本地
     *
     * */
    public void getZY(String path, final RecyclerAdapter.ViewHolder holder) {
        //获取以"/"分隔符分割的最后一个子字符串 （获取课件id）
        int i = path.lastIndexOf("/");
        int r = path.lastIndexOf("_");
        // Same name rule as getYG, with the suffix "_zuoye". For "image/12_cover.jpg" this gives
        // 12_zuoye.
        String onstr = path.substring(i + 1, r);
        File file = new File(holder.itemView.getContext().getFilesDir() + "/image/" + onstr + "_zuoye");
        if (!file.exists()) {
            OSS oss = OssClient.getOssClient(holder.itemView.getContext());
            // Unlike getYG, this method follows the request with a 2 s sleep below.
            GetObjectRequest get = new GetObjectRequest("meiyi-ym", "image/" + onstr + "_zuoye");
            oss.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
                @Override
                public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                    long length = result.getContentLength();
                    if (length > 0) {
                        byte[] buffer = new byte[(int) length];
                        int readCount = 0;
                        while (readCount < length) {
                            try {
                                //这段代码也可能读取不到资源
                                int read = result.getObjectContent().read(buffer, readCount, (int) length - readCount);
                                // A stream that ends or fails early writes no file, so the file is
                                // asked for again.
                                if (read == -1) {
                                    return;
                                }
                                readCount += read;
                            } catch (Exception e) {
                                OSSLog.logInfo(e.toString());
                                return;
                            }
                        }
                        try {
                            String fileName = null;
                            String temp_path = holder.itemView.getContext().getFilesDir() + "/image/";
                            //截取图片名称
                            int i = path.lastIndexOf("/");
                            int r = path.lastIndexOf("_");
                            fileName = temp_path + path.substring(i + 1, r) + "_zuoye";

                            FileOutputStream fout = new FileOutputStream(fileName);
                            fout.write(buffer);
                            fout.flush();
                            fout.close();

                        } catch (Exception e) {
                            OSSLog.logInfo(e.toString());
                        }
                    }
                }

                @Override
                public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
                    Log.d("RecyclerAdapter", "下载getZY图片失败:" + file.getPath());
                }

            });
            // Runs only when the file was missing, and blocks the calling thread for 2 s whatever
            // the request's outcome.
            try {
                //一般1秒=1000毫秒，这里设置为2秒
                Thread.sleep(2 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

}
