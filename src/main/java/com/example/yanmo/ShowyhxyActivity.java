/*
 * Shows the user agreement text from raw resource yhxy in the same layout and text view as the
 * privacy policy screen, with a back button that closes it.
 */
package com.example.yanmo;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Scanner;

/**
 * @description: 用户协议显示界面（与隐私保护政策同样的布局）
 **/
public class ShowyhxyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ysbh);
        getSupportActionBar().hide();
        findViewById(R.id.tv_cencel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The \A delimiter matches only at the start of input, so next() returns the whole file as
        // one token; an empty file yields no token, which is why there is an empty-string
        // fallback.
        Scanner scanner = new Scanner(getResources().openRawResource(R.raw.yhxy), "UTF-8").useDelimiter("\\A");
        ((TextView) findViewById(R.id.ysbh_tv)).setText(scanner.hasNext() ? scanner.next() : "");
        scanner.close();
    }
}
