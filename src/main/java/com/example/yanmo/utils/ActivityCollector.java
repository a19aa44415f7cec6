/*
 * Process-wide singleton, created eagerly, that holds the logged-in user, the login result, the
 * cached balance and a list of activities. Its fields are plain and unsynchronized, and callers
 * read and write them through getters and setters.
 */
package com.example.yanmo.utils;

import android.app.Activity;

import com.example.yanmo.pojo.User;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.List;

/**
 * @description: 全局单例：保存登录的用户、登录结果、余额和打开过的Activity
 **/
public class ActivityCollector {
    /**
     * Built when the class loads, so getInstance needs no locking.
     */
    private static final ActivityCollector instance = new ActivityCollector();
    /**
     * Grows by one with each addActivity call; this class has no method that removes entries.
     */
    private final List<Activity> activities = new ArrayList<>();
    private Result result;//登录返回的结果
    private User user;//当前登录的用户，未登录为null
    private LinkedTreeMap<String, Object> pinglunMap;
    /**
     * Null until MoneyActivity stores a fetched balance; MainActivity passes it to the profile
     * tab.
     */
    private String yuer;//余额

    private ActivityCollector() {
    }

    public static ActivityCollector getInstance() {
        return instance;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void setResult(Result result) {
        this.result = result;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }

    public LinkedTreeMap<String, Object> getPinglunMap() {
        return pinglunMap;
    }

    public void setYuer(String yuer) {
        this.yuer = yuer;
    }

    public String getYuer() {
        return yuer;
    }
}
