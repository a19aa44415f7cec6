/*
 * Searches courseware or users for a keyword typed into a SearchView and shows the hits in a
 * RecyclerView that pages with load-more. On submit, the query is cut into two short keywords,
 * field1 and field2. The "flag" extra of the launching intent then picks a courseware search or a
 * user search. The first field1 page builds a new adapter and load-more listener. Each load-more
 * asks for the next field1 page, and once field1 is judged spent it pages through field2 with its
 * own counter. Both modes share the recycler view, the refresh layout and the page counters, and
 * every request is enqueued through Retrofit and handled in its callbacks.
 */
package com.example.yanmo;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.yanmo.adapter.HaokeRecyclerAdapter;
import com.example.yanmo.adapter.SearchAdapter;
import com.example.yanmo.mapper.CoursewareService;
import com.example.yanmo.mapper.UserService;
import com.example.yanmo.pojo.Courseware;
import com.example.yanmo.pojo.HaoKeItemPoJo;
import com.example.yanmo.pojo.User;
import com.example.yanmo.utils.ApiUtils;
import com.example.yanmo.utils.DBHelper;
import com.example.yanmo.utils.JsonUtil;
import com.example.yanmo.utils.Result;
import com.google.gson.internal.LinkedTreeMap;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchActivity extends AppCompatActivity implements View.OnClickListener {
    private SearchView searchView;
    private ListView search_list;
    /**
     * Courseware rows of the current course search; SearchAdapter is built over this list and
     * load-more appends to it.
     */
    private ArrayList<Courseware> list=new ArrayList<Courseware>();
    /**
     * User rows of the current user search, each pairing a user with their courseware;
     * HaokeRecyclerAdapter is built over this list.
     */
    private ArrayList<HaoKeItemPoJo> hklist=new ArrayList<HaoKeItemPoJo>();

    private DBHelper dbHelper;
    private SQLiteDatabase writableDatabase;
    private SQLiteDatabase readableDatabase;
    private TextView delete_tv;
    /**
     * Page size for the first and the load-more requests.
     */
    private static final int COUNT=10;


    /**
     * Shared by both search modes; whichever of initRecycler and initHaokeRecycler ran last owns
     * its adapter and layout manager.
     */
    RecyclerView recyclerView ;
    SearchAdapter searchAdapter;

    HaokeRecyclerAdapter haokeRecyclerAdapter;

    UserService userService;
    /**
     * It holds one load-more listener, replaced each time a result list is rebuilt, so load-more
     * follows the latest search mode.
     */
    SmartRefreshLayout smartRefreshLayout;
    CoursewareService coursewareService;

    /**
     * page counts pages for field1 and page2 counts pages for field2. Both start at 1.
     */
    private int page=1;
    private int page2=1;
    /**
     * Cut from the last submitted query; both stay null until the first submit.
     */
    String field1=null;
    String field2=null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getSupportActionBar() returns null when the theme has no action bar, and the call would
        // then throw here.
        getSupportActionBar().hide();
        setContentView(R.layout.activity_search);

        // initView must run first, because bindData sets a listener on searchView, which initView
        // looks up.
        initView();
        bindData();
    }
    @Override
    protected void onStop() {
        super.onStop();
    }

    public void initView(){
        smartRefreshLayout=findViewById(R.id.coursearch_smart);
        recyclerView=findViewById(R.id.coursearch_recycler);

        // The footer is the view that load-more shows; its listener is set later, once the first
        // results arrive.
        smartRefreshLayout.setRefreshFooter(new ClassicsFooter(this));


        searchView=findViewById(R.id.main_searchactivity);
        // With the submit button off, a query is submitted from the keyboard's search action;
        // setIconifiedByDefault(false) keeps the field expanded.
        searchView.setSubmitButtonEnabled(false);
        searchView.setIconifiedByDefault(false);


        // The Retrofit services that every request below is enqueued on.
        coursewareService= ApiUtils.getCourService();
        userService=ApiUtils.getUserService();
    }

    public void bindData(){
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit (String query){
                // The extras must exist and hold "flag", or the check below throws; they are read
                // again on every submit.
                Bundle bundle= getIntent().getExtras();
                // Each submit starts over: page 1 of both keywords and none of the earlier rows.
                // New lists, so the shown adapter keeps its rows until the new one replaces it.
                page=1;
                page2=1;
                list=new ArrayList<Courseware>();
                hklist=new ArrayList<HaoKeItemPoJo>();
                // Splits the query into two keywords. "abcdef" gives "ab" and "cd", "abc" gives
                // "ab" and "b", and anything shorter is used whole for both. The first search uses
                // only field1; field2 is the fallback when load-more runs out of field1 results.
                if(query.length()>=4){
                    field1=query.substring(0,2);
                    field2=query.substring(2,4);
                }else if(query.length()==3){
                    field1=query.substring(0,2);
                    field2=query.substring(1,2);
                }else{
                    field1=query;
                    field2=query;
                }

                // Only the value "user" picks a user search; any other flag value picks
                // courseware.
                if(bundle.get("flag").toString().equals("user")){
                    bindUserData();
                }else{
                    bindCourData();
                }

                // Returning true tells SearchView the listener handled the submit, so it takes no
                // default action.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
              // Typing alone starts no request; only a submit searches.
              return true;
            }
        });
    }

    /**
     * Fetches the first page of courseware matching field1, then always rebuilds the list, even
     * when the page is empty.
     */
    public void bindCourData(){
        coursewareService.likeSelCour(field1,page,COUNT).enqueue(new Callback<Result>() {
            @Override
            public void onResponse(Call<Result> call, Response<Result> response) {
                // An unsuccessful response returns before initRecycler, so the previous search's
                // adapter stays on screen.
                if(!response.isSuccessful()){
                    return;
                }
                // The data is cast to a list of Courseware; an empty page adds nothing to the
                // fresh list.
                ArrayList<Courseware> arrayList= (ArrayList<Courseware>) response.body().getData();
                if(arrayList.size()!=0){
                    list.addAll((ArrayList<Courseware>) response.body().getData());
                }
                // initRecycler makes a new adapter and load-more listener, dropping those of any
                // earlier search.
                initRecycler();

            }
            // A network failure likewise leaves the earlier results shown.
            @Override
            public void onFailure(Call<Result> call, Throwable t) {

            }
        });
    }

    /**
     * Fetches the first page of users matching field1, then always rebuilds the user list, even
     * when the page is empty.
     */
    public void bindUserData(){
        userService.likeSelUser(field1,page,COUNT).enqueue(new Callback<Result>() {
            @Override
            public void onResponse(Call<Result> call, Response<Result> response) {
            if(!response.isSuccessful()){
                return;
            }
            // Each element is then read by the string keys "user" and "list", whatever its
            // declared types.
            ArrayList<LinkedTreeMap<User,ArrayList<Courseware>>> userCourList= (ArrayList<LinkedTreeMap<User, ArrayList<Courseware>>>) response.body().getData();

                for(int i=0;i< userCourList.size();i++){
                    HaoKeItemPoJo haoKeItemPoJo=new HaoKeItemPoJo();
                    // The "user" entry is turned to JSON and back through JsonUtil, giving a map
                    // whose fields are read by name.
                    HashMap<String,Object> map=JsonUtil.getCour(JsonUtil.toJson( userCourList.get(i).get("user")));
                    User user=new User();
                    // username, url and name must be present, or toString throws.
                    user.setUsername(map.get("username").toString());
                    user.setUrl(map.get("url").toString());
                    user.setName(map.get("name").toString());
                    // jianjie is optional and is set only when present.
                    if(map.get("jianjie")!=null){
                        user.setJianjie(map.get("jianjie").toString());
                    }
                    haoKeItemPoJo.setUser(user);
                    ArrayList<Courseware> listCour= (ArrayList<Courseware>) userCourList.get(i).get("list");
                    haoKeItemPoJo.setList(listCour);;
                    // A user whose list is empty or starts with null gives no row, so a page of
                    // ten users can yield fewer than ten rows.
                    if(listCour.size()!=0&&listCour.get(0)!=null){
                        hklist.add(haoKeItemPoJo);
                    }
                }
                // Built even for an empty page, replacing the adapter and load-more listener of
                // any earlier search.
                initHaokeRecycler();
            }

            @Override
            public void onFailure(Call<Result> call, Throwable t) {
            }
        });

    }

    /**
     * Shows hklist through a new HaokeRecyclerAdapter and sets the user load-more. Each pull asks
     * field1 for the next page, and an empty field1 page turns that pull to field2, paged by
     * page2. New rows are appended to hklist, and the whole list goes to the adapter.
     */
    public void initHaokeRecycler(){
        LinearLayoutManager linearLayoutManager=new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView .setLayoutManager(linearLayoutManager);

         haokeRecyclerAdapter=new HaokeRecyclerAdapter(hklist);
        recyclerView .setAdapter(haokeRecyclerAdapter);
        smartRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // Closes the footer after 2000 ms whatever the requests do; the responses below do
                // not wait for it.
                smartRefreshLayout.finishLoadMore(2000);
                // page advances before the request, and an unsuccessful response or a failure
                // steps it back so the same page is asked again. For example, with page 1 shown, a
                // pull asks for page 2 and a failure returns page to 1.
                page++;
                userService.likeSelUser(field1,page,COUNT).enqueue(new Callback<Result>() {
                    @Override
                    public void onResponse(Call<Result> call, Response<Result> response) {
                        if(!response.isSuccessful()){
                            page--;
                            return;
                        }
                        // An empty page means field1 has no more results, so the search moves on
                        // to field2. The rows shown cannot tell, as users without courseware are
                        // left out of them.
                        if(((ArrayList<?>) response.body().getData()).size()==0){
                            //第一个关键词已无更多结果 改用第二个关键词
                            userService.likeSelUser(field2,page2,COUNT).enqueue(new Callback<Result>() {
                                // page is not stepped back on this path, so each later pull asks
                                // field1 for a still higher page before it falls back to field2.
                                @Override
                                public void onResponse(Call<Result> call, Response<Result> response) {
                                    if(!response.isSuccessful()){
                                        // An unsuccessful field2 response leaves page2 unchanged,
                                        // so the next pull retries the same field2 page.
                                        return;
                                    }
                                    // An empty field2 page ends load-more and page2 goes back to 1.
                                    if(((ArrayList<?>) response.body().getData()).size()==0){
                                        // Called with no delay, it closes the footer now; a later
                                        // pull fetches field2 from its first page again, and the
                                        // username check below keeps those users from repeating.
                                        smartRefreshLayout.finishLoadMore();
                                        page2=1;
                                    }else{
                                        // page2 moves on before the rows are built, so the next
                                        // fallback asks for the following field2 page.
                                        page2++;
                                        ArrayList<LinkedTreeMap<User,ArrayList<Courseware>>> userCourList= (ArrayList<LinkedTreeMap<User, ArrayList<Courseware>>>) response.body().getData();

                                        for(int i=0;i<userCourList.size();i++){
                                            HaoKeItemPoJo haoKeItemPoJo=new HaoKeItemPoJo();
                                            HashMap<String,Object> map=JsonUtil.getCour(JsonUtil.toJson( userCourList.get(i).get("user")));
                                            User user=new User();
                                            user.setUsername(map.get("username").toString());
                                            user.setUrl(map.get("url").toString());
                                            user.setName(map.get("name").toString());
                                            if(map.get("jianjie")!=null){
                                                user.setJianjie(map.get("jianjie").toString());
                                            }
                                            haoKeItemPoJo.setUser(user);
                                            ArrayList<Courseware> listCour= (ArrayList<Courseware>) userCourList.get(i).get("list");
                                            haoKeItemPoJo.setList(listCour);;
                                            // Users already listed (found by field1 too) are not added again.
                                            boolean listed=false;
                                            for(HaoKeItemPoJo item:hklist){
                                                // The whole list is scanned by username; usernames
                                                // are never null here, since they come from
                                                // toString.
                                                listed=listed||item.getUser().getUsername().equals(user.getUsername());
                                            }
                                            if(!listed&&listCour.size()!=0&&listCour.get(0)!=null){
                                                hklist.add(haoKeItemPoJo);
                                            }

                                        }
                                        // The whole hklist, not just the new rows, goes to the
                                        // adapter.
                                        haokeRecyclerAdapter.addHeaderItem(hklist);
                                    }
                                }

                                @Override
                                public void onFailure(Call<Result> call, Throwable t) {

                                }
                            });

                        }else{//+COUNT数量没达到上限 找第一个字做关键词
                            // field1 still has results, so rows are built as in bindUserData and
                            // appended with no username check.
                            ArrayList<LinkedTreeMap<User,ArrayList<Courseware>>> userCourList= (ArrayList<LinkedTreeMap<User, ArrayList<Courseware>>>) response.body().getData();

                            for(int i=0;i<userCourList.size();i++){
                                HaoKeItemPoJo haoKeItemPoJo=new HaoKeItemPoJo();
                                HashMap<String,Object> map=JsonUtil.getCour(JsonUtil.toJson( userCourList.get(i).get("user")));
                                User user=new User();
                                user.setUsername(map.get("username").toString());
                                user.setUrl(map.get("url").toString());
                                user.setName(map.get("name").toString());
                                if(map.get("jianjie")!=null){
                                    user.setJianjie(map.get("jianjie").toString());
                                }
                                haoKeItemPoJo.setUser(user);
                                ArrayList<Courseware> listCour= (ArrayList<Courseware>) userCourList.get(i).get("list");
                                haoKeItemPoJo.setList(listCour);;
                                if(listCour.size()!=0&&listCour.get(0)!=null){
                                    hklist.add(haoKeItemPoJo);
                                }

                            }
                            haokeRecyclerAdapter.addHeaderItem(hklist);
                        }
                    }

                    @Override
                    public void onFailure(Call<Result> call, Throwable t) {
                        page--;
                    }
                });
            }
        });
    }

    /**
     * Shows list through a new SearchAdapter and sets the course load-more. Each pull asks field1
     * for the next page. When the rows shown are fewer than the earlier pages should hold, that
     * pull takes its rows from field2 instead.
     */
    public void initRecycler(){
        LinearLayoutManager linearLayoutManager=new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);

         searchAdapter=new SearchAdapter(list);
        recyclerView.setAdapter(searchAdapter);
        smartRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // Closes the footer after 20000 ms, unless finishLoadMore() closes it sooner when
                // field2 runs dry.
                smartRefreshLayout.finishLoadMore(20000);
                page++;
                coursewareService.likeSelCour(field1,page,COUNT).enqueue(new Callback<Result>() {
                    @Override
                    public void onResponse(Call<Result> call, Response<Result> response) {
                        // Stepped back as in the user load-more, so a retry asks for the same
                        // field1 page.
                        if(!response.isSuccessful()){
                            page--;
                            return;
                        }
                        // Ends field1 when an earlier page came back short. For example, on page 2,
                        // 10 > 7 items means field1 is exhausted, so field2 is paged from page2
                        // instead.
                        if((page-1)*COUNT>searchAdapter.getItemCount()){
                            //重头开始找第二个字
                            coursewareService.likeSelCour(field2,page2,COUNT).enqueue(new Callback<Result>() {
                                // The field1 page fetched above is not used on this path; only the
                                // field2 page is.
                                @Override
                                public void onResponse(Call<Result> call, Response<Result> response) {
                                    if(!response.isSuccessful()){
                                        // An unsuccessful field2 response leaves page2 unchanged,
                                        // so the next fallback asks for the same page.
                                        return;
                                    }
                                    // An empty field2 page ends load-more and page2 goes back to 1.
                                    if(((ArrayList<?>) response.body().getData()).size()==0){
                                        // Closes the footer now, ahead of its 20000 ms delay; a
                                        // later fallback starts field2 over from its first page.
                                        smartRefreshLayout.finishLoadMore();
                                        page2=1;
                                    }else{//+COUNT数量没达到上限 找第二个字做关键词
                                        // page2 advances only after a field2 page is accepted, so
                                        // the next fallback asks for the following page.
                                        page2++;
                                        ArrayList<Courseware> flaglist= (ArrayList<Courseware>) response.body().getData();
                                        // Courses already listed (found by field1 too) are not added again.
                                        flaglist.removeAll(list);
                                        // A page whose courses were all listed already adds
                                        // nothing and leaves the adapter untouched.
                                        if(flaglist.size()!=0){
                                            list.addAll(flaglist);
                                            // The whole list, not only the new rows, goes to the
                                            // adapter.
                                            searchAdapter.addHeaderItem(list);
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Call<Result> call, Throwable t) {

                                }
                            });

                        }else{//+COUNT数量没达到上限 找第一个字做关键词
                            // field1 is not judged spent, so its page is appended as it is, with
                            // no check against rows already shown.
                            ArrayList<Courseware> flaglist= (ArrayList<Courseware>) response.body().getData();
                            if(flaglist.size()!=0){
                                list.addAll(flaglist);
                                searchAdapter.addHeaderItem(list);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<Result> call, Throwable t) {
                        // Steps page back so that the next pull asks for the same field1 page
                        // again.
                        page--;
                    }
                });
            }
        });
    }

    @Override
    public void onClick(View v) {

    }


}
