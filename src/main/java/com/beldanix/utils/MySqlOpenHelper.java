/*
 * Opens the app's local SQLite database at schema version 1, creating its single read_date table
 * the first time.
 */
package com.beldanix.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// 本地数据库：read_date 记录每天浏览过的产品
public class MySqlOpenHelper extends SQLiteOpenHelper {

	public MySqlOpenHelper(Context context) {
		super(context, Constant.DB_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Each row holds a date text, a url, a title and an integer count; _id is assigned
		// automatically on insert.
		db.execSQL("create table read_date (_id integer primary key autoincrement, date text, url text, title text, num integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
