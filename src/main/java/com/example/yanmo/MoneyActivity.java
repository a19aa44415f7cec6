/*
 * Wallet screen that shows the current balance and opens the top-up and withdrawal screens. The
 * balance is fetched in onResume rather than onCreate, so it refreshes every time the user comes
 * back from those screens. Each successful fetch also caches the value in ActivityCollector, where
 * MainActivity reads it for the profile tab.
 */
package com.example.yanmo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.yanmo.utils.ActivityCollector;
import com.example.yanmo.utils.ApiUtils;
import com.example.yanmo.utils.Result;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * @description: 钱包：显示余额，进入充值和提现
 **/
public class MoneyActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView tv_yuer;//余额

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_money);
        getSupportActionBar().hide();
        tv_yuer = findViewById(R.id.money_tv_yuer);
        findViewById(R.id.tv_cencel).setOnClickListener(this);
        findViewById(R.id.money_btn_chongzhi).setOnClickListener(this);
        findViewById(R.id.money_btn_tixian).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Needs a logged-in user; a null getUser() throws here before any request is sent.
        ApiUtils.getYuerService().selYuer(ActivityCollector.getInstance().getUser().getUsername()).enqueue(new Callback<Result>() {
            @Override
            public void onResponse(Call<Result> call, Response<Result> response) {
                // On a failure or a non-200 code, the previously shown text and the cached value
                // both stay as they were.
                if (response.isSuccessful() && response.body().getCode() == 200) {
                    tv_yuer.setText(response.body().getData().toString());
                    ActivityCollector.getInstance().setYuer(response.body().getData().toString());
                }
            }

            @Override
            public void onFailure(Call<Result> call, Throwable t) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        // One listener serves all three views and dispatches on the clicked view's id.
        int id = v.getId();
        if (id == R.id.tv_cencel) {
            finish();
        } else if (id == R.id.money_btn_chongzhi) {
            startActivity(new Intent(this, ChonZhiActivity.class));
        } else if (id == R.id.money_btn_tixian) {
            startActivity(new Intent(this, TiXianActivity.class));
        }
    }
}
