/*
 * Lets the logged-in user withdraw balance to a bound payout account, in three steps. First, an
 * on-screen keypad builds an amount, and a selection button must be pressed before confirming.
 * Confirming turns the amount into a two-decimal string, asks the server for the user's balance,
 * and opens a six-digit password dialog only if the balance covers the amount. The password is
 * hashed with MD5 and checked through yuerService; only a 200 code leads to the transfer request,
 * which sends the amount kept in price, an order number from getOrderNo and the account fields
 * loaded by getZFBInfo at startup. Fields carry the state between these asynchronous Retrofit
 * callbacks, so values set in one step must still hold when a later callback reads them.
 */
package com.example.yanmo;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.yanmo.View.DialogView;
import com.example.yanmo.View.PasswordKeyboardView;
import com.example.yanmo.mapper.AlipayService;
import com.example.yanmo.mapper.CardService;
import com.example.yanmo.mapper.YuerService;
import com.example.yanmo.utils.ActivityCollector;
import com.example.yanmo.utils.ApiUtils;
import com.example.yanmo.utils.DialogManager;
import com.example.yanmo.utils.Result;
import com.google.gson.internal.LinkedTreeMap;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements View.OnClickListener so the amount keypad buttons share the single onClick handler,
 * while the dialog keys, cancel and selection buttons use their own anonymous listeners.
 */
