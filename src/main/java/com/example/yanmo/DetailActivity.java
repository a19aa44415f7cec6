/*
 * Shows one record handed over in the launching intent and wires the screen's buttons to remote
 * calls. The record arrives as a JSON user plus a map read by keys such as kid, fmurl, kjurl and
 * price. The intent user's username is compared with the user held by ActivityCollector: on a
 * match the screen takes the owner path (edit link shown, no buying, zan or follow); otherwise it
 * queries purchase, zan and follow state through Retrofit callbacks that update views when they
 * arrive. Local files under getFilesDir, named from slices of fmurl, decide which images show and
 * whether a download service is started. Long presses copy two of those images into MediaStore on
 * a worker thread.
 */
package com.example.yanmo;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.example.yanmo.mapper.AttentionService;
import com.example.yanmo.mapper.PurchaseService;
import com.example.yanmo.mapper.YuerService;
import com.example.yanmo.mapper.ZanService;
import com.example.yanmo.pojo.User;
import com.example.yanmo.service.DownloadFileService;
import com.example.yanmo.utils.ActivityCollector;
import com.example.yanmo.utils.ApiUtils;
import com.example.yanmo.utils.Result;
import com.google.gson.Gson;

import java.io.File;
import java.io.OutputStream;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as the click listener for four views: buy_button, the attention text, im_zan and the
 * fengmian image, dispatched by view id in onClick.
 */
