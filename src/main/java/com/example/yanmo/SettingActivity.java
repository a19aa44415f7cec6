/*
 * Settings screen that routes taps to other activities, closes the account, or logs out. Most
 * entries act only while ActivityCollector holds a non-null user; setting_5 and the logout branch
 * without a user skip that check. setting_zh first asks the server through yuerService.selYEPW
 * whether a payment password exists, then opens either PassWordActivity or a prompt leading to
 * SetPaypwActivity. Closing the account sends a random UUID as the new password through
 * userService.changepw, and logout deletes a local file and the user's row in user.db before
 * clearing the session user.
 */
package com.example.yanmo;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.example.yanmo.mapper.UserService;
import com.example.yanmo.mapper.YuerService;
import com.example.yanmo.utils.ActivityCollector;
import com.example.yanmo.utils.ApiUtils;
import com.example.yanmo.utils.DBHelper;
import com.example.yanmo.utils.Result;

import java.io.File;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implementing OnClickListener lets most views share the switch in onClick; im_6 and tv_cencel get
 * their own listeners instead.
 */
public class SettingActivity extends AppCompatActivity implements OnClickListener {
    ImageView im_1, im_2, im_3, im_4, im_5, im_6, setting_zl, setting_zh;
    Button exit_btn;
    TextView tv_cencel;
    private UserService userService;
    private AlertDialog closeAccountDialog;
    private DBHelper dbHelper;
    private YuerService yuerService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userService = ApiUtils.getUserService();
        // Built once, before the layout is set, since it needs only the activity context; im_6
        // shows this same instance on each tap.
        closeAccountDialog = new AlertDialog.Builder(SettingActivity.this)
                .setTitle("")
                .setMessage("是否确定注销账号？")
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 注销时把账号密码改为随机值
                        userService.changepw(ActivityCollector.getInstance().getUser().getUsername(), UUID.randomUUID().toString()).enqueue(new Callback<Result>() {
                            @Override
                            public void onResponse(Call<Result> call, Response<Result> response) {
                                // The session user is cleared only on an HTTP success with body
                                // code 200; other codes toast and keep the user, and an HTTP error
                                // response shows nothing.
                                if (response.isSuccessful()) {
                                    if (response.body().getCode() == 200) {
                                        ActivityCollector.getInstance().setUser(null);
                                        Toast.makeText(SettingActivity.this, "注销成功", Toast.LENGTH_SHORT).show();
                                        Intent intent = new Intent(SettingActivity.this, LoginActivity.class);
                                        startActivity(intent);
                                    } else {
                                        Toast.makeText(SettingActivity.this, "注销失败", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Call<Result> call, Throwable t) {
                                Toast.makeText(SettingActivity.this, "注销失败", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        closeAccountDialog.dismiss();
                    }
                })
                .create();  // 创建对话框

        setContentView(R.layout.activity_setting);
        getSupportActionBar().hide(); // 使支持栏隐藏
        im_1 = (ImageView) findViewById(R.id.setting_1);
        im_1.setOnClickListener(this);
        im_2 = (ImageView) findViewById(R.id.setting_2);
        im_2.setOnClickListener(this);
        im_3 = (ImageView) findViewById(R.id.setting_3);
        im_3.setOnClickListener(this);
        im_4 = (ImageView) findViewById(R.id.setting_4);
        im_4.setOnClickListener(this);
        im_5 = (ImageView) findViewById(R.id.setting_5);
        im_5.setOnClickListener(this);
        im_6 = (ImageView) findViewById(R.id.setting_6);
        // The close-account dialog appears only while a user is logged in; otherwise the tap is
        // ignored.
        im_6.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ActivityCollector.getInstance().getUser() != null) {
                    closeAccountDialog.show();
                }

            }
        });
        setting_zl = (ImageView) findViewById(R.id.setting_zl);
        setting_zl.setOnClickListener(this);
        setting_zh = (ImageView) findViewById(R.id.setting_zh);
        setting_zh.setOnClickListener(this);
        exit_btn = (Button) findViewById(R.id.exit_btn_setting);
        exit_btn.setOnClickListener(this);
        tv_cencel = (TextView) findViewById(R.id.tv_cencel);
        // 点击取消按钮
        tv_cencel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                 SettingActivity.this.finish();
            }
        });
        // onClick reads yuerService only after user taps, which arrive after onCreate has
        // returned, so this late assignment is already set by then.
        yuerService = ApiUtils.getYuerService();
    }

    /**
     * Lint flags switching on R.id values because they are not constants in library modules; the
     * annotation silences that check.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            // setting_1 to setting_4 and setting_zl each start their activity only when a user is
            // logged in, otherwise the tap does nothing.
            case R.id.setting_1:
                if (ActivityCollector.getInstance().getUser() != null) {
                    intent = new Intent(SettingActivity.this, MoneyActivity.class);
                    startActivity(intent);
                }
                break;

            case R.id.setting_2:
                if (ActivityCollector.getInstance().getUser() != null) {
                    intent = new Intent(SettingActivity.this, CardActivity.class);
                    startActivity(intent);
                }
                break;

            case R.id.setting_3:
                if (ActivityCollector.getInstance().getUser() != null) {
                    intent = new Intent(SettingActivity.this, XXQDActivity.class);
                    startActivity(intent);
                }
                break;

            case R.id.setting_4:
                if (ActivityCollector.getInstance().getUser() != null) {
                    intent = new Intent(SettingActivity.this, ShowysActivity.class);
                    startActivity(intent);
                }
                break;

            case R.id.setting_5:
                // No login check here, so this screen opens even without a session user.
                intent = new Intent(SettingActivity.this, AboutActivity.class);
                startActivity(intent);
                break;

            case R.id.setting_zl:
                if (ActivityCollector.getInstance().getUser() != null) {
                    intent = new Intent(SettingActivity.this, ZLActivity.class);
                    startActivity(intent);
                }
                break;

            case R.id.setting_zh:
                if (ActivityCollector.getInstance().getUser() != null) {
                    // Body code 200 is taken to mean a payment password exists and opens
                    // PassWordActivity; any other code shows a dialog offering SetPaypwActivity.
                    // An HTTP error response does nothing, and a network failure shows a toast.
                    yuerService.selYEPW(ActivityCollector.getInstance().getUser().getUsername()).enqueue(new Callback<Result>() {
                        @Override
                        public void onResponse(Call<Result> call, Response<Result> response) {
                            if (response.isSuccessful()){
                               if(response.body().getCode()==200){
                                   // A fresh local is needed because the outer intent is
                                   // reassigned in the switch, so the callback cannot assign or
                                   // capture it.
                                   Intent intent1 = new Intent(SettingActivity.this, PassWordActivity.class);
                                   startActivity(intent1);
                               }else {
                                   new AlertDialog.Builder(SettingActivity.this).setMessage("请前往设置支付密码").setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                       @Override
                                       public void onClick(DialogInterface dialog, int which) {
                                           Intent intent1 = new Intent(SettingActivity.this, SetPaypwActivity.class);
                                           startActivity(intent1);
                                       }
                                   }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                       @Override
                                       public void onClick(DialogInterface dialog, int which) {
                                           dialog.dismiss();
                                       }
                                   }).show();
                               }
                            }
                        }

                        @Override
                        public void onFailure(Call<Result> call, Throwable t) {
                            Toast.makeText(SettingActivity.this, "服务错误请重试", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                break;

            case R.id.exit_btn_setting:
                if (ActivityCollector.getInstance().getUser() != null) {
                    // Logout removes Phoneid.txt from the app's files directory, the user's row in
                    // user.db, then the session user, before opening LoginActivity.
                    File file = new File(getFilesDir() + "/Phoneid.txt");
                    if (file.exists()) {
                        file.delete();
                    }
                    // A new helper is opened for this one delete and closed right after it.
                    dbHelper = new DBHelper(this, "user.db", null, 1);
                    SQLiteDatabase db = dbHelper.getReadableDatabase();
                    // The ? placeholder binds the username as an argument and removes every row
                    // with that username.
                    db.delete("user", "username=?", new String[]{ActivityCollector.getInstance().getUser().getUsername()});
                    dbHelper.close();
                    // The user is cleared only after the delete, because the delete reads the
                    // username from it; reversing the order would throw a NullPointerException.
                    ActivityCollector.getInstance().setUser(null);
                    intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                } else {
                    // Without a session user there is nothing to remove, so logout only opens
                    // LoginActivity.
                    intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                }
                break;

            default:
                break;
        }
    }
}
