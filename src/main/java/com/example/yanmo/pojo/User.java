/*
 * Account record with an id, login name, password, nickname, avatar value, bio and a local login
 * id. Accessors exist only for the login name, nickname, avatar and bio; the id, password and uuid
 * are set only through the full constructor.
 */
package com.example.yanmo.pojo;

/**
 * @description: 用户。url 为头像："1".."10" 是内置头像，其他是OSS中的对象名
 **/
public class User {
    private Integer id;
    private String username;
    private String password;
    private String name;
    /**
     * XXQDActivity treats values of at most two characters as built-in avatar numbers and shows
     * longer values as the stored object name.
     */
    private String url;
    private String jianjie;
    private String uuid;//本机登录标识（Phoneid.txt）

    /**
     * Leaves every field null; Gson uses a no-argument constructor like this one when one is
     * present.
     */
    public User() {
    }

    public User(Integer id, String username, String password, String name, String url, String jianjie, String uuid) {
        this.id = id;
        this.username = username;
        this.password = password;
        this.name = name;
        this.url = url;
        this.jianjie = jianjie;
        this.uuid = uuid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getJianjie() {
        return jianjie;
    }

    public void setJianjie(String jianjie) {
        this.jianjie = jianjie;
    }
}
