/*
 * Login screen. Login is attempted only while the agreement toggle is on; the password is
 * MD5-hashed to hex and sent with the username through UserService.getUser. On code 200, the
 * result and a User built from the returned map go into the ActivityCollector singleton.
 * Phoneid.txt in internal files gets a random id if it does not exist yet, and a row with the
 * user's profile and that id is inserted into the user table of user.db. FirstActionActivity reads
 * that table on the next launch to skip this screen. Other links open the agreement, privacy,
 * forgot-password and register screens.
 */
package com.example.yanmo;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.yanmo.mapper.UserService;
import com.example.yanmo.pojo.User;
import com.example.yanmo.utils.ActivityCollector;
import com.example.yanmo.utils.ApiUtils;
import com.example.yanmo.utils.DBHelper;
import com.example.yanmo.utils.Result;
import com.google.gson.internal.LinkedTreeMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener{
    private final String TAG="LoginActivity";
    private Button loginBtn;
    private EditText editUsername;
    private EditText editPassword;
    private TextView tvWangji;
    private  TextView tv_yhxieyi;
    private Button login_yscheck;
    private TextView ys;
    private TextView tvZhuce;
    /**
     * Agreement state: false at start and flipped on every press of the toggle; login is refused
     * while it is false.
     */
    private boolean flag = false;
    private UserService userService;
    private DBHelper helper;
    private SQLiteDatabase writableDatabase;
    private SQLiteDatabase readableDatabase;
    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();//去掉导航
        setContentView(R.layout.activity_login);
        ActivityCollector.getInstance().addActivity(this);
        userService= ApiUtils.getUserService();
        bindView();

    }
    public void bindView(){
        tv_yhxieyi=(TextView)findViewById(R.id.tv_yhxieyi);
        tv_yhxieyi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(LoginActivity.this,ShowyhxyActivity.class);
                startActivity(intent);
            }
        });
        login_yscheck=(Button)findViewById(R.id.login_yscheck);
        login_yscheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(flag==false){
                    // The drawable mirrors the toggle state: circle_button2 when agreed,
                    // circle_button when not.
                    login_yscheck.setBackgroundResource(R.drawable.circle_button2);
                    flag=true;
                }else {
                    login_yscheck.setBackgroundResource(R.drawable.circle_button);
                    flag=false;
                }
            }
        });
        ys=(TextView) findViewById(R.id.ys);
        ys.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(LoginActivity.this,ShowysActivity.class);
                startActivity(intent);
            }
        });
        editUsername =(EditText)findViewById(R.id.editUsername);
        editPassword = (EditText)findViewById(R.id.editPassword);
        tvWangji = (TextView)findViewById(R.id.wangjimima);
        tvWangji.setOnClickListener(this);
        tvZhuce =(TextView)findViewById(R.id.zhuce);
        tvZhuce.setOnClickListener(this);
        loginBtn =(Button)findViewById(R.id.btn_login);
        loginBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // One handler serves the forgot-password, register and login views wired in bindView; any
        // other id does nothing.
        int id = view.getId();
        if (id == R.id.wangjimima) {
            Intent intent2=new Intent(LoginActivity.this,WangjipwActivity.class);
            startActivity(intent2);
        } else if (id == R.id.zhuce) {
            Intent intent =new Intent(LoginActivity.this,RegisterActivity.class);
            startActivity(intent);
        } else if (id == R.id.btn_login) {
            if(flag==true){
                loginRetrofit();
            }else {
                Toast.makeText(this,"请点击下方同意协议按钮！",Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void loginRetrofit() {
        String username = editUsername.getText().toString();
        String str = editPassword.getText().toString();
        String pwd="";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(str.getBytes());
             // Signum 1 keeps the digest non-negative, and toString(16) gives lowercase hex
             // without zero padding, so a digest whose leading bits are zero yields fewer than 32
             // digits.
             pwd= new BigInteger(1, md.digest()).toString(16);//加密后的密码
        }
        catch (NoSuchAlgorithmException e){
            e.printStackTrace();
            pwd=str;
        }

        userService.getUser(username,pwd).enqueue(new Callback<Result>() {
            @Override
            public void onResponse(Call<Result> call, Response<Result> response) {
                if(response.isSuccessful()){
                    // HTTP success alone is not enough: a non-200 body code shows the input-error
                    // toast, while an unsuccessful HTTP response shows nothing.
                    if(response.body().getCode()==200){
                        ActivityCollector.getInstance().setResult(response.body());
                        LinkedTreeMap usermap=(LinkedTreeMap<String, Object>) response.body().getData();
                        // Gson parses numbers in an untyped map as Double, so an id of 5 arrives
                        // as "5.0" in string form and is converted back to 5.
                        Integer id= Double.valueOf(usermap.get("id").toString()).intValue();
                        // username, password and name must be present or toString throws; url and
                        // jianjie may be null, and uuid is left null.
                        User user=new User(id,usermap.get("username").toString(),usermap.get("password").toString(),usermap.get("name").toString(),(String) usermap.get("url"),(String) usermap.get("jianjie"),null);
                        ActivityCollector.getInstance().setUser(user);
                        String serialNum="";

                        File file = new File(getFilesDir()+"/"+"Phoneid.txt");
                        // The id file is created only once; later logins reuse its existing
                        // content.
                        if(!file.exists()){
                            try {
                                file.createNewFile();
                            }catch (IOException e){
                                e.printStackTrace();
                            }
                           // A random UUID with the dashes removed, which leaves 32 hex
                           // characters.
                           serialNum= UUID.randomUUID().toString().replace("-","");
                            try {
                                FileWriter flwriter=new FileWriter(file);
                                flwriter.write(serialNum);
                                flwriter.flush();
                                flwriter.close();
                            }catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        helper=new DBHelper(LoginActivity.this,"user.db",null,1);
                        SQLiteDatabase sqLiteDatabase=helper.getReadableDatabase();
                        try (BufferedReader br = new BufferedReader(new FileReader(getFilesDir()+"/"+"Phoneid.txt"))) {
                            // Each line of the file inserts one row. The file holds the single
                            // line written above, so every successful login adds one row, and
                            // FirstActionActivity later takes the row with the largest id.
                            while((serialNum = br.readLine()) != null){
                               //写内容
                                ContentValues contentValues = new ContentValues();
                                contentValues.put("username", (String) usermap.get("username"));
                                contentValues.put("name", (String) usermap.get("name"));
                                contentValues.put("uuid", serialNum);
                                contentValues.put("url", (String) usermap.get("url"));
                                contentValues.put("jianjie", (String) usermap.get("jianjie"));
                                sqLiteDatabase.insert("user", null, contentValues);
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Closing the helper also closes the database it opened above.
                        helper.close();
                        Log.d("LoginActivity",usermap.get("name") +"登录成功");
                        Intent intent=new Intent(LoginActivity.this,MainActivity.class);
                        startActivity(intent);

                    }else {
                        Toast.makeText(LoginActivity.this,"输入有误，请重新输入",Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<Result> call, Throwable t) {
                // A network or parsing failure shows the same toast as wrong credentials.
                Toast.makeText(LoginActivity.this,"输入有误，请重新输入",Toast.LENGTH_SHORT).show();
            }
        });

    }

}
