/*
 * Declares balance and payment-password calls: create a balance row, read and change the balance,
 * set, check, verify and change the payment password, plus one combined call for a purchase paid
 * from the balance.
 */
package com.example.yanmo.mapper;

import com.example.yanmo.utils.Result;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * changeYuerAll sends buyer, kjid, password text, amount, order number and seller username as one
 * form, so the balance change and purchase record go in a single request; the seller field is
 * named maijiausername although the parameter is maiusername.
 */
public interface YuerService {
    //生成YuerItem
    @FormUrlEncoded
    @POST("/yuer/insYuer")
    Call<Result> insYuer(@Field("username")String username);
    //获取余额
    @FormUrlEncoded
    @POST("/yuer/selyuer")
    Call<Result> selYuer(@Field("username")String username);
    //修改余额
    @FormUrlEncoded
    @POST("/yuer/chaye")
    Call<Result> changeYuer(@Field("ye")String ye, @Field("username")String username);
    //验证支付密码
    @FormUrlEncoded
    @POST("/yuer/yanYEPW")
    Call<Result> yanYEPW(@Field("username")String username,@Field("pw")String password);
    //充值余额的同时修改购买记录以及查询价格判断余额是否足够
    @FormUrlEncoded
    @POST("/yuer/changeYuerAll")
    Call<Result> changeYuerAll(@Field("username")String username, @Field("kjid")String kjid,@Field("pwstr")String pwstr,
                               @Field("yuer") String yuer,@Field("orderNo") String orderNo,@Field("maijiausername")String maiusername);
    //生成支付密码
    @FormUrlEncoded
    @POST("/yuer/setYEPW")
    Call<Result> setYEPW(@Field("yepw")String yepw,@Field("username")String username);

    //验证支付密码是否存在
    @FormUrlEncoded
    @POST("/yuer/selYEPW")
    Call<Result> selYEPW(@Field("username")String username);
    //修改支付密码
    @FormUrlEncoded
    @POST("/yuer/changeYEPW")
    Call<Result> changeYEPW(@Field("username")String username, @Field("password")String password);
}
