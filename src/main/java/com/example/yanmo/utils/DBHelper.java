/*
 * Creates the local SQLite schema: one table, user, with an autoincrement id and five text
 * columns.
 */
package com.example.yanmo.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * @description: 本地数据库 user.db，保存登录过的用户
 **/
public class DBHelper extends SQLiteOpenHelper {

    public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is new; username is not unique, so one account may hold
        // several rows.
        db.execSQL("create table user(id integer primary key autoincrement, username text, name text, uuid text, url text, jianjie text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
