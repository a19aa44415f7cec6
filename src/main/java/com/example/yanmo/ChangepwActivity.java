/*
 * Lets the user set a new password for the account passed in by the launching intent. The confirm
 * button checks that both entry fields match and, if they do, sends the account and the new
 * password to the backend through UserService. A response with code 200 shows a success toast and
 * opens LoginActivity. Any other response, an HTTP error or a network failure shows a failure
 * toast instead.
 */
package com.example.yanmo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.yanmo.mapper.UserService;
import com.example.yanmo.utils.ApiUtils;
import com.example.yanmo.utils.Result;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChangepwActivity extends AppCompatActivity {
    private TextView pw_tv_accout,pw_tv_accout_agin;
    private Button pw_btn_qr;
    private UserService userService;
    private String account;//账号或者手机号

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changepw);
        getSupportActionBar().hide();//隐藏topbar
        Intent intent = getIntent();
        // The launching intent must carry an "account" extra; without extras or without that key
        // this line throws before the fields are wired.
        account = intent.getExtras().get("account").toString();
        initview();
    }

    public void initview(){
        //初始化数据
        userService = ApiUtils.getUserService();
        //初始化控件
        pw_tv_accout = (TextView) findViewById(R.id.pw_tv_accout);
        pw_tv_accout_agin = (TextView) findViewById(R.id.pw_tv_accout_agin);
        pw_btn_qr = (Button) findViewById(R.id.pw_btn_qr);
        pw_btn_qr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are compared as plain text, so two empty fields count as a match. A
                // mismatch shows a toast and stops here with no request.
                if(!pw_tv_accout.getText().toString().equals(pw_tv_accout_agin.getText().toString())){
                    Toast.makeText(ChangepwActivity.this,"获取失败",Toast.LENGTH_SHORT).show();
                }else{
                    userService.changepw(account,pw_tv_accout.getText().toString()).enqueue(new Callback<Result>() {
                        @Override
                        public void onResponse(Call<Result> call, Response<Result> response) {
                            // Success needs both an HTTP success status and a body code of 200.
                            // The two failure toasts cover a non-200 body code and a non-success
                            // HTTP status.
                            if(response.isSuccessful()) {
                                if (response.body().getCode() == 200) {
                                    Toast.makeText(ChangepwActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                                    Intent intent = new Intent(ChangepwActivity.this,LoginActivity.class);
                                    startActivity(intent);
                                } else{
                                    Toast.makeText(ChangepwActivity.this, "修改失败", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(ChangepwActivity.this, "修改失败", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<Result> call, Throwable t) {
                            Toast.makeText(ChangepwActivity.this, "修改失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });

    }
}
