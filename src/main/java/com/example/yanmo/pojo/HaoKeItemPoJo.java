/*
 * Holds one teacher together with that teacher's courseware list as one row of the course listing;
 * the setter stores the list reference as given, without copying it.
 */
package com.example.yanmo.pojo;

import java.util.ArrayList;

/**
 * @description: 好课列表的一行：老师和他的课件
 **/
public class HaoKeItemPoJo {
    private User user;
    private ArrayList<Courseware> list;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public ArrayList<Courseware> getList() {
        return list;
    }

    public void setList(ArrayList<Courseware> list) {
        this.list = list;
    }
}
