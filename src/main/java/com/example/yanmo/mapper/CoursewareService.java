/*
 * Declares the courseware calls: paged lists by user, by search text or for two tabs, an upload
 * that takes a prebuilt request body, and single-field updates keyed by kid. Paged calls send
 * pageno and pagesize as decimal text in form fields, and every method returns an unstarted
 * Call<Result>.
 */
package com.example.yanmo.mapper;

import com.example.yanmo.utils.Result;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface CoursewareService {
    @FormUrlEncoded
    @POST("/cour/selCourlimitByUser")
    Call<Result> selCourlimitByUser(@Field("pageno")int pageno, @Field("pagesize")int pagesize, @Field("username")String username);

    //计入课件的POST请求
    @POST("/cour/insCour")
    Call<Result> insCour(@Body RequestBody requestBody);

    //修改课件的价格
    @FormUrlEncoded
    @POST("/cour/updPrice")
    Call<Result> updPrice(@Field("price")String price, @Field("kid")String kid);

    //修改年龄
    @FormUrlEncoded
    @POST("/cour/updage")
    Call<Result> updAge(@Field("age")String age, @Field("kid")String kid);
    //修改课件说明
    @FormUrlEncoded
    @POST("/cour/updexp")
    Call<Result> updExplain(@Field("kjexplain")String kjexplain, @Field("kid")String kid);
    //【limit】通过模糊查询查询课件
    @FormUrlEncoded
    @POST("/cour/likeSelCour")
    Call<Result> likeSelCour(@Field("field")String field,@Field("pageno")int pageno,@Field("pagesize")int pagesize);

    //tab2limit的
    @FormUrlEncoded
    @POST("/cour/tab2limit")
    Call<Result> tab2limit(@Field("pageno")int pageno,@Field("pagesize")int pagesize);
    //tab3limit的
    @FormUrlEncoded
    @POST("/cour/tab3limit")
    Call<Result> tab3limit(@Field("pageno")int pageno,@Field("pagesize")int pagesize);
}
