/*
 * Declares three form-encoded POST calls under /zhifubao: sending a code for a username, and
 * looking up an order number alone or with kid, usernames and price.
 */
package com.example.yanmo.mapper;

import com.example.yanmo.utils.Result;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface ZhifubaoService {
    @FormUrlEncoded
    @POST("/zhifubao/sendYZM")
    Call<Result> sendYZM(@Field("username")String username, @Field("code")String code);

    @FormUrlEncoded
    @POST("/zhifubao/selorderNo")
    Call<Result> selorderNo(@Field("orderNo")String orderNo);

    /**
     * All five values are Strings, including price, so number formatting is left to the caller.
     */
    @FormUrlEncoded
    @POST("/zhifubao/selorderNoAll")
    Call<Result> selorderNoAll(@Field("orderNo")String orderNo, @Field("kid")String kid, @Field("username") String username,
                               @Field("maiUsername") String maiUsername, @Field("price") String price);
}
