/*
 * Shows a list of Purchase records as cards, filling each card from a second request rather than
 * from the purchase itself. onBindViewHolder tags the holder's view with the purchase's map and
 * asks PurchaseService for the courseware by the purchase's kjid. The response fills in the name,
 * description and price and points the image at a local cover file, fetching that file through
 * getFM if it is missing. It then starts startRefreshLoop, which sets the image again every two
 * seconds until the file exists. The view tag ties these asynchronous steps to one bind: late
 * responses, refresh runs and failure handlers that see another tag leave the card alone.
 */
package com.example.yanmo.adapter;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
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
import com.example.yanmo.mapper.PurchaseService;
import com.example.yanmo.pojo.Courseware;
import com.example.yanmo.pojo.Purchase;
import com.example.yanmo.pojo.User;
import com.example.yanmo.utils.ActivityCollector;
import com.example.yanmo.utils.ApiUtils;
import com.example.yanmo.utils.JsonUtil;
import com.example.yanmo.utils.OssClient;
import com.example.yanmo.utils.Result;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class YigouAdapter extends RecyclerView.Adapter<YigouAdapter.ViewHolder> {

    /**
     * Bound to the looper of the thread that constructs the adapter; refresh runs and failure
     * toasts are posted through it.
     */
    private Handler handler = new Handler();
    /**
     * Set in onCreateViewHolder, which runs for a holder before it is first bound, so
     * onBindViewHolder can use it.
     */
    private PurchaseService purchaseService;
    private List<Purchase> list;

    public YigouAdapter(List<Purchase> list) {
        this.list = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        //引入并设置布局
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.yigou_item, parent, false); //引入列表布局
        ViewHolder viewHolder = new ViewHolder(view);

        purchaseService = ApiUtils.getPurchaseService();

        return viewHolder;
    }

    /**
     * Every 2000 ms sets the cover from the local file and reschedules itself while the file is
     * missing. If the file appears at 5 s, runs happen at 2, 4 and 6 s, and the 6 s run ends the
     * loop. It ends as well once the holder shows another purchase or the cover download failed.
     */
    private void startRefreshLoop(ViewHolder holder, HashMap courMap) {
        // The check below compares identity, not equals: only the exact map object set by this
        // bind keeps the loop alive, and setTag(null) after a failed download stops it.
        final Object row = holder.itemView.getTag();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (holder.itemView.getTag() != row) {
                    return;
                }
                //刷新UI
                String path = holder.itemView.getContext().getFilesDir() + "/image/";
                // Same file-name rule as getFM: the part of fmurl after its last slash, so x/y.png
                // gives y.png.
                int lastIndex = courMap.get("fmurl").toString().lastIndexOf("/");
                path += courMap.get("fmurl").toString().substring(lastIndex + 1);
                File file = new File(path);
                // The image is still set after rescheduling, so each run while the file is missing
                // sets a URI to a file that does not exist yet.
                if (!file.exists()) { //如果文件不存在
                    //继续刷新
                    startRefreshLoop(holder, courMap);
                }
                Uri uri = Uri.fromFile(file);
                holder.image_yigou_item.setImageURI(uri);

            }
        }, 2000); // 两秒后刷新
    }

    //在这里进行绑定
    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        // The Purchase is turned into JSON and parsed into a map so its kjid can be read by key;
        // this same map object becomes the view tag.
        String jsonString = JsonUtil.toJson(list.get(position));
        HashMap map = JsonUtil.getCour(jsonString);
        // The purchase this holder shows now; what an earlier bind of the holder asked for leaves
        // the row alone when it arrives late.
        holder.itemView.setTag(map);

        //请求子项目课件的课件id
        purchaseService.selItemBykjid(map.get("kjid").toString()).enqueue(new Callback<Result>() {
            @Override
            public void onResponse(Call<Result> call, Response<Result> response) {
                // Only a successful HTTP response with code 200 fills the row, and only while the
                // holder still shows this purchase; otherwise its views keep what they showed.
                if (holder.itemView.getTag() == map && response.isSuccessful() && response.body().getCode() == 200) {
                    // The response data is read as a map with the string keys "courseware" and
                    // "user".
                    LinkedTreeMap<Courseware, User> datamap = (LinkedTreeMap<Courseware, User>) response.body().getData();

                    String courJson = JsonUtil.toJson(datamap.get("courseware"));
                    HashMap courMap = JsonUtil.getCour(courJson);

                    String userJson = JsonUtil.toJson(datamap.get("user"));
                    User user = JsonUtil.fromJson(userJson, User.class);

                    holder.yigou_item_name.setText(user.getName());
                    holder.yigou_item_jianjie.setText(courMap.get("kjexplain").toString());
                    // Double quotes are stripped from the price string, as in Tab2Adapter.
                    holder.yigou_item_price.setText(courMap.get("price").toString().replace("\"", ""));

                    String path = holder.itemView.getContext().getFilesDir() + "/image/";
                    int lastIndex = courMap.get("fmurl").toString().lastIndexOf("/");
                    path += courMap.get("fmurl").toString().substring(lastIndex + 1);
                    File file = new File(path);

                    if (!file.exists()) { //如果文件不存在
                        // getFM runs before startRefreshLoop, so both capture the same tag; the
                        // download only writes the file, and the loop puts it on screen.
                        getFM(courMap.get("fmurl").toString(), holder);
                    } //显示文件
                    Uri uri = Uri.fromFile(file);
                    holder.image_yigou_item.setImageURI(uri);

                    // Started on every successful response, even when the file already exists; in
                    // that case the first run at 2 s sets the image and ends.
                    startRefreshLoop(holder, courMap);

                    //跳转
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            //跳转到详情页
                            Intent intent = new Intent(view.getContext(), DetailActivity.class);
                            // user and courMap are the values from this response, captured by the
                            // listener.
                            intent.putExtra("user", new Gson().toJson(user));
                            List<HashMap> list = new ArrayList<>();
                            list.add(courMap);
                            ArrayList arrayList = new ArrayList();
                            arrayList.add(list);
                            intent.putParcelableArrayListExtra("courmap", arrayList);

                            User yonghu = ActivityCollector.getInstance().getUser();
                            // The detail page opens only when getUser returns a user.
                            if (yonghu==null){
                                Toast.makeText(view.getContext(), "暂未登录，请前往登录！", Toast.LENGTH_SHORT).show();
                            }else {
                                view.getContext().startActivity(intent);
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<Result> call, Throwable t) {
                // The card is not refilled until the holder is bound again.
                Toast.makeText(holder.itemView.getContext(), "子项数据获取错误！", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();//获取要显示的条数
    }

    //替换数据并刷新
    public void addHeaderItem(List<Purchase> arrayList) {
        // Keeps the caller's list and redraws every row; each rebind sets a new tag, which ends
        // old loops and makes late responses from old binds ignored.
        list = arrayList;
        notifyDataSetChanged();
    }

    //自定义holder
    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView image_yigou_item;
        TextView yigou_item_name, yigou_item_jianjie, yigou_item_price;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            //初始化控件
            image_yigou_item = itemView.findViewById(R.id.yigou_item_image);
            yigou_item_jianjie = itemView.findViewById(R.id.yigou_item_jianjie);
            yigou_item_name = itemView.findViewById(R.id.yigou_item_name);
            yigou_item_price = itemView.findViewById(R.id.yigou_item_price);

        }
    }

    //从OSS下载封面图片到本地
    public void getFM(String objectkey, ViewHolder holder) {
        OSS oss = OssClient.getOssClient(holder.itemView.getContext());
        // Read now, while the tag still belongs to the bind that asked, so onFailure can tell
        // whether the holder has moved on.
        final Object row = holder.itemView.getTag();

        String path = holder.itemView.getContext().getFilesDir()
                + "/image/";
        File fileDir = new File(path);
        if (!fileDir.exists()) {   //如果不存在就创建一个目录
            fileDir.mkdir();
        }
        int lastIndex = objectkey.lastIndexOf("/");
        path += objectkey.substring(lastIndex + 1);
        File file = new File(path);

        if (!file.exists()) { //如果文件不存在
            //从OSS中获取文件
            GetObjectRequest getObjectRequest = new GetObjectRequest("meiyi-ym", objectkey);
            oss.asyncGetObject(getObjectRequest, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
                @Override
                public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                    long length = result.getContentLength();//获取距离长度来判断文件是否为空
                    // A length of zero or below writes nothing and clears no tag, so the refresh
                    // loop keeps polling while the holder shows this purchase.
                    if (length > 0L) {
                        byte[] buffer = new byte[(int) length];
                        int readCount = 0;
                        // read may return fewer bytes than asked, so the loop resumes at readCount
                        // until the buffer is full.
                        while (readCount < length) {
                            try {
                                int read = result.getObjectContent().read(buffer, readCount, (int) length - readCount);
                                // A stream that ends or fails early writes no file, so the cover is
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
                            String path = holder.itemView.getContext().getFilesDir()
                                    + "/image/";

                            int lastIndex = objectkey.lastIndexOf("/");
                            path += objectkey.substring(lastIndex + 1);
                            // Written only after the whole content is in memory; no notify
                            // follows, because the next refresh run sets the image.
                            FileOutputStream fout = new FileOutputStream(path);
                            fout.write(buffer);
                            fout.flush();
                            fout.close();
                        } catch (Exception e) {
                            OSSLog.logInfo(e.toString());
                        }
                    }

                }

                // No file is written, so the row's refresh loop ends and a later bind requests it
                // again. This runs on an SDK thread; the toast needs the main one.
                @Override
                public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
                    // 请求异常
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(holder.itemView.getContext(), "下载图片失败", Toast.LENGTH_SHORT).show();
                            // Clears the tag only if no later bind has replaced it, so a rebound
                            // holder keeps its own loop and response handling.
                            if (holder.itemView.getTag() == row) {
                                holder.itemView.setTag(null);
                            }
                        }
                    });
                }
            });
        }
    }

}
