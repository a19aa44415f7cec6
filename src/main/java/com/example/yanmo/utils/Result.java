/*
 * Read-only holder of a backend reply; with no setters or constructor, its fields are filled only
 * by reflection, such as Gson's.
 */
package com.example.yanmo.utils;

/**
 * @description: 后台统一返回 {"code":200|400,"msg":"...","data":...}
 **/
public class Result {
    private int code;
    private String msg;
    private Object data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public Object getData() {
        return data;
    }
}
