/*
 * Declares form-encoded POST calls for follows: adding, removing and checking one link between two
 * ids, and counting follows for a username in either direction.
 */
package com.example.yanmo.mapper;

import com.example.yanmo.utils.Result;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The link calls all take gzzid first and bgzid second; both are Strings, so swapping the
 * arguments compiles and sends each id under the other field name.
 */
public interface AttentionService {
    //插入关注
    @FormUrlEncoded
    @POST("/atten/insAtten")
    Call<Result> insAttention(@Field("gzzid")String gzzid, @Field("bgzid")String bgzid);
    //删除关注
    @FormUrlEncoded
    @POST("/atten/delAtten")
    Call<Result> delAttention(@Field("gzzid")String gzzid, @Field("bgzid")String bgzid);
    //查询是否关注过这人
    @FormUrlEncoded
    @POST("/atten/selaAtten")
    Call<Result> selAAtten(@Field("gzzid")String gzzid, @Field("bgzid")String bgzid);
    //查询你关注了多少人
    @FormUrlEncoded
    @POST("/atten/selAttenBygzzid")
    Call<Result> selAttenById(@Field("username")String username);
    //查询有多少人关注你
    @FormUrlEncoded
    @POST("/atten/selAttenBybgzid")
    Call<Result> selAttenBybgzid(@Field("username")String username);
}
