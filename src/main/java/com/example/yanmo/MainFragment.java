/*
 * Builds the home screen: a search button and a three-tab TabHost. The first tab lists a fixed set
 * of drawable images. The second and third tabs list courseware fetched through CoursewareService
 * in pages of COUNT. onCreateView wires the views, then starts the first-page request for each
 * list tab; when that page arrives, the tab's RecyclerView gets a Tab2Adapter over the list and a
 * load-more listener. Each load-more raises that tab's page counter, appends the new page to the
 * tab's list and hands the list to the adapter, lowering the counter again on failure.
 */
package com.example.yanmo;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.yanmo.adapter.MainTabAdapter;
import com.example.yanmo.adapter.Tab2Adapter;
import com.example.yanmo.mapper.CoursewareService;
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

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainFragment extends Fragment implements View.OnClickListener {
    private RecyclerView main_recycler_item;
    private MainTabAdapter mainTabAdapter;
    private Button search_button;
    private TabHost tabHost;  // 主页面选项卡

    private Tab2Adapter tab2Adapter;
    /**
     * One-based page of the second tab. It is raised before each load-more request and lowered
     * again when that request fails, so it names the last page loaded or being asked for.
     */
    private int page = 1;  // 选项卡2的页数
    /**
     * Page size sent with every request from both list tabs; the load-more end test also
     * multiplies by it.
     */
    private static final int COUNT = 10;

    private Tab2Adapter tab3Adapter;
    /**
     * Third-tab counterpart of page, raised and lowered by the same rules.
     */
    private int page_tab3 = 1;
    private SmartRefreshLayout tab2_swipe,tab3_swipe;
    private RecyclerView tab2_recycler, tab3_recycler;
    /**
     * Rows of the second tab. The first response replaces this list and later pages are appended
     * to it, so it stays the list that was given to the adapter built in initRecycler.
     */
    private ArrayList<LinkedTreeMap<User,Courseware>> arrayList = new ArrayList<>();
    private ArrayList<LinkedTreeMap<User,Courseware>> arrayList_tab3 = new ArrayList<>();
    private CoursewareService coursewareService;

    private final String TAG = "MainFragment";

    private SearchView searchView;

    /**
     * Drawable IDs handed to MainTabAdapter for the first tab, which makes no network request.
     */
    private int [] image = { R.drawable.fenlei1, R.drawable.fenlei2,R.drawable.fenlei3,R.drawable.fenlei4,R.drawable.fenlei5,R.drawable.fenlei6,R.drawable.fenlei7,R.drawable.fenlei8,R.drawable.fenlei9,R.drawable.fenlei10,R.drawable.fenlei11};


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        // Must be set before initTab2Data and initTab3Data run at the end of this method, since
        // both use it.
        coursewareService = ApiUtils.getCourService();

        search_button = view.findViewById(R.id.main_search);
        search_button.setOnClickListener(this);


        tabHost = view.findViewById(android.R.id.tabhost);
        // setup() is required before adding tabs when the TabHost comes from a layout rather than
        // a TabActivity.
        tabHost.setup();

        // 初始化分页tab
        LayoutInflater inflater1 = LayoutInflater.from(view.getContext());
        // inflate with a non-null root attaches the layout to the tab content container and
        // returns that root, so all three variables refer to the same container and each later
        // findViewById searches all three layouts; the IDs must therefore be unique across them.
        View tab1View = inflater1.inflate(R.layout.main_tab1, tabHost.getTabContentView());
        View tab2View = inflater1.inflate(R.layout.maintab2, tabHost.getTabContentView());
        View tab3View = inflater1.inflate(R.layout.main_tab3, tabHost.getTabContentView());
        // setContent IDs must name views inside the layouts inflated above; the order of addTab
        // fixes tab indices 0 to 2.
        tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator("精选").setContent(R.id.linertab1));
        tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator("最新").setContent(R.id.frametab2));
        tabHost.addTab(tabHost.newTabSpec("tab3").setIndicator("免费").setContent(R.id.frametab3));

        TabWidget tabWidget = tabHost.getTabWidget();
        // Runs once after all tabs exist, styling each indicator's title TextView found through
        // the default indicator layout's android.R.id.title.
        for (int i = 0; i < tabWidget.getChildCount(); i++) {
            View childAt = tabWidget.getChildAt(i);
            final TextView textView = (TextView) childAt.findViewById(android.R.id.title);
            textView.setTextColor(Color.rgb(126, 126, 126));  //tab文字的未选中颜色
            textView.setTextSize(13);   //tab文字的大小

        }

        //初始化选项卡1的 RecyclerView
        main_recycler_item = tab1View.findViewById(R.id.main_recycler_tab1);
        LinearLayoutManager manager = new LinearLayoutManager(getContext(),RecyclerView.VERTICAL,false);
        mainTabAdapter = new MainTabAdapter(image);

        main_recycler_item.setLayoutManager(manager);
        main_recycler_item.setAdapter(mainTabAdapter);

        //初始化SwipeRecycler
        tab2_swipe = tab2View.findViewById(R.id.tab2_swipe);
        tab2_recycler = tab2View.findViewById(R.id.tab2_recycler);
        // The footer only has a listener to serve it once the first page has arrived and
        // initRecycler has run.
        tab2_swipe.setRefreshFooter(new ClassicsFooter(getContext()));


        tab3_recycler = tab3View.findViewById(R.id.tab3_recycler);
        tab3_swipe = tab3View.findViewById(R.id.tab3_swipe);
        tab3_swipe.setRefreshFooter(new ClassicsFooter(getContext()));

        // Both first-page requests run in parallel and may finish in either order; each touches
        // only its own tab's fields.
        initTab2Data();
        initTab3Data();

        return view;
    }

    //加载tab2的数据
    public void initTab2Data(){
        // page is still 1 here, so this asks for the first COUNT rows.
        coursewareService.tab2limit(page,COUNT).enqueue(new Callback<Result>() {
            @Override
            public void onResponse(Call<Result> call, Response<Result> response) {
                if (response.isSuccessful()){
                    // The unchecked cast takes the body's data as the tab's list, replacing the
                    // field before initRecycler builds the adapter over it.
                    arrayList = (ArrayList<LinkedTreeMap<User, Courseware>>) response.body().getData();
                    initRecycler();
                }

            }

            @Override
            public void onFailure(Call<Result> call, Throwable t) {
                Toast.makeText(getActivity(), "数据下载失败", Toast.LENGTH_SHORT).show();
                Log.d(TAG, "initTab2Data子项数据下载错误2");
            }
        });
    }

    //加载tab2的adapter
    public void initRecycler(){
        // Runs once per successful first load, making a fresh layout manager and adapter and
        // registering the load-more listener; another call would replace all three.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        tab2_recycler.setLayoutManager(layoutManager);
        tab2Adapter = new Tab2Adapter(arrayList);
        tab2_recycler.setAdapter(tab2Adapter);

        tab2_swipe.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // Schedules the footer to close after 2000 ms, whatever the request does, so it
                // never waits on the network.
                tab2_swipe.finishLoadMore(2000);

                // Raised before the request so the call asks for the next page; both failure paths
                // below undo it.
                page += 1;

                coursewareService.tab2limit(page,COUNT).enqueue(new Callback<Result>() {
                    @Override
                    public void onResponse(Call<Result> call, Response<Result> response) {
                        if (response.isSuccessful() && response.body().getCode() == 200) {
                            // Ends paging once an earlier page came back short. Example: pages of
                            // 10 and 6 rows leave 16 items; the next pull sets page to 3, and (3 -
                            // 1) * 10 = 20 > 16, so nothing is added. With 20 items, 20 is not
                            // greater and the new page is appended.
                            if ((page - 1) * COUNT > tab2Adapter.getItemCount()) {
                                tab2_swipe.finishLoadMore();
                            } else {
                                //拿到二次请求的数据
                                arrayList.addAll((ArrayList<LinkedTreeMap<User,Courseware>>)response.body().getData());

                                //同时更新adapter的值
                                tab2Adapter.addHeaderItem(arrayList);
                            }
                        } else {
                            // A non-200 code or HTTP error lowers page, so the next pull asks for
                            // the same page again; a network failure below does the same.
                            page -= 1;
                        }

                    }

                    @Override
                    public void onFailure(Call<Result> call, Throwable t) {
                        page -= 1;
                        Toast.makeText(getContext(), "数据下载失败", Toast.LENGTH_SHORT).show();
                        Log.d(TAG, "initTab2Data刷新数据下载错误");
                    }
                });

            }
        });
    }

    /**
     * Same steps as initTab2Data for the third tab, except that the first page must also carry
     * code 200 before the list is built.
     */
    private void initTab3Data() {
        coursewareService.tab3limit(page_tab3,COUNT).enqueue(new Callback<Result>() {
            @Override
            public void onResponse(Call<Result> call, Response<Result> response) {
                if (response.isSuccessful() && response.body().getCode() == 200){
                    arrayList_tab3 = (ArrayList<LinkedTreeMap<User, Courseware>>) response.body().getData();
                    initTab3Recycler();
                }

            }

            @Override
            public void onFailure(Call<Result> call, Throwable t) {
                Toast.makeText(getActivity(), "数据下载失败", Toast.LENGTH_SHORT).show();
                Log.d(TAG, "initTab3Data数据下载错误");
            }
        });
    }


    //加载tab3的adapter
    public void initTab3Recycler(){
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        tab3_recycler.setLayoutManager(layoutManager);
        tab3Adapter = new Tab2Adapter(arrayList_tab3);
        tab3_recycler.setAdapter(tab3Adapter);

        tab3_swipe.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                tab3_swipe.finishLoadMore(2000);

                page_tab3 += 1;

                coursewareService.tab3limit(page_tab3,COUNT).enqueue(new Callback<Result>() {
                    @Override
                    public void onResponse(Call<Result> call, Response<Result> response) {
                        if (response.isSuccessful() && response.body().getCode() == 200) {

                            // Same end test as the second tab: with page_tab3 now 2 and only 7
                            // rows loaded, 10 > 7 stops paging.
                            if ((page_tab3 - 1) * COUNT > tab3Adapter.getItemCount()) {
                                tab3_swipe.finishLoadMore();
                            } else {
                                arrayList_tab3.addAll((ArrayList<LinkedTreeMap<User,Courseware>>)response.body().getData());
                                tab3Adapter.addHeaderItem(arrayList_tab3);
                            }
                        } else {
                            // Lowers page_tab3 so the failed page is requested again on the next
                            // pull.
                            page_tab3 -= 1;
                        }

                    }

                    @Override
                    public void onFailure(Call<Result> call, Throwable t) {
                        page_tab3 -= 1;
                        Toast.makeText(getContext(), "数据下载失败", Toast.LENGTH_SHORT).show();
                        Log.d(TAG, "initTab3Data刷新数据下载错误");
                    }
                });

            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the search button uses this listener; it opens SearchActivity with the string
        // "cour" under the "flag" key.
        if (v.getId() == R.id.main_search) {
                Intent searchintent = new Intent(getActivity(),SearchActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("flag","cour");
                searchintent.putExtras(bundle);
                startActivity(searchintent);
        }
    }
}
