/*
 * Holds the kjid, username, order number and date of a purchase as private strings.
 */
package com.example.yanmo.pojo;

/**
 * @description: 购买记录
 **/
public class Purchase {
    private String kjid;
    private String username;
    private String orderNo;
    private String date;
}
