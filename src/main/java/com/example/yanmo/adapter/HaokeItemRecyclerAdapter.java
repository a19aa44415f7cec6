/*
 * Shows one user's course entries in a RecyclerView, one row per map in the backing list. Each row
 * shows that user's name, a label cut from the entry's kjurl, the entry's price with double quotes
 * removed, and a cover image read from app-private storage when the file is there. Tapping a row
 * sends the user as JSON and that row's map to DetailActivity, but only when ActivityCollector
 * reports a user. addHeaderItem swaps the backing list and redraws every row.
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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.yanmo.DetailActivity;
import com.example.yanmo.R;
import com.example.yanmo.pojo.User;
import com.example.yanmo.utils.ActivityCollector;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class HaokeItemRecyclerAdapter extends RecyclerView.Adapter<HaokeItemRecyclerAdapter.ViewHolder>{
    /**
     * Each map must hold kjurl, price and fmurl keys; if one is missing, the string calls in
     * onBindViewHolder throw a NullPointerException.
     */
    ArrayList<HashMap<String, String>> arrayList;
    /**
     * The same user is shown on every row and sent with every click.
     */
    User user;

    public HaokeItemRecyclerAdapter(User user, ArrayList arrayList) {
        this.user = user;
        this.arrayList = arrayList;
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        public ViewHolder(View itemView) {
            super(itemView);
            image_yigou_item = itemView.findViewById(R.id.yigou_item_image);
            yigou_item_jianjie = itemView.findViewById(R.id.yigou_item_jianjie);
            yigou_item_name = itemView.findViewById(R.id.yigou_item_name);
            yigou_item_price = itemView.findViewById(R.id.yigou_item_price);
        }
        ImageView image_yigou_item;
        TextView yigou_item_jianjie;
        TextView yigou_item_name;
        TextView yigou_item_price;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.yigou_item,parent,false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        holder.yigou_item_name.setText(user.getName());
        // The label is the text between the last '_' and the last '.' of kjurl, so "c/x_java.pdf"
        // shows "java"; kjurl needs a '.' after its last '_' or substring throws.
        holder.yigou_item_jianjie.setText(arrayList.get(position).get("kjurl").substring(arrayList.get(position).get("kjurl").lastIndexOf("_")+1, arrayList.get(position).get("kjurl").lastIndexOf(".")));
        // A stored value of "\"25\"" shows as 25.
        holder.yigou_item_price.setText(arrayList.get(position).get("price").replace("\"",""));
        // The cover path is filesDir/image/ plus the part of fmurl after its last '/', so
        // "img/a.png" maps to .../image/a.png; an fmurl with no '/' is used whole, since
        // lastIndexOf gives -1 and the start becomes 0.
        String dir = holder.itemView.getContext().getFilesDir() + "/image/";
        int start = arrayList.get(position).get("fmurl").toString().lastIndexOf("/");
        String tempFile = dir + arrayList.get(position).get("fmurl").toString().substring(start+1);
        File file = new File(tempFile);
        if(file.exists()){
            Uri uri = Uri.fromFile(file);
            holder.image_yigou_item.setImageURI(uri);
        }else {
            // A recycled row does not keep the previous course's cover.
            holder.image_yigou_item.setImageURI(null);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(),DetailActivity.class);
                intent.putExtra("user",new Gson().toJson(user));
                // The extra is nested twice: courmap holds one list, and that list holds this
                // row's single map.
                ArrayList<HashMap>list = new ArrayList<>();
                list.add(arrayList.get(position));
                ArrayList courmap = new ArrayList<>();
                courmap.add(list);
                intent.putParcelableArrayListExtra("courmap",courmap);
                // The detail screen opens only when getUser returns non-null. Otherwise the
                // intent is built but only a toast appears.
                if(ActivityCollector.getInstance().getUser() == null){
                    Toast.makeText(view.getContext(),"暂未登录，请前往登录！",Toast.LENGTH_SHORT).show();
                }else {
                    view.getContext().startActivity(intent);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }
    /**
     * The given list becomes the whole backing list, rather than being added in front, and every
     * row is bound again.
     */
    public void addHeaderItem(ArrayList arrayList) {
        this.arrayList = arrayList;
        notifyDataSetChanged();
    }
}
