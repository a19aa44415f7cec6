/*
 * Declares the account calls under /usernew: register and login with username and password,
 * single-user lookups, paged and search listings, and one-field profile edits keyed by username.
 * All are form-encoded POSTs returning Call<Result>, so nothing is sent until the Call is executed
 * or enqueued, and a Retrofit Call can run only once, so a retry needs clone.
 */
package com.example.yanmo.mapper;

import com.example.yanmo.utils.Result;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Paged calls send pageno and pagesize as decimal text; selLimit adds an integer flag for the
 * listing type, also sent as decimal text.
 */
public interface UserService {
    //注册
    @FormUrlEncoded
    @POST("/usernew/register")
    Call<Result> register(@Field("username")String username,@Field("password")String password);
    //登录检查
    @FormUrlEncoded
    @POST("/usernew/logincheck")
    Call<Result> getUser(@Field("username")String username,@Field("password")String password);
    //根据用户名查询name
    @FormUrlEncoded
    @POST("/usernew/selUser")
    Call<Result> selUser(@Field("username")String username);

    //根据用户名查询整个用户
    @FormUrlEncoded
    @POST("/usernew/sqlAUser")
    Call<Result> selAUser(@Field("username")String username);
    //模糊查询
    @FormUrlEncoded
    @POST("/usernew/likeSelUser")
    Call<Result> likeSelUser(@Field("field")String field,@Field("pageno")int pageno,@Field("pagesize")int pagesize);
    //分页查询（flag为查询类型）
    @FormUrlEncoded
    @POST("/usernew/sellimit")
    Call<Result> selLimit(@Field("pageno")int pageno,@Field("pagesize")int pagesize,@Field("flag")int flag);
    //分页查询haoke条目
    @FormUrlEncoded
    @POST("/usernew/selhaokeItem")
    Call<Result> selHaokeItem(@Field("pageno")int pageno,@Field("pagesize")int pagesize);
    //【根据username】分页查询自己的
    @FormUrlEncoded
    @POST("/usernew/sellimitByusername")
    Call<Result> selLimitByUsername(@Field("pageno")int pageno,@Field("pagesize")int pagesize,@Field("username")String username);

    //修改昵称
    @FormUrlEncoded
    @POST("/usernew/changeUname")
    Call<Result> changeUname(@Field("username")String username,@Field("name")String name);

    //修改简介
    @FormUrlEncoded
    @POST("/usernew/changeJJ")
    Call<Result> changeJJ(@Field("username")String username,@Field("jianjie")String jianjie);

    //修改头像 url
    @FormUrlEncoded
    @POST("/usernew/changeUrl")
    Call<Result> changeUrl(@Field("username")String username, @Field("url") String url);

    /**
     * Sends the new password as a plain form field next to username; no current password is part
     * of this request.
     */
    @FormUrlEncoded
    @POST("/usernew/changepw")
    Call<Result> changepw(@Field("username")String username, @Field("password") String password);
}
