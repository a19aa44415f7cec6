/*
 * Lists the logged-in user's purchases, fetched COUNT (10) at a time through
 * selPurchaseLimit(username, page, COUNT). initData fetches the first page. Only if that page is
 * non-empty does initRecycler attach the adapter and the load-more listener. Each load-more either
 * re-requests the current page, when fewer than COUNT items are shown, or advances page and
 * requests the next one. Every path hands the list to the adapter's addHeaderItem. The shared page
 * counter is rolled back when a next-page request fails.
 */
package com.example.yanmo;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.yanmo.adapter.YigouAdapter;
import com.example.yanmo.mapper.PurchaseService;
import com.example.yanmo.pojo.Purchase;
import com.example.yanmo.utils.ActivityCollector;
import com.example.yanmo.utils.ApiUtils;
import com.example.yanmo.utils.Result;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * @description: 已经购买的商品
 **/
public class YiGouFragment extends Fragment {
    SmartRefreshLayout smartRefreshLayout;//刷新控件
    PurchaseService purchaseService;
    RecyclerView recyclerView;//数据展示控件
    YigouAdapter yigouAdapter;//适配器
    /**
     * First replaced by the first page's list. Later it is either replaced by a re-fetched page or
     * extended with a following page.
     */
    List <Purchase> list =new ArrayList<>();
    /**
     * One-based page number sent to the server. It changes only in the load-more branch that
     * fetches a following page.
     */
    private int page=1;//当前页
    /**
     * Serves both as the page size requested and as the threshold for deciding whether the current
     * page is full.
     */
    private static final int COUNT=10;//限制长度
    private final String TAG="YiGouFragment";
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_yigou,container,false);
        smartRefreshLayout=view.findViewById(R.id.yigou_smart);
        recyclerView=view.findViewById(R.id.yigou_recycler);
        purchaseService=ApiUtils.getPurchaseService();
        // The footer is what lets SmartRefreshLayout show and trigger load-more.
        smartRefreshLayout.setRefreshFooter(new ClassicsFooter(getContext()));
        initData();
        return view;
    }
    //获取数据
    public void initData(){
        // With no user, no request is made, and the recycler gets neither an adapter nor a
        // load-more listener.
        if (ActivityCollector.getInstance().getUser()==null){
            Toast.makeText(getContext(),"暂未登录，请前往登录！",Toast.LENGTH_SHORT).show();
        }
        else {
            purchaseService.selPurchaseLimit(ActivityCollector.getInstance().getUser().getUsername(),page,COUNT).enqueue(new Callback<Result>() {
                @Override
                public void onResponse(Call<Result> call, Response<Result> response) {
                    if (response.isSuccessful()){
                        if (response.body().getCode()==200){
                            ArrayList<Purchase> purchases=(ArrayList<Purchase>) response.body().getData();
                            // An empty first page also skips initRecycler, leaving the list blank
                            // and load-more unset.
                            if(purchases.size()!=0){
                                list=purchases;
                                initRecycler();
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<Result> call, Throwable t) {
                    Log.d(TAG,"数据下载失败");
                    Toast.makeText(getContext(),"数据下载失败",Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
    //初始化控件
    public void initRecycler(){
        LinearLayoutManager linearLayoutManager=new LinearLayoutManager(getContext(),RecyclerView.VERTICAL,false);
        recyclerView.setLayoutManager(linearLayoutManager);
        // The adapter is built once, from the list as it stands on first call, and reused
        // afterwards.
        if (yigouAdapter==null){
            yigouAdapter=new YigouAdapter(list);
        }
        recyclerView.setAdapter(yigouAdapter);
        //刷新,需要从网络上对数据进行重新请求
        smartRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // Closes the footer after 2000 ms no matter how the request below turns out.
                smartRefreshLayout.finishLoadMore(2000);
                // Fewer than COUNT shown items means the first page was not full. For example,
                // with 7 items, page stays 1 and the same page is fetched again.
                if (yigouAdapter.getItemCount()<COUNT){
                    purchaseService.selPurchaseLimit(ActivityCollector.getInstance().getUser().getUsername(),page,COUNT).enqueue(new Callback<Result>() {
                        @Override
                        public void onResponse(Call<Result> call, Response<Result> response) {
                            if (!response.isSuccessful()||response.body().getCode()!=200){
                                return;
                            }
                            // Stops when earlier pages hold more items than are shown. For
                            // example, page 3 with 15 items gives 20 > 15, so it stops.
                            if ((page-1)*COUNT>yigouAdapter.getItemCount()){
                                smartRefreshLayout.finishLoadMore();
                                return;
                            }
                            List<Purchase> flaglist=(List<Purchase>) response.body().getData();
                            // The re-fetched page replaces list rather than being appended to it.
                            list=flaglist;
                            yigouAdapter.addHeaderItem(list);
                        }

                        @Override
                        public void onFailure(Call<Result> call, Throwable t) {
                            Toast.makeText(getContext(),"数据下载失败",Toast.LENGTH_SHORT).show();
                            Log.d(TAG,"数据下载失败");
                        }
                    });
                }
                else {
                    // Incremented before the request so it asks for the following page. For
                    // example, 10 shown items on page 1 requests page 2.
                    page++;
                    purchaseService.selPurchaseLimit(ActivityCollector.getInstance().getUser().getUsername(),page,COUNT).enqueue(new Callback<Result>() {
                        @Override
                        public void onResponse(Call<Result> call, Response<Result> response) {
                            if (!response.isSuccessful()||response.body().getCode()!=200){
                                // Rolls back the increment so a failed page is requested again on
                                // the next load-more.
                                page--;
                                return;
                            }
                            // For example, page 2 with 10 items gives 10 > 10, which is false, so
                            // loading continues. Page 3 with only 15 items gives 20 > 15 and
                            // stops.
                            if ((page-1)*COUNT>yigouAdapter.getItemCount()){
                                smartRefreshLayout.finishLoadMore();
                                return;
                            }
                            List<Purchase> flaglist=(List<Purchase>) response.body().getData();
                            list.addAll(flaglist);
                            // The whole accumulated list, not just the new page, is passed to the
                            // adapter.
                            yigouAdapter.addHeaderItem(list);
                        }
                        @Override
                        public void onFailure(Call<Result> call, Throwable t) {
                            // Same rollback as above for a network or conversion failure.
                            page--;
                            Toast.makeText(getContext(),"数据下载失败",Toast.LENGTH_SHORT).show();
                            Log.d(TAG,"数据下载失败");
                        }
                    });
                }
            }
        });
    }
}
