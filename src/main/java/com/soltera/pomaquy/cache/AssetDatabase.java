/*
 * Copies a database bundled as a raw resource into a file under the app's data folder the first
 * time it is opened, then opens that file with SQLiteDatabase. Subclasses pass the resource id and
 * file name to the constructor, which fixes the path. A city version number is kept in shared
 * preferences so a subclass can tell when its copy must be replaced.
 */
package com.soltera.pomaquy.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetDatabase {
	
	/**
	 * Base folder for the copies; the constructor appends the package name and then the file name.
	 */
	private  static String DATA_DIR = Environment
			.getDataDirectory().getAbsolutePath() +
			"/data/";
	private String path;
	private int resId;
	private Context context;
	
   AssetDatabase(Context context,int resId,String name)
	{
		this.path = DATA_DIR +  context.getPackageName() +File.separatorChar + name;
		this.context = context;
		this.resId = resId;
	}
   
  
   private void copyIfMissing(String path,int resId)
	{
    	File file = new File(path);
    	file.getParentFile().mkdirs();
    	if(!file.exists())
    	{
    	  copyRawResource(path,resId);
    	}
	}
	
	/**
	 * Replaces any existing file, then streams the resource across in 10240-byte chunks until read
	 * returns -1.
	 */
	private void copyRawResource(String path,int resId)
	{
		File destFile = null;
		FileOutputStream fos = null;
		InputStream is = context.getResources().openRawResource(resId);
		destFile = new File(path);
		destFile.getParentFile().mkdirs();
		if(destFile.exists())
		{
			destFile.delete();
		}
		try {
			fos = new FileOutputStream(destFile);
			byte[] buffer = new byte[10240];
			int readNum;
			while((readNum = is.read(buffer)) != -1)
			{
				fos.write(buffer, 0,readNum);
			}
			fos.close();
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
			// A partial copy is removed and the open fails, so the next open copies again.
			destFile.delete();
			throw new IllegalStateException(e);
		}
	}
	
	public SQLiteDatabase openDatabase()
	{
		SQLiteDatabase database = null;
		File file = new File(path);
		if(!file.exists())
		{
			copyIfMissing(path, resId);
		}
			// Above Gingerbread the file is opened writable and created if absent; on older
			// releases it is opened read-only.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
	            database = SQLiteDatabase.openOrCreateDatabase(file, null);
	        } else {
	            database = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
	        }
		
		return database;
	}
	
	public void setCityVersion(int version)
	{
		 SharedPreferences sp = context.getSharedPreferences("_db_setting", Context.MODE_PRIVATE);
		 sp.edit().putInt("_city_verson", version).commit();
	}
	
	public String getPath()
	{
		return path;
	}
	
	public int getCityVersion()
	{
		 SharedPreferences sp = context.getSharedPreferences("_db_setting", Context.MODE_PRIVATE);
		 // Returns 1 when no version has been stored yet.
		 return sp.getInt("_city_verson", 1);
	}
	
}
