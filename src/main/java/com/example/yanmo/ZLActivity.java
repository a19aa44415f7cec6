/*
 * Edits the logged-in user's display name and bio. Both fields are prefilled from the user held by
 * ActivityCollector. Submit sends a rename request when the name is non-empty, and a bio request
 * whenever the bio text is non-null. The two requests run independently and may finish in either
 * order. Each one updates the cached user only after the server answers 200.
 */
package com.example.yanmo;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.yanmo.mapper.UserService;
import com.example.yanmo.utils.ActivityCollector;
import com.example.yanmo.utils.ApiUtils;
import com.example.yanmo.utils.Result;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * @description: 修改资料Activity
 **/
public class ZLActivity extends AppCompatActivity {
    private TextView tv_cencel;//返回按钮
    private EditText edit_name;//姓名控件
    private EditText edit_jj;//简介控件
    private Button btn_tijiao;//提交按钮
    /**
     * Assigned in initView before the submit listener that uses it is attached.
     */
    UserService userService;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zl);
        getSupportActionBar().hide();
        initView();
    }
    //初始化控件
    public void initView(){
        userService=ApiUtils.getUserService();
        tv_cencel=findViewById(R.id.tv_cencel);
        tv_cencel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        edit_name=findViewById(R.id.edit_name);
        // Calls getUser() without a null check, so this screen relies on a user being logged in.
        edit_name.setText(ActivityCollector.getInstance().getUser().getName());
        edit_jj=findViewById(R.id.deit_jj);
        edit_jj.setText(ActivityCollector.getInstance().getUser().getJianjie());
        btn_tijiao=findViewById(R.id.btn_tijiao);
        btn_tijiao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //获取到的是否为空
                if (edit_name.getText().length()>0){
                    userService.changeUname(ActivityCollector.getInstance().getUser().getUsername(),edit_name.getText().toString()).enqueue(new Callback<Result>() {
                        @Override
                        public void onResponse(Call<Result> call, Response<Result> response) {
                            if (response.isSuccessful()&&response.body().getCode()==200){
                                // Reads the field when the response arrives, so text edited while
                                // waiting is what gets cached.
                                ActivityCollector.getInstance().getUser().setName(edit_name.getText().toString());
                            }
                        }
                        @Override
                        public void onFailure(Call<Result> call, Throwable t) {
                            // Only a network or conversion failure reaches this. A non-200 rename
                            // response shows nothing.
                            Toast.makeText(ZLActivity.this,"修改失败",Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                //简介
                if (edit_jj.getText()!=null){
                    userService.changeJJ(ActivityCollector.getInstance().getUser().getUsername(),edit_jj.getText().toString()).enqueue(new Callback<Result>() {
                        @Override
                        public void onResponse(Call<Result> call, Response<Result> response) {
                            if (response.isSuccessful()&&response.body().getCode()==200){
                                // The only success toast comes from the bio request, so it says
                                // nothing about whether the rename succeeded.
                                Toast.makeText(ZLActivity.this,"修改完成",Toast.LENGTH_SHORT).show();
                                ActivityCollector.getInstance().getUser().setJianjie(edit_jj.getText().toString());
                            }
                        }

                        @Override
                        public void onFailure(Call<Result> call, Throwable t) {
                            // Same message as the rename failure, so the toast does not show which
                            // request failed.
                            Toast.makeText(ZLActivity.this,"修改失败",Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }
}
