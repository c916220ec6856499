/*
 * Binds raw resource hexie to a database file named word via AssetDatabase.
 */
package com.soltera.pomaquy.cache;

import android.content.Context;

import com.soltera.pomaquy.R;

public class WordDatabase extends AssetDatabase{

	public WordDatabase(Context context) {
		super(context, R.raw.hexie, "word");
	}

}
