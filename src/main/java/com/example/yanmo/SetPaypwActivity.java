/*
 * Collects a six-digit payment password from an on-screen keypad, asks for it twice, and on a
 * match sends its MD5 hex digest with the current username through yuerService.setYEPW. Each digit
 * key appends to pwlist and calls seeingPw, which redraws six masked slots from the list size. The
 * confirm key runs a two-stage cycle driven by flag: the first full entry is moved into pw and the
 * list is cleared, and the second full entry is compared with pw. A mismatch, a server success or
 * the dian key all reset pwlist, pw, flag and the slots to the first stage.
 */
package com.example.yanmo;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.yanmo.mapper.YuerService;
import com.example.yanmo.utils.ActivityCollector;
import com.example.yanmo.utils.ApiUtils;
import com.example.yanmo.utils.Result;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SetPaypwActivity extends AppCompatActivity {
    /**
     * The six pay_key_tv views are masked digit slots that seeingPw fills from left to right;
     * pw_tv_tishi shows the prompt for the current stage.
     */
    private TextView pw_tv_tishi,pay_key_tv_1,pay_key_tv_2,pay_key_tv_3,pay_key_tv_4,pay_key_tv_5,pay_key_tv_6;
    private Button btn_key_0,btn_key_1,btn_key_2,btn_key_3,btn_key_4,btn_key_5,btn_key_6,btn_key_7,btn_key_8,btn_key_9,
            btn_key_queren,btn_key_dian,btn_key_delete;
    /**
     * Digits of the current stage, one string per key press; the handlers keep its size between 0
     * and 6.
     */
    private ArrayList<String> pwlist = new ArrayList<>();
    /**
     * Concatenated first entry; every path that sets flag back to false also empties it, so it is
     * empty whenever flag is false.
     */
    private String pw = "";
    // 为了便于区分 第一次输入还是 确定输入的
    private boolean flag = false;
    private YuerService yuerService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setpw);
        getSupportActionBar().hide();
        yuerService = ApiUtils.getYuerService();
        // Must run after setContentView, because initView looks up its views in the inflated
        // layout.
        initView();
    }

    /**
     * Binds the keypad views and installs one listener per key; all listeners read and write the
     * shared pwlist, pw and flag.
     */
    public void initView() {
        pw_tv_tishi = findViewById(R.id.pw_tv_tishi);
        pay_key_tv_1 = findViewById(R.id.pay_key_tv_1);
        pay_key_tv_2 = findViewById(R.id.pay_key_tv_2);
        pay_key_tv_3 = findViewById(R.id.pay_key_tv_3);
        pay_key_tv_4 = findViewById(R.id.pay_key_tv_4);
        pay_key_tv_5 = findViewById(R.id.pay_key_tv_5);
        pay_key_tv_6 = findViewById(R.id.pay_key_tv_6);
        btn_key_1 = findViewById(R.id.pay_key_1);
        btn_key_2 = findViewById(R.id.pay_key_2);
        btn_key_3 = findViewById(R.id.pay_key_3);
        btn_key_4 = findViewById(R.id.pay_key_4);
        btn_key_5 = findViewById(R.id.pay_key_5);
        btn_key_6 = findViewById(R.id.pay_key_6);
        btn_key_7 = findViewById(R.id.pay_key_7);
        btn_key_8 = findViewById(R.id.pay_key_8);
        btn_key_9 = findViewById(R.id.pay_key_9);
        btn_key_0 = findViewById(R.id.pay_key_0);
        btn_key_delete = findViewById(R.id.pay_key_delete);
        btn_key_queren = findViewById(R.id.pay_key_queren);
        btn_key_dian = findViewById(R.id.pay_key_dian);
        // Every digit key follows this pattern: it appends only while fewer than six digits are
        // held, so a seventh press is ignored but still repaints, e.g. with six digits held,
        // pressing 1 leaves the size at 6 and all six slots starred.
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
        // Digits are kept as text, so leading zeros survive concatenation, e.g. 0 0 1 2 3 4
        // becomes "001234".
        btn_key_0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pwlist.size() < 6) {
                    pwlist.add("0");
                }
                seeingPw();
            }
        });
        // Removes the most recent digit, e.g. [1,2,3] becomes [1,2] and two stars remain; on an
        // empty list nothing is removed and nothing is repainted.
        btn_key_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pwlist.size() > 0 && pwlist.size() <= 6) {
                    int size = pwlist.size();
                    pwlist.remove(size - 1);
                    seeingPw();
                }
            }
        });
        btn_key_queren.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm does nothing until exactly six digits are held.
                if (pwlist.size() == 6) {
                    if (!flag) {
                        for (int i = 0; i < pwlist.size(); i++) {
                            // pw is empty on entry to this branch, so after the loop it holds
                            // exactly the six digits in order.
                            pw +=pwlist.get(i);
                        }
                        // Clearing the list and the slots lets the same keypad collect the repeat
                        // entry, and flag set to true sends the next confirm to the comparison
                        // branch.
                        pwlist.clear();
                        pay_key_tv_1.setText("  ");
                        pay_key_tv_2.setText("  ");
                        pay_key_tv_3.setText("  ");
                        pay_key_tv_4.setText("  ");
                        pay_key_tv_5.setText("  ");
                        pay_key_tv_6.setText("  ");
                        pw_tv_tishi.setText("(再次输入)");
                        flag = true;
                    } else if(flag) {
                        String newString = "";
                        //提交支付密码
                        for (int i = 0; i < pwlist.size(); i++) {
                            // Builds the second entry the same way as the first so the two strings
                            // can be compared directly.
                            newString += pwlist.get(i);
                        }

                        // 两次都是同一个字符串
                        if (pw.equals(newString) ) {
                            MessageDigest md5 = null;
                            String newPassword="";
                            try {
                                md5 = MessageDigest.getInstance("MD5");
                                // getBytes uses the platform default charset; the ASCII digits 0
                                // to 9 encode to the same bytes in the common charsets.
                                md5.update(newString.getBytes());
                                // Signum 1 reads the digest as a non-negative number, so
                                // toString(16) gives lowercase hex with no sign; leading zero
                                // nibbles are dropped, e.g. a digest whose first byte is 0x0a
                                // yields text starting with "a", giving fewer than 32 characters.
                                BigInteger bigInteger = new BigInteger(1, md5.digest());
                                // 新生成的密码
                                newPassword = bigInteger.toString(16);
                            } catch (NoSuchAlgorithmException e) {
                                e.printStackTrace();
                            }
                            // The request runs asynchronously, and the stage state stays unchanged
                            // until a callback arrives; the username comes from the session user
                            // held by ActivityCollector.
                            yuerService.setYEPW(newPassword, ActivityCollector.getInstance().getUser().getUsername()).enqueue(new Callback<Result>() {
                                @Override
                                public void onResponse(Call<Result> call, Response<Result> response) {
                                    // Only an HTTP success with body code 200 resets to the first
                                    // stage; any other code shows a failure toast and keeps flag
                                    // true with the six digits still in pwlist, so pressing
                                    // confirm again resends. An HTTP error response runs neither
                                    // branch and shows nothing.
                                    if (response.isSuccessful()){
                                        if (response.body().getCode()==200){
                                            Toast.makeText(SetPaypwActivity.this, "设置成功", Toast.LENGTH_SHORT).show();
                                            pwlist.clear();
                                            flag = false;
                                            pw ="";
                                            pw_tv_tishi.setText("(输入密码)");
                                            pay_key_tv_1.setText("  ");
                                            pay_key_tv_2.setText("  ");
                                            pay_key_tv_3.setText("  ");
                                            pay_key_tv_4.setText("  ");
                                            pay_key_tv_5.setText("  ");
                                            pay_key_tv_6.setText("  ");
                                        }else {
                                            Toast.makeText(SetPaypwActivity.this, "设置失败", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Call<Result> call, Throwable t) {
                                    // A network or conversion failure only shows a toast and
                                    // leaves the second-stage state as it was.
                                    Toast.makeText(SetPaypwActivity.this, "设置失败", Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            // On a mismatch both entries are discarded and the prompt returns to
                            // the first stage, so the user must type the password twice again.
                            Toast.makeText(SetPaypwActivity.this, "两次密码不相同", Toast.LENGTH_SHORT).show();
                            pwlist.clear();
                            pw = "";
                            flag=false;
                            pw_tv_tishi.setText("(输入密码)");
                            pay_key_tv_1.setText("  ");
                            pay_key_tv_2.setText("  ");
                            pay_key_tv_3.setText("  ");
                            pay_key_tv_4.setText("  ");
                            pay_key_tv_5.setText("  ");
                            pay_key_tv_6.setText("  ");
                        }
                    }
                }

            }
        });
        btn_key_dian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets every piece of stage state before finish(), closing the screen without
                // sending anything.
                pwlist.clear();
                pw = "";
                flag = false;
                pw_tv_tishi.setText("(输入密码)");
                pay_key_tv_1.setText("  ");
                pay_key_tv_2.setText("  ");
                pay_key_tv_3.setText("  ");
                pay_key_tv_4.setText("  ");
                pay_key_tv_5.setText("  ");
                pay_key_tv_6.setText("  ");
                finish();
            }
        });
    }
    /**
     * Stars slot k when k is at most the list size and blanks the rest, e.g. a size of 3 stars
     * slots 1 to 3 and blanks 4 to 6; a size outside 0 to 6 matches no case and leaves the slots
     * unchanged, and the handlers never produce one.
     */
    public void seeingPw() {
        switch ((pwlist.size())) {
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
            // Reached when delete removes the only remaining digit, blanking all six slots.
            case 0:
                pay_key_tv_1.setText("  ");
                pay_key_tv_2.setText("  ");
                pay_key_tv_3.setText("  ");
                pay_key_tv_4.setText("  ");
                pay_key_tv_5.setText("  ");
                pay_key_tv_6.setText("  ");
                break;
        }
    }
}
