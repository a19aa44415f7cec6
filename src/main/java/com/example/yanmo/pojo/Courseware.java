package com.example.yanmo.pojo;

/**
 * @description: 课件。kjurl 为 file/<id>_<标题>.pdf，fmurl 为封面 image/<id>_<n>.png，type 为分类 0..10
 **/
public class Courseware {
    private String kid;
    private String username;//上传者
    private String kjurl;
    private String fmurl;
    private String price;
    private String age;
    private String kjexplain;
    private String type;
}
