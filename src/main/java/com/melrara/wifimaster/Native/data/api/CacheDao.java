/*
 * Caches per-account data in a local SQLite database: chat-style messages, authentication records
 * and two lists of string pairs keyed by an AP id. Every public method first returns early (or
 * returns an empty result) while the closing flag is set, then calls ensureOpen, which builds a
 * MessageDbHelper for the database name AccountManager currently reports and swaps it out when
 * that name changes. Writes go through replace, so a row with an existing primary key is deleted
 * and reinserted rather than merged. close() drops the helper and clears the stored name, so the
 * next operation reopens from scratch.
 */
package com.melrara.wifimaster.Native.data.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.melrara.wifimaster.Native.Struct.MessageInfo;
import com.melrara.wifimaster.Native.Struct.UserSettings;
import com.melrara.wifimaster.Native.account.AccountManager;

import java.util.ArrayList;

public class CacheDao {

    /**
     * Created lazily by ensureOpen; null until the first operation and again after closeDatabase.
     */
    private MessageDbHelper dbHelper = null;
    private Context context = null;
    // set while the database is being closed; operations are skipped meanwhile
    private boolean closing = false;
    /**
     * Name of the database the current dbHelper was opened for; compared with the account's name
     * on every call to detect an account switch.
     */
    private String dbName;
    public CacheDao(Context context) {
    	this.context = context;
    }

    
    private void ensureOpen()
    {
    	// Any call that gets past the closing check clears the flag again here.
    	closing = false;
    	// Null or empty means no helper exists yet (first use or after close), so the else branch
    	// always opens one.
    	if(this.dbName != null && this.dbName.length() != 0)
    	{
    		if(!this.dbName.equals(AccountManager.getInstance().getDbName()))
    		{
    			if(dbHelper != null)
    			{
    				// Closes the old account's database before the helper is replaced;
    				// closeDatabase also nulls dbName, which the next line then overwrites.
    				closeDatabase();
    			}
    			this.dbName = AccountManager.getInstance().getDbName();
    			// Schema version 5 is what MessageDbHelper.onUpgrade compares against; raising it
    			// drops and recreates all cached tables.
    			dbHelper = new MessageDbHelper(context,this.dbName,null,5);
    		}
    	}
    	else
    	{
    		this.dbName = AccountManager.getInstance().getDbName();
    		dbHelper = new MessageDbHelper(context,this.dbName,null,5);
    	}
    }
    
    private void closeDatabase()
    {
    	// While this is true, every public method returns early or with an empty result; the
    	// one-second pause runs before the helper is closed.
    	closing = true;
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// Clearing the name makes the next ensureOpen take the branch that opens a new helper.
		this.dbName = null;
		if(this.dbHelper != null)
		{
			this.dbHelper.close();
			this.dbHelper = null;
		}
		closing = false;
    }
    
    public void close()
    {
    	closeDatabase();
    }
    
    /*
     * 存储消息记录，设置一个上限大小
     */
    public void saveMessages(ArrayList<MessageInfo> messages)
    {
    	if(closing)
    	{
    		return;
    	}
    	this.ensureOpen();
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
		//判断当前存储数目是否超过最大值，如果超过的话，需要把额外的消息删除
		Cursor c =db.rawQuery("select count(*) from msgtable",null);
		c.moveToFirst();
		Long count = c.getLong(0);
		// The trim runs before the new rows are inserted, so the table can exceed 1000 rows
		// afterwards: e.g. 1001 stored rows drop to 501, then a batch of 600 brings it to 1101.
		if(count > 1000)
		{
			//需要删除多余的数据
			db.execSQL("delete from msgtable where msgid in (select msgid from msgtable order by time asc limit 0,500)");
		}
		for(int i=0;i<messages.size();i++)
		{
			MessageInfo info = messages.get(i);
			ContentValues values = new ContentValues();
			values.put("msgid",info.id);
			values.put("userId", info.userId);
			values.put("userName", info.userName);
			values.put("userHead", info.userHead);
			values.put("time", info.time);
			values.put("content", info.content);
			values.put("phone", info.phone);
			values.put("deviceType", info.deviceType);
			values.put("storeType", info.storeType);
			// isreaded column: 0 for a read message, 1 otherwise
			values.put("isreaded", info.read == true ? 0 : 1);
			
			// msgid is the primary key, so saving a message already stored replaces it; columns
			// not put here (keyid, wifiId, ssid, typedesc, reply, actionUrl) end up null in the
			// new row.
			db.replace("msgtable", null, values);
		}
    }
    
    /*
     * 保存认证信息
     */
    public void saveAuthInfo(UserSettings info)
    {
    	if(closing)
    	{
    		return;
    	}
    	this.ensureOpen();
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
    	ContentValues values = new ContentValues();
    	// apid is the primary key, so each AP keeps only its latest auth record.
    	values.put("apid", info.apId);
    	values.put("store", info.store);
    	values.put("imgUrl",info.imgUrl);
    	values.put("status", info.status);
    	values.put("reason", info.reason);
    	db.replace("authTable", null, values);
    }
    
    public UserSettings getAuthInfo(String apid)
    {
    	if(closing)
    	{
    		return new UserSettings();
    	}
    	this.ensureOpen();
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
    	// Column indexes below follow authTable's declared order: apid, store, imgUrl, status,
    	// reason.
    	Cursor cursor = db.rawQuery("select * from authTable where apid = ?", new String[]{String.valueOf(apid)});
    	// With no matching row this default-constructed object is returned unchanged.
    	UserSettings info = new UserSettings();
    	while(cursor.moveToNext())
    	{
    		info.apId = cursor.getString(0);
    		info.store = cursor.getString(1);
    		info.imgUrl = cursor.getString(2);
    		info.status = cursor.getInt(3);
    		info.reason = cursor.getString(4);
    	}
    	cursor.close();
    	return info;
    }

