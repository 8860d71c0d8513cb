/*
 * Gives each subclass the private database "ssj.db", open from onCreate until onDestroy, and
 * creates the Notice table the first time; subclasses touch db only after super.onCreate.
 */
package com.e5e.ssj;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

/**
 * 页面基类：打开程序的数据库
 * 
 */
public class BaseActivity extends Activity {

	protected SQLiteDatabase db;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		db = openOrCreateDatabase("ssj.db", MODE_PRIVATE, null);
		// 通知表：data 为通知的 JSON，ctime 为毫秒时间，show 为已读标记
		db.execSQL("create table if not exists [Notice] (id integer primary key autoincrement,"
				+ " noticetype integer, data text, ctime integer, show integer default 0)");
	}

	@Override
	protected void onDestroy() {
		db.close();
		super.onDestroy();
	}
}
