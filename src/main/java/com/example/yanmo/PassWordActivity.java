/*
 * Drives an on-screen ten-key pad for changing a six-digit payment password in three stages. The
 * digit and delete keys edit the shared pwlist buffer, and seeingPw redraws six mask cells from
 * its size after each edit. The confirm key joins the six digits, takes their MD5 hex digest, and
 * picks a stage from flag and flag2. First the current password is checked by the server through
 * yuerService, then a new one is entered, then it is typed again and, if both digests match, sent
 * to the server. Server calls are queued asynchronously, and their callbacks either move the stage
 * forward or reset it.
 */
package com.example.yanmo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.yanmo.mapper.YuerService;
import com.example.yanmo.utils.ActivityCollector;
import com.example.yanmo.utils.ApiUtils;
import com.example.yanmo.utils.Result;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * All stage and input state lives in instance fields that start at their initial values, so each
 * new instance of the activity begins at the current-password check with an empty buffer.
 */
public class PassWordActivity extends AppCompatActivity
{
    /**
     * Used for both the verification call and the change call, each given the logged-in user's
     * username and the hashed password.
     */
    YuerService yuerService;
    /******************************* 取消按钮 **********************************/
    TextView tv_cencel;
    /******************************* 六个 TextView **********************************/
    TextView pay_text_1;
    TextView pay_text_2;
    TextView pay_text_3;
    TextView pay_text_4;
    TextView pay_text_5;
    TextView pay_text_6;
    /******************************* 显示密码的 六个TextView 按钮 **********************************/
    private TextView pay_key_tv_1;
    private TextView pay_key_tv_2;
    private TextView pay_key_tv_3;
    private TextView pay_key_tv_4;
    private TextView pay_key_tv_5;
    private TextView pay_key_tv_6;
    /******************************* 数字 Button 按钮 **********************************/
    private Button btn_key_1;
    private Button btn_key_2;
    private Button btn_key_3;
    private Button btn_key_4;
    private Button btn_key_5;
    private Button btn_key_6;
    private Button btn_key_7;
    private Button btn_key_8;
    private Button btn_key_9;
    private Button btn_key_0;
    private ArrayList<String> pw = new ArrayList<String>(); //6位密码
    private  Button btn_key_delete; //删除按钮
    private Button btn_key_queren; //确认按钮
    private Button btn_key_dian; //跳转设置按钮

