/*
 * Lists users together with their coursewares, fetched from UserService.selHaokeItem in pages of
 * COUNT (10). onCreateView wires a search button and calls initData. initData fetches page 1,
 * turns each entry into a HaoKeItemPoJo, shuffles the shared list and calls initRecycler.
 * initRecycler attaches the adapter and only then installs the load-more listener, which fetches
 * later pages into the same list. page tracks the last requested page and is rolled back when a
 * request fails.
 */
package com.example.yanmo;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.yanmo.adapter.HaokeRecyclerAdapter;
import com.example.yanmo.mapper.UserService;
import com.example.yanmo.pojo.Courseware;
import com.example.yanmo.pojo.HaoKeItemPoJo;
import com.example.yanmo.pojo.User;
import com.example.yanmo.utils.ApiUtils;
import com.example.yanmo.utils.JsonUtil;
import com.example.yanmo.utils.Result;
import com.google.gson.internal.LinkedTreeMap;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HaoKeFragment extends Fragment {

    Button haoke_btn;
    SmartRefreshLayout smartRefreshLayout;
    RecyclerView recyclerView;
    SearchView searchView;
    UserService userService;
    HaokeRecyclerAdapter haokeRecyclerAdapter;
    private static final int COUNT = 10;
    /**
     * Shared item list: the first load and every later page append to this same object.
     */
    ArrayList<HaoKeItemPoJo> list= new ArrayList<>();
    /**
     * 1-based number of the last page requested; load-more increments it before sending the call.
     */
    private int page=1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_haoke, container, false);
        userService= ApiUtils.getUserService();
        haoke_btn=(Button) view.findViewById(R.id.haoke_search);
        haoke_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent searchintent =new Intent(view.getContext(),SearchActivity.class);
                Bundle bundle=new Bundle();
                // SearchActivity receives the extra "flag" with the value "user".
                bundle.putString("flag","user");
                searchintent.putExtras(bundle);
                startActivity(searchintent);
            }
        });

        smartRefreshLayout=view.findViewById(R.id.haoketab_smart);
       recyclerView=view.findViewById(R.id.haoketab_recycler);
        // The footer provides the pull-up load-more UI; the listener itself is set only in
        // initRecycler, after the first page succeeds.
        smartRefreshLayout.setRefreshFooter(new ClassicsFooter(getContext()));
        initData();

        return view;
    }

    public void initData(){
            userService.selHaokeItem(page,COUNT).enqueue(new Callback<Result>() {
                @Override
                public void onResponse(Call<Result> call, Response<Result> response) {
                    if(!response.isSuccessful()){
                        return;
                    }
                    // Gson yields untyped maps here, so each entry is read by the string keys
                    // "user" and "list" regardless of the declared generic types.
                    ArrayList<LinkedTreeMap<User, ArrayList<Courseware>>> arrayList=(ArrayList<LinkedTreeMap<User,ArrayList<Courseware>>>) response.body().getData();
                     for(int i=0;i<arrayList.size();i++){
                         HaoKeItemPoJo haoKeItemPoJo=new HaoKeItemPoJo();
                         // The user map is serialized back to JSON and reparsed into a flat string
                         // map so its fields can be read by name.
                         String json=JsonUtil.toJson(arrayList.get(i).get("user"));
                         HashMap<String,String> map = JsonUtil.getCour(json);
                         User user=new User();
                         // username, url and name must be present, since toString on a missing
                         // value throws; jianjie is optional and skipped when absent.
                         user.setUsername(map.get("username").toString());
                         user.setUrl(map.get("url").toString());
                         user.setName(map.get("name").toString());
                         if(map.get("jianjie")!=null){
                             user.setJianjie(map.get("jianjie").toString());
                         }
                         haoKeItemPoJo.setUser(user);
                         ArrayList<Courseware> listCour=arrayList.get(i).get("list");
                         haoKeItemPoJo.setList(listCour);
                         // An entry is kept only if its courseware list is non-empty and its first
                         // element is non-null; for example, a user whose list is [null] is
                         // dropped.
                         if(listCour.size()!=0){
                             if(listCour.get(0)!=null){
                                 list.add(haoKeItemPoJo);
                             }
                         }

                     }
                     // The whole first page is shuffled before display, so the order differs on
                     // each load.
                     Collections.shuffle(list);
                     initRecycler();
                }
                @Override
                public void onFailure(Call<Result> call, Throwable t) {

                }
            });

    }
    public void initRecycler(){
        LinearLayoutManager linearLayoutManager=new LinearLayoutManager(getContext(),RecyclerView.VERTICAL,false);
        recyclerView.setLayoutManager(linearLayoutManager);
        haokeRecyclerAdapter=new HaokeRecyclerAdapter(list);
        recyclerView.setAdapter(haokeRecyclerAdapter);
        smartRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // Schedules the footer to close after 2000 ms, whatever the response turns out to
                // be.
                smartRefreshLayout.finishLoadMore(2000);
                page++;
                userService.selHaokeItem(page,COUNT).enqueue(new Callback<Result>() {
                    @Override
                    public void onResponse(Call<Result> call, Response<Result> response) {
                        if(!response.isSuccessful()){
                            // Undoing the increment makes the next pull request the same page
                            // again.
                            page--;
                            return;
                        }
                        // An empty page means there is no more data: the footer closes at once and
                        // page stays advanced.
                        if(((ArrayList<?>) response.body().getData()).size()==0){
                            smartRefreshLayout.finishLoadMore();
                        }
                        else{
                            ArrayList<LinkedTreeMap<User, ArrayList<Courseware>>> arrayList=(ArrayList<LinkedTreeMap<User,ArrayList<Courseware>>>) response.body().getData();
                            // Only the new page is shuffled, so items already shown keep their
                            // positions.
                            Collections.shuffle(arrayList);
                            for(int i=0;i<arrayList.size();i++){
                                HaoKeItemPoJo haoKeItemPoJo=new HaoKeItemPoJo();
                                String json=JsonUtil.toJson(arrayList.get(i).get("user"));
                                HashMap<String,String> map = JsonUtil.getCour(json);
                                User user=new User();
                                user.setUsername(map.get("username").toString());
                                user.setUrl(map.get("url").toString());
                                user.setName(map.get("name").toString());
                                if(map.get("jianjie")!=null){
                                    user.setJianjie(map.get("jianjie").toString());
                                }
                                haoKeItemPoJo.setUser(user);
                                ArrayList<Courseware> listCour=arrayList.get(i).get("list");
                                haoKeItemPoJo.setList(listCour);
                                if(listCour.size()!=0){
                                    if(listCour.get(0)!=null){
                                        list.add(haoKeItemPoJo);
                                    }
                                }
                            }
                            // The full accumulated list, not just the new page, is passed to the
                            // adapter.
                            haokeRecyclerAdapter.addHeaderItem(list);
                        }
                    }

                    @Override
                    public void onFailure(Call<Result> call, Throwable t) {
                        // A network failure undoes the increment, so this page is retried on the
                        // next pull.
                        page--;
                    }
                });

            }
        });

    }

}
