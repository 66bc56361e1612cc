/*
 * Defines the schema of the message cache that CacheDao opens per account: msgtable, aptable,
 * apStartable and authTable. onCreate creates all four if missing, and any version change discards
 * them and rebuilds the empty schema.
 */
package com.melrara.wifimaster.Native.data.api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MessageDbHelper extends SQLiteOpenHelper{
    public MessageDbHelper(Context context,
			String name,
			SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
    	//创建messagetable
    	String sql = "CREATE TABLE IF NOT EXISTS msgtable(keyid integer,msgid TEXT PRIMARY KEY ," +
    			"wifiId TEXT," +
    			"ssid TEXT," +
    			"userId TEXT," +
    			"userName TEXT," +
    			"userHead TEXT," +
    			"time TEXT," +
    			"content TEXT," +
    			"phone TEXT," +
    			"deviceType TEXT," +
    			"storeType INTEGER," + 
    			"typedesc TEXT,"+
    			"reply TEXT,"+
    			"actionUrl TEXT,"+
    			"isreaded integer" +
    			")";
        db.execSQL(sql);

        // apid is the primary key so CacheDao's replace calls keep one row per id; keyid is never
        // written by CacheDao.
        String sql2 = "CREATE TABLE IF NOT EXISTS aptable(keyid integer ,apid TEXT PRIMARY KEY,data TEXT)";
        db.execSQL(sql2);

        String sql3 = "CREATE TABLE IF NOT EXISTS apStartable(keyid integer ,apid TEXT PRIMARY KEY,data TEXT)";
        db.execSQL(sql3);
        
        String sql4 = "CREATE TABLE IF NOT EXISTS authTable(apid TEXT PRIMARY KEY,store TEXT,imgUrl TEXT,status integer,reason TEXT)";
        db.execSQL(sql4);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs on any version mismatch, so upgrading throws away every cached message, list and
        // auth record; nothing is migrated.
        String sql = "DROP TABLE IF EXISTS msgtable";
        db.execSQL(sql);
        String sql2 = "DROP TABLE IF EXISTS aptable";
        db.execSQL(sql2);
        String sql3 = "DROP TABLE IF EXISTS apStartable";
        db.execSQL(sql3);
        String sql4 = "DROP TABLE IF EXISTS authTable";
        db.execSQL(sql4);
        this.onCreate(db);
        System.out.println("数据库已经更新");
    }
}
