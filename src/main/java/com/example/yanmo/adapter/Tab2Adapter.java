/*
 * Shows a list of rows, each a map holding a user entry and a courseware entry, as cards with the
 * user's name, the courseware's description and price, and a cover image. onBindViewHolder fills a
 * card from its row. It looks for the cover in the image directory under the app's files
 * directory, using the last path segment of the courseware's fmurl as the file name. On a miss,
 * getFM fetches the object from OSS asynchronously, writes it there and posts notifyItemChanged,
 * so the next bind finds the file. Tapping a card packs the row's user and courseware into an
 * Intent for DetailActivity, which is started only when ActivityCollector reports a logged-in
 * user.
 */
package com.example.yanmo.adapter;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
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
import com.example.yanmo.pojo.Courseware;
import com.example.yanmo.pojo.User;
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

public class Tab2Adapter extends RecyclerView.Adapter<Tab2Adapter.ViewHolder> {

    private final String TAG = "Tab2Adapter";

    /**
     * Overwritten on every bind, so user and courMap hold the most recently bound row, not the row
     * of any particular card.
     */
    private User user;
    private HashMap courMap;
    /**
     * Each row is read by the string keys "user" and "courseware".
     */
    private ArrayList<LinkedTreeMap<User, Courseware>> arrayList;

    public Tab2Adapter(ArrayList<LinkedTreeMap<User, Courseware>> arrayList) {
        this.arrayList = arrayList;
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        //引入并设置布局
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.yigou_item, parent, false); //引入列表布局
        return new ViewHolder(view);
    }

    //在这里进行绑定
    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        // Each entry is turned back into JSON and parsed again, giving a User object and a map of
        // courseware fields read by string keys.
        String userJson = JsonUtil.toJson(arrayList.get(position).get("user"));
        user = JsonUtil.fromJson(userJson, User.class);

        String courJson = JsonUtil.toJson(arrayList.get(position).get("courseware"));
        courMap = JsonUtil.getCour(courJson);

        holder.yigou_item_name.setText(user.getName());
        holder.yigou_item_jianjie.setText(courMap.get("kjexplain").toString());
        // Double quotes are stripped from the price text, so a price string written with
        // surrounding quotes, such as "12.5" in quotes, shows as 12.5.
        holder.yigou_item_price.setText(courMap.get("price").toString().replace("\"", ""));

        String path=holder.itemView.getContext().getFilesDir()+"/image/";
        // The cover file name is the part of fmurl after its last slash. For a/b/c.jpg, lastIndex
        // is 3 and the name is c.jpg. With no slash, lastIndex is -1 and the whole fmurl is used.
        int lastIndex = courMap.get("fmurl").toString().lastIndexOf("/");
        path += courMap.get("fmurl").toString().substring(lastIndex + 1);
        File file = new File(path);

        if (!file.exists()) { //如果文件不存在
            // On a miss getFM queues the download and returns at once; once the file is written,
            // the row is bound again and shows it.
            getFM(courMap.get("fmurl").toString(), holder);
        } //显示文件
        // The URI is set whether or not the file exists yet; the rebind after the download sets it
        // again with the file present.
        Uri uri = Uri.fromFile(file);
        holder.image_yigou_item.setImageURI(uri);

        //跳转
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                System.out.println("最新+++++" + courMap);

                // Reads the row at the position captured when this card was bound, not the courMap
                // field, which may belong to another card by the time of the click.
                String userJson = JsonUtil.toJson(arrayList.get(position).get("user"));
                User user2 = JsonUtil.fromJson(userJson, User.class);

                String courJson = JsonUtil.toJson(arrayList.get(position).get("courseware"));
                HashMap courMap2 = JsonUtil.getCour(courJson);

                //跳转到详情页
                Intent intent = new Intent(view.getContext(), DetailActivity.class);
                // The user travels as Gson JSON under "user"; the courseware map goes under
                // "courmap", wrapped in a one-element list inside a one-element ArrayList.
                intent.putExtra("user", new Gson().toJson(user2));
                List<HashMap> list = new ArrayList<>();
                list.add(courMap2);
                ArrayList arrayList = new ArrayList();
                arrayList.add(list);
                intent.putParcelableArrayListExtra("courmap", arrayList);
                System.out.println("+++++最新" + courMap2);

                // As in Tab3Adapter, the detail page opens only for a logged-in user.
                if (ActivityCollector.getInstance().getUser() == null) {
                    Toast.makeText(view.getContext(), "暂未登录，请前往登录！", Toast.LENGTH_SHORT).show();
                } else {
                    view.getContext().startActivity(intent);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return arrayList.size();//获取要显示的条数
    }

    //替换数据并刷新
    public void addHeaderItem(ArrayList<LinkedTreeMap<User, Courseware>> list) {
        // Keeps the caller's list reference itself and redraws every row.
        arrayList = list;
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
        // Recomputes the same target path as onBindViewHolder, so both must keep the same
        // directory and naming rule.
        OSS oss = OssClient.getOssClient(holder.itemView.getContext());

        String path = holder.itemView.getContext().getFilesDir()
                + "/image/";
        File fileDir = new File(path);
        // mkdir creates only the image directory; its parent is the app's files directory.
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
                    // The whole object is read into one buffer sized from the content length; a
                    // reported length of zero or below writes nothing.
                    long length = result.getContentLength();//获取距离长度来判断文件是否为空
                    if (length > 0L) {
                        byte[] buffer = new byte[(int) length];
                        int readCount = 0;
                        // read may return fewer bytes than asked, so the loop resumes at readCount
                        // until length bytes are in the buffer.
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
                            // The file is created only once the full content is in memory.
                            FileOutputStream fout = new FileOutputStream(path);
                            fout.write(buffer);
                            fout.flush();
                            fout.close();
                            // The row that asked is bound again now that its cover is on disk;
                            // a holder bound to no row by then has none to show.
                            holder.itemView.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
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
                    // Failure only logs; the cover is requested again the next time the row is
                    // bound and the file is still missing.
                    Log.d(TAG, "下载封面图片失败:" + file.getPath());
                }
            });
        }
    }

}
