/*
 * Shows a RecyclerView of course groups: each HaoKeItemPoJo becomes one row with its user's name
 * and up to four course slots, each slot with a cover image and a label. onBindViewHolder turns
 * the row's coursewares into maps through JsonUtil and starts MainShowDownFileService for every
 * cover not yet in filesDir/image/. It then hands the slot layout to setHaokeItem. setHaokeItem
 * only shows covers already on disk, so a cover that downloads later appears when the row is bound
 * again. Tapping the row's other-text opens HaokeItemRecyclerActivity with the user and the maps,
 * only when ActivityCollector reports a user. getFM can fetch one cover into the same directory
 * itself.
 */
package com.example.yanmo.adapter;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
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
import com.example.yanmo.HaokeItemRecyclerActivity;
import com.example.yanmo.R;
import com.example.yanmo.pojo.Courseware;
import com.example.yanmo.pojo.HaoKeItemPoJo;
import com.example.yanmo.pojo.User;
import com.example.yanmo.service.MainShowDownFileService;
import com.example.yanmo.utils.ActivityCollector;
import com.example.yanmo.utils.JsonUtil;
import com.example.yanmo.utils.OssClient;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 *   好课  RecyclerView 的数据适配器
 *   每一个好课物品的主要描述
 */
public class HaokeRecyclerAdapter extends RecyclerView.Adapter<HaokeRecyclerAdapter.ViewHolder> {
    /**
     * Backing rows; getUser and getList of each item are read on every bind, so getList must not
     * return null.
     */
    ArrayList<HaoKeItemPoJo> list ;
    public HaokeRecyclerAdapter(ArrayList<HaoKeItemPoJo> list) {
        this.list = list;
        // The whole list is logged through toString at construction, so a null list throws here.
        Log.d("HaokeRecyclerAdapter",list.toString());
    }
    /**
     * Holds the name, the other-text that takes clicks, and four image and price pairs that
     * setHaokeItem fills as slots 1 to 4.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{
        public ViewHolder(View itemView) {
            super(itemView);
            tv_name = itemView.findViewById(R.id.haoke_item_name);
            tv_other = itemView.findViewById(R.id.haoke_item_other);
            image1 = itemView.findViewById(R.id.image1);
            image2 = itemView.findViewById(R.id.image2);
            image3 = itemView.findViewById(R.id.image3);
            image4 = itemView.findViewById(R.id.image4);
            price1 = itemView.findViewById(R.id.tv_price1);
            price2 = itemView.findViewById(R.id.tv_price2);
            price3 = itemView.findViewById(R.id.tv_price3);
            price4 = itemView.findViewById(R.id.tv_price4);
        }
        TextView tv_name;
        TextView tv_other;
        ImageView image1;
        ImageView image2;
        ImageView image3;
        ImageView image4;
        TextView price1;
        TextView price2;
        TextView price3;
        TextView price4;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false lets the RecyclerView attach the row and set its
        // layout params.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.haoke_item,parent,false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        // The item's user goes through a JSON round trip to become a User, which is kept final so
        // the click listener below can use it.
        String usertoString = JsonUtil.toJson(list.get(position).getUser());
        System.out.println("   :"+usertoString);
        final User user = JsonUtil.fromJson(usertoString,User.class);
        System.out.println("   :"+user);
        // Holds one map per non-null courseware, in list order; the click sends this list, while
        // setHaokeItem reads the raw courseware list.
        final ArrayList<HashMap> courlist = new ArrayList<>();
        for (int r = 0; r < list.get(position).getList().size(); r++) {
            // Null entries are skipped here but still take a slot in setHaokeItem: for [A, null,
            // B], courlist gets two maps, while slots 1 and 3 are filled and slot 2 stays visible
            // but blank.
            if(list.get(position).getList().get(r) != null){
                String courtoString = JsonUtil.toJson(list.get(position).getList().get(r));
                HashMap courhashmap = JsonUtil.getCour(courtoString);
                courlist.add(courhashmap);

                // Uses the same path rule as setHaokeItem, filesDir/image/ plus the part of fmurl
                // after its last '/'. A cover is found by file name alone, so two fmurls that end
                // in the same name share one file.
                String dir = holder.itemView.getContext().getFilesDir() + "/image/";
                int start = courhashmap.get("fmurl").toString().lastIndexOf("/");
                String tempFile = dir + courhashmap.get("fmurl").toString().substring(start+1);
                File file = new File(tempFile);
                // A missing cover starts the service again on each bind of this row until the file
                // exists, with the full fmurl passed under the "fmurl" key.
                if(!file.exists()){
                    Intent intent = new Intent(holder.itemView.getContext(), MainShowDownFileService.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("fmurl",courhashmap.get("fmurl").toString());
                    intent.putExtras(bundle);
                    holder.itemView.getContext().startService(intent);
                }
            }
        }
        // The user parsed above must be non-null, since its name is set on every row.
        holder.tv_name.setText(user.getName());
        // Runs right after the download requests but only reads what is on disk now, so covers
        // that are still being fetched show up on a later bind.
        setHaokeItem(holder,position,list);
        holder.tv_other.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(),HaokeItemRecyclerActivity.class);
                intent.putExtra("user",new Gson().toJson(user));
                // Copying into a raw ArrayList lets the list of maps compile against the
                // Parcelable element type that putParcelableArrayListExtra declares.
                ArrayList l = new ArrayList<>();
                l.addAll(courlist);
                intent.putParcelableArrayListExtra("courlist",l);

                // The list screen opens only when getUser returns non-null. Otherwise the intent
                // is built but only a toast appears.
                if(ActivityCollector.getInstance().getUser() == null){
                    Toast.makeText(view.getContext(),"暂未登录，请前往登录！",Toast.LENGTH_SHORT).show();
                }else {
                    view.getContext().startActivity(intent);
                }
            }
        });
    }

    /**
     * Fills the four fixed slots of one row from the courseware list of the item at position in
     * the list passed in; onBindViewHolder passes the adapter's own field. Each non-null entry
     * goes through JsonUtil into a map whose kjurl gives the label and whose fmurl names the cover
     * file.
     */
    public void setHaokeItem(@NonNull final ViewHolder holder, final int position, ArrayList<HaoKeItemPoJo> list){
        ArrayList<Courseware> courlist = list.get(position).getList();
        // A recycled row first drops the previous row's covers and prices, so a slot whose entry
        // is null or whose cover is not on disk shows none of them.
        holder.image1.setImageURI(null);
        holder.image2.setImageURI(null);
        holder.image3.setImageURI(null);
        holder.image4.setImageURI(null);
        holder.price1.setText("");
        holder.price2.setText("");
        holder.price3.setText("");
        holder.price4.setText("");
        // Visibility follows the list size: a size of n shows slots 1 to n and hides the rest with
        // INVISIBLE, which keeps their space so the row height does not change. A size of 4 or
        // more takes the default branch, so six coursewares show only the first four.
        switch (courlist.size()){
            case 0:
                holder.image1.setVisibility(View.INVISIBLE);
                holder.price1.setVisibility(View.INVISIBLE);
                holder.image2.setVisibility(View.INVISIBLE);
                holder.price2.setVisibility(View.INVISIBLE);
                holder.image3.setVisibility(View.INVISIBLE);
                holder.price3.setVisibility(View.INVISIBLE);
                holder.image4.setVisibility(View.INVISIBLE);
                holder.price4.setVisibility(View.INVISIBLE);
                break;
            // One entry: only slot 1 is shown and filled.
            case 1:
                holder.image1.setVisibility(View.VISIBLE);
                holder.price1.setVisibility(View.VISIBLE);
                holder.image2.setVisibility(View.INVISIBLE);
                holder.price2.setVisibility(View.INVISIBLE);
                holder.image3.setVisibility(View.INVISIBLE);
                holder.price3.setVisibility(View.INVISIBLE);
                holder.image4.setVisibility(View.INVISIBLE);
                holder.price4.setVisibility(View.INVISIBLE);
                // A null entry keeps its slot visible, with no text and no image.
                if(courlist.get(0) !=null ){
                    String cour1Json = JsonUtil.toJson(courlist.get(0));
                    HashMap cour1 = JsonUtil.getCour(cour1Json);
                    // The label is the text between the last '_' and the last '.' of kjurl, so
                    // "x/intro_199.mp4" gives "199"; kjurl needs a '.' after its last '_' or
                    // substring throws.
                    holder.price1.setText(cour1.get("kjurl").toString().substring(cour1.get("kjurl").toString().lastIndexOf("_")+1, cour1.get("kjurl").toString().lastIndexOf(".")));
                    String dir = holder.itemView.getContext().getFilesDir() + "/image/";
                    int start = cour1.get("fmurl").toString().lastIndexOf("/");
                    String tempFile = dir + cour1.get("fmurl").toString().substring(start+1);
                    File file = new File(tempFile);
                    // A cover not yet on disk leaves the image cleared above; the service started
                    // in onBindViewHolder may write it later.
                    if(file.exists()){
                        Uri uri = Uri.fromFile(file);
                        holder.image1.setImageURI(uri);
                    }
                }
            break;
            // Two entries: the same per-slot steps as case 1, applied to indexes 0 and 1.
            case 2:
                holder.image1.setVisibility(View.VISIBLE);
                holder.price1.setVisibility(View.VISIBLE);
                holder.image2.setVisibility(View.VISIBLE);
                holder.price2.setVisibility(View.VISIBLE);
                holder.image3.setVisibility(View.INVISIBLE);
                holder.price3.setVisibility(View.INVISIBLE);
                holder.image4.setVisibility(View.INVISIBLE);
                holder.price4.setVisibility(View.INVISIBLE);

                if(courlist.get(0) !=null ) {
                    String cour1Json = JsonUtil.toJson(courlist.get(0));
                    HashMap cour1 = JsonUtil.getCour(cour1Json);
                    holder.price1.setText(cour1.get("kjurl").toString().substring(cour1.get("kjurl").toString().lastIndexOf("_")+1, cour1.get("kjurl").toString().lastIndexOf(".")));
                    String dir = holder.itemView.getContext().getFilesDir() + "/image/";
                    int start = cour1.get("fmurl").toString().lastIndexOf("/");
                    String tempFile = dir + cour1.get("fmurl").toString().substring(start+1);
                    File file = new File(tempFile);
                    if(file.exists()){
                        Uri uri = Uri.fromFile(file);
                        holder.image1.setImageURI(uri);
                    }
                }
                // Each slot is checked on its own, so a null first entry still lets the second one
                // fill.
                if(courlist.get(1) !=null ){
                    String cour2Json = JsonUtil.toJson(courlist.get(1));
                    HashMap cour2 = JsonUtil.getCour(cour2Json);
                    holder.price2.setText(cour2.get("kjurl").toString().substring(cour2.get("kjurl").toString().lastIndexOf("_")+1, cour2.get("kjurl").toString().lastIndexOf(".")));
                    String dir = holder.itemView.getContext().getFilesDir() + "/image/";
                    int start = cour2.get("fmurl").toString().lastIndexOf("/");
                    String tempFile = dir + cour2.get("fmurl").toString().substring(start+1);
                    File file = new File(tempFile);
                    if(file.exists()){
                        Uri uri = Uri.fromFile(file);
                        holder.image2.setImageURI(uri);
                    }
                }
                break;
            // Three entries: slots 1 to 3 are filled from indexes 0 to 2, each null-checked
            // separately.
            case 3:
                holder.image1.setVisibility(View.VISIBLE);
                holder.price1.setVisibility(View.VISIBLE);
                holder.image2.setVisibility(View.VISIBLE);
                holder.price2.setVisibility(View.VISIBLE);
                holder.image3.setVisibility(View.VISIBLE);
                holder.price3.setVisibility(View.VISIBLE);
                holder.image4.setVisibility(View.INVISIBLE);
                holder.price4.setVisibility(View.INVISIBLE);
                if(courlist.get(0) != null) {
                    String cour1Json = JsonUtil.toJson(courlist.get(0));
                    HashMap cour1 = JsonUtil.getCour(cour1Json);
                    holder.price1.setText(cour1.get("kjurl").toString().substring(cour1.get("kjurl").toString().lastIndexOf("_") + 1, cour1.get("kjurl").toString().lastIndexOf(".")));
                    String dir = holder.itemView.getContext().getFilesDir() + "/image/";
                    int start = cour1.get("fmurl").toString().lastIndexOf("/");
                    String tempFile = dir + cour1.get("fmurl").toString().substring(start + 1);
                    File file = new File(tempFile);
                    if (file.exists()) {
                        Uri uri = Uri.fromFile(file);
                        holder.image1.setImageURI(uri);
                    }
                }
                if(courlist.get(1) != null) {
                    String cour2Json = JsonUtil.toJson(courlist.get(1));
                    HashMap cour2 = JsonUtil.getCour(cour2Json);
                    holder.price2.setText(cour2.get("kjurl").toString().substring(cour2.get("kjurl").toString().lastIndexOf("_") + 1, cour2.get("kjurl").toString().lastIndexOf(".")));
                    String dir = holder.itemView.getContext().getFilesDir() + "/image/";
                    int start = cour2.get("fmurl").toString().lastIndexOf("/");
                    String tempFile = dir + cour2.get("fmurl").toString().substring(start + 1);
                    File file = new File(tempFile);
                    if (file.exists()) {
                        Uri uri = Uri.fromFile(file);
                        holder.image2.setImageURI(uri);
                    }
                }
                if(courlist.get(2) != null) {
                    String cour3Json = JsonUtil.toJson(courlist.get(2));
                    HashMap cour3 = JsonUtil.getCour(cour3Json);
                    holder.price3.setText(cour3.get("kjurl").toString().substring(cour3.get("kjurl").toString().lastIndexOf("_") + 1, cour3.get("kjurl").toString().lastIndexOf(".")));
                    String dir = holder.itemView.getContext().getFilesDir() + "/image/";
                    int start = cour3.get("fmurl").toString().lastIndexOf("/");
                    String tempFile = dir + cour3.get("fmurl").toString().substring(start + 1);
                    File file = new File(tempFile);
                    if (file.exists()) {
                        Uri uri = Uri.fromFile(file);
                        holder.image3.setImageURI(uri);
                    }
                }
                break;
            // Four or more entries: only indexes 0 to 3 are read, and later entries are never
            // shown.
            default:
                holder.image1.setVisibility(View.VISIBLE);
                holder.price1.setVisibility(View.VISIBLE);
                holder.image2.setVisibility(View.VISIBLE);
                holder.price2.setVisibility(View.VISIBLE);
                holder.image3.setVisibility(View.VISIBLE);
                holder.price3.setVisibility(View.VISIBLE);
                holder.image4.setVisibility(View.VISIBLE);
                holder.price4.setVisibility(View.VISIBLE);
                if(courlist.get(0)!=null){
                String cour1Json = JsonUtil.toJson(courlist.get(0));
                HashMap cour1 = JsonUtil.getCour(cour1Json);
                holder.price1.setText(cour1.get("kjurl").toString().substring(cour1.get("kjurl").toString().lastIndexOf("_")+1, cour1.get("kjurl").toString().lastIndexOf(".")));
                String dir = holder.itemView.getContext().getFilesDir() + "/image/";
                int start = cour1.get("fmurl").toString().lastIndexOf("/");
                String tempFile = dir + cour1.get("fmurl").toString().substring(start+1);
                File file = new File(tempFile);
                if(file.exists()){
                    Uri uri = Uri.fromFile(file);
                    holder.image1.setImageURI(uri);
                }}
                if(courlist.get(1) !=null) {
                    String cour2Json = JsonUtil.toJson(courlist.get(1));
                    HashMap cour2 = JsonUtil.getCour(cour2Json);
                    holder.price2.setText(cour2.get("kjurl").toString().substring(cour2.get("kjurl").toString().lastIndexOf("_") + 1, cour2.get("kjurl").toString().lastIndexOf(".")));
                    String dir = holder.itemView.getContext().getFilesDir() + "/image/";
                    int start = cour2.get("fmurl").toString().lastIndexOf("/");
                    String tempFile = dir + cour2.get("fmurl").toString().substring(start + 1);
                    File file = new File(tempFile);
                    if (file.exists()) {
                        Uri uri = Uri.fromFile(file);
                        holder.image2.setImageURI(uri);
                    }
                }
                if(courlist.get(2)!=null){
                String cour3Json = JsonUtil.toJson(courlist.get(2));
                HashMap cour3 = JsonUtil.getCour(cour3Json);
                holder.price3.setText(cour3.get("kjurl").toString().substring(cour3.get("kjurl").toString().lastIndexOf("_")+1, cour3.get("kjurl").toString().lastIndexOf(".")));
                String dir = holder.itemView.getContext().getFilesDir() + "/image/";
                int start = cour3.get("fmurl").toString().lastIndexOf("/");
                String tempFile = dir + cour3.get("fmurl").toString().substring(start+1);
                File file = new File(tempFile);
                if(file.exists()){
                    Uri uri = Uri.fromFile(file);
                    holder.image3.setImageURI(uri);
                }
                }
                if(courlist.get(3)!=null){
                String cour4Json = JsonUtil.toJson(courlist.get(3));
                HashMap cour4 = JsonUtil.getCour(cour4Json);
                holder.price4.setText(cour4.get("kjurl").toString().substring(cour4.get("kjurl").toString().lastIndexOf("_")+1, cour4.get("kjurl").toString().lastIndexOf(".")));
                String dir = holder.itemView.getContext().getFilesDir() + "/image/";
                int start = cour4.get("fmurl").toString().lastIndexOf("/");
                String tempFile = dir + cour4.get("fmurl").toString().substring(start+1);
                File file = new File(tempFile);
                if(file.exists()){
                    Uri uri = Uri.fromFile(file);
                    holder.image4.setImageURI(uri);
                }
                }
                break;
        }
    }
    /**
     * Downloads one cover from bucket "meiyi-ym" at key fmurl into filesDir/image/, named by the
     * part of fmurl after its last '/', unless that file already exists. The holder only supplies
     * a Context.
     */
    public void getFM(String fmurl,HaokeRecyclerAdapter.ViewHolder holder){
        OSS oss = OssClient.getOssClient(holder.itemView.getContext());
        String dir = holder.itemView.getContext().getFilesDir() + "/image/";
        File fileDir = new File(dir);
        // mkdir creates only the last level; filesDir itself is created by getFilesDir, so one
        // level is enough.
        if(!fileDir.exists()){
            fileDir.mkdir();
        }
        int start = fmurl.lastIndexOf("/");
        String tempFile = dir + fmurl.substring(start+1);
        File file = new File(tempFile);
        // An existing file is kept as is and no request is made.
        if(!file.exists()){
        GetObjectRequest getFile = new GetObjectRequest("meiyi-ym", fmurl);
        // The request finishes asynchronously: onSuccess reads and writes the file later, while
        // this method goes on to the sleep below.
        oss.asyncGetObject(getFile, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
            @Override
            public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                    Log.d("start","开始读取");
                // 请求成功
                FileOutputStream fout = null;
                // The whole object is held in memory, with the buffer sized to the content length
                // cast to int.
                long filesize = result.getContentLength();
                int seek = 0;
                // A content length of 0 or less skips both reading and writing, so no file
                // appears.
                if(filesize > 0){

                    byte[] buffer = new byte[(int)filesize];
                    // read may return fewer bytes than asked for, so the loop advances seek until
                    // the buffer is full; for example, 10000 bytes might arrive as 4096, 4096 and
                    // 1808.
                    while(seek < filesize){
                        try{
                            int read = result.getObjectContent().read(buffer,seek,(int)(filesize-seek));
                            // A stream that ends or fails early writes no file, so the cover is
                            // asked for again.
                            if(read == -1){
                                return;
                            }
                            seek += read;
                        }catch (Exception e){
                            OSSLog.logInfo(e.toString());
                            return;
                        }
                    }
                    try{
                        // The path is worked out from fmurl again inside the callback and matches
                        // the one checked before the request.
                        String dir = holder.itemView.getContext().getFilesDir() + "/image/";
                        int start = fmurl.lastIndexOf("/");
                        String tempFile = dir + fmurl.substring(start+1);
                        // The file is opened only after the loop has filled the buffer, and the
                        // buffer is then written in one call.
                        fout = new FileOutputStream(tempFile);
                        fout.write(buffer);
                        fout.flush();
                        fout.close();
                    }catch(Exception e){
                        OSSLog.logInfo(e.toString());
                    }
                }
            }
            @Override
            public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
                // 请求异常
            }
        });
            // The calling thread then sleeps for two seconds, whether or not the download has
            // finished.
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    @Override
    public int getItemCount() {
        return list.size();
    }
    /**
     * Replaces the whole list, not just a header, and rebinds every row.
     */
    public void addHeaderItem(ArrayList<HaoKeItemPoJo> arrayList) {
        list = arrayList;
        notifyDataSetChanged();
    }
}
