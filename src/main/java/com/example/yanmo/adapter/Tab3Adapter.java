/*
 * Shows the same card layout as Tab2Adapter for rows holding a user entry and a courseware entry,
 * but with a fixed drawable instead of a downloaded cover. onBindViewHolder parses each row's user
 * and courseware and fills in the name, description and price. The click listener is attached once
 * per holder in its constructor and finds the tapped row through getAdapterPosition at click time.
 * It then opens DetailActivity for a logged-in user. addHeaderItem replaces the list and redraws
 * all rows.
 */
package com.example.yanmo.adapter;

import android.content.Intent;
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
import com.example.yanmo.pojo.Courseware;
import com.example.yanmo.pojo.User;
import com.example.yanmo.utils.ActivityCollector;
import com.example.yanmo.utils.JsonUtil;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Tab3Adapter extends RecyclerView.Adapter<Tab3Adapter.ViewHolder> {

    /**
     * Overwritten on every bind; only the latest bound row is held here.
     */
    private User user;
    private HashMap courMap;
    private ArrayList<LinkedTreeMap<User, Courseware>> arrayList;

    public Tab3Adapter(ArrayList<LinkedTreeMap<User, Courseware>> arrayList) {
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
        // The row's entries are read by the string keys "user" and "courseware", turned into JSON
        // and parsed into a User and a map of courseware fields.
        String userJson = JsonUtil.toJson(arrayList.get(position).get("user"));
        user = JsonUtil.fromJson(userJson, User.class);

        String courJson = JsonUtil.toJson(arrayList.get(position).get("courseware"));
        courMap = JsonUtil.getCour(courJson);

        holder.yigou_item_name.setText(user.getName());
        holder.yigou_item_jianjie.setText(courMap.get("kjexplain").toString());
        // Unlike the other adapters, the price string is shown without stripping double quotes.
        holder.yigou_item_price.setText(courMap.get("price").toString());
        // Every card shows the same drawable; no cover is loaded.
        holder.image_yigou_item.setImageResource(R.drawable.headimage01);

    }

    @Override
    public int getItemCount() {
        return arrayList.size();//获取要显示的条数
    }

    //替换数据并刷新
    public void addHeaderItem(ArrayList<LinkedTreeMap<User, Courseware>> list) {
        // Keeps the caller's list reference and redraws every row.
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

            //跳转
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tapped row is read again here; the user and courMap fields hold the row
                    // bound last.
                    String userJson = JsonUtil.toJson(arrayList.get(getAdapterPosition()).get("user"));
                    User user = JsonUtil.fromJson(userJson, User.class);
                    String courJson = JsonUtil.toJson(arrayList.get(getAdapterPosition()).get("courseware"));
                    HashMap courMap = JsonUtil.getCour(courJson);
                    //跳转到详情页
                    Intent intent = new Intent(view.getContext(), DetailActivity.class);
                    // The user goes as Gson JSON under "user", and the courseware map goes under
                    // "courmap", nested in two one-element lists.
                    intent.putExtra("user", new Gson().toJson(user));
                    List<HashMap> list = new ArrayList<>();
                    list.add(courMap);
                    ArrayList arrayList = new ArrayList();
                    arrayList.add(list);
                    intent.putParcelableArrayListExtra("courmap", arrayList);

                    User yonghu = ActivityCollector.getInstance().getUser();
                    // The detail page opens only when getUser returns a user; otherwise only a
                    // toast is shown.
                    if (yonghu==null){
                        Toast.makeText(view.getContext(), "暂未登录，请前往登录！", Toast.LENGTH_SHORT).show();
                    }else {
                        view.getContext().startActivity(intent);
                    }
                }
            });
        }
    }
}
