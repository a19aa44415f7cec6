/*
 * Shows one user's coursewares page by page. onCreate decodes the user from the "user" intent
 * extra as Gson JSON, then initData fetches page 1 by that user's username. Each Courseware is
 * re-serialized and reparsed into a string map in courArrList, and the adapter displays these maps
 * together with the user. initRecycler installs load-more only after that first page succeeds;
 * load-more advances PAGE_NO and undoes the step on failure.
 */
package com.example.yanmo;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.yanmo.adapter.HaokeItemRecyclerAdapter;
import com.example.yanmo.mapper.CoursewareService;
import com.example.yanmo.mapper.UserService;
import com.example.yanmo.pojo.Courseware;
import com.example.yanmo.pojo.HaoKeItemPoJo;
import com.example.yanmo.pojo.User;
import com.example.yanmo.utils.ApiUtils;
import com.example.yanmo.utils.JsonUtil;
import com.example.yanmo.utils.Result;
import com.google.gson.Gson;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HaokeItemRecyclerActivity extends AppCompatActivity {

    private SmartRefreshLayout smartRefreshLayout;
    private RecyclerView recyclerView;
    /**
     * 1-based page index, incremented before each load-more request and decremented when that
     * request fails.
     */
    private int PAGE_NO=1;
    private final int PAGE_SIZE=10;
    private static final int COUNT = 10;
    HaokeItemRecyclerAdapter haokeItemRecyclerAdapter;
    TextView tv_cencel;
    UserService userService;
    CoursewareService coursewareService;
    User user;
    ArrayList<HaoKeItemPoJo> list= new ArrayList<>();
    ArrayList<Courseware> courlist= new ArrayList<>();
    /**
     * Parallel to courlist: entry i is the map form of courlist entry i.
     */
    ArrayList<HashMap<String, String>> courArrList= new ArrayList<>();
    ArrayList arrayList;

   private int page=1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.haoke_item_shou);
        getSupportActionBar().hide();

        Intent intent=getIntent();
        String userstr=intent.getStringExtra("user");
        // user must be non-null after parsing, because the log line below and every request read
        // it.
        user = new Gson().fromJson(userstr, User.class); //将str转为指定的对象
        arrayList=intent.getParcelableArrayListExtra("courlist");
        Log.d("HaokeItemRecyclerActivity",user.toString()+arrayList.toString());

        tv_cencel=(TextView) findViewById(R.id.tv_cencel);
        tv_cencel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        userService= ApiUtils.getUserService();
        coursewareService=ApiUtils.getCourService();
        smartRefreshLayout = (SmartRefreshLayout) findViewById(R.id.haoke_item_smart);
        recyclerView = (RecyclerView) findViewById(R.id.haoke_item_recycler);
        smartRefreshLayout.setRefreshFooter(new ClassicsFooter(this));
        initData();
    }
    public void initData(){
        // Requires HTTP success and body code 200; otherwise nothing is shown and load-more is
        // never installed.
        coursewareService.selCourlimitByUser(PAGE_NO,COUNT,user.getUsername()).enqueue(new Callback<Result>() {
            @Override
            public void onResponse(Call<Result> call, Response<Result> response) {
                if (response.isSuccessful()&&response.body().getCode()==200){
                    // courlist is replaced by the page data, so the conversion loop starts at
                    // index 0 with an empty courArrList.
                    courlist=(ArrayList<Courseware>) response.body().getData();
                    for(int i=0;i<courlist.size();i++){
                        String json=JsonUtil.toJson(courlist.get(i));
                        HashMap<String,String> map = JsonUtil.getCour(json);
                        courArrList.add(map);
                    }
                    initRecycler();
                }
            }

            @Override
            public void onFailure(Call<Result> call, Throwable t) {

            }
        });
    }
    public  void initRecycler(){
        LinearLayoutManager linearLayoutManager=new LinearLayoutManager(this,RecyclerView.VERTICAL,false);
        recyclerView.setLayoutManager(linearLayoutManager);
        haokeItemRecyclerAdapter=new HaokeItemRecyclerAdapter(user,courArrList);
        recyclerView.setAdapter(haokeItemRecyclerAdapter);
        smartRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshlayout) {
                // Schedules the footer to close after 1500 ms, regardless of the outcome.
                smartRefreshLayout.finishLoadMore(1500);
                PAGE_NO++;
                coursewareService.selCourlimitByUser(PAGE_NO,COUNT,user.getUsername()).enqueue(new Callback<Result>() {
                    @Override
                    public void onResponse(Call<Result> call, Response<Result> response) {
                        if (response.isSuccessful()&&response.body().getCode()==200){
                            // Stops when the earlier pages held fewer items than full pages would.
                            // For example, if the adapter reports 7 after page 1, PAGE_NO is now
                            // 2, so (2-1)*10 = 10 > 7 and the new page is not appended.
                            if ((PAGE_NO-1)*COUNT > haokeItemRecyclerAdapter.getItemCount()){
                                smartRefreshLayout.finishLoadMore();
                            }else {
                                courlist.addAll((ArrayList<Courseware>) response.body().getData());
                                // Starting at courArrList.size() converts only the entries just
                                // appended, keeping the two lists aligned; with 10 maps and 20
                                // courses, indices 10 to 19 are added.
                                for(int i=courArrList.size();i<courlist.size();i++){
                                    String json=JsonUtil.toJson(courlist.get(i));
                                    HashMap<String,String> map = JsonUtil.getCour(json);
                                    courArrList.add(map);
                                }
                                // The whole accumulated map list is passed, not just the new page.
                                haokeItemRecyclerAdapter.addHeaderItem(courArrList);
                            }
                        }else {
                            // An unsuccessful or non-200 reply undoes the increment so the same
                            // page is requested next time.
                            PAGE_NO--;
                        }
                    }
                    @Override
                    public void onFailure(Call<Result> call, Throwable t) {
                        PAGE_NO--;
                    }
                });
            }
        });
    }
}
