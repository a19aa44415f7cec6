/*
 * Shows one category image per row from an array of drawable ids. Tapping a row starts
 * MainShowActivity with that row's index, so the array order defines which category each image
 * opens.
 */
package com.example.yanmo.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.yanmo.MainShowActivity;
import com.example.yanmo.R;

/**
 * 首页精选：每行一张分类图片，点击后打开该分类（flag 为行号）
 */
public class MainTabAdapter extends RecyclerView.Adapter<MainTabAdapter.ViewHolder> {

    /**
     * Drawable resource ids; index i is both the row shown and the flag sent, so reordering the
     * array changes which category each row opens.
     */
    private int[] image;

    public MainTabAdapter(int[] image) {
        this.image = image;
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_tab_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        holder.imageView.setImageResource(image[position]);
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), MainShowActivity.class);
                // The position is read at click time instead of being captured at bind time, so it
                // stays right after rows move; it is NO_POSITION (-1) if the row has been removed.
                intent.putExtra("flag", holder.getAdapterPosition());
                v.getContext().startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return image.length;
    }

    //自定义holder
    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        public ViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.main_tab_image);
        }
    }
}
