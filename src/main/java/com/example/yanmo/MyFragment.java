/*
 * Runs the "my" profile screen: a header with name, intro, balance, like, following and fan counts
 * and an avatar, above two tabs that list the user's own coursewares and liked ones in paged
 * two-column grids. Login state and the cached user come from the ActivityCollector singleton.
 * onCreateView and onResume read it and start Retrofit requests that fill the header and the first
 * page of each list. Scrolling to the end of a list asks for the next page. Tapping the avatar
 * runs permission check, gallery pick, OSS upload, removal of the previous stored object when
 * there is one, server url change and local save, in that order.
 */
package com.example.yanmo;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.model.DeleteObjectRequest;
import com.alibaba.sdk.android.oss.model.DeleteObjectResult;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.example.yanmo.adapter.RecyclerAdapter;
import com.example.yanmo.mapper.AttentionService;
import com.example.yanmo.mapper.UserService;
import com.example.yanmo.mapper.YuerService;
import com.example.yanmo.mapper.ZanService;
import com.example.yanmo.pojo.Courseware;
import com.example.yanmo.pojo.User;
import com.example.yanmo.utils.ActivityCollector;
import com.example.yanmo.utils.ApiUtils;
import com.example.yanmo.utils.DBHelper;
import com.example.yanmo.utils.JsonUtil;
import com.example.yanmo.utils.OssClient;
import com.example.yanmo.utils.Result;
import com.google.gson.internal.LinkedTreeMap;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements View.OnClickListener itself, so the settings text, the name text and the avatar image
 * share one onClick that switches on the clicked view's id.
 */
public class MyFragment extends Fragment implements View.OnClickListener {
    private TabHost my_tabhost;
    private ImageView iv_my;
    private TextView settext;
    private TextView tv_name;
    private TextView tv_jj;
    private TextView tv_myatten;
    private TextView tv_myzan;
    private TextView tv_myfansi;
    private TextView my_tv_yuer;
    RecyclerView like_recyclerView;
    RecyclerView my_recyclerView;
    SmartRefreshLayout my_smart;
    SmartRefreshLayout like_smart;
    View view1;
    View view2;
    /**
     * Request codes that tie a permission or activity result back to the call that asked for it;
     * onRequestPermissionsResult and onActivityResult switch on these values.
     */
    private static final int PERMISSION_REQUEST_CODE = 0;
    private static final int OPEN_GALLERY_REQUEST_CODE = 1;
    private static final int TAKE_PHOTO_REQUEST_CODE = 2;
    private static final int OPEN_FILE_REQUEST_CODE = 3;
    /**
     * Page size for both paged lists. It is sent as the limit together with page or likepage, and
     * the load-more handlers use it to work out how many rows earlier pages should already have
     * supplied.
     */
    private static final int COUNT = 10;
    /**
     * Taken from the singleton in onCreateView; onClick reads the singleton's map again rather
     * than this field.
     */
    private LinkedTreeMap<String,Object> pinglunMap;
    /**
     * 1-based page numbers, one per list. onResume resets both to 1, and each load-more handler
     * raises its own counter before its request and lowers it again on failure.
     */
    private  int page = 1;
    private int likepage = 1;
    Context context;

