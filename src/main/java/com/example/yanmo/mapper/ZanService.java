/*
 * Declares like calls for courseware: add a like, check one user's like on an item, count likes by
 * username, and page a user's likes.
 */
package com.example.yanmo.mapper;

import com.example.yanmo.utils.Result;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface ZanService {
    //user点赞
    @FormUrlEncoded
    @POST("/zan/iszan")
    Call<Result> insZan(@Field("username")String username, @Field("kjid")String kjid);
    //查询user是否点赞
    @FormUrlEncoded
    @POST("/zan/selAzan")
    Call<Result> selAZan(@Field("username")String username, @Field("kjid")String kjid);
    //查询点赞数
    @FormUrlEncoded
    @POST("/zan/selZanCount")
    Call<Result> selZanCount(@Field("username")String username);

    /**
     * Paging values go as decimal text; username comes last here, after pageno and pagesize.
     */
    @FormUrlEncoded
    @POST("/zan/selLikeLimit")
    Call<Result> selLikeLimit(@Field("pageno")int pageno,@Field("pagesize")int pagesize,@Field("username")String username);
}
