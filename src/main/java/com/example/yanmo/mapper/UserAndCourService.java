/*
 * Declares two form-encoded POST lookups: one keyed by username, and one by courseware kid that
 * lists the users who bought that item.
 */
package com.example.yanmo.mapper;

import com.example.yanmo.utils.Result;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface UserAndCourService {
    //查询年龄和课件familyname是否为空
    @FormUrlEncoded
    @POST("/usercour/selAll")
    Call<Result> selAll(@Field("username")String username);

    // 查看所有购买了你课件的用户
    @FormUrlEncoded
    @POST("/usercour/selUserByKid")
    Call<Result> selUserByKid(@Field("kid")String kid);
}