    /**
     * limit is bound as a string and used in LIMIT 0,?; e.g. "20" yields at most 20 rows, newest
     * first.
     */
    public ArrayList<MessageInfo> getMessages(String mid, String limit)
    {
    	ArrayList<MessageInfo> list = new ArrayList<MessageInfo>();
    	if(closing)
    	{
    		return list;
    	}
    	this.ensureOpen();
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
    	Cursor cursor = null;
    	if(mid != null)
    	{
    		// Pages backwards: only messages strictly older than message mid are returned; if mid
    		// is not stored the subquery yields NULL and the result is empty.
    		cursor = db.rawQuery("select * from msgtable where time < (select time from msgtable where msgid = ? ) order by time desc limit 0,?",new String[]{mid, limit});
    	}else {
    		cursor = db.rawQuery("select * from msgtable order by time desc limit 0,?",new String[]{limit});
		}
    	while(cursor.moveToNext())
    	{
    		MessageInfo info = new MessageInfo();
    		// Indexes follow msgtable's column order in MessageDbHelper (keyid is 0, msgid is 1,
    		// isreaded is 15).
    		info.id = cursor.getString(1);//msgid
    		info.userId = cursor.getString(4);//userId
    		info.userName = cursor.getString(5);//userName
    		info.userHead = cursor.getString(6);//userhead
    		info.time = cursor.getString(7);//time
    		info.content = cursor.getString(8);//content
    		info.phone = cursor.getString(9);//phone
    		info.deviceType = cursor.getString(10);//deviceType
    		info.storeType = cursor.getInt(11);//storeType
    		int isread = cursor.getInt(15);
    		info.read = isread==0 ? true : false;
    		list.add(info);
    	}
    	
    	cursor.close();
    	
    	
    	return list;
    }
    
    public void markMessageRead(String msgid)
    {
    	if(closing){
    		return;
    	}
    	this.ensureOpen();
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
    	ContentValues values = new ContentValues();
    	// Stores 0, the value saveMessages and getMessages treat as read.
    	values.put("isReaded", 0);
    	db.update("msgtable", values, "msgid=?", new String[]{msgid});
    }
    
    
    public void clearApStartTable()
    {
    	if(closing)
    	{
    		return;
    	}
    	this.ensureOpen();
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
    	db.execSQL("delete from apStartable");
    }
    
    
     public void saveApStartList(ArrayList<Pair<String,String>> list)
     {
     	if(closing)
     	{
     		return;
     	}
     	this.ensureOpen();
     	SQLiteDatabase db = dbHelper.getWritableDatabase();
     	for(int i=0;i<list.size();i++)
 		{
 			Pair<String,String> item = list.get(i);
 			ContentValues values = new ContentValues();
 			values.put("apid", item.first);
 			values.put("data", item.second);
 			// Keyed on apid, so a pair with an existing id overwrites the stored data.
 			db.replace("apStartable", null, values);
 		}
     }
     
     public ArrayList<Pair<String,String>> getApStartList()
     {
     	ArrayList<Pair<String,String>> list = new ArrayList<Pair<String,String>>();
     	if(closing)
     	{
     		return list;
     	}
     	this.ensureOpen();
     	SQLiteDatabase db = dbHelper.getWritableDatabase();
     	Cursor cursor = db.rawQuery("select apid,data from apStartable",null);
     	while(cursor.moveToNext())
     	{
     		Pair<String,String> mpair = new Pair<String,String>(cursor.getString(0),cursor.getString(1));
     		list.add(mpair);
     	}
     	
     	cursor.close();
     	
     	return list;
     }
     
     
    public void clearApTable()
    {
    	if(closing)
    	{
    		return;
    	}
    	this.ensureOpen();
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
    	db.execSQL("delete from aptable");
    }
    
    /**
     * Changes only the data of an existing row; nothing is inserted when apid is absent, and the
     * result is true whenever the closing check passes.
     */
    public Boolean updateApData(Pair<String,String> newitem)
    {
    	if(closing)
    	{
    		return false;
    	}
    	//需要更新一条
    	this.ensureOpen();
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
    	ContentValues values = new ContentValues();
    	values.put("data", newitem.second);
    	db.update("aptable", values, "apid=?", new String[]{newitem.first});
    	return true;
    }

    public void saveApList(ArrayList<Pair<String,String>> list)
    {
    	if(closing)
    	{
    		return;
    	}
    	this.ensureOpen();
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
    	for(int i=0;i<list.size();i++)
		{
			Pair<String,String> item = list.get(i);
			ContentValues values = new ContentValues();
			values.put("apid", item.first);
			values.put("data", item.second);
			db.replace("aptable", null, values);
		}
    }
    
    public ArrayList<Pair<String,String>> getApList()
    {
    	ArrayList<Pair<String,String>> list = new ArrayList<Pair<String,String>>();
    	if(closing)
    	{
    		return list;
    	}
    	this.ensureOpen();
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
    	Cursor cursor = db.rawQuery("select apid,data from aptable",null);
    	while(cursor.moveToNext())
    	{
    		Pair<String,String> mpair = new Pair<String,String>(cursor.getString(0),cursor.getString(1));
    		list.add(mpair);
    	}
    	
    	cursor.close();
    	
    	return list;
    	
    }
}
