/*
 * Serves read-only lookups from a prebuilt SQLite file: province, city and area lists as JSON,
 * names by id, and service names by port. On construction it copies the bundled raw resource to
 * info.db under the account's data path if that file is missing, then opens it read-only and keeps
 * that handle for all queries. The SQLiteOpenHelper base is given the name "btn_blue" with empty
 * create and upgrade hooks; the queries here run only on the separately opened handle.
 */
package com.melrara.wifimaster.Native.data.api;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melrara.wifimaster.R;
import com.melrara.wifimaster.Native.account.AccountManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegionDbHelper extends SQLiteOpenHelper{
	
	/**
	 * Shared by getInstance; the first Context passed is the one kept.
	 */
	private static RegionDbHelper instance = null;
	private SQLiteDatabase db;
	
	public static RegionDbHelper getInstance(Context context) {
		if(instance == null)
		{
			instance = new RegionDbHelper(context);
		}
		return instance;
	}
	
	private Context appContext;
    public RegionDbHelper(Context context) {
    	super(context, "btn_blue", null, 1);
    	this.appContext = context;
        // Null if copying the resource failed, in which case the query methods have no database to
        // use.
        this.db = this.openDatabase();
    }

   
    private String getDbDirectory()
    {
    	String path = AccountManager.getInstance().getDataPath(appContext);
    	path += "databases/";
    	File file = new File(path);
    	if(!file.exists())
    	{
    		// mkdir creates only the last directory, so the data path from AccountManager must
    		// already exist.
    		file.mkdir();
    	}
    	return path;
    }
    
    // copies the bundled info.db out of the raw resources on first use
    public SQLiteDatabase openDatabase(){
         String dbfile =this.getDbDirectory() + "info.db";
         File f = new File(dbfile);
         // Copying happens only once; an existing file is reused even if the bundled resource
         // changes.
         if(!f.exists()){
                Context context = appContext.getApplicationContext();
                try {
                     InputStream is = context.getResources().openRawResource(R.raw.info);
                     FileOutputStream fos = new FileOutputStream(dbfile);
                     byte[] buffer = new byte[1024];
                     int count = 0;
                     // Streams the resource in 1024-byte chunks until read returns no more bytes.
                     while ((count = is.read(buffer)) > 0) {
                         fos.write(buffer, 0, count);
                     }
                     fos.flush();
                     fos.close();
                     is.close();
                } catch (IOException e) {
                     e.printStackTrace();
                     return null;
                }
           }
          
           // Opened read-only, so these tables cannot be written through this handle.
           SQLiteDatabase db = SQLiteDatabase.openDatabase(dbfile, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
          
           return db;
        } 
    
    public String getProvincesJson()
    {
    	try {
			JSONArray arrays = new JSONArray();
			String sql = "select * from province";
			Cursor c = this.db.rawQuery(sql, null);
			while(c.moveToNext())
			{
				JSONObject json = new JSONObject();
				// Takes the second and third columns of each row as id and name.
				json.put("id", c.getString(1));
				json.put("name", c.getString(2));
				arrays.put(json);
			}
			c.close();
			// An empty table gives "[]"; the empty string below is returned only after a
			// JSONException.
			return arrays.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
    	return "";
    }
    
    public String getCitiesJson(String province)
    {
    	try {
			JSONArray arrays = new JSONArray();
			// Filters cities by the procinceId column as named in the bundled database.
			String sql = "select * from city where procinceId = ?";
			Cursor c = this.db.rawQuery(sql, new String[]{province});
			while(c.moveToNext())
			{
				JSONObject json = new JSONObject();
				json.put("id", c.getString(1));
				json.put("name", c.getString(2));
				arrays.put(json);
			}
			c.close();
			return arrays.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
    	return "";
    }
    
    public String getAreasJson(String city)
    {
    	try {
			JSONArray arrays = new JSONArray();
			String sql = "select * from area where cityId = ?";
			Cursor c = this.db.rawQuery(sql, new String[]{city});
			while(c.moveToNext())
			{
				JSONObject json = new JSONObject();
				json.put("id", c.getString(1));
				json.put("name", c.getString(2));
				arrays.put(json);
			}
			c.close();
			return arrays.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
    	return "";
    }
    
    public String getServiceNameByPort(int port)
    {
    	String ret = "";
    	Cursor c = this.db.rawQuery("select * from portservices where port = " + port,null);
    	while(c.moveToNext())
    	{
    		// If several rows share the port, the last one wins; no match leaves "".
    		ret = c.getString(1);
    	}
    	c.close();
    	
    	return ret;
    }
    
    public String getProvinceName(String id)
    {
    	String ret = "";
    	// Returns "" when no province has this id.
    	Cursor c = this.db.rawQuery("select provincename from province where provinceId = ?",new String[]{String.valueOf(id)});
    	while(c.moveToNext())
    	{
    		ret = c.getString(0);
    	}
    	c.close();
    	
    	return ret;
    }
    
    public String getCityName(String id)
    {
    	String ret = "";
    	Cursor c = this.db.rawQuery("select cityname from city where cityId = ?",new String[]{String.valueOf(id)});
    	while(c.moveToNext())
    	{
    		ret = c.getString(0);
    	}
    	c.close();
    	
    	return ret;
    }
    
    public String getAreaName(String id)
    {
    	String ret = "";
    	Cursor c = this.db.rawQuery("select areaname from area where areaId = ?",new String[]{String.valueOf(id)});
    	while(c.moveToNext())
    	{
    		ret = c.getString(0);
    	}
    	c.close();
    	
    	return ret;
    }

	/**
	 * Left empty because the schema comes from the copied file, not from this helper.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
