/*
 * Wraps one shared Gson instance for converting objects to and from JSON text.
 */
package com.example.yanmo.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

/**
 * @description: Gson的JSON转换工具
 **/
public class JsonUtil {
    private static final Gson gson = new Gson();

    public static String toJson(Object object) {
        return gson.toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }

    //把一个JSON对象转成 字段名->字符串值 的map
    public static HashMap getCour(String json) {
        // The anonymous TypeToken subclass keeps the generic type, so Gson builds a HashMap with
        // String keys and values.
        return gson.fromJson(json, new TypeToken<HashMap<String, String>>() {
        }.getType());
    }
}