public class TiXianActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView tv_cencel, tv_input, tv_return, tv_zfucount;
    private Button btn_0, btn_1, btn_2, btn_3, btn_4, btn_5, btn_6, btn_7, btn_8, btn_9, btn_dian, btn_delete, btn_queren;
    private Button btn_tixi_check;

    /**
     * Holds the amount as one character per entry, in typing order; the dot key allows at most one
     * "." here, and listToString joins the entries for display.
     */
    private ArrayList<String> list = new ArrayList<>();
    /**
     * Holds the password digits as typed; each digit key adds only while fewer than six are held,
     * so the size stays between 0 and 6, which seeingPw relies on.
     */
    private ArrayList<String> pwlist = new ArrayList<>();

    /*提醒密码输入的布局和按钮*/
    private DialogView dialogPasswordView;
    private PasswordKeyboardView passwordKeyboardView;
    private Button btn_key_0, btn_key_1, btn_key_2, btn_key_3, btn_key_4, btn_key_5, btn_key_6, btn_key_7, btn_key_8, btn_key_9, btn_key_delete, btn_key_queren, btn_key_dian;
    private TextView pay_key_tv_1, pay_key_tv_2, pay_key_tv_3, pay_key_tv_4, pay_key_tv_5, pay_key_tv_6;

    //提现金额
    private String price = null;
    //支付宝号和姓名
    private String zfbAccount;
    /**
     * zfbAccount and trueName stay null until getZFBInfo's response arrives, and the transfer
     * request sends whatever they hold at that moment.
     */
    private String trueName;

    /**
     * The three services are set in onCreate before any listener exists, so every click handler
     * can use them.
     */
    private YuerService yuerService;
    private AlipayService alipayService;
    private CardService cardService;

    //记录checkbox的状态
    private boolean checkflag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tixian);
        getSupportActionBar().hide();
        // The services must be assigned before getZFBInfo runs, because it calls cardService
        // straight away.
        yuerService = ApiUtils.getYuerService();
        alipayService = ApiUtils.getAlipayService();
        cardService = ApiUtils.getCardService();
        //获取绑定的支付宝账号和其实姓名
        getZFBInfo();
        // getZFBInfo is called before initView, yet tv_zfucount is ready when its callback writes
        // to it: Retrofit delivers the response on the main thread, which cannot happen until
        // onCreate has returned.
        initView();
    }

    /**
     * Binds every view and attaches listeners. Amount keys route to this activity's onClick, and
     * the password dialog is built once here and reused on every later confirm.
     */
    public void initView() {

        tv_cencel = findViewById(R.id.tv_cencel);
        // Closes the screen without any request; nothing typed is kept.
        tv_cencel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        /*金额输入键盘*/
        btn_0 = findViewById(R.id.cz_key_0);
        // btn_0 is wired as soon as it is found; the other digit, dot, delete, confirm and arrow
        // buttons are wired below, and all of them land in onClick.
        btn_0.setOnClickListener(this);
        btn_1 = findViewById(R.id.cz_key_1);
        btn_2 = findViewById(R.id.cz_key_2);
        btn_3 = findViewById(R.id.cz_key_3);
        btn_4 = findViewById(R.id.cz_key_4);
        btn_5 = findViewById(R.id.cz_key_5);
        btn_6 = findViewById(R.id.cz_key_6);
        btn_7 = findViewById(R.id.cz_key_7);
        btn_8 = findViewById(R.id.cz_key_8);
        btn_9 = findViewById(R.id.cz_key_9);
        btn_1.setOnClickListener(this);
        btn_2.setOnClickListener(this);
        btn_3.setOnClickListener(this);
        btn_4.setOnClickListener(this);
        btn_5.setOnClickListener(this);
        btn_6.setOnClickListener(this);
        btn_7.setOnClickListener(this);
        btn_8.setOnClickListener(this);
        btn_9.setOnClickListener(this);
        btn_dian = findViewById(R.id.cz_key_dian);
        btn_dian.setOnClickListener(this);
        btn_delete = findViewById(R.id.cz_key_delete);
        btn_delete.setOnClickListener(this);
        btn_queren = findViewById(R.id.cz_key_queren);
        btn_queren.setOnClickListener(this);
        tv_input = findViewById(R.id.cz_tv_input);
        tv_return = findViewById(R.id.cz_jiantou);
        tv_return.setOnClickListener(this);

        // 支付宝账号信息
        tv_zfucount = findViewById(R.id.tv_zfucount);
        // 确定提现方式
        btn_tixi_check = findViewById(R.id.btn_tixi_check);
        // Pressing this only colours the account text and sets checkflag to true. Nothing here
        // sets the flag back to false, so confirmation stays enabled for the rest of the
        // activity's life.
        btn_tixi_check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tv_zfucount.setTextColor(Color.rgb(255, 87, 34));
                checkflag = true;
            }
        });


        // 支付密码的弹出框
        dialogPasswordView = DialogManager.getInstance().initView(this, R.layout.pay_key, Gravity.BOTTOM);
        // Taps outside the dialog do not dismiss it; the dialog's dot key is the close button
        // wired further down.
        dialogPasswordView.setCanceledOnTouchOutside(false);

        // The six slots show how many password digits are held; seeingPw fills them with "*" or
        // blanks.
        pay_key_tv_1 = dialogPasswordView.findViewById(R.id.pay_key_tv_1);
        pay_key_tv_2 = dialogPasswordView.findViewById(R.id.pay_key_tv_2);
        pay_key_tv_3 = dialogPasswordView.findViewById(R.id.pay_key_tv_3);
        pay_key_tv_4 = dialogPasswordView.findViewById(R.id.pay_key_tv_4);
        pay_key_tv_5 = dialogPasswordView.findViewById(R.id.pay_key_tv_5);
        pay_key_tv_6 = dialogPasswordView.findViewById(R.id.pay_key_tv_6);

        btn_key_1 = dialogPasswordView.findViewById(R.id.pay_key_1);
        btn_key_2 = dialogPasswordView.findViewById(R.id.pay_key_2);
        btn_key_3 = dialogPasswordView.findViewById(R.id.pay_key_3);
        btn_key_4 = dialogPasswordView.findViewById(R.id.pay_key_4);
        btn_key_5 = dialogPasswordView.findViewById(R.id.pay_key_5);
        btn_key_6 = dialogPasswordView.findViewById(R.id.pay_key_6);
        btn_key_7 = dialogPasswordView.findViewById(R.id.pay_key_7);
        btn_key_8 = dialogPasswordView.findViewById(R.id.pay_key_8);
        btn_key_9 = dialogPasswordView.findViewById(R.id.pay_key_9);
        btn_key_0 = dialogPasswordView.findViewById(R.id.pay_key_0);
        btn_key_delete = dialogPasswordView.findViewById(R.id.pay_key_delete);
        btn_key_queren = dialogPasswordView.findViewById(R.id.pay_key_queren);
        btn_key_dian = dialogPasswordView.findViewById(R.id.pay_key_dian);

        // Each digit key follows the same pattern: append only while under six digits, then redraw
        // the mask. A seventh press changes nothing but still redraws.
        btn_key_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pwlist.size() < 6) {
                    pwlist.add("1");
                }

                seeingPw();
            }
        });
        btn_key_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pwlist.size() < 6) {
                    pwlist.add("2");
                }

                seeingPw();
            }
        });
        btn_key_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pwlist.size() < 6) {
                    pwlist.add("3");
                }

                seeingPw();
            }
        });
        btn_key_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pwlist.size() < 6) {
                    pwlist.add("4");
                }

                seeingPw();
            }
        });
        btn_key_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pwlist.size() < 6) {
                    pwlist.add("5");
                }

                seeingPw();
            }
        });
        btn_key_6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pwlist.size() < 6) {
                    pwlist.add("6");
                }

                seeingPw();
            }
        });
        btn_key_7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pwlist.size() < 6) {
                    pwlist.add("7");
                }

                seeingPw();
            }
        });
        btn_key_8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pwlist.size() < 6) {
                    pwlist.add("8");
                }

                seeingPw();
            }
        });
        btn_key_9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pwlist.size() < 6) {
                    pwlist.add("9");
                }

                seeingPw();
            }
        });
        btn_key_0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pwlist.size() < 6) {
                    pwlist.add("0");
                }

                seeingPw();
            }
        });
        btn_key_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the last digit and redraws. On an empty list nothing happens, not even a
                // redraw; the upper bound always holds because pwlist never grows past six.
                if (pwlist.size() > 0 && pwlist.size() <= 6) {
                    int i = pwlist.size();
                    pwlist.remove(i - 1);
                    seeingPw();
                }
            }
        });

        // Acts only when exactly six digits are held; with fewer, a press is ignored without a
        // message.
        btn_key_queren.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pwlist.size() == 6) {
                    String value = "";
                    for (int j = 0; j < pwlist.size(); j++) {
                        value += pwlist.get(j);
                    }
                    // Created once, before the network calls, and final so both anonymous
                    // callbacks capture the same value.
                    final String orderNo = getOrderNo();
                    String s = "";
                    try {
                        // The digest is read as a positive number (signum 1) and printed in base
                        // 16. If MD5 is not available, the exception is only printed and s keeps
                        // its initial value.
                        MessageDigest md = MessageDigest.getInstance("MD5");
                        md.update(value.getBytes());
                        BigInteger bigInt = new BigInteger(1, md.digest());
                        s = bigInt.toString(16);
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    }
                    String password = s;
                    // Sends the username and the hash for checking. Only a successful response
                    // with code 200 continues. Any other reply does nothing visible: the dialog
                    // stays open and pwlist keeps its digits.
                    yuerService.yanYEPW(ActivityCollector.getInstance().getUser().getUsername(), password).enqueue(new Callback<Result>() {
                        @Override
                        public void onResponse(Call<Result> call, Response<Result> response) {
                            if (response.isSuccessful() && response.body().getCode() == 200) {
                                // The dialog closes before the transfer request goes out, so the
                                // transfer's outcome is shown only by a toast.
                                DialogManager.getInstance().hide(dialogPasswordView);
                                //发起提现
                                alipayService.alipayZZ(
                                        ActivityCollector.getInstance().getUser().getUsername() + "用户提现",
                                        orderNo,
                                        price,
                                        zfbAccount,
                                        trueName,
                                        ActivityCollector.getInstance().getUser().getUsername()
                                ).enqueue(new Callback<Result>() {
                                    // On code 200 the success toast shows and the activity
                                    // finishes; any other reply or failure leaves the activity
                                    // open with a failure toast.
                                    @Override
                                    public void onResponse(Call<Result> call, Response<Result> response) {
                                        if (response.isSuccessful() && response.body().getCode() == 200) {
                                            Toast.makeText(TiXianActivity.this, "提现成功", Toast.LENGTH_SHORT).show();
                                            finish();
                                        } else {
                                            Toast.makeText(TiXianActivity.this, "提现失败", Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<Result> call, Throwable t) {
                                        Toast.makeText(TiXianActivity.this, "提现失败", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }

                        @Override
                        public void onFailure(Call<Result> call, Throwable t) {
                            // Runs when the verification call itself fails, for example with no
                            // network; a reply carrying another code is handled in onResponse
                            // instead.
                            Toast.makeText(TiXianActivity.this, "密码错误", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
        // The dialog's dot key works as a close button. pwlist is not cleared here, so digits
        // already typed are still held the next time the dialog opens.
        btn_key_dian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogManager.getInstance().hide(dialogPasswordView);
            }
        });
    }

    /**
     * Handles the amount keypad. Digit keys append and redraw the whole string; the handler sets
     * no limit on length or on leading zeros.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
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
            // Removes the last character if there is one; an empty list still redraws as an empty
            // string.
            case R.id.cz_key_delete:
                int i = list.size();
                if (i > 0) {
                    list.remove(i - 1);
                }
                tv_input.setText(listToString(list));
                break;
            // A second dot is refused because the list is checked for "." first; the text is
            // redrawn either way.
            case R.id.cz_key_dian:
                if (!list.contains(".")) {
                    list.add(".");
                }
                tv_input.setText(listToString(list));
                break;
            // Does something only when the selection button has been pressed and the amount is not
            // empty; otherwise the press is ignored without a message.
            case R.id.cz_key_queren:
                //如果选择了支付宝提现，那么就字段不为空
                if (checkflag) {
                    if (list.size() != 0) {
                        String value = "";
                        for (int j = 0; j < list.size(); j++) {
                            value += list.get(j);
                        }


                        // Pads or cuts the amount to two decimals, using the dot's position.
                        // Examples: "12" has no dot and becomes "12.00"; "1.50" has its dot at
                        // size-3 and stays unchanged; "3.5" has its dot at size-2 and becomes
                        // "3.50".
                        if (list.lastIndexOf(".") == -1) {
                            value += ".00";
                        } else if (list.lastIndexOf(".") == list.size() - 3) {
                        } else if (list.lastIndexOf(".") == list.size() - 2) {
                            value += "0";
                        } else {
                            // Covers a trailing dot and more than two decimals. "7." becomes
                            // "7.00" and is cut to 4 characters, giving "7.00"; "2.345" becomes
                            // "2.34500" and is cut to dot index 1 plus 3, giving "2.34", so extra
                            // digits are cut off, not rounded.
                            value = (value + "00").substring(0, list.lastIndexOf(".") + 3);
                        }

                        // Stored in a field because the password dialog's transfer request reads
                        // it later, after further user input.
                        price = value;
                        //查询用户的余额  然后判断是否足够提现
                        yuerService.selYuer(ActivityCollector.getInstance().getUser().getUsername()).enqueue(new Callback<Result>() {
                            @Override
                            public void onResponse(Call<Result> call, Response<Result> response) {
                                // The balance comes back as data; its string form has quotes
                                // stripped and is parsed with Double.valueOf, which throws
                                // NumberFormatException if the text is not numeric.
                                if (response.isSuccessful() && response.body().getCode() == 200) {
                                    String yuer = response.body().getData().toString().replace("\"", "");
                                    Double yuer1 = Double.valueOf(yuer);
                                    Double price1 = Double.valueOf(price);
                                    // Both values are compared as doubles; a balance equal to the
                                    // amount is allowed through.
                                    if (yuer1 >= price1) {
                                        // Opens the password dialog without clearing pwlist or
                                        // redrawing the slots.
                                        DialogManager.getInstance().show(dialogPasswordView);
                                    } else {
                                        Toast.makeText(TiXianActivity.this, "余额不足", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Call<Result> call, Throwable t) {
                                // Shown only when the balance request itself fails; a reply with
                                // another code shows nothing.
                                Toast.makeText(TiXianActivity.this, "提现失败", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Joins the entries in order with no separator; an empty list gives an empty string.
     */
    public String listToString(ArrayList<String> list) {
        String value = "";
        for (int j = 0; j < list.size(); j++) {
            value += list.get(j);
        }
        return value;
    }

    /**
     * Loads the bound account for the current user. It expects data to deserialize as a map with
     * "card" and "name" keys, which Gson produces as a LinkedTreeMap for a JSON object. On a
     * non-200 reply or a failure, both fields stay null and the label keeps its layout text.
     */
    public void getZFBInfo() {
        cardService.selAllCard(ActivityCollector.getInstance().getUser().getUsername()).enqueue(new Callback<Result>() {
            @Override
            public void onResponse(Call<Result> call, Response<Result> response) {
                if (response.isSuccessful() && response.body().getCode() == 200) {
                    LinkedTreeMap<String, String> data = (LinkedTreeMap<String, String>) response.body().getData();
                    zfbAccount = data.get("card");
                    trueName = data.get("name");
                    tv_zfucount.setText("支付宝账号:" + zfbAccount + "   实名姓名:" + trueName);
                }
            }

            @Override
            public void onFailure(Call<Result> call, Throwable t) {

            }
        });
    }

    /**
     * Shows one "*" for each digit held and blanks for the rest; a size outside 0 to 6 matches no
     * case and leaves the slots as they are.
     */
    public void seeingPw() {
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
    /**
     * Builds the order number by joining four parts: a 14-digit local timestamp, the username from
     * its eighth character on, a fixed digit string and a six-digit random number. A username
     * shorter than seven characters makes substring throw StringIndexOutOfBoundsException.
     */
    public String getOrderNo() {
        Date date = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-ddHH:mm:ss");
        // The pattern has no space, so removing "-" and ":" leaves 14 digits in the order year,
        // month, day, hour, minute, second.
        String dateStr = formatter.format(date).replace("-", "").replace(":", "").trim();

        //取用户名第8位起的部分
        String number = ActivityCollector.getInstance().getUser().getUsername().substring(7);

        //6位随机数
        int randomNumber = (int) (Math.random() * (999999 - 0 + 1) + 0);
        // Math.random() times 1000000 gives 0 to 999999. Values below 100000 get 100000 added, so
        // the result always has six digits; for example, 4217 becomes 104217.
        if (randomNumber < 100000) {
            randomNumber = randomNumber + 100000;
        }
        // Plain string concatenation, so the parts keep their own lengths and the username part
        // can vary the total length.
        return dateStr + number + "382659" + randomNumber;
    }
}
