/*
 * Shows the privacy policy text. The activity reads the raw resource line by line into one string
 * and puts it in a TextView inside a scroll view; the back view finishes the activity.
 */
package com.example.yanmo;

import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * @description: 隐私保护政策显示界面
 **/
public class YSBHActivity extends AppCompatActivity {
    private ScrollView scrollView;//滚动框
    private TextView textView;//内容框
    private TextView tv_cencel;//返回键
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ysbh);
        getSupportActionBar().hide();
        //初始化控件
        scrollView=findViewById(R.id.ysbh_scroll);
        textView=findViewById(R.id.ysbh_tv);
        tv_cencel=findViewById(R.id.tv_cencel);
        tv_cencel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The whole file is read on the main thread inside onCreate before the screen is shown.
        try{
            InputStream inputStream = getResources().openRawResource(R.raw.ysbh);//隐私保护政策文件获取
            // No charset is given, so the platform default is used, which on Android is UTF-8.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder sb = new StringBuilder();
            String line;
            while((line = bufferedReader.readLine())!=null){
                // readLine strips line endings, so one newline is added back per line to keep
                // paragraph breaks. That also leaves one trailing newline after the last line.
                sb.append(line).append("\n");
            }
            // Closing the reader also closes the wrapped reader and the raw resource stream.
            bufferedReader.close();
            String content = sb.toString();
            textView.setText(content);
        }catch(IOException e){
            // On a read error the TextView keeps whatever text the layout gave it.
            e.printStackTrace();
        }
    }
}
