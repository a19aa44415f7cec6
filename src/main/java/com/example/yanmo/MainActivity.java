/*
 * Hosts four bottom tabs, and each click swaps a newly built fragment into main_frame. The
 * activity registers itself with ActivityCollector and shows the home fragment on first creation.
 * The profile tab also receives the cached balance and the user's details.
 */
package com.example.yanmo;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.example.yanmo.pojo.User;
import com.example.yanmo.utils.ActivityCollector;

/**
 * @description: 主界面，底部四个选项切换 首页/好课/已购/我的
 **/
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getSupportActionBar().hide();
        ActivityCollector.getInstance().addActivity(this);
        findViewById(R.id.main_tab_main).setOnClickListener(this);
        findViewById(R.id.main_tab_haoke).setOnClickListener(this);
        findViewById(R.id.main_tab_yigou).setOnClickListener(this);
        findViewById(R.id.main_tab_my).setOnClickListener(this);
        // Skipped on recreation because the fragment manager restores the fragment that was
        // showing; replacing it again would discard that restored state.
        if (savedInstanceState == null) {
            showFragment(new MainFragment());
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.main_tab_main) {
            showFragment(new MainFragment());
        } else if (id == R.id.main_tab_haoke) {
            showFragment(new HaoKeFragment());
        } else if (id == R.id.main_tab_yigou) {
            showFragment(new YiGouFragment());
        } else if (id == R.id.main_tab_my) {
            // The fragment gets the cached balance, nickname and bio as arguments; with no
            // logged-in user it gets no arguments at all.
            MyFragment myFragment = new MyFragment();
            User user = ActivityCollector.getInstance().getUser();
            if (user != null) {
                Bundle bundle = new Bundle();
                // Null until something calls setYuer, as MoneyActivity does after each balance
                // fetch.
                bundle.putString("data", ActivityCollector.getInstance().getYuer());
                bundle.putString("name", user.getName());
                bundle.putString("jianjie", user.getJianjie());
                myFragment.setArguments(bundle);
            }
            showFragment(myFragment);
        }
    }

    /**
     * replace removes the fragment currently in main_frame, and the transaction is not added to
     * the back stack, so Back leaves the activity rather than returning to the previous tab.
     */
    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.main_frame, fragment).commit();
    }
}
