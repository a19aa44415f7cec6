/*
 * Runs the forgot-password check: the user types an account, taps the get-code view, and later
 * types the code into four boxes before confirming. Tapping get-code reads the account, makes a
 * four-digit code, keeps it in CODE and only then starts two chained requests: look the account
 * up, and if the server answers 200, send the code to it. A sent code disables the get-code view
 * for 60 seconds. Confirm joins the four boxes, compares the result with CODE and, on a match,
 * opens ChangepwActivity with the account. Get-code must come first, because CODE stays null until
 * then.
 */
package com.example.yanmo;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.yanmo.mapper.UserService;
import com.example.yanmo.mapper.ZhifubaoService;
import com.example.yanmo.utils.ApiUtils;
import com.example.yanmo.utils.Result;

import java.security.SecureRandom;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * @description: 密码重置Activity
 **/
public class WangjipwActivity extends AppCompatActivity implements View.OnClickListener {
    private EditText pw_tv_accout;//账号的输入款
    private Button pw_btn_qr;//确认按钮
    private EditText yzm_1;//验证码（放的是短信中的验证码）
    private EditText yzm_2;//验证码
    private EditText yzm_3;//验证码
    private EditText yzm_4;//验证码
    /**
     * Refreshed only by initdata on a get-code tap, so confirm forwards the account typed at that
     * moment, not what the field holds when confirm is pressed.
     */
    private String account="";//获取到的账号
    private TextView tv_getyzm;//获取验证码按钮
    private ZhifubaoService zhifubaoService;//发送短信的接口
    /**
     * Set before the lookup and send begin, so it holds the newest code even when sending fails.
     * While it is null, YZM.equals(CODE) is false and confirm does nothing.
     */
    private String CODE;//验证码
    private UserService userService;//查询用户使用
    private String YZM="";//转移文本框中获取的验证码
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wjpw);
        getSupportActionBar().hide();

        zhifubaoService= ApiUtils.getZhifubaoService();
        userService=ApiUtils.getUserService();
        initView();
    }
    //初始化控件
    public void initView()
    {
        pw_tv_accout=findViewById(R.id.pw_tv_accout);
        pw_btn_qr=findViewById(R.id.pw_btn_qr);
        // Both clickable views share this activity as listener and are told apart by id in
        // onClick.
        pw_btn_qr.setOnClickListener(this);
        yzm_1=findViewById(R.id.yzm_1);
        yzm_2=findViewById(R.id.yzm_2);
        yzm_3=findViewById(R.id.yzm_3);
        yzm_4=findViewById(R.id.yzm_4);
        tv_getyzm=findViewById(R.id.tv_getyzm);
        tv_getyzm.setOnClickListener(this);
    }
    //初始化控件中传的数据
    public void initdata()
    {
        account=pw_tv_accout.getText().toString();
    }
    //点击事件
    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.pw_btn_qr:
                //判断传进来的是否为空
                if (yzm_1.getText().toString()!=null&&yzm_2.getText().toString()!=null&&yzm_3.getText().toString()!=null&&yzm_4.getText().toString()!=null)
                {
                    //将四个验证码传值给YZM进行判断
                    YZM=yzm_1.getText().toString()+yzm_2.getText().toString()+yzm_3.getText().toString()+yzm_4.getText().toString();
                    // Example: boxes "1", "2", "3", "4" join to "1234", which matches a CODE of
                    // "1234" and opens the next screen. A mismatch does nothing and shows no
                    // message.
                    if (YZM.equals(CODE))
                    {
                        Intent intent=new Intent(WangjipwActivity.this,ChangepwActivity.class);
                        Bundle bundle=new Bundle();
                        // The account travels in the extras under the key "account".
                        bundle.putString("account",account);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }
                break;
            case R.id.tv_getyzm:

                //初始化账号
                initdata();
                //产生一个随机数
                String randomCode=getRandomCode();
                // A new tap replaces the previous code, so only the latest code requested is
                // accepted on confirm.
                CODE=randomCode;
                //发送验证码
                sendYZM(randomCode);
                break;
        }
    }
    //产生四位随机数字验证码
    public String getRandomCode()
    {
        // Each pass appends one digit from 0 to 9, so the result is always four characters with
        // leading zeros kept. For example, draws 0, 7, 0, 3 give "0703", one of 10,000 possible
        // codes.
        String code="";
        SecureRandom random=new SecureRandom();
        for (int i=0;i<4;i++)
        {
            code+=random.nextInt(10);
        }
        return code;
    }
    //发送验证码
    public void sendYZM(String randomCode)
    {
        // The send request is queued only inside this callback, after the lookup succeeds, so a
        // code is never sent to an account the server did not answer 200 for.
        userService.selAUser(account).enqueue(new Callback<Result>() {
            @Override
            public void onResponse(Call<Result> call, Response<Result> response) {
                if (response.isSuccessful())
                {
                    if (response.body().getCode()==200)
                    {
                        zhifubaoService.sendYZM(account,randomCode).enqueue(new Callback<Result>() {
                            @Override
                            public void onResponse(Call<Result> call, Response<Result> response) {
                                if (response.isSuccessful())
                                {
                                    if (response.body().getCode()==200)
                                    {
                                        // Blocks repeat taps while the view shows the wait text.
                                        tv_getyzm.setClickable(false);
                                        tv_getyzm.setText("一分钟后再重新发送");
                                        // Retrofit on Android delivers callbacks on the main
                                        // thread, so this Handler is bound to the main looper. The
                                        // runnable re-enables the view and restores its label
                                        // after 60000 ms.
                                        Handler handler =new Handler();
                                        Runnable runnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                tv_getyzm.setClickable(true);
                                                tv_getyzm.setText("获取验证码");
                                            }
                                        };
                                        //一分钟后恢复获取验证码按钮
                                        handler.postDelayed(runnable, 60000);
                                    }
                                }
                                else
                                {
                                    // Shown only when the HTTP call itself is unsuccessful; a
                                    // successful response whose body code is not 200 shows
                                    // nothing.
                                    Toast.makeText(WangjipwActivity.this,"获取失败",Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFailure(Call<Result> call, Throwable t) {
                                Toast.makeText(WangjipwActivity.this,"获取失败",Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    else
                    {
                        // Reached when the lookup responds with a body code other than 200.
                        Toast.makeText(WangjipwActivity.this,"该账号查询失败",Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    Toast.makeText(WangjipwActivity.this,"该账号查询失败",Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Result> call, Throwable t) {
                // Reached on a network or conversion failure of the lookup, so all three lookup
                // failures show the same message.
                Toast.makeText(WangjipwActivity.this,"该账号查询失败",Toast.LENGTH_SHORT).show();
            }
        });
    }
}
