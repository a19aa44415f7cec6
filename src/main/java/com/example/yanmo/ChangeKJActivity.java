/*
 * Edits the price, age and description of one courseware record passed in the courmap extra. The
 * three fields are prefilled from that map. The save button sends a separate update request for
 * each field that is not empty, all keyed by the record's kid and all answered by the same
 * callback.
 */
package com.example.yanmo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.yanmo.mapper.CoursewareService;
import com.example.yanmo.utils.ApiUtils;
import com.example.yanmo.utils.Result;

import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * @description: 修改自己的课件：价格、年龄、说明（courmap 与 DetailActivity 收到的相同）
 **/
public class ChangeKJActivity extends AppCompatActivity {
    private EditText edit_price, edit_age, edit_explain;
    private HashMap courmap;
    private CoursewareService coursewareService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changekj);
        getSupportActionBar().hide();
        coursewareService = ApiUtils.getCourService();
        Intent intent = getIntent();
        // The extra is a list whose first element is itself a list of maps; the record used is the
        // first map of that inner list.
        List<HashMap> list = (List) intent.getParcelableArrayListExtra("courmap").get(0);
        courmap = list.get(0);
        edit_price = findViewById(R.id.changekj_price);
        edit_age = findViewById(R.id.changekj_age);
        edit_explain = findViewById(R.id.changekj_explain);
        edit_price.setText(getField("price"));
        edit_age.setText(getField("age"));
        edit_explain.setText(getField("kjexplain"));
        findViewById(R.id.tv_cencel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.changekj_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String kid = courmap.get("kid").toString();
                // An emptied field is skipped, so it keeps its old value on the server instead of
                // being cleared.
                if (edit_price.getText().length() > 0) {
                    coursewareService.updPrice(edit_price.getText().toString(), kid).enqueue(callback);
                }
                if (edit_age.getText().length() > 0) {
                    coursewareService.updAge(edit_age.getText().toString(), kid).enqueue(callback);
                }
                if (edit_explain.getText().length() > 0) {
                    coursewareService.updExplain(edit_explain.getText().toString(), kid).enqueue(callback);
                }
            }
        });
    }

    /**
     * Returns an empty string for a missing key and strips every double quote, e.g. a stored value
     * written with surrounding quotes, "12", becomes 12.
     */
    private String getField(String key) {
        Object value = courmap.get(key);
        return value == null ? "" : value.toString().replace("\"", "");
    }

    /**
     * Shared by all three update calls, and each response shows its own toast, so a click that
     * sends three updates shows three toasts in whatever order the replies arrive.
     */
    private final Callback<Result> callback = new Callback<Result>() {
        @Override
        public void onResponse(Call<Result> call, Response<Result> response) {
            if (response.isSuccessful() && response.body().getCode() == 200) {
                Toast.makeText(ChangeKJActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(ChangeKJActivity.this, "修改失败", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onFailure(Call<Result> call, Throwable t) {
            Toast.makeText(ChangeKJActivity.this, "修改失败", Toast.LENGTH_SHORT).show();
        }
    };
}
