/*
 * Declares form-encoded POST calls that store a user's card and name, list them by username, and
 * update either value or both in one request.
 */
package com.example.yanmo.mapper;

import com.example.yanmo.utils.Result;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Argument order differs: insCard takes card, username, name, while the update calls put username
 * first; all are Strings, so a mixed-up order still compiles.
 */
public interface CardService {

    @FormUrlEncoded
    @POST("/card/insCard")
    Call<Result> insCard(@Field("card")String card, @Field("username")String username, @Field("name")String name);

    @FormUrlEncoded
    @POST("/card/selAllCard")
    Call<Result> selAllCard(@Field("username")String username);

    @FormUrlEncoded
    @POST("/card/updCard")
    Call<Result> updCard(@Field("username")String username, @Field("card")String card);

    @FormUrlEncoded
    @POST("/card/updName")
    Call<Result> updName(@Field("username")String username, @Field("name")String name);

    //同步更新name和card
    @FormUrlEncoded
    @POST("/card/updcardAndname")
    Call<Result> updcardAndname(@Field("username")String username, @Field("name")String name, @Field("card")String card);

}
