/*
 * Loads the logged-in user's saved Alipay account and real name into two fields and saves edits
 * back to the server. The bound flag picks the save call: before a successful load or save it
 * inserts, afterwards it updates. Both requests are asynchronous and their callbacks run on the
 * main thread through the executor set in ApiUtils, so they can write to the views directly.
 */
package com.example.yanmo;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.yanmo.mapper.CardService;
import com.example.yanmo.utils.ActivityCollector;
import com.example.yanmo.utils.ApiUtils;
import com.example.yanmo.utils.Result;
import com.google.gson.internal.LinkedTreeMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * @description: 绑定提现用的支付宝账号和实名姓名
 **/
public class CardActivity extends AppCompatActivity {
    private EditText edit_card;//支付宝账号
    private EditText edit_name;//实名姓名
    /**
     * False until a load or a save returns code 200; save() reads it to choose between insert and
     * update.
     */
    private boolean bound = false;//是否已经绑定过
    private CardService cardService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card);
        getSupportActionBar().hide();
        cardService = ApiUtils.getCardService();
        edit_card = findViewById(R.id.card_edit_card);
        edit_name = findViewById(R.id.card_edit_name);
        findViewById(R.id.tv_cencel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.card_btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        // Only a 200 code fills the fields and sets bound; any other answer or a network failure
        // leaves both fields empty and bound false, so the first save inserts.
        cardService.selAllCard(getUsername()).enqueue(new Callback<Result>() {
            @Override
            public void onResponse(Call<Result> call, Response<Result> response) {
                if (response.isSuccessful() && response.body().getCode() == 200) {
                    // Gson decodes an untyped data object as a LinkedTreeMap, so the values arrive
                    // under the keys card and name.
                    LinkedTreeMap<String, String> data = (LinkedTreeMap<String, String>) response.body().getData();
                    edit_card.setText(data.get("card"));
                    edit_name.setText(data.get("name"));
                    bound = true;
                }
            }

            @Override
            public void onFailure(Call<Result> call, Throwable t) {
            }
        });
    }

    /**
     * Throws if nobody is logged in, because getUser() then returns null.
     */
    private String getUsername() {
        return ActivityCollector.getInstance().getUser().getUsername();
    }

    public void save() {
        String card = edit_card.getText().toString();
        String name = edit_name.getText().toString();
        // The argument orders differ: the update takes username, name, card, while the insert
        // takes card, username, name.
        Call<Result> call = bound ? cardService.updcardAndname(getUsername(), name, card)
                : cardService.insCard(card, getUsername(), name);
        call.enqueue(new Callback<Result>() {
            @Override
            public void onResponse(Call<Result> call, Response<Result> response) {
                if (response.isSuccessful() && response.body().getCode() == 200) {
                    // After a successful insert, this makes the next save an update rather than a
                    // second insert.
                    bound = true;
                    Toast.makeText(CardActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(CardActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Result> call, Throwable t) {
                Toast.makeText(CardActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
