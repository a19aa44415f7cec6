/*
 * Declares form-encoded POST calls over purchase records: listing and paging a user's purchases,
 * fetching by kjid, checking a user and kjid pair, checking a payment password, and adding or
 * deleting a record keyed by kjid and username.
 */
package com.example.yanmo.mapper;

import com.example.yanmo.utils.Result;

import java.sql.Date;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * insPurchase's date is a java.sql.Date turned into text by Retrofit's string conversion; with the
 * default toString this is year-month-day, with no time of day. Its pageno and pagesize go as
 * decimal text.
 */
public interface PurchaseService {


    //查询已经购买的课件信息
    @FormUrlEncoded
    @POST("/purchase/selAllByUsername")
    Call<Result> selAllByUsername(@Field("username") String username);

    //根据课件编号查询课件
    @FormUrlEncoded
    @POST("/purchase/selItemBykjid")
    Call<Result> selItemBykjid(@Field("kjid") String kjid);
    //检查支付密码
    @FormUrlEncoded
    @POST("/pruchase/isTruePW")
    Call<Result> isTruePW(@Field("username") String username, @Field("strpw") String strPw );
    //判断该用户对该课件是否有权限执行编辑更改作用
    @FormUrlEncoded
    @POST("/purchase/selPurByUsernameAndKjid")
    Call<Result> selPurByUsernameAndKjid(@Field("username") String username, @Field("kjid") String kjid);
    //购买记录分页查询
    @FormUrlEncoded
    @POST("/purchase/selPurchaseLimit")
    Call<Result> selPurchaseLimit(@Field("username") String username, @Field("pageno") int pageno, @Field("pagesize") int pagesize);

    //用户充值余额后，插入购买信息！
    @FormUrlEncoded
    @POST("/purchase/insPurchase")
    Call<Result> insPurchase(@Field("kjid") String kjid, @Field("username") String username, @Field("orderNo") String orderNo, @Field("date")Date date);

    //删除购买信息
    @FormUrlEncoded
    @POST("/purchase/delPurchase")
    Call<Result> delPurchase(@Field("kjid") String kjid, @Field("username") String username);
}