public class DetailActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView tv_name,tv_price,tv_jianjie,btn_attention,tv_cencel,tv_detail_change;
    private Button buy_button;
    private ImageView im_zan, im_fengmian,image_yugao,image_zuoye;
    /**
     * True when the follow query or a follow call reports that the ActivityCollector user already
     * follows user; it starts false, so a tap before the query answers sends insAttention.
     */
    private boolean attenFlag;
    /**
     * Remembers which image the last long press targeted (false for the zuoye image, true for the
     * yugao image), so onRequestPermissionsResult can save that same one after the permission
     * dialog.
     */
    private boolean flag=false;
    /**
     * Record read from the intent; values are read by key and turned into strings with toString,
     * so a missing key throws NullPointerException.
     */
    HashMap courmap;
    /**
     * User deserialized from the intent; its username is compared with the ActivityCollector user
     * throughout to choose owner or visitor behaviour, and its name fills tv_name.
     */
    User user;
    ZanService zanService;
    AttentionService attentionService;
    DownloadFileService downloadFileService;
    YuerService yuerService;
    private PurchaseService purchaseService;
    /**
     * Reads the intent, builds the views, then for the owner starts a download when the local file
     * named from fmurl is missing, and finally asks whether the ActivityCollector user has bought
     * kid.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_detail);

        // The services are fetched before bindView because bindView fires queries on
        // purchaseService, zanService and attentionService.
        zanService= ApiUtils.getZanService();
        attentionService= ApiUtils.getAttenService();
        yuerService=ApiUtils.getYuerService();
        purchaseService=ApiUtils.getPurchaseService();
        // initData must come first: bindView and the owner check below dereference user and
        // courmap.
        initData();
        bindView();
        if(user.getUsername().equals(ActivityCollector.getInstance().getUser().getUsername())){
            // With fmurl img/abc_fm.jpg the last slash is at 3 and the last underscore at 7, so
            // substring(3,7) gives /abc, keeping the slash; fmurl needs an underscore after its
            // last slash or substring throws.
            int i=courmap.get("fmurl").toString().lastIndexOf("/");
            int r=courmap.get("fmurl").toString().lastIndexOf("_");
            File  file =new File(getFilesDir()+"/"+courmap.get("fmurl").toString().substring(i,r));
            // When that file is absent, DownloadFileService is started with kjurl under both
            // filepath and fmpath.
            if(!file.exists()){
                Intent intent = new Intent(this, DownloadFileService.class);
                Bundle bundle = new Bundle();
                bundle.putString("filepath", courmap.get("kjurl").toString());
                bundle.putString("fmpath", courmap.get("kjurl").toString());
                intent.putExtras(bundle);
                startService(intent);
            }
        }
        // Code 200 means the ActivityCollector user has bought kid, and the button is disabled;
        // the callback runs on the main thread after onCreate returns, so buy_button is already
        // bound.
        purchaseService.selPurByUsernameAndKjid(ActivityCollector.getInstance().getUser().getUsername(),
                courmap.get("kid").toString()).enqueue(new Callback<Result>() {
            @Override
            public void onResponse(Call<Result> call, Response<Result> response) {
                if(response.isSuccessful()&&response.body().getCode()==200){
                    buy_button.setClickable(false);

                }
            }

            @Override
            public void onFailure(Call<Result> call, Throwable t) {

            }
        });


    }

    /**
     * Unpacks the intent: user arrives as JSON text and courmap as a nested list, an ArrayList
     * whose first element is a List whose first element is the map, the same shape the edit link
     * builds for ChangeKJActivity.
     */
    public void initData(){
        Intent intent=getIntent();
        String userstr=intent.getStringExtra("user");
        Gson gson=new Gson();
        user=gson.fromJson(userstr,User.class);
        // The first get(0) takes the inner list and the next line takes the map; an empty list at
        // either level throws IndexOutOfBoundsException.
        List<HashMap> list=(List)intent.getParcelableArrayListExtra("courmap").get(0);
        courmap=list.get(0);
    }
    /**
     * Binds every view, hooks listeners, starts the purchase, zan and follow queries and loads the
     * three local images; the remote answers land later and overwrite labels and images.
     */
    public void bindView() {
        tv_cencel=findViewById(R.id.tv_cencel);
        tv_cencel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DetailActivity.this.finish();
            }
        });
        buy_button = findViewById(R.id.buy_button);
        tv_detail_change=findViewById(R.id.tv_detail_change);
        // Only the owner sees the edit link, and for the owner buying is turned off here as well.
        if(ActivityCollector.getInstance().getUser().getUsername().equals(user.getUsername())){
            tv_detail_change.setVisibility(View.VISIBLE);
            buy_button.setClickable(false);
        }
        tv_detail_change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repackages user as JSON and courmap inside a list inside an ArrayList so
                // ChangeKJActivity can unpack it the way initData does.
                Intent intent=new Intent(DetailActivity.this,ChangeKJActivity.class);
                intent.putExtra("user",new Gson().toJson(user));
                List<HashMap> list=new ArrayList<>();
                list.add(courmap);
                ArrayList arrayList=new ArrayList();
                arrayList.add(list);
                intent.putParcelableArrayListExtra("courmap",arrayList);
                startActivity(intent);
            }
        });
        image_zuoye=findViewById(R.id.image_zuoye);
        image_zuoye.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // flag is set before the permission check so the permission callback knows this
                // press was for the zuoye image.
                flag=false;
                // On API levels below 28 without WRITE_EXTERNAL_STORAGE, the press only requests
                // it with code 0 and the save waits for onRequestPermissionsResult; otherwise it
                // saves at once.
                if (Build.VERSION.SDK_INT < 28 && ContextCompat.checkSelfPermission(DetailActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(DetailActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                }else {
                    int i=courmap.get("fmurl").toString().lastIndexOf("/");
                    int r=courmap.get("fmurl").toString().lastIndexOf("_");
                    // This slice starts at i, keeping the slash, so img/abc_fm.jpg yields
                    // filesDir/image//abc_zuoye; java.io.File collapses the doubled separator,
                    // giving the same file setZY reads.
                    String path=courmap.get("fmurl").toString().substring(i,r);
                    File file=new File(getFilesDir()+"/image/"+path+"_zuoye");
                    // A missing file is skipped without any message.
                    if(file.exists()){
                        SaveImage(file.getAbsolutePath());
                    }
                }
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });
        image_yugao=findViewById(R.id.image_yugao);
        image_yugao.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // flag true marks the yugao image for the permission callback.
                flag=true;
                if (Build.VERSION.SDK_INT < 28 && ContextCompat.checkSelfPermission(DetailActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(DetailActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                }else {
                    int i=courmap.get("fmurl").toString().lastIndexOf("/");
                    int r=courmap.get("fmurl").toString().lastIndexOf("_");
                    String path=courmap.get("fmurl").toString().substring(i,r);
                    File file=new File(getFilesDir()+"/image/"+path+"_yugao");
                    if(file.exists()){
                        SaveImage(file.getAbsolutePath());
                    }
                }
                return false;
            }
        });
        // Second purchase query; besides disabling the button it switches the label to the bought
        // text.
        purchaseService.selPurByUsernameAndKjid(ActivityCollector.getInstance().getUser().getUsername(),
                courmap.get("kid").toString()).enqueue(new Callback<Result>() {
            @Override
            public void onResponse(Call<Result> call, Response<Result> response) {
                if(response.isSuccessful()&&response.body().getCode()==200){
                    buy_button.setText("已 购");
                    buy_button.setClickable(false);
                }
            }

            @Override
            public void onFailure(Call<Result> call, Throwable t) {

            }
        });
        buy_button.setOnClickListener(this);
        tv_price=(TextView)findViewById(R.id.tv_price_detail);
        // price may arrive wrapped in double quotes, which are stripped for display, so "9.90"
        // shows as 9.90.
        tv_price.setText(""+courmap.get("price").toString().replace("\"",""));
        tv_name = (TextView) findViewById(R.id.tv_detail_name);
        // The name shown is that of the intent user, not the ActivityCollector user.
        tv_name.setText(user.getName());
        tv_jianjie = (TextView) findViewById(R.id.tv_detail_jianjie);
        tv_jianjie.setText(courmap.get("kjexplain").toString());
        im_zan = (ImageView) findViewById(R.id.detail_zan);
        im_fengmian=(ImageView) findViewById(R.id.image_detail);
        im_fengmian.setOnClickListener(this);
        // A code 400 answer from selAZan is read as an existing zan and shows zan_end; any other
        // answer leaves the layout's image.
        zanService.selAZan(ActivityCollector.getInstance().getUser().getUsername(),
                courmap.get("kid").toString()).enqueue(new Callback<Result>() {
            @Override
            public void onResponse(Call<Result> call, Response<Result> response) {
                if(response.isSuccessful()&&response.body().getCode()==400){
                    im_zan.setImageResource(R.drawable.zan_end);
                }

            }

            @Override
            public void onFailure(Call<Result> call, Throwable t) {
            }
        });
        im_zan.setOnClickListener(this);
        btn_attention = (TextView) findViewById(R.id.detail_attention);
        // The follow query is sent even for the owner, whose label the callback fixes and makes
        // unclickable; for visitors any code other than 200 is read as already followed, and
        // attenFlag is set to match for onClick.
        attentionService.selAAtten(ActivityCollector.getInstance().getUser().getUsername(),
                user.getUsername()).enqueue(new Callback<Result>() {
            @Override
            public void onResponse(Call<Result> call, Response<Result> response) {
                if (response.isSuccessful()) {
                    if(ActivityCollector.getInstance().getUser().getUsername().equals(user.getUsername())){
                        btn_attention.setText("关注");
                        btn_attention.setClickable(false);
                    }else {
                        if (response.body().getCode() != 200) {
                            btn_attention.setText("已关注");
                            attenFlag = true;
                        } else {
                            btn_attention.setText("关注");
                            attenFlag = false;
                        }
                    }
                }

            }

            @Override
            public void onFailure(Call<Result> call, Throwable t) {

            }
        });
        btn_attention.setOnClickListener(this);

        // All three image loaders take the same fmurl and derive their file names from it.
        setFM(courmap.get("fmurl").toString());
        setYG(courmap.get("fmurl").toString());
        setZY(courmap.get("fmurl").toString());
}
    /**
     * Loads the fengmian image from filesDir plus the full fmurl, so img/abc_fm.jpg becomes
     * filesDir/img/abc_fm.jpg; a missing file leaves the layout's image in place.
     */
    public void setFM(String path){
        File file=new File(getFilesDir()+"/"+path);
        if(file.exists()){
            Uri uri =Uri.fromFile(file);
            im_fengmian.setImageURI(uri);

        }
    }
    /**
     * The name is the part of fmurl between the last slash and the last underscore, so
     * img/abc_fm.jpg gives filesDir/image/abc_yugao; a missing file leaves image_yugao unchanged.
     */
    public void setYG(String path){
        int i=path.lastIndexOf("/");
        int r=path.lastIndexOf("_");
        String loadfile=path.substring(i+1,r);
        File file=new File(getFilesDir()+"/image/"+loadfile+"_yugao");
        if(file.exists()){
            Uri uri =Uri.fromFile(file);
            image_yugao.setImageURI(uri);

        }
    }
    /**
     * Same derivation as setYG with the _zuoye suffix; a missing file leaves image_zuoye
     * unchanged.
     */
    public void setZY(String path){

        int i=path.lastIndexOf("/");
        int r=path.lastIndexOf("_");
        String loadfile=path.substring(i+1,r);
        File file=new File(getFilesDir()+"/image/"+loadfile+"_zuoye");
        if(file.exists()){
            Uri uri =Uri.fromFile(file);
            image_zuoye.setImageURI(uri);
        }

    }
        /**
         * Each branch first separates the owner of the record from other users.
         */
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.buy_button:

                        // The free check is a string compare after stripping quotes: "0.00"
                        // matches, while 0 or 0.0 take the paid path; free records are bought for
                        // visitors directly with insPurchase.
                        if (courmap.get("price").toString().replace("\"", "").equals("0.00")
                                && !user.getUsername().equals(ActivityCollector.getInstance().getUser().getUsername())) {
                            // A java.sql.Date built from the current millis is sent as the
                            // purchase time.
                            Date ctime = new Date(new java.util.Date().getTime());
                            // getOrderNo is evaluated here, so a username shorter than seven
                            // characters throws before the call is sent.
                            purchaseService.insPurchase(courmap.get("kid").toString(), ActivityCollector.getInstance().getUser().getUsername(),
                                    getOrderNo(), ctime).enqueue(new Callback<Result>() {
                                @Override
                                public void onResponse(Call<Result> call, Response<Result> response) {
                                    if(response.isSuccessful()){
                                        // After a 200 the download service is started with kjurl
                                        // under both extras; a successful HTTP reply with another
                                        // code shows nothing.
                                        if(response.body().getCode()==200){
                                            Toast.makeText(DetailActivity.this, "购买成功,正在加载",
                                                    Toast.LENGTH_SHORT).show();
                                            Intent intent = new Intent(DetailActivity.this, DownloadFileService.class);
                                            Bundle bundle = new Bundle();
                                            bundle.putString("filepath", courmap.get("kjurl").toString());
                                            bundle.putString("fmpath", courmap.get("kjurl").toString());
                                            intent.putExtras(bundle);
                                            startService(intent);
                                        }
                                    }else {
                                        Toast.makeText(DetailActivity.this, "购买失败,请重试",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void onFailure(Call<Result> call, Throwable t) {
                                    Toast.makeText(DetailActivity.this, "购买失败,请重试",
                                            Toast.LENGTH_SHORT).show();
                                }
                            });

                        } else {
                            // An owner tapping buy only gets the button disabled.
                            if(user.getUsername().equals(ActivityCollector.getInstance().getUser().getUsername())){
                                buy_button.setClickable(false);
                            }else {
                                // Paid records go to DingDanActivity with the price, the owner's
                                // username, kid as courid and kjurl under both kjname and fmpath.
                                Intent intent = new Intent(this, DingDanActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("price", courmap.get("price").toString().replace("\"", ""));
                                bundle.putString("username", user.getUsername());
                                bundle.putString("kjname", courmap.get("kjurl").toString());
                                bundle.putString("fmpath", courmap.get("kjurl").toString());
                                bundle.putString("courid", courmap.get("kid").toString());
                                intent.putExtras(bundle);
                                startActivity(intent);
                            }
                        }
                    break;
                case R.id.detail_attention:
                    // Owners cannot follow themselves, so the tap is ignored.
                    if(!user.getUsername().equals(ActivityCollector.getInstance().getUser().getUsername())){
                        // attenFlag picks the call, delAttention when followed and insAttention
                        // otherwise; label and flag change only on a 200 reply, so a failed call
                        // leaves both as they were.
                        if(attenFlag){
                            attentionService.delAttention(ActivityCollector.getInstance().getUser().getUsername(),
                                    user.getUsername()).enqueue(new Callback<Result>() {
                                @Override
                                public void onResponse(Call<Result> call, Response<Result> response) {
                                    if (response.isSuccessful()) {
                                        if (response.body().getCode() == 200) {
                                            btn_attention.setText("关注");
                                            attenFlag = false;
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Call<Result> call, Throwable t) {
                                }
                            });
                        }else {
                            attentionService.insAttention(ActivityCollector.getInstance().getUser().getUsername(),
                                    user.getUsername()).enqueue(new Callback<Result>() {
                                @Override
                                public void onResponse(Call<Result> call, Response<Result> response) {
                                    if (response.isSuccessful() && response.body().getCode() == 200) {
                                        btn_attention.setText("已关注");
                                        attenFlag = true;
                                    }
                                }

                                @Override
                                public void onFailure(Call<Result> call, Throwable t) {
                                }
                            });
                        }

                    }

                    break;
                case R.id.detail_zan:
                    // For visitors only: a 200 from insZan shows zan_end, another code resets to
                    // zan_start_2, and only network failures toast.
                    if(!user.getUsername().equals(ActivityCollector.getInstance().getUser().getUsername())) {
                        zanService.insZan(ActivityCollector.getInstance().getUser().getUsername(),
                                courmap.get("kid").toString()).enqueue(new Callback<Result>() {
                            @Override
                            public void onResponse(Call<Result> call, Response<Result> response) {
                                if (response.isSuccessful()) {
                                    if (response.body().getCode() == 200) {
                                        im_zan.setImageResource(R.drawable.zan_end);
                                    } else {
                                        im_zan.setImageResource(R.drawable.zan_start_2);
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Call<Result> call, Throwable t) {
                                Toast.makeText(DetailActivity.this, "点赞失败",
                                        Toast.LENGTH_SHORT).show();
                            }
                        });}

                    break;
                case R.id.image_detail:
                    // Owners open ShouPPTActivity straight away with kjurl and fmurl; others must
                    // pass a purchase query first.
                    if(user.getUsername().equals(ActivityCollector.getInstance().getUser().getUsername())){
                        Intent intent = new Intent(this, ShouPPTActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("filepath", courmap.get("kjurl").toString());
                        bundle.putString("fmpath", courmap.get("fmurl").toString());
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }else {
                        purchaseService.selPurByUsernameAndKjid(ActivityCollector.getInstance().getUser().getUsername(),
                                courmap.get("kid").toString()).enqueue(new Callback<Result>() {
                            @Override
                            public void onResponse(Call<Result> call, Response<Result> response) {
                                if(response.isSuccessful()){
                                    if(response.body().getCode()==200){
                                        // Same slash-keeping slice as in onCreate; the download
                                        // starts only when that file is missing, and
                                        // ShouPPTActivity opens in either case without waiting for
                                        // it.
                                        int i=courmap.get("fmurl").toString().lastIndexOf("/");
                                        int r=courmap.get("fmurl").toString().lastIndexOf("_");
                                        File  file =new File(getFilesDir()+"/"+courmap.get("fmurl").toString().substring(i,r));
                                        if(!file.exists()){
                                            Intent intent = new Intent(DetailActivity.this, DownloadFileService.class);
                                            Bundle bundle = new Bundle();
                                            bundle.putString("filepath", courmap.get("kjurl").toString());
                                            bundle.putString("fmpath", courmap.get("kjurl").toString());
                                            intent.putExtras(bundle);
                                            startService(intent);
                                        }
                                        Intent intent = new Intent(DetailActivity.this, ShouPPTActivity.class);
                                        Bundle bundle = new Bundle();
                                        bundle.putString("filepath", courmap.get("kjurl").toString());
                                        bundle.putString("fmpath", courmap.get("fmurl").toString());
                                        intent.putExtras(bundle);
                                        startActivity(intent);
                                    }else {
                                        // A non-200 code, an HTTP error and a network failure all
                                        // give the same must-buy toast.
                                        Toast.makeText(DetailActivity.this, "购买后即可查看！",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }else {
                                    Toast.makeText(DetailActivity.this, "购买后即可查看！",
                                            Toast.LENGTH_SHORT).show();
                                }

                            }

                            @Override
                            public void onFailure(Call<Result> call, Throwable t) {
                                Toast.makeText(DetailActivity.this, "购买后即可查看！",
                                        Toast.LENGTH_SHORT).show();
                            }
                        });

                    }


                    break;
            }

        }
        /**
         * Passes kjurl as filepath and fmurl as fmpath, whereas the inline service starts in this
         * class pass kjurl under both keys.
         */
        public void startDownloadFileService() {
            Intent intent = new Intent(this, DownloadFileService.class);
            Bundle bundle = new Bundle();
            bundle.putString("filepath", courmap.get("kjurl").toString());
            bundle.putString("fmpath", courmap.get("fmurl").toString());
            intent.putExtras(bundle);
            startService(intent);
        }

        // Order number: timestamp digits + username from index 7 on + six random digits
        public String getOrderNo() {
            // The pattern has no separator between day and hour, so once dashes and colons are
            // removed the stamp is 14 digits in yyyyMMddHHmmss order.
            java.util.Date date = new java.util.Date();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-ddHH:mm:ss");
            String dateStr = formatter.format(date).replace("-", "").replace(":", "").trim();
            // substring(7) needs a username of at least seven characters; exactly seven gives an
            // empty part, and abcdefg123 contributes 123.
            String number = ActivityCollector.getInstance().getUser().getUsername().substring(7);
            // Math.random gives 0 to 999999; values below 100000 get 100000 added, so 42 becomes
            // 100042 and the tail always has six digits, while 512345 stays as it is.
            int randomNumber = (int) (Math.random() * 1000000);
            if (randomNumber < 100000) {
                randomNumber += 100000;
            }
            return dateStr + number + randomNumber;
        }
    /**
     * Handles the code 0 request from the long presses; on grant it saves the image that flag
     * points to, without the file existence check the long press path makes.
     */
    @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            if (requestCode == 0) {
                // An empty grantResults, which a cancelled request can deliver, counts as a denial
                // and shows the refusal toast.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    if(!flag){
                        int i=courmap.get("fmurl").toString().lastIndexOf("/");
                        int r=courmap.get("fmurl").toString().lastIndexOf("_");
                        String path=courmap.get("fmurl").toString().substring(i,r);
                        File file=new File(getFilesDir()+"/image/"+path+"_zuoye");
                        SaveImage(file.getAbsolutePath());
                    }else {
                        int i=courmap.get("fmurl").toString().lastIndexOf("/");
                        int r=courmap.get("fmurl").toString().lastIndexOf("_");
                        String path=courmap.get("fmurl").toString().substring(i,r);
                        File file=new File(getFilesDir()+"/image/"+path+"_yugao");
                        SaveImage(file.getAbsolutePath());
                    }

                } else {
                    Toast.makeText(DetailActivity.this, "你拒绝了该权限，无法保存图片！",
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
        /**
         * Copies an image file into the shared images collection on a new thread, keeping decoding
         * and writing off the main thread.
         */
        private void SaveImage(String filepath) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // decodeFile returns null for a missing or unreadable file; the compress
                        // call then throws, and the catch below prints the trace.
                        Bitmap bitmap =BitmapFactory.decodeFile(filepath);
                        // Inserting empty ContentValues creates an entry with default metadata,
                        // and the returned Uri is then opened for writing.
                        Uri saveUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
                        if (TextUtils.isEmpty(saveUri.toString())) {
                            // A Toast shown from a worker thread needs a Looper, so prepare comes
                            // first and loop then runs that thread's queue so the toast appears.
                            Looper.prepare();
                            Toast.makeText(DetailActivity.this, "保存失败！",
                                    Toast.LENGTH_SHORT).show();
                            Looper.loop();
                            return;
                        }
                        OutputStream outputStream = getContentResolver().openOutputStream(saveUri);
                        // Writes JPEG at quality 90 whatever the source format was; compress
                        // reports success through its boolean.
                        boolean saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                        // The stream is closed before the toast because Looper.loop does not
                        // return while the looper runs.
                        outputStream.close();
                        if (saved) {
                            Looper.prepare();
                            Toast.makeText(DetailActivity.this, "保存成功！",
                                    Toast.LENGTH_SHORT).show();
                            Looper.loop();
                        } else {
                            Looper.prepare();
                            Toast.makeText(DetailActivity.this, "保存失败！",
                                    Toast.LENGTH_SHORT).show();
                            Looper.loop();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }

    }
