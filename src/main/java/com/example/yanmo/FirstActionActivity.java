/*
 * Routes the app at startup. If Phoneid.txt exists in internal files and the user table of user.db
 * has a row, the row with the largest id is loaded into the ActivityCollector singleton as the
 * current user and MainActivity opens. Otherwise LoginActivity opens. LoginActivity writes both
 * the file and those rows. finish() is called on both paths, so going back never returns here.
 */
package com.example.yanmo;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.example.yanmo.pojo.User;
import com.example.yanmo.utils.ActivityCollector;
import com.example.yanmo.utils.DBHelper;

import java.io.File;

public class FirstActionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //有登录记录（Phoneid.txt 和 user.db 中的用户）时恢复登录
        boolean login = false;
        if (new File(getFilesDir() + "/Phoneid.txt").exists()) {
            // getColumnIndexOrThrow below throws if any of the five columns is missing. The User
            // built from them has no id or password.
            Cursor cursor = new DBHelper(this, "user.db", null, 1).getReadableDatabase()
                    .query("user", null, null, null, null, null, "id desc", "1");
            if (cursor.moveToFirst()) {
                ActivityCollector.getInstance().setUser(new User(null,
                        cursor.getString(cursor.getColumnIndexOrThrow("username")), null,
                        cursor.getString(cursor.getColumnIndexOrThrow("name")),
                        cursor.getString(cursor.getColumnIndexOrThrow("url")),
                        cursor.getString(cursor.getColumnIndexOrThrow("jianjie")),
                        cursor.getString(cursor.getColumnIndexOrThrow("uuid"))));
                login = true;
            }
            cursor.close();
        }
        startActivity(new Intent(this, login ? MainActivity.class : LoginActivity.class));
        finish();
    }
}
