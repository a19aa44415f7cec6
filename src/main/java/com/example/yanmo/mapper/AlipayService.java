/*
 * Describes Alipay payment POST endpoints as Retrofit calls; each method only builds a
 * Call<Result>, and nothing is sent until the caller runs execute or enqueue on it.
 */
package com.example.yanmo.mapper;

import com.example.yanmo.utils.Result;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface AlipayService {
    /**
     * Fields go as a form-encoded body, and price travels as text exactly as the caller formats
     * it.
     */
    @FormUrlEncoded
    @POST("/pay/alipay")
    Call<Result> alipay(@Field("subject")String subject, @Field("orderNo")String orderNo, @Field("price")String price);

    //支付宝转账
    @FormUrlEncoded
    @POST("/pay/alipayZZ")
    Call<Result> alipayZZ(@Field("subject")String subject,@Field("orderNo")String orderNo,@Field("price")String price,
                          @Field("payeeAccount")String payeeAccount,@Field("payeeRealName")String payeeRealName,@Field("username")String username);

    @FormUrlEncoded
    @POST("/pay/queryali")
    Call<Result> queryAliOrder(@Field("orderNo")String orderNo);
}
