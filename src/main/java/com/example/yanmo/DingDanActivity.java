/*
 * Checkout screen for one courseware item: it reads price, owner username, file name, cover path
 * and course id from the launching Intent, derives a subject and an order number, and lets the
 * user pay either through Alipay or from an account balance guarded by a six-digit payment PIN.
 * The flag field, set by tapping one of two cards, decides which path the order button takes. The
 * Alipay path goes through AlipayHandler twice: first with the server-built order string (what 1),
 * then with the SDK result map (what 2). The balance path checks the balance, then that a PIN
 * exists, then shows a keypad dialog whose digits are kept in pwlist. When the server confirms
 * either kind of payment, the code starts DownloadFileService with the file and cover paths and
 * closes the activity 1.5 seconds later.
 */
package com.example.yanmo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.alipay.sdk.app.PayTask;
import com.example.yanmo.View.DialogView;
import com.example.yanmo.mapper.AlipayService;
import com.example.yanmo.mapper.PurchaseService;
import com.example.yanmo.mapper.YuerService;
import com.example.yanmo.mapper.ZhifubaoService;
import com.example.yanmo.service.DownloadFileService;
import com.example.yanmo.utils.ActivityCollector;
import com.example.yanmo.utils.AlipayResult;
import com.example.yanmo.utils.ApiUtils;
import com.example.yanmo.utils.DialogManager;
import com.example.yanmo.utils.Result;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as the click listener for the two payment cards and the order button only. The keypad
 * buttons inside the PIN dialog get their own anonymous listeners in onCreate.
 */
public class DingDanActivity  extends AppCompatActivity implements View.OnClickListener{

    /**
     * Built once in onCreate and shown or hidden through DialogManager. The same dialog instance,
     * with its keypad and PIN boxes, is reused on every balance payment attempt.
     */
    private DialogView dialogPasswordView;//密码对话框

    //声明变量
    private Button btn_key_1;//数字键盘1
    private Button btn_key_2;//数字键盘2
    private Button btn_key_3;//数字键盘3
    private Button btn_key_4;//数字键盘4
    private Button btn_key_5;//数字键盘5
    private Button btn_key_6;//数字键盘6
    private Button btn_key_7;//数字键盘7
    private Button btn_key_8;//数字键盘8
    private Button btn_key_9;//数字键盘9
    private Button btn_key_0;//数字键盘0
    private Button btn_key_delete;//数字键盘删除
    private Button btn_key_queren;//数字键盘确认
    /**
     * Although named like a key, this button only hides the dialog. It does not clear pwlist, so
     * any digits already typed are still there when the dialog is shown again.
     */
    private Button btn_key_dian;//数字键盘退出
    private TextView pay_key_tv_1;//输入1
    private TextView pay_key_tv_2;//输入2
    private TextView pay_key_tv_3;//输入3
    private TextView pay_key_tv_4;//输入4
    private TextView pay_key_tv_5;//输入5
    private TextView pay_key_tv_6;//输入6
    /**
     * Shows the price string from the Intent as it was passed, without any formatting.
     */
    TextView order_tv;

    ImageView btn_alipay;//支付宝支付按钮
    ImageView yuepay_btn;//余额支付按钮
    RelativeLayout relative_pay;

    Button btn_order;

    RelativeLayout relativeLayout;

    TextView pay_key_exit;
    TextView pay_text_1;
    TextView pay_text_2;
    TextView pay_text_3;
    TextView pay_text_4;
    TextView pay_text_5;
    TextView pay_text_6;

    CardView cardview1;
    CardView cardview2;

    YuerService yuerService;
    PurchaseService purchaseService;
    AlipayService alipayService;
    ZhifubaoService zhifubaoService;

    private String subject;//商品标题（必填）
    /**
     * Generated once in onCreate and reused as is. The Alipay order request, the balance payment
     * and the order confirmation after Alipay all send this same number.
     */
    private String tradeNo;//商品订单号（必填）
    /**
     * Kept as the string taken from the extras. It is parsed to a double only when compared
     * against the balance.
     */
    private String price;//商品价格（必填）
    private String kjname;//课件名称
    private String kid;//课程编号
    /**
     * Taken from the Intent extras. It is separate from the logged-in user's name, which is read
     * through ActivityCollector, and several requests send both.
     */
    private String username;
    private String fmpath;
    //定义状态变量
    private boolean flag;

