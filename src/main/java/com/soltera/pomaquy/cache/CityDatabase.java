package com.soltera.pomaquy.cache;

import android.content.Context;

import com.soltera.pomaquy.R;

import java.io.File;

/**
 * Bundled city data; the constructor discards a stale copy before it can ever be opened.
 */
public class CityDatabase extends AssetDatabase{

	public CityDatabase(Context context) {
		super(context, R.raw.city, "city");
		checkVersion();
	}
	
	// Deletes the copied city database when the bundled one is newer, so it is copied again on next open
	private void checkVersion()
	{
	  // Raise this when the bundled city data changes; a stored version below it forces a fresh
	  // copy.
	  int version =  5;
      if(version > getCityVersion())
      {
    	  setCityVersion(version);
    	  File cityDb = new File(getPath());
    	  if(cityDb.exists())
    	  {
    	   cityDb.delete();
    	  } 
      }
	}
}
