/*
 * Shows courseware rows in a two-column staggered grid, filtered by an integer flag from the
 * launching intent and fetched from UserService.selLimit in pages of COUNT. onCreate binds the
 * views and reads the flag in bindView, then requests the first page. If that page is non-empty,
 * initRecyclerView builds the adapter and attaches a load-more listener. Each further page is
 * shuffled on its own and appended to the shared list; page is raised before each request and
 * lowered when it fails.
 */
package com.example.yanmo;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.example.yanmo.adapter.RecyclerAdapter;
import com.example.yanmo.mapper.UserService;
import com.example.yanmo.pojo.Courseware;
import com.example.yanmo.pojo.User;
import com.example.yanmo.utils.ApiUtils;
import com.example.yanmo.utils.Result;
import com.google.gson.internal.LinkedTreeMap;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;

import java.util.ArrayList;
import java.util.Collections;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainShowActivity extends AppCompatActivity {
    private TextView tv_cencel, tv_name;
    private RecyclerAdapter adapter;
    RecyclerView recyclerView;
    SmartRefreshLayout smartRefreshLayout;
    private UserService userService;

    private final String TAG = "MainShowActivity";

    /**
     * One-based page last loaded or being asked for: raised before each load-more request and
     * lowered when it fails.
     */
    private int page = 1;
    private static final int COUNT = 10;


    /**
     * Read from the intent in bindView and sent as the third argument of every selLimit call.
     */
    int flag;
    ArrayList<LinkedTreeMap<User, Courseware>> arrayList = new ArrayList<>();  // 最终数据的List

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //隐藏标题栏
        getSupportActionBar().hide();
        // 引进layout布局
        setContentView(R.layout.activity_mainshow);

        userService = ApiUtils.getUserService();

        // 绑定View
        recyclerView = findViewById(R.id.mainshou_recycler);
        smartRefreshLayout = findViewById(R.id.smartrefresh);
        smartRefreshLayout.setRefreshFooter(new ClassicsFooter(this));

        // Must run before initData, which sends flag with the first request.
        bindView();

        //加载recylerView2 的数据
        initData();



    }


    private void bindView() {
        tv_cencel = findViewById(R.id.mainshou_cencel);


        tv_cencel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 接收上个页面传递的参数flag
        Bundle got_bundle = this.getIntent().getExtras();
        // The launching intent must carry an Integer under "flag"; the cast unboxes it, so a
        // missing extras Bundle or key throws here.
        flag = (int) got_bundle.get("flag");

    }

    /*
    初始化recyclerView2中的数据
     */
    private void initData() {

        // page is 1 here, so this fetches the first COUNT rows for the flag.
        userService.selLimit(page, COUNT, flag).enqueue(new Callback<Result>() {
            @Override
            public void onResponse(Call<Result> call, Response<Result> response) {
                if (response.isSuccessful()) {
                    // The new list replaces the field and is shuffled in place, so rows of the
                    // first page appear in random order.
                    arrayList = (ArrayList<LinkedTreeMap<User, Courseware>>) response.body().getData();
                    // 随机打乱arrayList
                    Collections.shuffle(arrayList);
                    // An empty first page leaves the grid with no adapter and no load-more
                    // listener, so later pages can never be pulled in.
                    if (arrayList.size() != 0){
                        initRecyclerView();
                    }
                } else {
                    Toast.makeText(MainShowActivity.this, "子项数据下载错误", Toast.LENGTH_SHORT).show();
                    Log.d(TAG, "子项数据下载错误");
                }
            }

            @Override
            public void onFailure(Call<Result> call, Throwable t) {
                Toast.makeText(MainShowActivity.this, "子项数据下载错误2", Toast.LENGTH_SHORT).show();
                Log.d(TAG, "子项数据下载错误2");
            }
        });


    }

    /**
     * 初始化 RecyclerView2
     */
    private void initRecyclerView() {
        //瀑布流    第一个参数是几列，第二个参数是横向还是纵向
        final StaggeredGridLayoutManager gridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(gridLayoutManager);

        // Built over arrayList, the list that later pages are appended to before it is handed to
        // addHeaderItem.
        adapter = new RecyclerAdapter(arrayList);
        recyclerView.setAdapter(adapter);


        smartRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // finishLoadMore(2000) ，2秒后自动结束上拉刷新
                smartRefreshLayout.finishLoadMore(2000);

                // Raised before the call so it asks for the next page; both failure paths lower it
                // again.
                page += 1;
                userService.selLimit(page, COUNT, flag).enqueue(new Callback<Result>() {
                    @Override
                    public void onResponse(Call<Result> call, Response<Result> response) {
                        // Each new page is shuffled before it is appended, so earlier rows keep
                        // their order and only the new page is mixed.
                        if (response.isSuccessful() && response.body().getCode() == 200) {

                            // Stops once a page came back short. Example: pages of 10 and 4 rows
                            // leave 14 items; the next pull sets page to 3, and 20 > 14, so
                            // nothing is appended.
                            if ((page - 1) * COUNT > adapter.getItemCount()) {
                                smartRefreshLayout.finishLoadMore();
                            } else {
                                ArrayList<LinkedTreeMap<User, Courseware>> listTemp = (ArrayList<LinkedTreeMap<User, Courseware>>) response.body().getData();
                                // 随机打乱listTemp
                                Collections.shuffle(listTemp);
                                //拿到二次请求的数据
                                arrayList.addAll(listTemp);
                                //同时更新adapter的值
                                adapter.addHeaderItem(arrayList);
                            }
                        } else {
                            // A non-200 code or HTTP error lowers page, so the same page is asked
                            // for on the next pull.
                            page -= 1;
                        }
                    }

                    @Override
                    public void onFailure(Call<Result> call, Throwable t) {
                        page -= 1;
                        Toast.makeText(MainShowActivity.this, "刷新数据下载失败", Toast.LENGTH_SHORT).show();
                        Log.d(TAG, "刷新数据下载失败");
                    }
                });

            }
        });

    }

}