    //用于存储输入的付款密码
    private ArrayList<String> pw = new ArrayList<String>();
    /**
     * Holds the entered PIN digits as one-character strings, at most six of them. It is cleared
     * only after a successful balance payment.
     */
    private ArrayList<String> pwlist = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);
        getSupportActionBar().hide();

        relative_pay = findViewById(R.id.relative_pay);

        //初始化res中的资源
        yuepay_btn = (ImageView) findViewById(R.id.yuepay_btn);

        btn_order = (Button) findViewById(R.id.btn_order);
        btn_order.setOnClickListener(this);

        //初始化retrofit
        yuerService = ApiUtils.getYuerService();
        purchaseService = ApiUtils.getPurchaseService();
        alipayService = ApiUtils.getAlipayService();
        zhifubaoService = ApiUtils.getZhifubaoService();

        cardview1 = (CardView) findViewById(R.id.pay_card_ali);
        cardview2 = (CardView) findViewById(R.id.pay_card_yue);

        cardview1.setOnClickListener(this);
        cardview2.setOnClickListener(this);

        //new 密码对话框
        dialogPasswordView = DialogManager.getInstance().initView(this, R.layout.pay_key, Gravity.BOTTOM);
        dialogPasswordView.setCanceledOnTouchOutside(false);

        //关联密码显示框
        pay_key_tv_1 = (TextView) dialogPasswordView.findViewById(R.id.pay_key_tv_1);
        pay_key_tv_2 = (TextView) dialogPasswordView.findViewById(R.id.pay_key_tv_2);
        pay_key_tv_3 = (TextView) dialogPasswordView.findViewById(R.id.pay_key_tv_3);
        pay_key_tv_4 = (TextView) dialogPasswordView.findViewById(R.id.pay_key_tv_4);
        pay_key_tv_5 = (TextView) dialogPasswordView.findViewById(R.id.pay_key_tv_5);
        pay_key_tv_6 = (TextView) dialogPasswordView.findViewById(R.id.pay_key_tv_6);

        //关联数字按钮
        btn_key_1 = (Button) dialogPasswordView.findViewById(R.id.pay_key_1);
        btn_key_2 = (Button) dialogPasswordView.findViewById(R.id.pay_key_2);
        btn_key_3 = (Button) dialogPasswordView.findViewById(R.id.pay_key_3);
        btn_key_4 = (Button) dialogPasswordView.findViewById(R.id.pay_key_4);
        btn_key_5 = (Button) dialogPasswordView.findViewById(R.id.pay_key_5);
        btn_key_6 = (Button) dialogPasswordView.findViewById(R.id.pay_key_6);
        btn_key_7 = (Button) dialogPasswordView.findViewById(R.id.pay_key_7);
        btn_key_8 = (Button) dialogPasswordView.findViewById(R.id.pay_key_8);
        btn_key_9 = (Button) dialogPasswordView.findViewById(R.id.pay_key_9);
        btn_key_0 = (Button) dialogPasswordView.findViewById(R.id.pay_key_0);
        btn_key_delete = (Button) dialogPasswordView.findViewById(R.id.pay_key_delete);
        btn_key_queren = (Button) dialogPasswordView.findViewById(R.id.pay_key_queren);
        btn_key_dian = (Button) dialogPasswordView.findViewById(R.id.pay_key_dian);


        // Each digit key appends its digit only while fewer than six are stored. Further presses
        // are ignored but still redraw the boxes through seeingPw.
        btn_key_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pwlist.size() < 6) {
                    pwlist.add("1");
                }
                seeingPw();


            }
        });
        btn_key_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pwlist.size() < 6) {
                    pwlist.add("2");
                }

                seeingPw();

            }
        });
        btn_key_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pwlist.size() < 6) {
                    pwlist.add("3");
                }

                seeingPw();
            }
        });
        btn_key_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pwlist.size() < 6) {
                    pwlist.add("4");
                }

                seeingPw();
            }
        });
        btn_key_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pwlist.size() < 6) {
                    pwlist.add("5");
                }

                seeingPw();
            }
        });
        btn_key_6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pwlist.size() < 6) {
                    pwlist.add("6");
                }

                seeingPw();
            }
        });
        btn_key_7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pwlist.size() < 6) {
                    pwlist.add("7");
                }

                seeingPw();
            }
        });
        btn_key_8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pwlist.size() < 6) {
                    pwlist.add("8");
                }

                seeingPw();
            }
        });
        btn_key_9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pwlist.size() < 6) {
                    pwlist.add("9");
                }

                seeingPw();
            }
        });
        btn_key_0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pwlist.size() < 6) {
                    pwlist.add("0");
                }
                seeingPw();
            }
        });

        //删除最后一位输入
        btn_key_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The size check keeps remove from running on an empty list. With three digits, i
                // is 3 and index 2, the last digit, is removed.
                if (pwlist.size() > 0 && pwlist.size() <= 6) {
                    int i = pwlist.size();
                    pwlist.remove(i - 1);
                    seeingPw();
                }


            }
        });

        //确认按钮
        //从服务端验证密码是否正确
        btn_key_queren.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirm does nothing unless exactly six digits have been entered.
                if (pwlist.size() == 6) {

                    String pw = "";
                    // Joins the digits in entry order, so ["1","2","3","4","5","6"] becomes
                    // "123456".
                    for (int i = 0; i < pwlist.size(); i++) {
                        pw += pwlist.get(i);
                    }
                    getOrderNo();
                    String hashedPwd="";
                    try {
                        // Hashes the bytes in the default charset. BigInteger(1, …) treats the
                        // digest as positive, and toString(16) drops leading zeros, so a digest
                        // whose first byte is 0x0f gives a 31-character string that starts with
                        // "f". The server must compare against the same form.
                        MessageDigest md = MessageDigest.getInstance("MD5");
                        md.update(pw.getBytes());
                        hashedPwd = new BigInteger(1, md.digest()).toString(16);
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    }

                    // 验证密码是否正确（yanYEPW）
                    yuerService.yanYEPW(ActivityCollector.getInstance().getUser().getUsername(), hashedPwd).enqueue(new Callback<Result>() {
                        @Override
                        public void onResponse(Call<Result> call, Response<Result> response) {
                            if (response.isSuccessful()) {
                                if (response.body().getCode() == 200) {
                                    // 关闭密码输入框
                                    DialogManager.getInstance().hide(dialogPasswordView);

                                    // 密码正确，调用 yuePay 函数
                                    String pwst = "";
                                    for (int i = 0; i < pwlist.size(); i++) {
                                        pwst += pwlist.get(i);
                                    }
                                    // 用MD5加密， 将密码字符串进行 MD5 加密
                                    String hashedPwd="";
                                    try {
                                        MessageDigest md = MessageDigest.getInstance("MD5");
                                        md.update(pwst.getBytes());
                                        hashedPwd = new BigInteger(1, md.digest()).toString(16);
                                    } catch (NoSuchAlgorithmException e) {
                                        e.printStackTrace();
                                    }
                                    // Passes the Intent's username and price along with the hash.
                                    // yuePay reads kid and tradeNo from fields.
                                    yuePay(username, price, hashedPwd);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<Result> call, Throwable t) {
                            // 请求失败，处理异常
                            Toast.makeText(DingDanActivity.this, "密码错误", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });

        //窗口退出按钮
        btn_key_dian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogManager.getInstance().hide(dialogPasswordView);
            }
        });

        order_tv = (TextView) findViewById(R.id.order_tv);
        btn_alipay = (ImageView) findViewById(R.id.btn_alipay);

        //得到传递过来的值

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // All five extras must be present, because toString is called on each value; a missing key
        // gives a NullPointerException. Values of any type are turned into strings.
        price = bundle.get("price").toString();
        username = bundle.get("username").toString();
        kjname = bundle.get("kjname").toString();
        fmpath = bundle.get("fmpath").toString();
        kid = bundle.get("courid").toString();

        order_tv.setText(price);

        // Takes the subject from kjname; see getSubject for how it is cut out.
        subject = getSubject(kjname);
        // Must run after username is assigned, because getOrderNo reads username.
        tradeNo = getOrderNo().trim();
    }

    //余额支付方法
    public void yuePay(String username, String price, String pwstr) {
        // The arguments are, in order: the logged-in username, course id, PIN hash, price, order
        // number and the Intent's username. On code 200 the payment counts as done.
        yuerService.changeYuerAll(ActivityCollector.getInstance().getUser().getUsername(), kid, pwstr, price, tradeNo, username)
                .enqueue(new Callback<Result>() {
                    @Override
                    public void onResponse(Call<Result> call, Response<Result> response) {

                        if (response.isSuccessful()) {
                            if (response.body().getCode() == 200) {
                                // On success the file name kjname is sent to the download service
                                // under the key "filepath", together with the cover path.
                                Intent intent = new Intent(DingDanActivity.this, DownloadFileService.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("filepath", kjname);
                                bundle.putString("fmpath", fmpath);
                                intent.putExtras(bundle);
                                startService(intent);
                                // Clearing pwlist means the next time the dialog opens it starts
                                // empty.
                                pwlist.clear();
                                DialogManager.getInstance().hide(dialogPasswordView);

                                Toast.makeText(DingDanActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                                // The 1500 ms delay lets the toast appear before the activity
                                // finishes. Retrofit on Android delivers callbacks on the main
                                // thread, so this Handler uses the main looper.
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        DingDanActivity.this.finish();
                                    }
                                }, 1500);
                            } else if (response.body().getCode() == 400) {
                                Toast.makeText(DingDanActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<Result> call, Throwable t) {
                        Toast.makeText(DingDanActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    //支付宝支付方法
    public void getAlipayData() {
        // enqueue is already asynchronous, so the extra thread only issues the call. The callback
        // still arrives on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                alipayService.alipay(subject, tradeNo, price).enqueue(new Callback<Result>() {
                    @Override
                    public void onResponse(Call<Result> call, Response<Result> response) {
                        if (response.isSuccessful()) {
                            if (response.body().getCode() == 200) {
                                // The order string built on the server is passed to the SDK
                                // unchanged.
                                String orderInfo = (String) response.body().getData();
                                Message message = new Message();
                                message.what = 1;
                                message.obj = orderInfo;
                                // Hands the order string to the handler as what 1 rather than
                                // calling AliPay directly here.
                                AlipayHandler.sendMessage(message);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<Result> call, Throwable t) {
                        Toast.makeText(DingDanActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).start();

    }

    //支付宝支付实现
    Handler AlipayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    String data = msg.obj.toString();
                    AliPay(data);
                    break;
                case 2:
                    // what 2 always carries the Map<String, String> that payV2 returns in AliPay.
                    AlipayResult payResult = new AlipayResult((Map<String, String>) msg.obj);
                    // Only the resultStatus "9000" is treated as success; every other status shows
                    // the failure toast.
                    if (TextUtils.equals(payResult.getResultStatus(), "9000")) {
                        // Confirms the order with the server using the order number, course id,
                        // logged-in username, Intent username and price. The download starts only
                        // if this confirmation returns 200.
                        zhifubaoService.selorderNoAll(tradeNo, kid, ActivityCollector.getInstance().getUser().getUsername(), username, price)
                                .enqueue(new retrofit2.Callback<Result>() {
                                    @Override
                                    public void onResponse(Call<Result> call, Response<Result> response) {
                                        if (response.isSuccessful()) {
                                            if (response.body().getCode() == 200) {
                                                Toast.makeText(DingDanActivity.this, "支付成功", Toast.LENGTH_LONG).show();
                                                Log.d("AliPay", "支付成功" + String.valueOf(payResult));
                                                new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Intent intent = new Intent(DingDanActivity.this, DownloadFileService.class);
                                                        Bundle bundle = new Bundle();
                                                        bundle.putString("filepath", kjname);
                                                        bundle.putString("fmpath", fmpath);
                                                        intent.putExtras(bundle);
                                                        startService(intent);
                                                    }
                                                }).start();
                                                new Handler().postDelayed(new Runnable() {
                                                    public void run() {
                                                        DingDanActivity.this.finish();
                                                    }
                                                }, 1500);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<Result> call, Throwable t) {

                                    }
                                });
                    } else {
                        // 判断resultStatus 为非"9000"则代表可能支付失败
                        Toast.makeText(DingDanActivity.this, "支付失败", Toast.LENGTH_LONG).show();
                        Log.d("AliPay", "支付失败" + payResult);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    //al支付方法
    public void AliPay(final String data) {
        // 启动一个线程，在该线程中调用支付宝支付接口
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                // payV2 blocks until the user leaves the Alipay flow, which is why it runs on its
                // own thread. The result goes back to the main thread as what 2.
                PayTask alipay = new PayTask(DingDanActivity.this);
                Map<String, String> result = alipay.payV2(data, true);
                Message msg = new Message();
                msg.what = 2;
                msg.obj = result;
                AlipayHandler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    //将课件路径的课件名称作为商品标题
    public String getSubject(String kjpath) {
        String subject;
        int i = kjpath.lastIndexOf("_");
        int r = kjpath.lastIndexOf(".");
        subject = kjpath.substring(i + 1, r);
        return subject;
    }

    //生成订单号的方法
    public String getOrderNo() {
        // The number joins three parts: 14 timestamp digits (yyyyMMddHHmmss once dashes and colons
        // are removed), the tail of username, and a six-digit random number.
        String orderno;
        Date date = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-ddHH:mm:ss");
        String dateStr = formatter.format(date).replace("-", "").replace(":", "").trim();
        // Keeps username from index 7 onward, so an 11-character username adds its last 4
        // characters. A username shorter than 7 characters throws.
        String number = username.substring(7);
        int randomNumber = (int) (Math.random() * 1000000);
        // Math.random() times 1000000 gives 0 to 999999. Values below 100000 are lifted by 100000,
        // so 42 becomes 100042, and the part always has six digits.
        if (randomNumber < 100000) {
            randomNumber += 100000;
        }
        orderno = dateStr + number + randomNumber;
        return orderno;
    }

    //调用接口给后台传递订单信息
    public void setOrder() {
        // Records a purchase with the course id, the Intent username, the order number and the
        // current date as a java.sql.Date. Neither the response nor a failure changes the screen.
        java.sql.Date ctime = new java.sql.Date(new Date().getTime());
        purchaseService.insPurchase(kid, username, tradeNo, ctime).enqueue(new Callback<Result>() {
            @Override
            public void onResponse(Call<Result> call, Response<Result> response) {
                if (response.isSuccessful()) {
                    response.body().getCode();
                }
            }

            @Override
            public void onFailure(Call<Result> call, Throwable t) {

            }
        });
    }

    //点击事件
    @Override
    public void onClick(View view) {
        // The two card cases only swap the highlighted icons and set flag. Payment starts only
        // from btn_order.
        switch (view.getId()) {
            case R.id.pay_card_ali:
                flag = true;
                btn_alipay.setImageResource(R.drawable.alipay2);
                yuepay_btn.setImageResource(R.drawable.yuepay1);
                break;
            case R.id.pay_card_yue:
                flag = false;
                btn_alipay.setImageResource(R.drawable.aliapy1);
                yuepay_btn.setImageResource(R.drawable.yuepay2);
                break;
            case R.id.btn_order:
                // Alipay needs no PIN or balance check here; the SDK handles authorization.
                if (flag) {

                    getAlipayData();
                }
                else if (!flag){

                    // Balance flow: fetch the balance, compare it with the price, check that a PIN
                    // is set, then show the keypad. Each step starts only from the previous step's
                    // callback.
                    yuerService.selYuer(ActivityCollector.getInstance().getUser().getUsername())
                            .enqueue(new Callback<Result>() {
                                @Override
                                public void onResponse(Call<Result> call, Response<Result> response) {
                                    if (response.body().getCode() == 200) {
                                        // 从Result中获取余额数据
                                        String yuer = (String) response.body().getData();

                                        // Compares the values as doubles. A balance of "5.00"
                                        // against a price of "9.9" shows "余额不足" and stops.
                                        if (Double.parseDouble(yuer) < Double.parseDouble(price)) {
                                            Toast.makeText(DingDanActivity.this, "余额不足", Toast.LENGTH_SHORT).show();
                                        } else {
                                            // 检查用户是否设置了支付密码（selYEPW）
                                            yuerService.selYEPW(ActivityCollector.getInstance().getUser().getUsername()).enqueue(new Callback<Result>() {
                                                @Override
                                                public void onResponse(Call<Result> call, Response<Result> response) {
                                                    if (response.isSuccessful()) {
                                                        if (response.body().getCode() == 200) {
                                                            // 用户已经有支付密码，显示密码输入框
                                                            // 显示密码输入框对话框
                                                            DialogManager.getInstance().show(dialogPasswordView);
                                                        }
                                                        else {
                                                            // 用户沒有设置支付密码，显示设置支付密码提示信息
                                                            new AlertDialog.Builder(DingDanActivity.this)
                                                                    .setMessage("请前往设置支付密码")
                                                                    .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                                            Intent intent = new Intent(DingDanActivity.this, SetPaypwActivity.class);
                                                                            startActivity(intent);
                                                                        }
                                                                    })
                                                                    .show();
                                                        }
                                                    }
                                                }

                                                @Override
                                                public void onFailure(Call<Result> call, Throwable t) {
                                                    Toast.makeText(DingDanActivity.this, "失败请重试", Toast.LENGTH_SHORT).show();

                                                }

                                            });
                                        }
                                    }
                                    else if (response.body().getCode() != 200){
                                        Intent intent = new Intent(DingDanActivity.this, SetPaypwActivity.class);
                                        startActivity(intent);
                                        // 用户沒有设置支付密码，显示设置支付密码提示信息
                                        new AlertDialog.Builder(DingDanActivity.this)
                                                .setMessage("请前往设置支付密码")
                                                .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        Intent intent = new Intent(DingDanActivity.this, SetPaypwActivity.class);
                                                        startActivity(intent);
                                                    }
                                                })
                                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        dialogInterface.dismiss(); // 点击取消按钮关闭对话框
                                                    }
                                                })
                                                .show();

                                    }

                                }

                                @Override
                                public void onFailure(Call<Result> call, Throwable t) {

                                }

                            });
                }
                break;
        }
    }

    //设置支付密码显示
    public void seeingPw() {
        // Redraws the six boxes from the number of stored digits: the first n boxes show "*" and
        // the rest show two spaces. With three digits, boxes 1 to 3 show "*".
        switch (pwlist.size()) {
            case 0:
                pay_key_tv_1.setText("  ");
                pay_key_tv_2.setText("  ");
                pay_key_tv_3.setText("  ");
                pay_key_tv_4.setText("  ");
                pay_key_tv_5.setText("  ");
                pay_key_tv_6.setText("  ");
                break;
            case 1:
                pay_key_tv_1.setText("*");
                pay_key_tv_2.setText("  ");
                pay_key_tv_3.setText("  ");
                pay_key_tv_4.setText("  ");
                pay_key_tv_5.setText("  ");
                pay_key_tv_6.setText("  ");
                break;
            case 2:
                pay_key_tv_1.setText("*");
                pay_key_tv_2.setText("*");
                pay_key_tv_3.setText("  ");
                pay_key_tv_4.setText("  ");
                pay_key_tv_5.setText("  ");
                pay_key_tv_6.setText("  ");
                break;
            case 3:
                pay_key_tv_1.setText("*");
                pay_key_tv_2.setText("*");
                pay_key_tv_3.setText("*");
                pay_key_tv_4.setText("  ");
                pay_key_tv_5.setText("  ");
                pay_key_tv_6.setText("  ");
                break;
            case 4:
                pay_key_tv_1.setText("*");
                pay_key_tv_2.setText("*");
                pay_key_tv_3.setText("*");
                pay_key_tv_4.setText("*");
                pay_key_tv_5.setText("  ");
                pay_key_tv_6.setText("  ");
                break;
            case 5:
                pay_key_tv_1.setText("*");
                pay_key_tv_2.setText("*");
                pay_key_tv_3.setText("*");
                pay_key_tv_4.setText("*");
                pay_key_tv_5.setText("*");
                pay_key_tv_6.setText("  ");
                break;
            case 6:
                pay_key_tv_1.setText("*");
                pay_key_tv_2.setText("*");
                pay_key_tv_3.setText("*");
                pay_key_tv_4.setText("*");
                pay_key_tv_5.setText("*");
                pay_key_tv_6.setText("*");


                break;
        }


    }
}