    /**
     * While true, the next confirmed entry is sent for verification as the current password. It
     * becomes false only after the server accepts that check, and returns to true after a
     * successful change.
     */
    private boolean flag = true; //识别为第一次输入
    /**
     * Only read once flag is false. True means the next confirmed entry is the first entry of the
     * new password; false means it is the repeat that must match pw2.
     */
    private boolean flag2 = true;
    /**
     * MD5 hex digest of the first new-password entry. It is kept across repeat attempts until a
     * matching repeat is sent.
     */
    private String pw2;
    TextView pw_tv_tishi; //密码提示标签
    /**
     * Digits are added at the end and removed from the end, so index 0 is the first digit typed.
     * The digit handlers keep its size between 0 and 6.
     */
    private ArrayList<String> pwlist = new ArrayList<String>(); //用户已输入的密码数字，最多六个
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 设置你的布局文件
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
        getSupportActionBar().hide();
        // Assigned once here; every listener and callback below reads this same field.
        yuerService=ApiUtils.getYuerService();
        /***************************** 绑定控件(id) ***********************************/
        tv_cencel = (TextView)findViewById(R.id.tv_cencel);
        // Cancel closes the screen without contacting the server, and any half-typed digits are
        // dropped with the activity.
        tv_cencel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PassWordActivity.this.finish();
            }
        });
        /**************************** 数字和符号 按钮 ************************************/
        pay_key_tv_1 = findViewById(R.id.pay_key_tv_1);
        pay_key_tv_2 = findViewById(R.id.pay_key_tv_2);
        pay_key_tv_3 = findViewById(R.id.pay_key_tv_3);
        pay_key_tv_4 = findViewById(R.id.pay_key_tv_4);
        pay_key_tv_5 = findViewById(R.id.pay_key_tv_5);
        pay_key_tv_6 = findViewById(R.id.pay_key_tv_6);
        btn_key_1 = (Button) findViewById(R.id.pay_key_1);
        btn_key_2 = (Button) findViewById(R.id.pay_key_2);
        btn_key_3 = (Button) findViewById(R.id.pay_key_3);
        btn_key_4 = (Button) findViewById(R.id.pay_key_4);
        btn_key_5 = (Button) findViewById(R.id.pay_key_5);
        btn_key_6 = (Button) findViewById(R.id.pay_key_6);
        btn_key_7 = (Button) findViewById(R.id.pay_key_7);
        btn_key_8 = (Button) findViewById(R.id.pay_key_8);
        btn_key_9 = (Button) findViewById(R.id.pay_key_9);
        btn_key_0 = (Button) findViewById(R.id.pay_key_0);
        // 删除
        btn_key_delete = (Button) findViewById(R.id.pay_key_delete);
        // 确定
        btn_key_queren = (Button) findViewById(R.id.pay_key_queren);
        // 跳转设置
        btn_key_dian = (Button) findViewById(R.id.pay_key_dian);
        // 点击显示的提示信息
        pw_tv_tishi = (TextView) findViewById(R.id.pw_tv_tishi);

        // Each digit key appends its digit only while fewer than six are stored, so a seventh
        // press is ignored. seeingPw still runs in that case and simply redraws the same six
        // masks.
        btn_key_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pwlist.size() < 6) {
                    pwlist.add("1");
                }
                seeingPw();
            }
        });
        btn_key_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pwlist.size() < 6) {
                    pwlist.add("2");
                }
                seeingPw();
            }
        });
        btn_key_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pwlist.size() < 6) {
                    pwlist.add("3");
                }
                seeingPw();
            }
        });
        btn_key_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pwlist.size() < 6) {
                    pwlist.add("4");
                }
                seeingPw();
            }
        });
        btn_key_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pwlist.size() < 6) {
                    pwlist.add("5");
                }
                seeingPw();
            }
        });
        btn_key_6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pwlist.size() < 6) {
                    pwlist.add("6");
                }
                seeingPw();
            }
        });
        btn_key_7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pwlist.size() < 6) {
                    pwlist.add("7");
                }
                seeingPw();
            }
        });
        btn_key_8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pwlist.size() < 6) {
                    pwlist.add("8");
                }
                seeingPw();
            }
        });
        btn_key_9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pwlist.size() < 6) {
                    pwlist.add("9");
                }
                seeingPw();
            }
        });
        // The digit is stored as the string "0", so a password can start with zero and still keep
        // that digit in the joined string.
        btn_key_0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pwlist.size() < 6) {
                    pwlist.add("0");
                }
                seeingPw();
            }
        });
        // Delete drops the last-typed digit; on an empty buffer it does nothing, not even a
        // redraw. The upper bound in the condition always holds because the digit keys stop at
        // six.
        btn_key_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pwlist.size() > 0&&pwlist.size()<=6) {
                    int i = pwlist.size();
                    pwlist.remove(i - 1);//删除指定索引值的数据
                    seeingPw();
                }
            }
        });

        btn_key_queren.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                String pw = "";
                if (pwlist.size() < 6) {
                    ;
                }
                else //用户输入6个密码(按确定键)
                {
                    // Example: pressing 1, 2, 3, 4, 5, 6 fills pwlist with "1" through "6" in
                    // order, and the loop joins them into pw "123456".
                    for (int i = 0; i < pwlist.size(); i++) {
                        pw += pwlist.get(i);    //拼接用户输入的六位密码
                    }
                    String hashedPwd="";
                    try {
                        // The 16-byte digest is read as a positive number (signum 1) and written
                        // in base 16, so the server receives a hex string rather than the typed
                        // digits.
                        MessageDigest md=MessageDigest.getInstance("MD5");
                        md.update(pw.getBytes());
                        hashedPwd=new BigInteger(1,md.digest()).toString(16);
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    }
                    // Stage one, checking the current password. The request is asynchronous, so
                    // flag changes only when the response arrives, not when confirm is pressed.
                    if(flag)
                    {
                        yuerService.yanYEPW(ActivityCollector.getInstance().getUser().getUsername(),hashedPwd).enqueue(new Callback<Result>() {
                            @Override
                            public void onResponse(Call<Result> call, Response<Result> response) {
                                // Both conditions must hold; an HTTP success whose body code is
                                // not 200 counts as a wrong password. On success the cells are
                                // blanked directly rather than through seeingPw, and the hint asks
                                // for the new password.
                                if (response.isSuccessful()&&(response.body().getCode()==200)){
                                    pwlist.clear();
                                    pay_key_tv_1.setText("  ");
                                    pay_key_tv_2.setText("  ");
                                    pay_key_tv_3.setText("  ");
                                    pay_key_tv_4.setText("  ");
                                    pay_key_tv_5.setText("  ");
                                    pay_key_tv_6.setText("  ");
                                    pw_tv_tishi.setText("请输入新密码");
                                    flag=false;
                                }
                                else{
                                    Toast.makeText(v.getContext(),"密码错误",Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFailure(Call<Result> call, Throwable t) {
                                // Network and transport errors show the same wrong-password
                                // message as a rejected check, and all state is left as it was.
                                Toast.makeText(v.getContext(),"密码错误",Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    else if(!flag)//再次输入密码判断密码是否相同
                    {
                        // Stage two, first entry. Nothing is sent yet: the digest is stored in pw2
                        // and the pad is cleared for the repeat.
                        if(flag2)
                        {
                            pw2=hashedPwd;
                            pwlist.clear();
                            pay_key_tv_1.setText("  ");
                            pay_key_tv_2.setText("  ");
                            pay_key_tv_3.setText("  ");
                            pay_key_tv_4.setText("  ");
                            pay_key_tv_5.setText("  ");
                            pay_key_tv_6.setText("  ");
                            pw_tv_tishi.setText("(再次输入密码)");
                            flag2=false;
                        }else if (!flag2){

                            // Stage two, repeat. The two digests are compared as strings, and only
                            // a match reaches the server.
                            if(pw2.equals(hashedPwd))
                            {

                                // On success both flags return to true and the hint asks for the
                                // current password again, so the next confirmed entry is treated
                                // as a fresh verification.
                                yuerService.changeYEPW(ActivityCollector.getInstance().getUser().getUsername(),hashedPwd).enqueue(new Callback<Result>() {
                                    @Override
                                    public void onResponse(Call<Result> call, Response<Result> response) {
                                        if (response.isSuccessful()&&(response.body().getCode()==200)){
                                            pwlist.clear();
                                            pay_key_tv_1.setText("  ");
                                            pay_key_tv_2.setText("  ");
                                            pay_key_tv_3.setText("  ");
                                            pay_key_tv_4.setText("  ");
                                            pay_key_tv_5.setText("  ");
                                            pay_key_tv_6.setText("  ");
                                            pw_tv_tishi.setText("(请先输入密码验证)");
                                            flag2=true;
                                            flag=true;
                                            Toast.makeText(v.getContext(),"修改成功！",Toast.LENGTH_SHORT).show();
                                        }else {
                                            // Only the hint changes here. pwlist keeps its six
                                            // digits and flag2 stays false, so pressing confirm
                                            // again resends the same change with pw2 intact.
                                            pw_tv_tishi.setText("修改失败");
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<Result> call, Throwable t) {
                                        pw_tv_tishi.setText("修改失败");
                                    }
                                });

                            }
                            else
                            {
                                // On a mismatch pw2 is kept and flag2 stays false, so only the
                                // repeat is requested again, not the whole new password.
                                pwlist.clear();
                                pay_key_tv_1.setText("  ");
                                pay_key_tv_2.setText("  ");
                                pay_key_tv_3.setText("  ");
                                pay_key_tv_4.setText("  ");
                                pay_key_tv_5.setText("  ");
                                pay_key_tv_6.setText("  ");
                                pw_tv_tishi.setText("(再次输入密码)");
                                Toast.makeText(v.getContext(),"密码不相同,重新输入密码",Toast.LENGTH_SHORT).show();
                                flag2=false;
                            }
                        }
                    }
                }
            }
        });
        // Opens SettingActivity on top of this one. This activity is not finished here, so its
        // stage flags and typed digits are still there when the user returns.
        btn_key_dian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(PassWordActivity.this,SettingActivity.class);
                startActivity(intent);
            }
        });
    }
    /**
     * Redraws the mask cells. The first n cells show an asterisk and the rest show two spaces,
     * where n is pwlist's size; for example, size 3 gives "*", "*", "*", "  ", "  ", "  ". The key
     * handlers call it after each edit, while the confirm paths blank the cells themselves.
     */
    public void seeingPw() {
            switch (pwlist.size()) {
                case 0:
                    pay_key_tv_1.setText("  ");
                    pay_key_tv_2.setText("  ");
                    pay_key_tv_3.setText("  ");
                    pay_key_tv_4.setText("  ");
                    pay_key_tv_5.setText("  ");
                    pay_key_tv_6.setText("  ");
                    break;
                case 1:
                    pay_key_tv_1.setText("*");
                    pay_key_tv_2.setText("  ");
                    pay_key_tv_3.setText("  ");
                    pay_key_tv_4.setText("  ");
                    pay_key_tv_5.setText("  ");
                    pay_key_tv_6.setText("  ");
                    break;
                case 2:
                    pay_key_tv_1.setText("*");
                    pay_key_tv_2.setText("*");
                    pay_key_tv_3.setText("  ");
                    pay_key_tv_4.setText("  ");
                    pay_key_tv_5.setText("  ");
                    pay_key_tv_6.setText("  ");
                    break;
                case 3:
                    pay_key_tv_1.setText("*");
                    pay_key_tv_2.setText("*");
                    pay_key_tv_3.setText("*");
                    pay_key_tv_4.setText("  ");
                    pay_key_tv_5.setText("  ");
                    pay_key_tv_6.setText("  ");
                    break;
                case 4:
                    pay_key_tv_1.setText("*");
                    pay_key_tv_2.setText("*");
                    pay_key_tv_3.setText("*");
                    pay_key_tv_4.setText("*");
                    pay_key_tv_5.setText("  ");
                    pay_key_tv_6.setText("  ");
                    break;
                case 5:
                    pay_key_tv_1.setText("*");
                    pay_key_tv_2.setText("*");
                    pay_key_tv_3.setText("*");
                    pay_key_tv_4.setText("*");
                    pay_key_tv_5.setText("*");
                    pay_key_tv_6.setText("  ");
                    break;
                case 6:
                    pay_key_tv_1.setText("*");
                    pay_key_tv_2.setText("*");
                    pay_key_tv_3.setText("*");
                    pay_key_tv_4.setText("*");
                    pay_key_tv_5.setText("*");
                    pay_key_tv_6.setText("*");
                    break;


                // Sizes above six cannot arise because the digit keys stop at six, so this branch
                // leaves the cells unchanged.
                default:
                    break;
            }

    }

}
