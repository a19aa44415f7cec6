/*
 * Hands out Retrofit service proxies for each backend interface, all built from one cached
 * Retrofit instance. The base URL comes from the yanmo.server system property, with a local
 * default. The instance is rebuilt whenever that property changes, so later getter calls use the
 * new address while proxies already handed out keep the old one. Callbacks are posted to the main
 * looper, which lets UI code update views inside onResponse.
 */
package com.example.yanmo.utils;

import android.os.Handler;
import android.os.Looper;

import com.example.yanmo.mapper.AlipayService;
import com.example.yanmo.mapper.AttentionService;
import com.example.yanmo.mapper.CardService;
import com.example.yanmo.mapper.CoursewareService;
import com.example.yanmo.mapper.PurchaseService;
import com.example.yanmo.mapper.UserAndCourService;
import com.example.yanmo.mapper.UserService;
import com.example.yanmo.mapper.YuerService;
import com.example.yanmo.mapper.ZanService;
import com.example.yanmo.mapper.ZhifubaoService;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * @description: 后台接口的Retrofit服务，地址取系统属性 yanmo.server
 **/
public class ApiUtils {
    private static Retrofit retrofit;

    //服务器地址，如 http://127.0.0.1:8080/
    public static String getServer() {
        // Retrofit requires a base URL that ends in "/", so a property value without the trailing
        // slash makes the builder throw.
        return System.getProperty("yanmo.server", "http://127.0.0.1:8080/");
    }

    /**
     * Synchronized, so concurrent first calls build a single instance and never see one
     * half-assigned.
     */
    private static synchronized <T> T create(Class<T> service) {
        // Compares the normalized HttpUrl string with the raw property, so a value whose
        // normalized form differs causes a rebuild on every call.
        if (retrofit == null || !retrofit.baseUrl().toString().equals(getServer())) {
            Handler handler = new Handler(Looper.getMainLooper());
            retrofit = new Retrofit.Builder()
                    .baseUrl(getServer())
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(handler::post)//回调在主线程执行
                    .build();
        }
        // Returns a new proxy on every call; a caller that keeps it, as CardActivity does in
        // onCreate, keeps the address that was current at that moment.
        return retrofit.create(service);
    }

    /**
     * Each getter goes through create, so none of the proxies are cached.
     */
    public static UserService getUserService() {
        return create(UserService.class);
    }

    public static CoursewareService getCourService() {
        return create(CoursewareService.class);
    }

    public static PurchaseService getPurchaseService() {
        return create(PurchaseService.class);
    }

    public static ZanService getZanService() {
        return create(ZanService.class);
    }

    public static AttentionService getAttenService() {
        return create(AttentionService.class);
    }

    public static YuerService getYuerService() {
        return create(YuerService.class);
    }

    public static ZhifubaoService getZhifubaoService() {
        return create(ZhifubaoService.class);
    }

    public static AlipayService getAlipayService() {
        return create(AlipayService.class);
    }

    public static CardService getCardService() {
        return create(CardService.class);
    }

    public static UserAndCourService getUserAndCourService() {
        return create(UserAndCourService.class);
    }
}
