/*
 * Lists courseware search results and, on a row tap, looks up the course's owner by kid before
 * opening DetailActivity. Each bind converts a Courseware into a HashMap through JsonUtil, shows
 * kjexplain and price, and points the image at filesDir/image/, named by the last segment of
 * fmurl. A missing cover is fetched by getFM from OSS. Once the file is written, getFM asks the
 * adapter to rebind that row so the cover shows. The Retrofit service the click handler uses is
 * set in onCreateViewHolder, so it exists before any row can be tapped.
 */
package com.example.yanmo.adapter;

import android.content.Intent;
import android.net.Uri;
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
import com.example.yanmo.mapper.UserAndCourService;
import com.example.yanmo.pojo.Courseware;
import com.example.yanmo.pojo.User;
import com.example.yanmo.utils.ActivityCollector;
import com.example.yanmo.utils.ApiUtils;
import com.example.yanmo.utils.JsonUtil;
import com.example.yanmo.utils.OssClient;
import com.example.yanmo.utils.Result;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.ViewHolder>{

    /**
     * Held by reference, not copied. addHeaderItem replaces it with the caller's list.
     */
    private List<Courseware> courList;
    /**
     * Reassigned on each onCreateViewHolder call with whatever ApiUtils returns.
     */
    private UserAndCourService userAndCourService;

    public SearchAdapter(List<Courseware> courList){
        this.courList=courList;
    }

    /**
     *
     * 3.创建holder
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 1.加载 xml
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_cour_item, parent, false);
        // 2.实例化Viewholer
        ViewHolder viewHolder = new ViewHolder(view);
        userAndCourService= ApiUtils.getUserAndCourService();
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(SearchAdapter.ViewHolder holder, int position){

        String json = JsonUtil.toJson(courList.get(position));
        // A JSON round trip turns the Courseware into a HashMap keyed by field name, which the
        // code below reads by string key.
        final HashMap hashMap = JsonUtil.getCour(json);

        holder.tv_coursearch_jianjie.setText(hashMap.get("kjexplain").toString());
        // Cleared on each bind, so a recycled row never keeps an earlier age.
        holder.tv_coursearch_age.setText("");
        // Double quotes are stripped, so a price stored with quotes around 30 shows as 30.
        holder.tv_coursearch_price.setText(hashMap.get("price").toString().replace("\"",""));

        String fileName = null;
        String temp_path = holder.itemView.getContext().getFilesDir() + "/image/";//图片地址
        //截取图片名称
        int i = hashMap.get("fmurl").toString().lastIndexOf("/");
        // For fmurl "image/12_cover.jpg", i is 5 and the file is <filesDir>/image/12_cover.jpg.
        fileName = temp_path + hashMap.get("fmurl").toString().substring(i + 1);
        //创建文件
        File fmFile = new File(fileName);
        // getFM starts the download and returns at once; once the file is written, the row is
        // bound again and shows it.
        if (!fmFile.exists()){
            getFM(hashMap.get("fmurl").toString() ,holder);
        }
        // The URI is set whether or not the file has arrived; a file not there yet shows no cover.
        Uri uri = Uri.fromFile(fmFile);
        holder.iv_search_cour_item.setImageURI(uri);

        //设置点击事件
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The tap first fetches the course's user by kid. Nothing is shown if the HTTP
                // call fails, the code is not 200, or onFailure runs.
                userAndCourService.selUserByKid(hashMap.get("kid").toString()).enqueue(new Callback<Result>() {
                    @Override
                    public void onResponse(Call<Result> call, Response<Result> response) {
                        if(response.isSuccessful()){
                            Result r = response.body();
                            // Only a body code of 200 leads on to the detail screen.
                            if(r.getCode()==200){
                                String json = JsonUtil.toJson(r.getData());
                                User user = JsonUtil.fromJson(json,User.class);

                                Intent intent = new Intent(v.getContext(),DetailActivity.class);
                                intent.putExtra("user",new Gson().toJson(user));

                                // The same nesting RecyclerAdapter sends: a one-element list
                                // wrapping a one-element list that holds this row's map.
                                List<HashMap> arrCour=new ArrayList<>();
                                arrCour.add(hashMap);
                                ArrayList arrcour = new ArrayList<>();
                                arrcour.add(arrCour);
                                intent.putParcelableArrayListExtra("courmap",arrcour);
                                // Login is checked only after the lookup returns, so the request
                                // runs even for a logged-out user.
                                if (ActivityCollector.getInstance().getUser()==null){
                                    Toast.makeText(v.getContext(),"暂未登录，请前往登录！",Toast.LENGTH_SHORT).show();
                                }else {
                                    v.getContext().startActivity(intent);
                                }

                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<Result> call, Throwable t) {

                    }
                });

            }
        });

    }

    @Override
    public int getItemCount(){
        return courList.size();

    }

    public void addHeaderItem(List<Courseware> arrayList){
        // Keeps the caller's list itself and redraws every row. Nothing is prepended.
        this.courList = arrayList;
        notifyDataSetChanged();
    }

    /**
     * 4.创建自定义类 必须继承 RecyclerView.ViewHolder
     */
    public class ViewHolder extends RecyclerView.ViewHolder  {

        ImageView iv_search_cour_item;
        TextView tv_coursearch_jianjie;
        TextView tv_coursearch_age;
        TextView tv_coursearch_price;

        public ViewHolder(View itemView) {
            super(itemView);
            iv_search_cour_item = (ImageView) itemView.findViewById(R.id.iv_search_cour_item);
            tv_coursearch_age=(TextView) itemView.findViewById(R.id.tv_coursearch_age);
            tv_coursearch_jianjie=(TextView) itemView.findViewById(R.id.tv_coursearch_jianjie);
            tv_coursearch_price=(TextView) itemView.findViewById(R.id.tv_coursearch_price);
        }
    }

    /**
     * 显示图片
     * 然后把它保存到本地
     *
     * @param path
     * @param holder
     */
    public void getFM(String path, final SearchAdapter.ViewHolder holder) {
        // Same download rules as RecyclerAdapter.getFM: bucket "meiyi-ym", fetched only when the
        // file is missing, silent on failure.
        OSS oss = OssClient.getOssClient(holder.itemView.getContext());


        String fileName = null;
        // 要保存的文件存到哪里
        String temp_path = holder.itemView.getContext().getFilesDir() + "/image/";
        //创建文件夹
        File tempRootFolder = new File(temp_path);
        // mkdir creates only this last folder. Unlike RecyclerAdapter.getFM, this method has no 2
        // s sleep after queueing the request.
        if (!tempRootFolder.exists()) {
            tempRootFolder.mkdir();
        }
        //截取图片名称
        int i = path.lastIndexOf("/");
        fileName = temp_path + path.substring(i + 1);
        //创建文件
        final File file = new File(fileName);

        if (!file.exists()) {
            GetObjectRequest get = new GetObjectRequest("meiyi-ym", path);
            oss.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
                @Override

                public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                    long length = result.getContentLength();
                    // A content length of 0 or below writes nothing, and the row keeps its empty
                    // cover.
                    if (length > 0) {
                        byte[] buffer = new byte[(int) length];
                        int readCount = 0;
                        // Reads repeat because one read may return fewer bytes than asked.
                        // readCount grows until it equals length.
                        while (readCount < length) {
                            try {
                                //这段代码也可能读取不到资源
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
                            String fileName = null;
                            String temp_path = holder.itemView.getContext().getFilesDir() + "/image/";
                            //截取图片名称
                            int i = path.lastIndexOf("/");
                            fileName = temp_path + path.substring(i + 1);

                            // Writing starts only after the whole body is in the buffer.
                            FileOutputStream fout = new FileOutputStream(fileName);

                            fout.write(buffer);
                            fout.flush();
                            fout.close();
                            // The row that asked is bound again now that its cover is on disk;
                            // a holder bound to no row by then has none to show.
                            holder.itemView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The position is read when the runnable runs, on the view's
                                    // thread. NO_POSITION means the holder no longer shows a row.
                                    if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                                        // The rebind now finds the file, so getFM is not called
                                        // again and the URI shows the cover.
                                        notifyItemChanged(holder.getAdapterPosition());
                                    }
                                }
                            });

                        } catch (Exception e) {
                            OSSLog.logInfo(e.toString());
                        }
                    }
                }

                @Override
                public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
                }

            });
        }
    }
}
