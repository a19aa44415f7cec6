/*
 * Declares one multipart upload that sends a courname text part together with a prepared file part
 * to /file/change.
 */
package com.example.yanmo.mapper;

import com.example.yanmo.utils.Result;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface FileService {
    //实现文件上传
    @Multipart
    @POST("/file/change")
    Call<Result> fileToppt(@Part("courname")String courname, @Part MultipartBody.Part partdata);
}