    private RecyclerAdapter myadapter;
    private RecyclerAdapter likeadapter;
    /**
     * Rows currently shown in each tab. initData replaces each list with the first page from the
     * server, and the load-more handlers append later pages to the same list object.
     */
    ArrayList<LinkedTreeMap<User, Courseware>> arrayList = new ArrayList<>();
    ArrayList<LinkedTreeMap<User, Courseware>> likearrayList = new ArrayList<>();
    UserService userService;
    ZanService zanService;
    AttentionService attentionService;
    YuerService yuerService;
    int flag;
    /**
     * Builds the two tabs, binds the header views and click handlers, then branches on login
     * state. With no user the name becomes a login prompt. With a user it shows argument and
     * cached values at once, starts the profile and balance requests, sets the avatar and loads
     * counts and lists through initData.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_my, container, false);
        // Kept in a field because initRecycler needs a Context for the refresh footers.
        context = getContext();
        my_tabhost = (TabHost)view.findViewById(android.R.id.tabhost);
        // setup() must run before addTab on a TabHost found by id rather than hosted by a
        // TabActivity. The tab layouts are then inflated into getTabContentView so setContent can
        // find them by id.
        my_tabhost.setup();
        LayoutInflater layoutInflater = LayoutInflater.from(view.getContext());
        // Passing the tab content container as root attaches the inflated layout to it, and
        // inflate then returns that container, so view1 and view2 are the same parent view holding
        // both layouts. Lookups by id from either one therefore reach both tabs.
        view1 = layoutInflater.inflate(R.layout.my_tab1, my_tabhost.getTabContentView());
        view2 = layoutInflater.inflate(R.layout.my_tab2, my_tabhost.getTabContentView());
        // Tab tags tab1 and tab2 pair with the content ids linertab1 and frametab2 from the two
        // inflated layouts.
        my_tabhost.addTab(my_tabhost.newTabSpec("tab1").setIndicator("我的课件").setContent(R.id.linertab1));
        my_tabhost.addTab(my_tabhost.newTabSpec("tab2").setIndicator("喜欢").setContent(R.id.frametab2));

        // Restyles each tab title as grey text at size 15. The cast relies on each indicator
        // holding a TextView with id android.R.id.title, which the default indicators from
        // setIndicator(String) provide.
        TabWidget tabWidget= my_tabhost.getTabWidget();
        int count=tabWidget.getChildCount();
        for(int i=0;i<count;i++){
            TextView tv=(TextView)tabWidget.getChildAt(i).findViewById(android.R.id.title);
            tv.setTextColor(Color.rgb(126,126,126));
            tv.setTextSize(15);
        }
        // One Retrofit service per area, obtained once here and used by every request in this
        // fragment.
        zanService = ApiUtils.getZanService();
        attentionService = ApiUtils.getAttenService();
        userService = ApiUtils.getUserService();
        yuerService = ApiUtils.getYuerService();

        settext = view.findViewById(R.id.im_sz);
        settext.setOnClickListener(this);
        tv_name = view.findViewById(R.id.tv_name);
        iv_my = view.findViewById(R.id.im_my);
        iv_my.setOnClickListener(this);
        tv_jj = view.findViewById(R.id.tv_jj);
        tv_myatten = view.findViewById(R.id.tv_myatten);
        tv_myzan = view.findViewById(R.id.tv_myzan);
        tv_myfansi = view.findViewById(R.id.tv_myfansi);
        my_tv_yuer = view.findViewById(R.id.my_tv_yuer);
        // Must follow the findViewById calls on view1 and view2 above and come before initData,
        // whose callbacks use the views it finds.
        initRecycler();
        pinglunMap = ActivityCollector.getInstance().getPinglunMap();
        // A null user in the singleton means nobody is logged in. Only then is the name text given
        // this click handler; onClick uses it to open the login screen.
        if(ActivityCollector.getInstance().getUser()== null) {
            tv_name.setOnClickListener(this);
            tv_name.setText("点击登录");
            tv_jj.setText("简介");
        }else {
            // The arguments let the header show balance, name and intro straight away. The profile
            // and balance requests below overwrite them when they answer.
            Bundle bundle = getArguments();
            if (bundle != null) {
                String data = bundle.getString("data");
                String name = bundle.getString("name");
                String jianjie = bundle.getString("jianjie");
                my_tv_yuer.setText(data);
                tv_name.setText(name);
                tv_jj.setText(jianjie);
            }
            // Profile refresh. The background thread only enqueues the call. On body code 200 the
            // data is serialized back to JSON and parsed as a User, and its name and intro update
            // both the header texts and the cached user, so later screens see the new values.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    userService.selUser(ActivityCollector.getInstance().getUser().getUsername()).enqueue(new Callback<Result>() {
                        @Override
                        public void onResponse(Call<Result> call, Response<Result> response) {
                            if(response.isSuccessful()){
                                if(response.body().getCode() ==200){
                                    String jsonstr = JsonUtil.toJson(response.body().getData());
                                    User user = JsonUtil.fromJson(jsonstr,User.class);
                                    tv_name.setText(user.getName());
                                    tv_jj.setText(user.getJianjie());
                                    ActivityCollector.getInstance().getUser().setName(user.getName());
                                    ActivityCollector.getInstance().getUser().setJianjie(user.getJianjie());
                                }
                            }
                        }

                        // A failed profile request leaves the header showing the values set from
                        // the arguments and the cache.
                        @Override
                        public void onFailure(Call<Result> call, Throwable t) {

                        }
                    });
                }
            }).start();
            // Balance read. On body code 200 the data's toString is shown and stored in the
            // singleton, and one delayed second read is then scheduled.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    yuerService.selYuer(ActivityCollector.getInstance().getUser().getUsername()).enqueue(new Callback<Result>() {
                        @Override
                        public void onResponse(Call<Result> call, Response<Result> response) {
                            if(response.isSuccessful()){
                                if(response.body().getCode() ==200){
                                    my_tv_yuer.setText(response.body().getData().toString());
                                    ActivityCollector.getInstance().setYuer(response.body().getData().toString());

                                    // One-shot timer. It re-reads the balance once, 2000 ms after
                                    // the first answer, does not repeat and then ends its thread.
                                    Timer mTimer = new Timer();
                                    TimerTask mTimerTask = new TimerTask() {
                                        @Override
                                        public void run() {
                                            mTimer.cancel();
                                            yuerService.selYuer(ActivityCollector.getInstance().getUser().getUsername()).enqueue(new Callback<Result>() {
                                                @Override
                                                public void onResponse(Call<Result> call, Response<Result> response) {
                                                    if(response.isSuccessful()){
                                                        if(response.body().getCode() ==200){
                                                            my_tv_yuer.setText(response.body().getData().toString());
                                                            ActivityCollector.getInstance().setYuer(response.body().getData().toString());
                                                        }
                                                    }
                                                }

                                                @Override
                                                public void onFailure(Call<Result> call, Throwable t) {

                                                }
                                            });
                                        }
                                    };
                                    // The 2000 ms delay counts from when this first balance answer
                                    // is handled.
                                    mTimer.schedule(mTimerTask,2000);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<Result> call, Throwable t) {

                        }
                    });
                }
            }).start();

            // A logged-in user's name is not clickable. The cached name and intro are shown until
            // the profile request answers, and a null intro is shown as empty text.
            tv_name.setClickable(false);
            tv_name.setText(ActivityCollector.getInstance().getUser().getName());
            if(ActivityCollector.getInstance().getUser().getJianjie()== null){
                tv_jj.setText("");
            }else {
                tv_jj.setText(ActivityCollector.getInstance().getUser().getJianjie());
            }
            // The stored url chooses the avatar: a built-in picture number or an object key, which
            // setHeadImage resolves.
            setHeadImage(ActivityCollector.getInstance().getUser().getUrl());
            initData();
        }
        return view;
    }

    /**
     * On first display onResume follows onCreateView, so the profile, balance and initData
     * requests go out a second time. On each later resume they refresh the header, the counts and
     * both lists. With no user it only calls through to super.
     */
    @Override
    public void onResume() {
        if(ActivityCollector.getInstance().getUser()!= null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Same profile refresh as in onCreateView: on body code 200 the header texts
                    // and the cached user's name and intro are updated.
                    userService.selUser(ActivityCollector.getInstance().getUser().getUsername()).enqueue(new Callback<Result>() {
                        @Override
                        public void onResponse(Call<Result> call, Response<Result> response) {
                            if (response.isSuccessful()) {
                                if (response.body().getCode() == 200) {
                                    String jsonstr = JsonUtil.toJson(response.body().getData());
                                    User user = JsonUtil.fromJson(jsonstr, User.class);
                                    tv_name.setText(user.getName());
                                    tv_jj.setText(user.getJianjie());
                                    ActivityCollector.getInstance().getUser().setName(user.getName());
                                    ActivityCollector.getInstance().getUser().setJianjie(user.getJianjie());
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<Result> call, Throwable t) {

                        }
                    });
                }
            }).start();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Same balance read as in onCreateView, without the delayed second read.
                    yuerService.selYuer(ActivityCollector.getInstance().getUser().getUsername()).enqueue(new Callback<Result>() {
                        @Override
                        public void onResponse(Call<Result> call, Response<Result> response) {
                            if(response.isSuccessful()){
                                if(response.body().getCode() ==200){
                                    my_tv_yuer.setText(response.body().getData().toString());
                                    ActivityCollector.getInstance().setYuer(response.body().getData().toString());
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<Result> call, Throwable t) {

                        }
                    });
                }
            }).start();
            // Runs on every resume. It replaces both lists and builds new adapters from page 1.
            page = 1;
            likepage = 1;
            initData();
        }
        super.onResume();
    }

    /**
     * Finds each tab's RecyclerView and refresh layout and gives each a classic load-more footer.
     * Layout managers, adapters and load-more listeners are attached later, in initMyRecycler and
     * initLikeRecycler, once a first page has arrived.
     */
    public void initRecycler() {


        my_recyclerView = view1.findViewById(R.id.mytab_recycler);
        my_smart = view1.findViewById(R.id.mytab_smart);
        my_smart.setRefreshFooter(new ClassicsFooter(context));

        like_recyclerView = view2.findViewById(R.id.liketab_recycler);
        like_smart = view2.findViewById(R.id.liketab_smart);
        like_smart.setRefreshFooter(new ClassicsFooter(context));


    }

    /**
     * Starts five independent requests for the logged-in user: like count, following count, fan
     * count, the first page of own coursewares and the first page of liked ones. They may finish
     * in any order, and each touches only its own view or list. A logged-in user is required
     * because every request reads the username.
     */
    public void initData() {


        new Thread(new Runnable() {
            @Override
            public void run() {
                // The like count checks only the HTTP status, not the body code, before reading
                // the data.
                zanService.selZanCount(ActivityCollector.getInstance().getUser().getUsername()).enqueue(new Callback<Result>() {
                    @Override
                    public void onResponse(Call<Result> call, Response<Result> response) {
                        if (response.isSuccessful()) {
                            // Gson parses an untyped JSON number as Double, hence the cast and
                            // intValue(). For example, 12.0 shows as 12. A null count is shown as 0.
                            if (response.body().getData() == null) {
                                tv_myzan.setText("点赞0");
                            } else {
                                Double sl = (Double) response.body().getData();
                                tv_myzan.setText("点赞" + sl.intValue());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<Result> call, Throwable t) {

                    }
                });
            }
        }).start();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Count shown after the following label, with the same null-to-0 and Double
                // handling as the like count.
                attentionService.selAttenById(ActivityCollector.getInstance().getUser().getUsername()).enqueue(new Callback<Result>() {
                    @Override
                    public void onResponse(Call<Result> call, Response<Result> response) {
                        if (response.isSuccessful()) {
                            if (response.body().getData() == null) {
                                tv_myatten.setText("关注0");
                            } else {
                                Double sl = (Double) response.body().getData();
                                tv_myatten.setText("关注" + sl.intValue());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<Result> call, Throwable t) {

                    }
                });
            }
        }).start();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Count shown after the fans label, from the second attention query, handled the
                // same way.
                attentionService.selAttenBybgzid(ActivityCollector.getInstance().getUser().getUsername()).enqueue(new Callback<Result>() {
                    @Override
                    public void onResponse(Call<Result> call, Response<Result> response) {
                        if (response.isSuccessful()) {
                            if (response.body().getData() == null) {
                                tv_myfansi.setText("粉丝0");
                            } else {
                                Double sl = (Double) response.body().getData();
                                tv_myfansi.setText("粉丝" + sl.intValue());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<Result> call, Throwable t) {

                    }
                });
            }
        }).start();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // First page of own coursewares, with page at 1 after a reset. The body data is
                // cast to a raw ArrayList, so its element type is not checked here. Null data
                // leaves the current list and adapter untouched.
                userService.selLimitByUsername(page, COUNT,ActivityCollector.getInstance().getUser().getUsername()).enqueue(new Callback<Result>() {
                    @Override
                    public void onResponse(Call<Result> call, Response<Result> response) {
                        if (response.isSuccessful()) {
                            if (response.body().getData() == null) {

                            } else {
                                arrayList = (ArrayList) response.body().getData();
                                // Each successful first page builds a new adapter and registers
                                // the load-more listener again through initMyRecycler, instead of
                                // updating the old adapter.
                                initMyRecycler();
                            }
                        } else {
                            Toast.makeText(getActivity(), "子项数据下载错误", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<Result> call, Throwable t) {
                        Toast.makeText(getActivity(), "子项数据下载错误", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).start();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // First page of liked coursewares: the same flow, driven by likepage and finished
                // by initLikeRecycler.
                zanService.selLikeLimit(likepage, COUNT,ActivityCollector.getInstance().getUser().getUsername()).enqueue(new Callback<Result>() {
                    @Override
                    public void onResponse(Call<Result> call, Response<Result> response) {
                        if (response.isSuccessful()) {
                            if (response.body().getData() == null) {

                            } else {
                                likearrayList = (ArrayList) response.body().getData();
                                initLikeRecycler();
                            }
                        } else {
                            Toast.makeText(getActivity(), "子项数据下载错误", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<Result> call, Throwable t) {
                        Toast.makeText(getActivity(), "子项数据下载错误", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).start();


    }

    /**
     * Lays arrayList out in a two-column vertical staggered grid. The adapter is built on the list
     * object held at this moment, and load-more appends to arrayList and passes it on through
     * addHeaderItem. Each call replaces the adapter and registers a fresh listener.
     */
    public void initMyRecycler() {
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        my_recyclerView.setLayoutManager(layoutManager);
        myadapter = new RecyclerAdapter(arrayList);
        my_recyclerView.setAdapter(myadapter);
        my_smart.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // Schedules the footer to close after 2000 ms, so it also closes on paths that
                // never call finishLoadMore, such as onFailure. The calls below can close it
                // sooner.
                my_smart.finishLoadMore(2000);
                // The page number is advanced before the request and rolled back when the request
                // fails, so the next pull asks for the same page again.
                page+=1;
                userService.selLimitByUsername(page, COUNT,ActivityCollector.getInstance().getUser().getUsername()).enqueue(new Callback<Result>() {
                    @Override
                    public void onResponse(Call<Result> call, Response<Result> response) {
                        // Needs both a successful response and HTTP status 200. The body code is
                        // not checked here, unlike in the liked list.
                        if (response.isSuccessful() && response.code()==200) {

                            // Null data means the server has no further rows, so the footer closes
                            // at once and the list stays as it is.
                            if (response.body().getData() == null) {

                                my_smart.finishLoadMore();
                            } else {

                                // COUNT is the page size. On page 3, (3-1)*COUNT
                                // = 20; if the adapter holds fewer than 20 items, an earlier page
                                // came back short, so the load ends and the new rows are not
                                // appended.
                                if((page-1)*COUNT>myadapter.getItemCount()){
                                    my_smart.finishLoadMore();
                                }else {
                                    // Appends the new page to the shared list and hands that list
                                    // to the adapter. For example, page 2 after a full page 1 of
                                    // 10 rows adds up to 10 more rows.
                                    arrayList.addAll((ArrayList) response.body().getData());
                                    myadapter.addHeaderItem(arrayList);
                                }

                            }
                        }else {
                            my_smart.finishLoadMore();
                        }
                    }

                    @Override
                    public void onFailure(Call<Result> call, Throwable t) {
                        page-=1;
                        Toast.makeText(getContext(), "刷新数据下载失败", Toast.LENGTH_SHORT).show();
                    }
                });

            }
        });
    }

    /**
     * Same setup as initMyRecycler for the liked tab, over likearrayList, likeadapter and
     * likepage.
     */
    public void initLikeRecycler() {
        StaggeredGridLayoutManager likelayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        like_recyclerView.setLayoutManager(likelayoutManager);
        likeadapter = new RecyclerAdapter(likearrayList);
        like_recyclerView.setAdapter(likeadapter);
        like_smart.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // Footer close scheduled after 2000 ms, as in the first list.
                like_smart.finishLoadMore(2000);

                likepage+=1;
                zanService.selLikeLimit(likepage, COUNT,ActivityCollector.getInstance().getUser().getUsername()).enqueue(new Callback<Result>() {
                    @Override
                    public void onResponse(Call<Result> call, Response<Result> response) {
                        // This list checks the body code for 200 rather than the HTTP status code.
                        if (response.isSuccessful() && response.body().getCode() ==200) {

                            if (response.body().getData() == null) {
                                like_smart.finishLoadMore();

                            } else {
                                // Same rule as the first list. On likepage 2, (2-1)*COUNT = 10 items
                                // are expected already.
                                if((likepage-1)*COUNT>likeadapter.getItemCount()){
                                    like_smart.finishLoadMore();
                                }else {
                                    likearrayList.addAll((ArrayList) response.body().getData());
                                    likeadapter.addHeaderItem(likearrayList);
                                }
                            }
                        }else {
                            like_smart.finishLoadMore();
                        }
                    }

                    @Override
                    public void onFailure(Call<Result> call, Throwable t) {
                        // Rolled back so the next pull asks for the same liked page again.
                        likepage-=1;
                        Toast.makeText(getContext(), "刷新数据下载失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

    }

    /**
     * Dispatches on the clicked view's id. The settings text opens SettingActivity. The name opens
     * LoginActivity when the singleton's pinglun map is null and otherwise does nothing. The
     * avatar starts the avatar change for a logged-in user and shows a toast when nobody is logged
     * in.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.im_sz:
                Intent intent = new Intent(getActivity(), SettingActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_name:
                if (ActivityCollector.getInstance().getPinglunMap() == null) {
                    intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.im_my:
                if(ActivityCollector.getInstance().getUser()!=null){
                    changeHeaderImage();
                }else {
                    Toast.makeText(getContext(),"暂未登录，请登录后再试！！",Toast.LENGTH_SHORT).show();
                }

                break;
            default:

        }
    }

    /**
     * 更换头像
     */
    public void changeHeaderImage() {
        //查询写存储权限是否已经授权
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            //请求运行时权限
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    PERMISSION_REQUEST_CODE);
        } else {
            // With the permission already granted the gallery opens directly. Otherwise the flow
            // resumes in onRequestPermissionsResult after the user answers the system prompt.
            openGallery();
        }
    }


    /**
     * 请求权限回调，自动执行
     *
     * @param requestCode  请求码
     * @param permissions  权限
     * @param grantResults 结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE://存储权限
                // An empty grantResults array, as the platform returns when the request is
                // interrupted, is treated the same as a refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openGallery();
                } else {
                    Toast.makeText(getContext(), "你拒绝使用存储权限！", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }


    //打开图库如下：
    public void openGallery() {
        //ACTION_PICK 用于从图库中选择图片
        Intent intent =
                new Intent(Intent.ACTION_PICK, null);
        // The chosen picture's content uri comes back as the data of the result Intent, which
        // onActivityResult reads.
        intent.setDataAndType(

                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
//请求码便于在onActivityResult()中识别
        startActivityForResult(intent, OPEN_GALLERY_REQUEST_CODE);
    }

    /**
     * 打开图库请求返回
     *
     * @param requestCode 请求码
     * @param resultCode  结果码
     * @param data        数据
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the gallery result is handled. A cancelled pick, a null Intent or an Intent without
        // a data uri ends with no upload.
        switch (requestCode) {
            case OPEN_GALLERY_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    try {
                        //选中的图库图片可能由data中返回
                        if (data.getData() != null) {
                            // openInputStream throws FileNotFoundException, an IOException, when
                            // the uri can't be opened. The catch below then prints it, and no
                            // upload starts.
                            InputStream ins =
                                    getActivity().getContentResolver().openInputStream(data.getData());
                            // The bitmap is decoded here so it can be shown once the server
                            // accepts the new url. The upload itself reads from filePath (or the
                            // uri), not from this stream.
                            Bitmap bitmap = BitmapFactory.decodeStream(ins);


                            Uri clipUri = data.getData();//content://media/external/images/media/1
                            // null when the media store gives no DATA value for this uri; the key
                            // and the upload below then fall back to the uri.
                            String filePath = getPathFromUri(clipUri);

                            // Object key is "header/" + username + file name. For example, user
                            // "u1" picking /storage/emulated/0/DCIM/a.jpg gives "header/u1a.jpg".
                            // A picked image without a file path is named by the uri's last
                            // segment and uploaded from the uri.
                            String name = "header/"+ActivityCollector.getInstance().getUser().getUsername()+getlastname(filePath != null ? filePath : clipUri.getLastPathSegment());

                            // 构造上传请求
                            PutObjectRequest put = filePath != null ? new PutObjectRequest("meiyi-ym", name, filePath) : new PutObjectRequest("meiyi-ym", name, clipUri);


                            // asyncPutObject returns at once. The key in name is captured by the
                            // callbacks below and is what the server and the local state record as
                            // the new url.
                            OSS oss = OssClient.getOssClient(getContext());
                            oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                                @Override
                                public void onSuccess(PutObjectRequest request, PutObjectResult result) {

                                    // A one-character url is taken as a built-in avatar number, so
                                    // there is no stored object to delete before the new key is
                                    // recorded. A url equal to the new key names the object just
                                    // uploaded, which stays.
                                    if(ActivityCollector.getInstance().getUser().getUrl().length()==1
                                            || ActivityCollector.getInstance().getUser().getUrl().equals(name)){
                                        // Sends the new key to the server. The picked image is
                                        // shown whether or not the server accepted it, while the
                                        // cached user, the local file and the database change only
                                        // on body code 200.
                                        userService.changeUrl(ActivityCollector.getInstance().getUser().getUsername(),name).enqueue(new Callback<Result>() {
                                            @Override
                                            public void onResponse(Call<Result> call, Response<Result> response) {
                                                iv_my.setImageBitmap(bitmap);
                                                if (response.isSuccessful() && response.body().getCode() == 200) {
                                                    saveUrl(name, bitmap);
                                                }
                                            }

                                            @Override
                                            public void onFailure(Call<Result> call, Throwable t) {
                                                // On a network failure of the url change the avatar
                                                // falls back to the first built-in picture.
                                                iv_my.setImageResource(R.drawable.headimage01);
                                            }
                                        });
                                    }else {
                                        // The previous key. Its object is deleted first, and only
                                        // after the delete succeeds is the new key sent with
                                        // changeUrl. If the delete fails, only logging happens and
                                        // the recorded url is not changed.
                                        String path = ActivityCollector.getInstance().getUser().getUrl();
// 创建删除请求
                                        DeleteObjectRequest delete = new DeleteObjectRequest("meiyi-ym", path);
// 删除文件
                                        oss.asyncDeleteObject(delete, new OSSCompletedCallback<DeleteObjectRequest, DeleteObjectResult>() {
                                            @Override
                                            public void onSuccess(DeleteObjectRequest request, DeleteObjectResult result) {
                                                Log.d("asyncDeleteObject", "success!");

                                                userService.changeUrl(ActivityCollector.getInstance().getUser().getUsername(),name).enqueue(new Callback<Result>() {
                                                    @Override
                                                    public void onResponse(Call<Result> call, Response<Result> response) {
                                                        iv_my.setImageBitmap(bitmap);
                                                        if (response.isSuccessful() && response.body().getCode() == 200) {
                                                            saveUrl(name, bitmap);
                                                        }
                                                    }

                                                    @Override
                                                    public void onFailure(Call<Result> call, Throwable t) {
                                                        iv_my.setImageResource(R.drawable.headimage01);
                                                    }
                                                });

                                            }
                                            @Override
                                            public void onFailure(DeleteObjectRequest request,
                                                                  ClientException clientException,
                                                                  ServiceException serviceException) {
                                                // 请求异常
                                                if (clientException != null) {
                                                    // 客户端异常，例如网络异常等
                                                    clientException.printStackTrace();
                                                }
                                                // Service-side errors log their code, request id,
                                                // host id and raw message under separate tags.
                                                if (serviceException != null) {
                                                    // 服务端异常
                                                    Log.e("ErrorCode", serviceException.getErrorCode());
                                                    Log.e("RequestId", serviceException.getRequestId());
                                                    Log.e("HostId", serviceException.getHostId());
                                                    Log.e("RawMessage", serviceException.getRawMessage());
                                                }
                                            }
                                        });
                                    }



                                }

                                // An upload failure only prints the client exception; the avatar
                                // on screen and the recorded url stay as they were.
                                @Override
                                public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                                    // 请求异常
                                    if (clientException != null) {
                                        // 本地异常如网络异常等
                                        clientException.printStackTrace();
                                    }
                                }
                            });


                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;

        }


    }

    /**
     * Asks the media provider for the picked item's DATA column and returns that string, for
     * instance a path under /storage/emulated/0, or null. The cursor is closed before the value is
     * returned.
     */
    public String getPathFromUri(Uri uri) {
        String filePath;
        //获得/external/images/media/1，通过ContentResolver查询数据库
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        // Only the first row is read. The DATA column gives a file path that the upload can read
        // directly; null when the uri can't be queried, has no such column or row, or gives none.
        Cursor cursor = getActivity().getContentResolver().query(uri, filePathColumn, null, null, null);
        if (cursor == null) {
            return null;
        }
        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        //这里拿到真实地址,在android设备相册中/storage/emulated/0/Image/..
        filePath = columnIndex >= 0 && cursor.moveToFirst() ? cursor.getString(columnIndex) : null;
        cursor.close();
        return filePath;
    }

    /**
     * Returns the text after the last slash. With no slash, lastIndexOf gives -1 and substring(0)
     * returns the whole string, so /storage/emulated/0/DCIM/a.jpg gives a.jpg and a.jpg stays
     * a.jpg. A null argument throws NullPointerException.
     */
    public String getlastname(String name){
        int i = name.lastIndexOf("/");
        return name.substring(i+1);
    }

    /**
     * Maps the url strings 1 to 10 to built-in pictures. Any other value is treated as an object
     * key: the local copy is shown when it exists, and otherwise the object is downloaded with the
     * same value as its key. Switching on a null String throws NullPointerException.
     */
    public void setHeadImage(String i){
        switch (i){
            case "1":
                iv_my.setImageResource(R.drawable.headimage01);break;
            case "2":
                iv_my.setImageResource(R.drawable.headimage02);break;
            case "3":
                iv_my.setImageResource(R.drawable.headimage03);break;
            case "4":
                iv_my.setImageResource(R.drawable.headimage04);break;
            case "5":
                iv_my.setImageResource(R.drawable.headimage05);break;
            case "6":
                iv_my.setImageResource(R.drawable.headimage06);break;
            case "7":
                iv_my.setImageResource(R.drawable.headimage07);break;
            case "8":
                iv_my.setImageResource(R.drawable.headimage08);break;
            case "9":
                iv_my.setImageResource(R.drawable.headimage09);break;
            case "10":
                iv_my.setImageResource(R.drawable.headimage10);break;
            default:
                // getFilesDir() has no trailing slash, so this names a file header<username>.jpg
                // directly in the files directory, for user u1 files/headeru1.jpg. saveUrl and
                // downloadHeader write to this same name.
                String path = getContext().getFilesDir()+"/header"+ActivityCollector.getInstance().getUser().getUsername()+".jpg";
                    File header = new File(path);
                    if (header.exists()) {
                        Uri uri = Uri.fromFile(header);
                        iv_my.setImageURI(uri);
                    }else {
                        downloadHeader(ActivityCollector.getInstance().getUser().getUrl());
                    }

        }
    }

    /**
     * After the server takes the new key: the logged-in user, the local copy setHeadImage reads and
     * the saved login in user.db all use it.
     */
    private void saveUrl(String name, Bitmap bitmap) {
        User user = ActivityCollector.getInstance().getUser();
        user.setUrl(name);
        // Re-encodes the bitmap as JPEG and writes it over any earlier local copy, so setHeadImage
        // shows the new picture without downloading it.
        fileSaveInside(getContext(), getContext().getFilesDir()+"/header"+user.getUsername()+".jpg", bitmap);
        ContentValues values = new ContentValues();
        values.put("url", name);
        // Updates the url column of the rows whose username matches, through a new DBHelper on
        // user.db version 1. With no matching row, no row changes.
        new DBHelper(getContext(), "user.db", null, 1).getWritableDatabase().update("user", values, "username=?", new String[]{user.getUsername()});
    }

    /**
     * Fetches the object with this key from the meiyi-ym bucket and shows it on the avatar. It may
     * also keep a local copy under the name setHeadImage checks. On failure the first built-in
     * picture is shown instead.
     */
    public void downloadHeader(String file){
        OSS oss = OssClient.getOssClient(getContext());
        GetObjectRequest get = new GetObjectRequest("meiyi-ym", file);
// 异步下载
        oss.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
            @Override
            public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                // Decoding reads the object's stream, which the copy below reads again: mark it and rewind.
                BufferedInputStream ins = new BufferedInputStream(result.getObjectContent());
                // A mark limit of Integer.MAX_VALUE lets the buffered stream keep every byte
                // decodeStream consumes, so reset() can return to the start. The internal buffer
                // grows until it holds the whole object.
                ins.mark(Integer.MAX_VALUE);
                Bitmap bitmap = BitmapFactory.decodeStream(ins);
                try {
                    ins.reset();
                } catch (IOException e) {
                    OSSLog.logInfo(e.toString());
                }
                // post queues the bitmap change on the message queue of the view's UI thread,
                // instead of touching the view from this callback.
                iv_my.post(new Runnable() {
                    @Override
                    public void run() {
                        iv_my.setImageBitmap(bitmap);
                    }
                });
                File savedir = new File(getContext().getFilesDir()+"/header");
                boolean isSuccess;
                if (!savedir.exists()) {
                     isSuccess = savedir.mkdir();
                    if(isSuccess){
                        // The content length sizes the buffer. The loop keeps reading because one
                        // read may return fewer bytes than asked; for a 50000-byte object it
                        // continues until readCount reaches 50000, read returns -1 or an exception
                        // stops it.
                        long contentLength = result.getContentLength();
                        if(contentLength>0){
                            byte[] buffer = new byte[(int)contentLength];
                            int readCount = 0;
                            while(readCount < contentLength){
                                try {
                                    int read = ins.read(buffer,readCount,(int)contentLength-readCount);
                                    // 流已读完
                                    if (read == -1) {
                                        break;
                                    }
                                    readCount += read;
                                } catch (Exception e) {
                                    OSSLog.logInfo(e.toString());
                                    break;
                                }
                            }
                            try {
                                // savedir's path has no trailing slash, so this names
                                // files/header<username>.jpg beside the directory, the file
                                // setHeadImage checks, not a file inside the header directory.
                                String savePath=savedir.getPath()+ActivityCollector.getInstance().getUser().getUsername()+".jpg";
                                File temp=new File(savePath);
                                FileOutputStream fout=new FileOutputStream(temp);
                                //写入文件
                                fout.write(buffer);
                                fout.flush();
                                fout.close();
                            } catch (Exception e) {
                                OSSLog.logInfo(e.toString());
                            }
                        }
                    }
                }



            }
            @Override
            public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {

                // On a failed download the avatar falls back to the first built-in picture, posted
                // to the view's thread like the success case.
                iv_my.post(new Runnable() {
                    @Override
                    public void run() {
                        iv_my.setImageResource(R.drawable.headimage01);
                    }
                });
            }
        });
    }

    /**
     * Compresses the bitmap as JPEG into path and returns that file's absolute path, or null when
     * the file can't be opened for writing. Nothing is written when the external pictures
     * directory neither exists nor can be created. The stream is closed in finally on every path
     * that opened it.
     */
    public static String fileSaveInside(Context context, String path, Bitmap b) {
        FileOutputStream fos = null;
        String filePath = null;
        File dirFile = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dirFile.exists() || dirFile.mkdir()) {
            File file = new File(path);
            try {
                fos = new FileOutputStream(file);
                // Quality 100 is the highest JPEG setting. compress writes into fos, and the flush
                // that follows pushes the buffered bytes to the file.
                b.compress(Bitmap.CompressFormat.JPEG,100,fos);//压缩
                try {
                    fos.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                filePath = file.getAbsolutePath();//获取图片地址
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (fos != null)
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }
        }
        return filePath;//返回图片地址
    }
}
