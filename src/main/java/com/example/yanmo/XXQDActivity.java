/*
 * Lists the logged-in user's account name, nickname, bio and avatar as plain text; it needs a
 * logged-in user, because a null user throws on the first getter.
 */
package com.example.yanmo;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.yanmo.pojo.User;
import com.example.yanmo.utils.ActivityCollector;

/**
 * @description: 个人信息清单：应用保存的当前用户的信息
 **/
public class XXQDActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xxqd);
        getSupportActionBar().hide();
        findViewById(R.id.tv_cencel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        User user = ActivityCollector.getInstance().getUser();
        // Avatar values of at most two characters are the built-in picture numbers and are
        // labelled as built in, e.g. 3 shows 内置头像3; longer values, or null, are shown as they are.
        String url = user.getUrl();
        ((TextView) findViewById(R.id.xxqd_tv)).setText("账号：" + user.getUsername()
                + "\n昵称：" + user.getName()
                + "\n简介：" + (user.getJianjie() == null ? "" : user.getJianjie())
                + "\n头像：" + (url != null && url.length() <= 2 ? "内置头像" + url : url));
    }
}
