/*
 * Runs a top-up screen: a custom keypad builds an amount, and the confirm key pads it to two
 * decimals and asks the backend for an Alipay order string. The Alipay SDK then takes the payment.
 * A Handler brings each step back to the main thread: message 1 holds the order string and starts
 * the SDK call, and message 2 holds the SDK result. On status 9000, changeYue checks the order
 * number with the backend, records a purchase and adds the amount to the user's stored balance.
 * The price and tradeNo fields carry the current order between these asynchronous steps.
 */
package com.example.yanmo;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alipay.sdk.app.PayTask;
import com.example.yanmo.mapper.AlipayService;
import com.example.yanmo.mapper.PurchaseService;
import com.example.yanmo.mapper.YuerService;
import com.example.yanmo.mapper.ZhifubaoService;
import com.example.yanmo.utils.ActivityCollector;
import com.example.yanmo.utils.AlipayResult;
import com.example.yanmo.utils.ApiUtils;
import com.example.yanmo.utils.Result;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChonZhiActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView tv_cencel;
    private Button btn_0,btn_1,btn_2,btn_3,btn_4,btn_5,btn_6,btn_7,btn_8,btn_9,btn_dian,btn_delete,btn_queren;
    private TextView tv_input,tv_return;

    /**
     * Keypad input, with one entry per key press. It drives both the displayed text and the
     * amount, and it holds at most one decimal point.
     */
    private ArrayList<String> list=new ArrayList<>();

    private AlipayService alipayService;
    private PurchaseService purchaseService;
    private ZhifubaoService zhifubaoService;
    private YuerService yuerService;
    /**
     * Amount padded to two decimals by the confirm key; changeYue later adds this value to the
     * stored balance.
     */
    private String price;
    /**
     * Order number made by getOrderNo for the current payment. changeYue looks it up and records
     * it, so it has to stay the same from sending the order until the SDK result arrives.
     */
    private String tradeNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chonzhi);
        getSupportActionBar().hide();//隐藏topbar
        //初始化数据
        alipayService = ApiUtils.getAlipayService();
        zhifubaoService = ApiUtils.getZhifubaoService();
        purchaseService = ApiUtils.getPurchaseService();
        yuerService = ApiUtils.getYuerService();
        initView();
    }

    public void initView(){
        tv_cencel = (TextView)findViewById(R.id.tv_cencel);
        tv_cencel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btn_0 = (Button)findViewById(R.id.cz_key_0);
        btn_0.setOnClickListener(this);
        btn_1 = (Button)findViewById(R.id.cz_key_1);
        btn_2= (Button)findViewById(R.id.cz_key_2);
        btn_3 = (Button)findViewById(R.id.cz_key_3);
        btn_4 = (Button)findViewById(R.id.cz_key_4);
        btn_5 = (Button)findViewById(R.id.cz_key_5);
        btn_6 = (Button)findViewById(R.id.cz_key_6);
        btn_7 = (Button)findViewById(R.id.cz_key_7);
        btn_8 = (Button)findViewById(R.id.cz_key_8);
        btn_9 = (Button)findViewById(R.id.cz_key_9);
        btn_1.setOnClickListener(this);
        btn_2.setOnClickListener(this);
        btn_3.setOnClickListener(this);
        btn_4.setOnClickListener(this);
        btn_5.setOnClickListener(this);
        btn_6.setOnClickListener(this);
        btn_7.setOnClickListener(this);
        btn_8.setOnClickListener(this);
        btn_9.setOnClickListener(this);
        btn_dian = (Button)findViewById(R.id.cz_key_dian);
        btn_dian.setOnClickListener(this);
        btn_delete = (Button)findViewById(R.id.cz_key_delete);
        btn_delete.setOnClickListener(this);
        btn_queren = (Button)findViewById(R.id.cz_key_queren);
        btn_queren.setOnClickListener(this);

        tv_input = (TextView)findViewById(R.id.cz_tv_input);
        tv_return = (TextView)findViewById(R.id.cz_jiantou);
        tv_return.setOnClickListener(this);

    }
    //支付宝支付通道，及消息传递
    Handler AlipayHandler=new Handler(){
        // This Handler is built on the main thread with no Looper argument, so it runs messages
        // there. That lets the payment threads hand results back, and it lets this code show
        // Toasts and start the next step on the UI thread.
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 2:
                    // Message 2 comes from AliPay and carries the map returned by payV2.
                    AlipayResult alipayResult=new AlipayResult((Map<String,String>)msg.obj);//msg.obj数据类型强制转换为Map<String,String>
                    // Only status 9000 leads to the balance update. Every other status is reported
                    // to the user, with the username, as a failed payment.
                    if(TextUtils.equals(alipayResult.getResultStatus(),"9000")){
                        Log.d("AliPay", ActivityCollector.getInstance().getUser().getUsername()+"支付完成"+alipayResult);
                        changeYue();//支付宝支付完成后对余额进行修改
                    }else
                    {
                        Toast.makeText(ChonZhiActivity.this, ActivityCollector.getInstance().getUser().getUsername()+"支付失败", Toast.LENGTH_LONG).show();
                        Log.d("AliPay", "支付失败"+alipayResult);
                    }
                    break;
                case 1:
                    // Message 1 comes from getAlipayData and carries the order string the backend
                    // returned; AliPay passes it to the SDK on a new thread.
                    AliPay(msg.obj.toString());
            }
        };
    };

    /**
     * 数字按键实现
     */
    @Override
    public void onClick(View view) {
        // Each digit key appends one entry and redraws the display from the whole list.
        switch (view.getId()){
            case R.id.cz_key_0:
                list.add("0");
                tv_input.setText(listToString(list));
                break;
            case R.id.cz_key_1:
                list.add("1");
                tv_input.setText(listToString(list));
                break;
            case R.id.cz_key_2:
                list.add("2");
                tv_input.setText(listToString(list));
                break;
            case R.id.cz_key_3:
                list.add("3");
                tv_input.setText(listToString(list));
                break;
            case R.id.cz_key_4:
                list.add("4");
                tv_input.setText(listToString(list));
                break;
            case R.id.cz_key_5:
                list.add("5");
                tv_input.setText(listToString(list));
                break;
            case R.id.cz_key_6:
                list.add("6");
                tv_input.setText(listToString(list));
                break;
            case R.id.cz_key_7:
                list.add("7");
                tv_input.setText(listToString(list));
                break;
            case R.id.cz_key_8:
                list.add("8");
                tv_input.setText(listToString(list));
                break;
            case R.id.cz_key_9:
                list.add("9");
                tv_input.setText(listToString(list));
                break;
            case R.id.cz_key_delete:
                // Removes the last entry; on an empty list the press only redraws the empty text.
                int size=list.size();
                if(size>0){
                    list.remove(size-1);
                }
                tv_input.setText(listToString(list));
                break;
            case R.id.cz_key_dian:
                // A second decimal point is ignored, so lastIndexOf in the confirm branch finds
                // the only one.
                if(!list.contains(".")){
                    list.add(".");
                }
                tv_input.setText(listToString(list));
                break;
            case R.id.cz_key_queren:
                String str="";
                for(int i=0;i<list.size();i++){
                    str+= list.get(i);
                }
                // The typed amount is padded to exactly two decimals, based on where the point
                // sits. 12 becomes 12.00. For 12.5 the point is at index 2 with size 4, so one
                // zero is added to give 12.50. 12.50 is kept as it is. 12. and 12.345 take the
                // else branch, where (str+"00").substring(0, 5) gives 12.00 and 12.34. An empty
                // list becomes .00.
                if(list.lastIndexOf(".")==-1){
                    str+=".00";
                }else if(list.lastIndexOf(".")==list.size()-3){
                    //已是两位小数，无需处理
                }else if(list.lastIndexOf(".")==list.size()-2){
                    str+="0";

                }else{
                    str=(str+"00").substring(0,list.lastIndexOf(".")+3);
                }
                // The padded value is kept for changeYue, while getAlipayData reads the list again
                // and sends the amount as typed.
                price=str;
                getAlipayData();
                break;

        }
    }
    //将ArrayList转换为String类型，用于显示
    public String listToString(ArrayList<String> list) {
        String text = "";
        for (int i = 0; i < list.size(); i++) {
            text += list.get(i);
        }
        return text;
    }


    ////获取订单信息，向后台发送请求并获得响应
    public void getAlipayData(){
        // The subject is the username followed by the top-up word. A new order number is made here
        // and stored in tradeNo for changeYue.
        String subject = ActivityCollector.getInstance().getUser().getUsername()+"充值";
        String price = listToString(list);
        tradeNo = getOrderNo();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only a successful HTTP response with body code 200 posts message 1. Any other
                // response or a network failure sends nothing, so no payment starts and the user
                // sees no message.
                alipayService.alipay(subject,tradeNo,price).enqueue(new Callback<Result>() {
                    @Override
                    public void onResponse(Call<Result> call, Response<Result> response) {
                        if(response.isSuccessful()&& response.body().getCode() == 200){
                            String result = (String)response.body().getData();
                            Message msg = new Message();
                            msg.what=1;
                            msg.obj = result;
                            AlipayHandler.sendMessage(msg);
                        }
                    }

                    @Override
                    public void onFailure(Call<Result> call, Throwable t) {

                    }
                });
            }
        }).start();

    }

    /**
     * 支付宝支付
     */
    public void AliPay(String data){
        Runnable payRunnable=new Runnable() {
            @Override
            public void run() {
                // payV2 blocks until the Alipay flow ends, so it runs on its own thread. The
                // result map goes back to the Handler as message 2.
                PayTask payTask=new PayTask(ChonZhiActivity.this);
                Map<String,String> result=payTask.payV2(data,true);//第一个参数为关键字符串，第二个参数为支付宝SDK内部是否显示错误弹框
                Message msg=new Message();//创建消息
                msg.what=2;
                msg.obj=result;
                AlipayHandler.sendMessage(msg);
            }
        };
        Thread payThread=new Thread(payRunnable);
        payThread.start();
    }

    /**
     * 支付完成后对余额进行修改
     */
    public void changeYue(){
        // The balance is changed only after the backend finds tradeNo and answers with code 200. A
        // non-200 code or an unsuccessful response does nothing, and only a network failure shows
        // the failure toast.
        zhifubaoService.selorderNo(tradeNo).enqueue(new Callback<Result>() {
            @Override
            public void onResponse(Call<Result> call, Response<Result> response) {
                if(response.isSuccessful()&& response.body().getCode() == 200) {
                    Log.d("selorderNo","查询orderNo成功");
                    // A java.sql.Date is built from the current time in milliseconds and passed to
                    // insPurchase as the purchase date.
                    Date date = new Date(new java.util.Date().getTime());
                    // The purchase record and the balance update are enqueued one after the other
                    // without waiting. They finish in no fixed order, and neither depends on the
                    // other's result.
                    purchaseService.insPurchase("313577", ActivityCollector.getInstance().getUser().getUsername(),tradeNo, date).enqueue(new Callback<Result>() {
                        @Override
                        public void onResponse(Call<Result> call, Response<Result> response) {
                            if (response.isSuccessful()) {
                                if(response.body().getCode()==200){
                                    Log.d("AliPay", " purchaseService.insPurchase成功");
                                }else{
                                    Log.d("AliPay", " purchaseService.insPurchase失败");
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<Result> call, Throwable t) {
                            Log.d("AliPay", " purchaseService.insPurchase失败");

                        }
                    });

                    yuerService.selYuer(ActivityCollector.getInstance().getUser().getUsername()).enqueue(new Callback<Result>() {
                        @Override
                        public void onResponse(Call<Result> call, Response<Result> response) {
                            if (response.isSuccessful()&& response.body().getCode() == 200) {
                                String yuer = response.body().getData().toString();
                                // The new balance is the stored balance plus price, both parsed as
                                // Double. For example, 10.5 plus 12.50 gives 23.0, which is sent
                                // as the string "23.0". A non-numeric value from either side
                                // throws here.
                                Double up_yuer = Double.valueOf(yuer);
                                Double on_price = Double.valueOf(price);
                                Double on_yuer = up_yuer+on_price;
                                yuerService.changeYuer(on_yuer.toString(), ActivityCollector.getInstance().getUser().getUsername()).enqueue(new Callback<Result>() {
                                    @Override
                                    public void onResponse(Call<Result> call, Response<Result> response) {
                                        if(response.isSuccessful() && response.body().getCode() == 200){
                                            Log.d("AliPay","支付成功");
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<Result> call, Throwable t) {
                                        Log.d("AliPay","修改余额失败");
                                    }
                                });
                            }
                        }

                        @Override
                        public void onFailure(Call<Result> call, Throwable t) {
                            Log.d("AliPay","查询余额失败");
                        }
                    });
                }

            }

            @Override
            public void onFailure(Call<Result> call, Throwable t) {
                Toast.makeText(ChonZhiActivity.this, "支付失败", Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * 生成订单编号为当前日期加时间+用户名第8位起的部分+固定编号313577+随机六位数
     */

    public String getOrderNo(){
        java.util.Date date = new java.util.Date();
        // Formatting the date and then stripping - and : leaves 14 digits: year, month, day, hour,
        // minute and second in device local time.
        SimpleDateFormat formatter= new SimpleDateFormat("yyyy-MM-ddHH:mm:ss");
        String dateStr = formatter.format(date).replace("-", "").replace(":", "").trim();

        // Takes the username from index 7 onward, so the username must have at least 7 characters
        // or substring throws.
        String number = ActivityCollector.getInstance().getUser().getUsername().substring(7);
        //获取六位随机数
        int randomNumber = (int)(Math.random()*1000000);
        // Math.random()*1000000 gives 0 to 999999, and values under 100000 are raised by 100000.
        // So 42 becomes 100042, and this part always has six digits.
        if(randomNumber<100000){
            randomNumber+=100000;
        }
        // The parts are joined with no separators, so the length of the order number varies with
        // the length of the username.
        return dateStr+number+"313577"+randomNumber;
    }

}
