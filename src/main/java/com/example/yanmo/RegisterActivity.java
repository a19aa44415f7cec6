/*
 * Registers a new account. It first checks that both fields are filled and that the password was
 * typed the same way twice, then hashes the password with MD5 and sends the username with the hex
 * hash. A 200 code closes the screen and returns to the caller.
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
import com.example.yanmo.utils.ApiUtils;
import com.example.yanmo.utils.Result;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * @description: 注册Activity，密码以MD5发送，成功后返回登录
 **/
public class RegisterActivity extends AppCompatActivity {
    private EditText edit_username, edit_password, edit_password_again;
    private Button btn_register;
    private TextView tv_cencel;//返回键
    private UserService userService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        getSupportActionBar().hide();
        userService = ApiUtils.getUserService();
        tv_cencel = findViewById(R.id.tv_cencel);
        tv_cencel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        edit_username = findViewById(R.id.register_username);
        edit_password = findViewById(R.id.register_password);
        edit_password_again = findViewById(R.id.register_password_again);
        btn_register = findViewById(R.id.btn_register);
        btn_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
    }

    public void register() {
        String username = edit_username.getText().toString();
        String password = edit_password.getText().toString();
        // Only the first password field is checked for emptiness; the confirmation field then has
        // to match it exactly.
        if (username.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "账号和密码不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!password.equals(edit_password_again.getText().toString())) {
            Toast.makeText(this, "两次密码不相同", Toast.LENGTH_SHORT).show();
            return;
        }
        // Starts as the typed password and is replaced by the hex digest; if MD5 is unavailable,
        // the catch leaves it unchanged.
        String pwd = password;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, which on Android is UTF-8.
            md.update(password.getBytes());
            // Signum 1 makes the 16 digest bytes a positive number, and toString(16) writes no
            // leading zeros, so the result has at most 32 hex digits; e.g. a digest starting with
            // byte 0x0A gives 31 digits.
            pwd = new BigInteger(1, md.digest()).toString(16);//加密后的密码
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        userService.register(username, pwd).enqueue(new Callback<Result>() {
            @Override
            public void onResponse(Call<Result> call, Response<Result> response) {
                // The screen closes only on success, so after a failure the typed values remain
                // for another try.
                if (response.isSuccessful() && response.body().getCode() == 200) {
                    Toast.makeText(RegisterActivity.this, "注册成功", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(RegisterActivity.this, "注册失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Result> call, Throwable t) {
                Toast.makeText(RegisterActivity.this, "注册失败", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
